package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.Ui.PaintListener;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * A component for rendering a bitmap's contents as an AWT component.
 */
abstract class BitmapRenderer implements PaintListener {
    /**
     * Width and height are kept as fixed at construction; the renderer is never resized.
     */
    protected int width, height;
    protected BitmapTarget bitmap;
    protected Image image;
    protected DrawContext paintSource;

    protected BitmapRenderer(BitmapTarget bitmap, ColorModel colorModel,
            int width, int height, DrawContext paintSource) {
        this.height = height;
        this.width = width;

        this.bitmap = bitmap;
        this.paintSource = paintSource;

        // The renderer registers itself as the paint listener while still being constructed, so
        // subclass fields may not be set yet if the draw context calls back at once.
        paintSource.setPaintListener(this);
    }

    /**
     * Factory method. Creates and returns a new BitmapRenderer matching the
     * specified parameters, with the dimensions width x height.
     */
    static BitmapRenderer create(BitmapTarget bitmap, ColorModel colorModel,
            int width, int height, DrawContext paintSource) {
        // Always returns a RepaintBitmap, whatever the color model or size.
        return new RepaintBitmap(bitmap, colorModel, width, height, paintSource);
    }

    /**
     * Marks the rectangular region of the bitmap with top-left corner (x,y) and
     * the given width and height as "dirty" - i.e. it needs to be redrawn.
     *
     * @param x
     *            x-ordinate of top-left corner of rectangle
     * @param y
     *            y-ordinate of top-left corner of rectangle
     * @param width
     *            width of rectangle
     * @param height
     *            height of rectangle
     */
    abstract void markDirty(int x, int y, int width, int height);

    /**
     * Paints the dirty regions of the bitmap immediately.
     */
    abstract void repaint();

    /**
     * Returns the buffer from which the bitmap draws. Its contents should not
     * be modified.
     *
     * @return the buffer from which the bitmap draws.
     */
    abstract Object getBuffer();

    /**
     * Sets the color model used by this bitmap.
     *
     * @param cm
     *            the new color model.
     */
    abstract void setColorModel(IndexColorModel cm);

    /**
     * Cleans up the bitmap, disabling pixel updates and preparing it for
     * destruction.
     */
    abstract void dispose();

    /**
     * Paints a rectangular region of the image to the specified graphics
     * context, cropping to the rectangular region specified by r.
     */
    public abstract void paintRect(Graphics g, Rectangle r);

    /**
     * Paints the region (srcX, srcY, srcWidth, srcHeight) of the image to the
     * specified graphics context at (destX, destY).
     */
    public abstract void paintScaled(Graphics g, int destX, int destY, int srcX, int srcY,
			int srcWidth, int srcHeight);

    /**
     * Pauses or resumes redraw for the bitmap. When paused, the image will not
     * be drawn at all.
     *
     * @param suspend
     *            true to pause painting, false to resume it.
     */
    public abstract void setPaintEnabled(boolean suspend);
}
