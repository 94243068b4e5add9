package com.pelvaro.client.Ui;

import com.pelvaro.client.Platform;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
   This class implements a canvas suitable for displaying a
   session image.  Painting is delegated either to a splash
   overlay or to an installed paint handler.
 */
public final class ScreenCanvas extends Canvas implements MouseListener
{
    /**
     * Paints the canvas only while no overlay is installed; paint() checks the overlay first.
     */
    private PaintHandler paintHandler;
    /**
     * width and height hold the last values given to setCanvasSize. getCanvasSize,
     * getPreferredSize and the clipping in paint all read them.
     */
    private int width = 0;
    private int height = 0;
    private Frame frame;
    private boolean active = false;
    /**
     * volatile so an overlay set on another thread is seen by paint() and repaint().
     */
    private volatile SplashRenderer overlay;

    /**
       Constructor that also initializes the canvas object.

       @param dx    width of the canvas in pixels
       @param dy    height of the canvas in pixels
     */
    public ScreenCanvas(int dx, int dy)
    {
	setBackground(Color.white);
	/*
	  Disable input method support when the locale is Japanese.
	*/
	if (Platform.isJapaneseLocale()) {
	    // This is called by reflection, and any failure is swallowed. If the method is absent,
	    // input methods simply stay enabled.
	    try {
		getClass().getMethod("enableInputMethods", 
				     new Class[] {Boolean.TYPE}).
		    invoke(this, new Object[] {new Boolean(false)});
	    } catch (Exception e) {}
	}
	/*
	  Size the canvas initially.
	*/
	setCanvasSize(dx, dy);
	// The canvas listens to itself so that mousePressed can take the keyboard focus.
	super.addMouseListener(this);
	/*
	  Disable consumption of Tab keys by java 1.4+ environments.
	  NOTE: The call is made by means of reflection, so that it is
	        only able to execute on java environments where it
		exists.
	*/
	try {
	    // Without this, AWT uses Tab for focus traversal and key listeners never receive it. A
	    // failed lookup leaves the default behaviour in place.
	    getClass().getMethod("setFocusTraversalKeysEnabled",
				 new Class[] {Boolean.TYPE}).invoke(this,
								    new Object[]{new Boolean(false)});
	} catch (Exception e) {}
    }//end ScreenCanvas(...)


    /**
       Answers whether it's a good idea to send mouse and keyboard events
       to the canvas.

       @return true always for this version.
     */ 
    public boolean isFocusTraversable() {return true;}//end isFocusTraversable()


    /**
       Answers whether the session being managed is in a reasonable state
       to receive such things as keyboard input is mouse events.

       @return true always for this version.
     */
    public boolean isReady() {return true;}//end isReady()

    /**
       Handler for pointer down events.  Does nothing in this
       implementation.
     */
    public void onPointerDown(MouseEvent event) {}


    /**
       Handler for pointer up events.  Does nothing in this
       implementation.
     */
    public void onPointerUp(MouseEvent event)  {}

    /**
       Ignores the clicked version of a pointer event.

       @param event    mouse event structure
     */
    public void mouseClicked(MouseEvent event) {}

    // Invoked when the mouse exits a component.
    public void mouseExited(MouseEvent event) {}
    
    // Invoked when the mouse enters a component.
    public void mouseEntered(MouseEvent event) {}
    
    /**
       Handles the pressed version of a pointer event by requesting the
       keyboard focus.

       @param event    mouse event structure
     */
    public void mousePressed(MouseEvent event)
    {
	// Taking focus on a press makes later key events go to this canvas.
	requestFocus();
    }


    /**
       Ignores the released version of a pointer event.

       @param event    mouse event structure
     */
    public void mouseReleased(MouseEvent event) {}
    


    /**
       Sets the handler that paints the canvas while no overlay is
       installed.

       @param handler    reference to paint handling, NULL to disable
     */
    public void setPaintHandler(PaintHandler handler)
    {
	this.paintHandler = handler;
    }


    /**
       Obtain a Graphics object for drawing on the canvas.

       @return required Graphics
     */
    public final Graphics obtainGraphics()
    {
	return getGraphics();
    }//end obtainGraphics()


    /**
       Getter method which answers the minimum canvas size.

       @return the minimum size of this screen canvas
     */
    public final Dimension getMinSize()
    {
	// The minimum size is fixed at 1x1 whatever the canvas size is.
	return new Dimension(1, 1);
    }//end getMinSize()
    
    
    /**
       Getter method which returns the canvas size.

       @return the canvas size
     */
    public final Dimension getCanvasSize()
    {
	// A new Dimension is returned on each call, so callers may change it without affecting the
	// canvas.
	return new Dimension(width, height);
    }//end getCanvasSize()


    /**
       Getter method which returns the fixed size.

       @return null (fixed size is disabled)
     */
    public final Dimension getFixedSize()
    {
	/*
	  We do not currently support the concept of a fixed canvas size.
	 */
	return null;
    }//end getFixedSize()

    /**
       Sizes the canvas appropriately.

       @param dx    width (in pixels) to assign to the canvas
       @param dy    height (in pixels) to assign to the canvas
     */
    public final void setCanvasSize(int dx, int dy)
    {
	// The fields are stored before setSize so that getPreferredSize already reports the new size
	// during layout.
	this.width = dx;
	this.height = dy;
	/*
	  Size the underlying Canvas as well.
	 */
	setSize(dx, dy);
    }//end setCanvasSize(...)


    /**
       Conveniently sets the Cursor object for the canvas but only if the canvas
       happens to currently be visible.

       @param cursor    Cursor to use
     */
    public final void setCursorIfShowing(Cursor cursor)
    {
	// Does nothing while the canvas is not on screen.
	if (isShowing()) {
	    setCursor(cursor);
	}
    }//end setCursorIfShowing(...)

    /**
       This overlay function sets a new splash overlay object into
       the path of screen painting operations.  A NULL parameter
       value will disable overlays.

       @param newOverlay    reference to new overlay entity
     */
    public void setOverlay(SplashRenderer newOverlay)
    {
	// The overlay must be stored before repaint(), because repaint() is dropped while the overlay
	// is null.
	this.overlay = newOverlay;
	requestFocus();
	repaint();
    }//end setOverlay(...)


    /**
       This getter method returns the current splash overlay object.
     */
    public SplashRenderer getOverlay()
    {
	return overlay;
    }//end getOverlay()


    /**
       Conveniently fixes the canvas's preferred size.
     */
    public final Dimension getPreferredSize()
    {
	return new Dimension(width, height);
    }//end getPreferredSize()


    /**
       Repaint-method "override" which only allows the repaint if we are
       still supposed to be painting (i.e. overlay is enabled).
     */
    public void repaint()
    {
	// With no overlay, repaint requests are ignored. AWT-initiated paints still reach paint() and
	// the handler.
	if (overlay != null) {
	    super.repaint();
	}
    }//end repaint()


    /**
       Defeats the update function by taking it to be synonymous with the
       paint() function instead.

       @param g    Graphics for painting
     */
    public final void update(Graphics g) {paint(g);}//end update()


    /**
       Implementation of the AWT interface function that is used whenever
       the canvas is to be painted.  This method is not intended to be
       extended.  All custom paint capabilities should be implemented in
       the paintHandler interface.

       @param g - Graphics primitives for drawing
     */
    public final void paint(Graphics g)
    {
	
	// An overlay always takes priority over the paint handler.
	if (overlay != null) {
	    overlay.draw(g);
	} else if (paintHandler != null) {
	    /*
	      Make sure the clipping region is even partially within the bounds
	      of the screen before shipping it off to the handler.
	    */
	    Rectangle clip = g.getClipBounds();
	    // Clips that start beyond the right or bottom edge are skipped. With width 800, a clip at
	    // x=900 is ignored, and a clip (700,0,200,50) is cut to (700,0,100,50).
	    if (clip != null && (clip.x <= width & clip.y <= height)) {
		Rectangle haveClip = new Rectangle(0, 0, width, height);
		haveClip = clip.intersection(haveClip);
		// The intersection can still be empty, for example when the clip lies wholly at negative
		// coordinates.
		if (haveClip != null && !haveClip.isEmpty()) {
		    paintHandler.paintClip(g, haveClip);
		}
	    }
	}
    }//end paint(...)


    /**
       Forwards a region paint request to the paint handler, if one is
       installed.

       @param g - Graphics primitives for drawing
     */
    public void paintRegion(Graphics g,
			    int x, int y,
			    int dx, int dy,
			    int vx, int vy)
    {
	// This is a no-op until a handler is installed.
	if (paintHandler != null) {
	    paintHandler.paintRegion(g, x, y, dx, dy, vx, vy);
	}
    }//end paintRegion(...)


    /**
       This function clears the stored Frame reference.
     */
    public void clearFrame()
    {
	frame = null;
    }//end clearFrame()


    /**
       Marks the canvas active and notifies the paint handler.
     */
    public synchronized void activate()
    {
	// synchronized so that the flag and the handler notification change together with respect to
	// deactivate().
	active = true;
	if (paintHandler != null) {
	    paintHandler.setActive(true);
	}
    }//end activate()


    /**
       Marks the canvas inactive and notifies the paint handler.
     */
    public synchronized void deactivate()
    {
	active = false;
	if (paintHandler != null) {
	    paintHandler.setActive(false);
	}
    }//end deactivate()
    

    /**
       Answers whether the canvas is active.
       
       @return true if the canvas is active, false otherwise
     */
    public boolean isActive() {return active;}//end isActive()


    /**
       Remove the listener from the underlying class and also detach the
       canvas from its input context.
     */
    public void removeKeyListener(KeyListener listener)
    {
	// The input context is reached by reflection. Its removeNotify detaches this component from
	// it, and any failure is ignored.
	super.removeKeyListener(listener);
	try {
	    Object ic = this.getClass().getMethod("getInputContext", 
						  new Class[] {}).
		    invoke(this, new Object[] {});
	    // There is no input context to detach from.
	    if (ic != null) {
		ic.getClass().getMethod("removeNotify", 
					new Class[] {Component.class} ).
		    invoke(ic, new Object[] {this});
	    }
	} catch (Exception e) {}
    }//end removeKeyListener(...)
}//end class ScreenCanvas
