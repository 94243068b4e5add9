package com.pelvaro.client.session.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;

/**
 * A target of the session's drawing operations.
 */
public interface Surface
{
    /**
     * @return a surface that draws to the same target
     */
    public Surface copy();

    public void drawImage(Image image, int x, int y);

    public void setColor(Color color);

    public void fillRect(int x, int y, int width, int height);

    public void clearRect(int x, int y, int width, int height);

    /** Copies the area by dx, dy. */
    public void copyArea(int x, int y, int width, int height, int dx, int dy);

    public void scrollRect(int x, int y, int width, int height);

    public void flush();

    public void setCursor(Cursor cursor);

    public void drawRect(int x, int y, int width, int height);

    public void setClip(int x, int y, int width, int height);

    /** Releases the contexts of a copy. */
    public void dispose();
}
