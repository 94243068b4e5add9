package com.pelvaro.client.session.ui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * A surface that draws on one graphics context, such as an off-screen image's.
 */
public class ImageSurface extends GraphicsSurface
{
    public ImageSurface(Graphics g)
    {
        super(g);
    }

    /** An image still being made from its source is drawn once it is whole. */
    public void drawImage(Image image, int x, int y)
    {
        new ImageIcon(image);
        super.drawImage(image, x, y);
    }

    public Surface createCopy()
    {
        return new ImageSurface(graphics.length == 0 ? null : graphics[0].create());
    }

    public void drawAll(int x, int y, int width, int height, int vx, int vy)
    {
    }

    public void applyCursor(Cursor cursor)
    {
    }
}
