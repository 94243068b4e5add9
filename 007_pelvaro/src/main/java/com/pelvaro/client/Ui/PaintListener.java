package com.pelvaro.client.Ui;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Receives repaint requests from a DrawContext.
 */
public interface PaintListener {
    public void paintRect(Graphics graphics, Rectangle rect);

    // This does not pass a rectangle, but instead the rectangle fields,
    // so that Rectangles do not have to be instantiated.
    public void paintScaled(Graphics graphics, int realX, int realY,
                            int realWidth, int realHeight,
                            int scaledWidth, int scaledHeight);

    /**
     * Switches painting on or off for this listener.
     */
    public void setPaintEnabled(boolean value);
}
