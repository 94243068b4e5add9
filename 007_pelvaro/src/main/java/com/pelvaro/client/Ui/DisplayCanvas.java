/*
 * Provides a fixed-size AWT canvas that passes all drawing to a registered PaintListener. paint
 * clips each repaint to the canvas bounds and hands on the visible rectangle, while paintRegion
 * forwards scaled draws unchanged. The width and height fields, set through setDisplaySize, drive
 * the preferred size, the reported display size and the clip test, so they stay in step with the
 * component size. The canvas is its own mouse listener only so that a press takes keyboard focus.
 * A synchronized lock flag is changed together with the listener's paint-enabled setting.
 */
package com.pelvaro.client.Ui;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class DisplayCanvas extends Canvas implements MouseListener
{
  private static final String canvasLabel = "ICACanvas>          ";
  /**
   * Receives paint requests; while it is null, paint and paintRegion draw nothing.
   */
  private PaintListener paintListener;

  /**
   * Logical size kept alongside the component size; read by getPreferredSize, getDisplaySize and
   * the clip test in paint.
   */
  private int  width;
  private int  height;
  private Frame frame;
  private boolean locked = false;

  public DisplayCanvas(int pixelWidth, int pixelHeight)
  {
    // Disable input methods where the runtime provides enableInputMethods
    try
    {
      // The method is looked up reflectively, and any exception, including the method being
      // absent, is swallowed so construction continues either way.
      java.lang.reflect.Method method = getClass().getMethod("enableInputMethods", new Class[] {Boolean.TYPE});
      method.invoke(this, new Object[] {new Boolean(false)});
    }
    catch (Exception e)
    {
    }

    setDisplaySize(pixelWidth, pixelHeight);
    // Registers on super directly; mousePressed is the only handler here with a body.
    super.addMouseListener(this);
  }

  public void onMouseMoved(MouseEvent e)
  {
  }

  public void onMouseDragged(MouseEvent e)
  {
  }

  /**
    *   Derived from MouseListener
    */
  public void mouseClicked(MouseEvent e)
  {
  }

  /**
    *   Derived from MouseListener
    */
  public void mouseExited(MouseEvent e)
  {
  }

   /**
    *   Derived from MouseListener
    */
  public void mouseEntered(MouseEvent e)
  {
  }

   /**
    *   Derived from MouseListener
    */
  public void mousePressed(MouseEvent evt)
  {
    // A press anywhere on the canvas pulls keyboard focus to it, so key listeners added to the
    // canvas receive input.
    requestFocus();
  }

  /**
    *   Derived from MouseListener
    */
  public void mouseReleased(MouseEvent e)
  {
  }

   /**
    * Set the PaintListener to receive paint requests.
    */

  public void setPaintListener(PaintListener paintListener)
  {
    this.paintListener = paintListener;
  }

  public final Graphics getGraphicsContext()
  {
    return getGraphics();
  }

  /**
    *   Minimal display size
    */
  public final Dimension getMinimalDisplaySize()
  {
    return new Dimension(1,1);
  }

  /**
   * Size of the display canvas
   */
  public final Dimension getDisplaySize()
  {
    return new Dimension(width, height);
  }

  /**
   * Preferred default canvas size
   */
  public final Dimension getDefaultSize()
  {
    // Always returns null, so callers must handle the absence of a default size.
    return null;
  }

  /**
   * Resize canvas
   */
  public final void setDisplaySize(int pixelWidth, int pixelHeight)
  {
    width = pixelWidth;
    height = pixelHeight;
    // Also resizes the AWT component, so layout sees the same size that paint clips against.
    setSize(pixelWidth, pixelHeight);
  }

  /**
   * Set the display cursor
   */
  public final void setDisplayCursor(Cursor cursor)
  {
    // Cursor changes are dropped while the canvas is not on screen; nothing is queued for later.
    if (isShowing())
    {
      setCursor(cursor);
    }
  }

  /**
   * Preferred display size
   */
  public final Dimension getPreferredSize()
  {
    return new Dimension(width, height);
  }

  /**
   * Paint to the correct graphics context.
   */
  public final void update(Graphics g)
  {
    // Calling paint directly skips the background clear done by the default update, so the canvas
    // is not blanked before the listener draws.
    paint(g);
  }

  /**
   * Paint the rectangle in the graphics context.
   */
  public final void paint(Graphics g)
  {
    if (paintListener != null)
    {
      Rectangle clipRect = g.getClipBounds();
      if (clipRect != null && ((clipRect.x <= width) & (clipRect.y <= height)))
      {
        // Example: a 640x480 canvas and clip (600,400,100,100) give drawRect (600,400,40,80); a
        // clip starting beyond the right or bottom edge was already rejected above.
        Rectangle drawRect =
          clipRect.intersection(new Rectangle(0, 0, width, height));

        // The isEmpty test catches clips with no overlap, for example a clip at negative x lying
        // wholly left of the canvas, which passes the test above.
        if ((drawRect != null) && !drawRect.isEmpty())
        {
          paintListener.paintRect(g, drawRect);
        }
      }
    }
  }

  /** Paint region straight from browser. */
  public void paintRegion(final Graphics g, int bmx, int bmy, int bmWidth, int bmHeight, int width, int height)
  {
    if (paintListener != null)
    {
      paintListener.paintScaled(g, bmx, bmy, bmWidth, bmHeight, width, height);
    }
  }

  /**
   * Clears the frame reference.
   **/
  public void clearFrame()
  {
    frame = null;
  }

  /**
   * Synchronized with unlockDisplay so the flag and the listener's paint-enabled state are changed
   * together.
   */
  public synchronized void lockDisplay()
  {
    locked = true;

    if (paintListener != null)
    {
      paintListener.setPaintEnabled(true);
    }
  }

  public synchronized void unlockDisplay()
  {
    locked = false;

    if (paintListener != null)
    {
      paintListener.setPaintEnabled(false);
    }
  }

  public boolean isLocked()
  {
    return locked;
  }
}
