package com.pelvaro.client.Ui;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
   To support efficient paints, the object wishing to paint
   can implement this interface and install it using the call
   ScreenCanvas.setPaintHandler(PaintHandler h).
*/
public interface PaintHandler
{
    /**
       This method is called each time the canvas is painted while no
       overlay is installed.

       @param g    Graphics interface for paint
       @param clip reference to clipping rectangle
     */
    public void paintClip(Graphics g, Rectangle clip);
    /**
     * Paints a region directly, outside the AWT paint cycle.
     */
    public void paintRegion(Graphics g,
			    int x, int y,
			    int dx, int dy,
			    int vx, int vy);
    
    /**
       Tells the handler whether the canvas is active.
     */
    public void setActive(boolean activeState);
}
