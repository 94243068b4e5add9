/*
 * Defines the display surface the client draws on. It covers listener registration for key, mouse
 * and component events, and the current, maximum and minimum display sizes. It also covers image
 * creation, painting of the whole surface or of a region with a scaled width and height, a lock
 * with an isLocked query, the cursor, the parent frame and centre point, and user messages, errors
 * and status text.
 */
package com.pelvaro.client.Ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

public interface DrawContext {

   void addKeyListener(KeyListener listener);

   void addMouseListener(MouseListener listener);

   void addMouseMotionListener(MouseMotionListener listener);

   void addComponentListener(ComponentListener listener);

   void removeKeyListener(KeyListener listener);

   void removeMouseListener(MouseListener listener);

   void removeMouseMotionListener(MouseMotionListener listener);

   void removeComponentListener(ComponentListener listener);

   Dimension getDisplaySize();

   Dimension getMaximumDisplaySize();

   Dimension getMinimumDisplaySize();

   void setDisplaySize(int width, int height);

   Image createImage(ImageProducer producer);

   Image createImage(int width, int height);

   boolean prepareImage(Image img, ImageObserver observer);

   /**
    * PaintListener offers paintRect and paintScaled, the same two shapes as the paint methods
    * here.
    */
   void setPaintListener(PaintListener listener);

   Graphics getDisplayGraphics();

   void setDisplayCursor(Cursor cursor);

   void paint(Graphics g);

   void repaint();

   void paint(Graphics graphics, int x, int y, int width, int height, int scaledWidth, int scaledHeight);

   void lockDisplay();

   void unLockDisplay();

   boolean isLocked();

   Frame getParentFrame();

   Point getDisplayCenter();

   void notifyUser(String message, boolean isError, int callbackId);
        
   void closeDisplay();
        
   void reportMessage(String message);

   void reportError(String message);

   void reportStatus(String message);

   void reportStatusPermanent(String text, boolean high, int slot);

}
