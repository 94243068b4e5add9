/*
 * Base class for the handlers that ZLVirtualDriver creates for each channel handle. It holds the
 * owning driver, the display surface and the geometry read from an open message, and subclasses
 * supply data, key, char, command and font handling. The driver calls setSurface and then
 * readHeader right after construction, and calls stop when the handle is closed or replaced. The
 * pointer, mouse, draw and focus hooks do nothing unless a subclass overrides them.
 */
package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.gui.DisplayWindow;
import com.pelvaro.client.module.vd.zlfont.FontListener;
import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.util.ByteArrayUtil;

import java.awt.Point;

abstract class ChannelHandler implements FontListener {

    protected int channel;
    protected ZLVirtualDriver driver;
    protected DisplayWindow surface;
    /**
     * Volatile, so that a clear made by stop is seen at once by any other thread that reads it.
     */
    protected volatile boolean running;
    int originX;
    int originY;
    int areaWidth;
    int areaHeight;
    /**
     * ZLVirtualDriver.openChannel compares this with the winstation's active window id to decide
     * whether to keep the handler.
     */
    int flags;

    ChannelHandler(ZLVirtualDriver zlvirtualdriver, int i) {
        running = true;
        driver = zlvirtualdriver;
        channel = i;
    }

    void setSurface(DisplayWindow displaywindow) {
        surface = displaywindow;
    }

    /**
     * Reads five 4-byte ints in the order originX, originY, areaWidth, flags, areaHeight, so flags
     * comes before the height. It returns the offset just past them: starting at offset 4 it
     * returns 24.
     */
    int readHeader(byte data[], int offset) {
        originX = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        originY = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        areaWidth = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        flags = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        areaHeight = ByteArrayUtil.readInt(data, offset);
        offset += 4;
        return offset;
    }

    void stop() {
        running = false;
    }

    abstract boolean handleData(byte data[], int offset);

    abstract void handleKey(int modifiers, int keyCode, char keyChar, int keyLocation);

    abstract void handleChar(int id, char keyChar, int keyLocation);

    abstract void handleCommand(int command);

    void onPointer(Point point) {
    }

    void onMouseEvent(int ID, int clickCount, int buttonNumber, int posX, int horizontal) {
    }

    void onDrawEvent(int phase, int disposalMode, int delay, int hotspotX, int hotspotY,
            int imageIndex) {
    }

    void onFocus(int direction) {
    }

    abstract void setFont(FontRenderer fontrenderer);

}
