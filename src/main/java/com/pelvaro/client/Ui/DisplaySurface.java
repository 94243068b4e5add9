package com.pelvaro.client.Ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

/**
   A surface that session images are painted on, independent of the
   particular component that displays them.
 */
public interface DisplaySurface
{
    /**
     * Listener registration is forwarded to the displaying component.
     */
    void addKeyListener(KeyListener listener);
    void addMouseListener(MouseListener listener);
    void addMouseMotionListener(MouseMotionListener listener);
    void addComponentListener(ComponentListener listener);
    void removeKeyListener(KeyListener listener);
    void removeMouseListener(MouseListener listener);
    void removeMouseMotionListener(MouseMotionListener listener);
    void removeComponentListener(ComponentListener listener);


    /** Returns the actual canvas size. */
    Dimension getCanvasSize();

    /**
       Returns the preferred canvas size.

       @return      the preferred canvas size
    */
    Dimension getPreferredCanvasSize();


    /**
       Returns the maximum supported canvas size.

       @return maximum canvas size
    */
    Dimension getMaximumCanvasSize();

    
    /** Sets the new canvas size. */
    void setCanvasSize(int dx, int dy);

    
    /**
       Creates a Image object based solely on the
       specific ImageProducer implementation passed in.

       @param producer     implementation of ImageProducer
       @return an image based on an object reference to a Image
    */
    Image createImage(ImageProducer producer);

    
    /**
       Creates an empty Image to be used primarily as the target
       for drawing operations.
    */
    Image createImage(int dx, int dy);

    
    /**
       Installs the handler that paints the surface.
    */
    void setPaintHandler(PaintHandler newHandler);


    /**
       Returns the graphics object that will be used to paint on the screen.
    */
    Graphics getSurfaceGraphics();


    /**
       Set the cursor in a display agnostic manner.
    */
    void setCursorIfShowing(Cursor cursor);


    /**
       Paints the surface.

       @param g            graphics to paint with
    */
    void paint(Graphics g);

    /**
       Paints a region of the surface.

       @param g            graphics to paint with
    */
    void paintRegion(Graphics g, int x, int y,
		     int dx, int dy,
		     int bmx, int bmy);
    /**
     * Clears any Frame reference held by the surface.
     */
    void clearFrame();


    /**
       Sets the object that answers whether the surface is ready.

       @param ready     readiness source
    */
    void setReadyState(ReadyState ready);


    
    /**
       Answers whether focus traversal is allowed on this surface.
     */
    boolean isFocusTraversable();


    /**
       Returns the component that displays the surface.
    */
    Component getCanvas();


    /**
       Returns the surface flags.

       @return flags
    */
    int getFlags();


    /**
       Conveniently handles the status part text handling done for some
       implementations.
      
     */
    public void setStatusPart(String status, boolean opt, 
			      int idx);


    /**
       Refreshes the surface.
     */
    public void refresh();


    /**
       Deactivates the surface.
    */
    public void deactivate();


    /**
       Answers if the surface is active.
     */
    public boolean isActive();


    /**
       Requests a screen repaint.
    */
    public void requestRepaint();
}//end interface DisplaySurface
