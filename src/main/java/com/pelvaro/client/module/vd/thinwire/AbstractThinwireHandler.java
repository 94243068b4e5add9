/*
 * Provides shared state and wiring for a thinwire handler: a bitmap context, the virtual driver
 * set by init, the winstation driver set by attachDriver, and a channel listener that subclasses
 * store through setListener when bindListener is called. The listener has to be set before
 * attachDriver, or the handler is not registered with the driver. Calls to resize need init and
 * setUiContext to have run first.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.winstation.ActivityListener;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.SmallIntegers;

import java.awt.Dimension;
import java.io.IOException;

abstract public class AbstractThinwireHandler implements SmallIntegers, ActivityListener {
    protected ThinwireVirtualDriver virtualDriver;
    protected WinstationDriver winstationDriver;
    private DataReader channelListener;
    private DisplayCanvas uiContext;
    protected BitmapContext bitmap;

    public AbstractThinwireHandler(BitmapContext bitmap) {
        this.bitmap = bitmap;
    }

    abstract public void handleByte(byte b) throws IOException;

    abstract public boolean openPersistentCache(String path, int size, int minBitmap);

    /**
     * The driver is stored even when registration fails. The handler only registers as the
     * driver's listener once setListener has stored a channel listener; otherwise the method
     * returns false.
     */
    public boolean attachDriver(WinstationDriver driver) {
        boolean result = true;

        winstationDriver = driver;
        if (channelListener != null) {
            driver.addListener(this);
        } else {
            result = false;
        }

        return result;
    }

    public void setUiContext(DisplayCanvas uiContext) {
        this.uiContext = uiContext;
    }

    abstract public void bindListener(DataReader listener);

    protected void setListener(DataReader listener) {
        channelListener = listener;
    }

    public void onStart() {
    }

    public void init(ThinwireVirtualDriver driver, IcaProfileReader profileReader) {
        virtualDriver = driver;
    }

    /**
     * Clearing the listener means a later attachDriver returns false until a new listener is
     * bound.
     */
    public void release() {
        bitmap.release();
        channelListener = null;
    }

    public void handleEvent(BlockStore event) {

    }

    /**
     * Only bit 0 of the activity mask is acted on. Before attachDriver has stored a driver, the
     * call does nothing.
     */
    public final void onActivity(int activity) {
        if ((activity & 1) != 0) {
            if (winstationDriver != null) {
                winstationDriver.onSessionStart();
            }
        }
    }

    /**
     * virtualDriver must already be set by init. The framebuffer is rebuilt at the new size before
     * the driver is notified.
     */
    public void resize(int width, int height) {
        bitmap.resetFramebuffer(width, height, uiContext, virtualDriver.uiHandler);
        virtualDriver.notifyResize(new Dimension(width, height));
    }
}
