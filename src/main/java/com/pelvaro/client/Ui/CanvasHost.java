/*
 * Declares what a canvas needs from the AWT environment hosting it: registering key, mouse and
 * focus listeners, reporting and setting size, creating and preparing images, obtaining graphics
 * and choosing a cursor.
 */
package com.pelvaro.client.Ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * A CanvasHost is an interface to the user interface environment within which
 * the canvas lives.
 */
public abstract interface CanvasHost
{
     public void setCanvasSource(Paintable g);

     public void addKeyListener(KeyListener l);
     public void addMouseListener(MouseListener l);
     public void addFocusListener(FocusListener l);

    /**
     * Because of the 2 suffix, this, setSize2 and getGraphics2 do not override same-named
     * Component methods that an implementing class inherits.
     */
    public Dimension getPreferredSize2();
    public Dimension getMinimumSize();
    public Dimension getMaximumSize();
    public void setSize2(int width, int height);

     public Image createImage(ImageProducer producer);
     public boolean prepareImage(Image image, ImageObserver observer);
     public Graphics getGraphics2();
     public void setCursorType(int cursorNumber);
}
