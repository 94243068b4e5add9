/*
 * Base for thinwire channel implementations, holding the output sink, display, bound stream,
 * driver and a BitmapPainter for subclasses. Subclasses supply target opening, stream binding and
 * command writing. attachSink registers the channel as a status listener only when a stream is
 * bound, and a status with bit 0 set then calls the sink's onReady.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ChannelContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;
import com.pelvaro.client.module.framing.ModuleBase;
import com.pelvaro.client.module.framing.StatusListener;

import java.io.IOException;

abstract class ThinwireChannel implements OrderHandler, StatusListener {
    private static final long POLL_INTERVAL_MS = 100L;
    private boolean closed = false;
    protected ModuleBase sink;
    protected DrawContext display;
    protected ChannelContext stream;
    protected int width;
    protected int height;
    protected ThinwireVirtualDriver driver;
    protected final BitmapPainter bitmapCache;

    ThinwireChannel(BitmapPainter cache) {
        this.width = 1;
        this.height = 1;
        this.bitmapCache = cache;
    }

    abstract boolean openTarget(String target, int id, int pcm);

    abstract void bindStream(ChannelContext stream);

    abstract void writeCommand(byte cmd) throws IOException;

    public void setDriver(ThinwireVirtualDriver driver, IcaProfile profile) {
        this.driver = driver;
    }

    /**
     * Returns false and registers nothing until a stream has been bound, and again after close
     * clears it.
     */
    public boolean attachSink(ModuleBase mod) {
        this.sink = mod;
        if (stream != null) {
            mod.addListener(this);
            return true;
        }
        return false;
    }

    public void setDisplay(DrawContext display) {
        this.display = display;
    }

    protected void setStream(ChannelContext stream) {
        this.stream = stream;
    }

    public void close() {
        bitmapCache.release();
        stream = null;
    }

    public void onIdle() {
    }

    public final void onStateChanged(int state) {
        if ((state & 1) != 0 && sink != null) {
            sink.onReady();
        }
    }

    /**
     * setDisplay must have been called first. The painter gets the new surface before the display
     * itself is resized.
     */
    void setDisplaySize(int w, int h) {
        width = w;
        height = h;
        bitmapCache.setSurface(w, h, display);
        display.setDisplaySize(w, h);
    }
}
