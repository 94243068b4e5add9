/*
 * Shows a drag session as one caption window carrying a line of text for one display. The
 * constructor stores the display index and text, creates the caption window over the session's
 * frame and places it at once. updateBounds moves the window, setShown toggles it and hide
 * disposes it for good, after which updateBounds does nothing.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class BannerOverlay extends DragSession {
    /**
     * Copied from the metrics at construction and read back through the static getOwnerIndex.
     */
    private int ownerIndex;
    private String text;
    private CaptionWindow banner;
    private Point location = new Point();
    private static final Dimension minSize = new Dimension(1, 1);

    public BannerOverlay(Rectangle physicalBounds, int borderWidth, WindowListener2 sink, Rectangle screenBounds, DisplayMetrics metrics, String text) {
        super(sink, borderWidth);
        this.ownerIndex = metrics.displayIndex;
        this.text = text;
        this.banner = new CaptionWindow(this, this.window, screenBounds);
        // Placed straight away, so a new overlay already sits at the given bounds.
        updateBounds(physicalBounds);
    }

    static Dimension getMinSize() {
        return minSize;
    }

    static int getOwnerIndex(BannerOverlay obj) {
        return obj.ownerIndex;
    }

    static String getText(BannerOverlay obj) {
        return obj.text;
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void setShown(boolean shown) {
        this.banner.setVisible(shown);
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void hide() {
        if (this.banner != null) {
            this.banner.setVisible(false);
            this.banner.dispose();
            this.banner = null;
        }
    }

    @Override // com.pelvaro.client.module.vd.twi.impl.DragSession
    public void updateBounds(Rectangle physicalBounds) {
        if (this.banner != null) {
            this.location.setLocation(physicalBounds.x, physicalBounds.y);
            CaptionWindow.place(this.banner, physicalBounds);
        }
    }
}
