/*
 * Defines the frame buffer that backs a DisplaySurface: subclasses keep a pixel array exposed
 * through getPixels, record changed areas with markDirty, and push them to the surface on flush or
 * on their own schedule. The constructor stores the size and row stride and registers the bitmap
 * as the surface's paint handler, so surface paint requests come back through paintRegion and
 * paintClip. The create factory always builds a RepaintBitmap.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.Ui.PaintHandler;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

abstract class AbstractBitmap implements PaintHandler
{
    protected int height;
    protected int width;
    protected Image image;
    
    protected DisplaySurface host;
    protected BitmapOwner owner;
    /**
     * Number of buffer elements per pixel row; it may exceed width, and pixel (x, y) sits at
     * element x + y*stride.
     */
    protected int stride;
    
    protected AbstractBitmap(BitmapOwner bitmapOwner, ColorModel cm, int w, int stride, int h, DisplaySurface c)
    {
        height = h;
        width = w;
        this.stride = stride;
        owner = bitmapOwner;
        host = c;
        host.setPaintHandler(this);        
    }
    
    static AbstractBitmap create(BitmapOwner owner, ColorModel cm, int w, int h, DisplaySurface c)
    {
        return new RepaintBitmap(owner, cm, w, h, c);
    }
    
    //
    // Framebuffer operations
    //
    abstract void markDirty(int left, int top, int width, int height);
    public int getStride() {return stride;}
    abstract void flush();
    abstract Object getPixels();
    abstract void setColorModel(IndexColorModel cm);
    abstract void stop();

    public abstract void setActive(boolean b);
    public abstract void paintRegion(final Graphics g, int dstX, int dstY, int srcX, int srcY, int w, int h);    
    public abstract void paintClip(final Graphics g, final Rectangle clip);
}
