package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.util.PacketWriter;

import java.awt.Rectangle;

class ZLPasswordField extends ZLRenderer {
    private static final int CMD_SET_WINDOW = 1;
    private static final int CMD_RESET = 2;
    private static final int CMD_CLIP = 3;
    private static final int CMD_MAPPING = 4;
    private static final int CMD_FLAGS = 6;

    int originX3;
    int originY3;
    int fieldWidth;
    boolean echoEnabled = true;

    ZLPasswordField(ZLVirtualDriver session, int zlHandle) {
        super(session, zlHandle);
    }

    int readBounds(byte[] data, int offset) {
        offset = super.readBounds(data, offset);
        originX3 = PacketWriter.readInt(data, offset);
        offset += 4;
        originY3 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
        Rectangle rect = driver.getWindowRect(windowId);
        if (rect != null) {
            setOrigin(rect.x, rect.y);
        }
        super.startTimers();
        return offset;
    }

    boolean dispatchCommand(byte[] data, int offset) {
        switch (data[offset++]) {
            case CMD_SET_WINDOW:
                setWindow(data, offset);
                break;

            case CMD_RESET:
                hideCaret();
                break;

            case CMD_CLIP:
                setClipRect(data, offset);
                break;

            case CMD_MAPPING:
                drawMapping(data, offset);
                break;

            case CMD_FLAGS:
                setFlags(data, offset);
                break;

            default:
                return false;
        }
        return true;
    }

    void setWindow(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        if (x1 >= 0 && y1 >= 0) {
            setPendingBounds(x1, y1, x2 - x1, y2 - y1, echoEnabled);
            if (pending) {
                active2 = false;
            }
        }
        PacketWriter.readInt(data, offset);
        offset += 4;
    }

    void setClipRect(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
    }

    void drawMapping(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        setTextColor(toColor(x1));
        setCursorColor(toColor(x1));
        setBackColor(toColor(y1));
        setHighlightColor(toColor(y1));
    }

    synchronized void setFlags(byte[] data, int offset) {
        left = PacketWriter.readInt(data, offset);
        offset += 4;
    }

    protected void commitPending() {
        super.commitPending();
        updateMetrics(false);
    }

    int getSessionId() {
        return 2;
    }

    synchronized void onKeyEvent(int vKey, char ch, int modifiers) {
        boolean fontChanged = isFontChanged();
        if (!active2 || !fontChanged) {
            return;
        }
        synchronized (uiWindow) {
            uiWindow.notifyActivity();
        }

        char keyChar = ch;
        // masked input echoes every character as '*'
        if ((left & 1) != 0) {
            keyChar = '*';
        }

        if (PlatformInfo.isNullOrMaxChar(ch) || Character.isISOControl(ch)) {
            active2 = false;
        } else {
            CharCell node = new CharCell(keyChar, style);
            if (canFit(node)) {
                drawCharStyled(node, null);
            } else {
                active2 = false;
            }
        }
    }

    private boolean canFit(CharCell node) {
        return caretX + node.getWidth() < imageY + imageWidth;
    }
}
