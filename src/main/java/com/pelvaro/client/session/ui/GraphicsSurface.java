package com.pelvaro.client.session.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

/**
 * A surface that draws on the graphics contexts it holds.
 */
public abstract class GraphicsSurface implements Surface
{
    /** The contexts drawn on; empty until a copy is made for drawing. */
    protected final Graphics[] graphics;

    protected GraphicsSurface()
    {
        graphics = new Graphics[0];
    }

    protected GraphicsSurface(Graphics g)
    {
        graphics = g == null ? new Graphics[0] : new Graphics[] { g };
    }

    /** @return a surface with contexts of its own */
    /** The contexts that are there; a window not shown yet gives none. */
    protected GraphicsSurface(Graphics[] g)
    {
        int n = 0;
        for (int i = 0; i < g.length; ++i) if (g[i] != null) ++n;
        graphics = new Graphics[n];
        n = 0;
        for (int i = 0; i < g.length; ++i) if (g[i] != null) graphics[n++] = g[i];
    }

    public abstract Surface createCopy();

    /** Paints the session area x, y, width, height, taken from vx, vy, on every context. */
    public abstract void drawAll(int x, int y, int width, int height, int vx, int vy);

    public abstract void applyCursor(Cursor cursor);

    public Surface copy()
    {
        return createCopy();
    }

    public void drawImage(Image image, int x, int y)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].drawImage(image, x, y, null);
    }

    public void setColor(Color color)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].setColor(color);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].fillRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].clearRect(x, y, width, height);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].copyArea(x, y, width, height, dx, dy);
    }

    public void scrollRect(int x, int y, int width, int height)
    {
        drawAll(x, y, width, height, x, y);
    }

    public void flush()
    {
        Toolkit.getDefaultToolkit().sync();
    }

    public void setCursor(Cursor cursor)
    {
        applyCursor(cursor);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].drawRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height)
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].setClip(x, y, width, height);
    }

    public void dispose()
    {
        for (int i = 0; i < graphics.length; ++i) graphics[i].dispose();
    }
}
