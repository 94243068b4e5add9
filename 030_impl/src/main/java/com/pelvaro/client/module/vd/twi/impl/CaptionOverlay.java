package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Overlay made of a single CaptionWindow with a title bar and a bevelled border.
 */
class CaptionOverlay extends Overlay {

    private CaptionWindow caption;
    
    private String title;
    
    private int captionHeight;

    private Point origin;

    private static final Dimension MIN_SIZE = new Dimension(1, 1);

    public CaptionOverlay(
            final Rectangle bounds,
            final int borderWidth,
            final EscapeListener escapeListener,
            final Rectangle clipBounds,
            final OverlayConfig overlayConfig,
            final String title) {
        
        super(escapeListener, borderWidth);
        
        origin = new Point();
        captionHeight = overlayConfig.captionHeight;
        this.title = title;
        
        // captionHeight and title must be set before this, because the window reads them when it
        // paints.
        this.caption = new CaptionWindow(this, this.frame, clipBounds);
        
        updateBounds(bounds);
    }

    /**
     * This is not checked for null, so calling it after dismiss throws a NullPointerException.
     */
    public void setShown(final boolean shown) {
        caption.setVisible(shown);
    }

    public void dismiss() {
        if (caption != null) {
            caption.setVisible(false);
            caption.dispose();
            caption = null;
        }
    }

    /**
     * Does nothing after dismiss.
     */
    public void updateBounds(final Rectangle desiredBounds) {

        if (caption != null) {
            origin.setLocation(desiredBounds.x, desiredBounds.y);
            CaptionWindow.applyBounds(caption, desiredBounds);
        }
    }

    static Dimension getMinSize() {
        return MIN_SIZE;
    }

    static int getCaptionHeight(final CaptionOverlay captionOverlay) {
        return captionOverlay.captionHeight;
    }

    static String getTitle(final CaptionOverlay captionOverlay) {
        return captionOverlay.title;
    }

}
