/*
 * Canvas with a logical size that hands all painting to a Paintable source and reports that size
 * to layout through getPreferredSize. Pressing the mouse on it takes keyboard focus. Listeners
 * added through addMouseListener also receive motion events. setCanvasSize changes both the
 * logical size and the real size, and reset drops the painter and the cached frame.
 */
package com.pelvaro.client.Ui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class IcaCanvas extends Canvas
  implements CanvasHost, MouseListener
  {
  private static final String LOG_PREFIX = "ICACanvas>          ";
  private Paintable                 painter;
  private int                       width;
  private int                       height;

  private Frame                     frame;

  public IcaCanvas(int w, int h)
  {
    width = w;
    height = h;
    // Goes through super so that only button events are registered for this object, skipping the
    // motion registration that the override below adds.
    super.addMouseListener(this);
  }

  
  
  public void mouseDragged(MouseEvent event) {}
  
  
  public void mouseMoved(MouseEvent event) {}

  public void mouseClicked(MouseEvent event) {}

  public void mouseExited(MouseEvent event) {}

  public void mouseEntered(MouseEvent event) {}

  public void mousePressed(MouseEvent event){
    // Takes focus on press so that key listeners added here receive the keystrokes.
    requestFocus();
  }

  public void mouseReleased(MouseEvent event) {}

  public final void setCanvasSource(Paintable source){
    painter = source;
  }

  public final void addKeyListener(KeyListener listener){
    super.addKeyListener(listener);
  }

  public final void addMouseListener(MouseListener listener){
    super.addMouseListener(listener);
    
      // The listener must also implement MouseMotionListener, or this cast throws
      // ClassCastException.
      super.addMouseMotionListener((MouseMotionListener)listener);
  }

  public final Graphics getGraphicsContext(){
    return getGraphics();
  }

  public final Dimension getMinimumCanvasSize(){
    return new Dimension(1, 1);
  }

  public final Dimension getCanvasSize(){
    return new Dimension(width, height);
  }

  public final Dimension getMaximumCanvasSize(){
    return null;
  }

  public final void setCanvasSize(int w, int h){
    width = w;
    height = h;
    setSize(w, h);
  }

  public final void setCursorType(int cursor){
    if (isShowing()) {
      // The first Frame ancestor is found once and cached until reset; nothing happens while the
      // canvas is not showing.
      if (frame == null) {
        Container c = getParent();
        while (!(c instanceof Frame)) {
          if (c == null)
            break;
          c = c.getParent();
        }
        frame = ((Frame)c);
      }
      frame.setCursor(new Cursor(cursor));
    }
  }

  public final Dimension getPreferredSize(){
    return new Dimension(width, height);
  }

  /**
   * Skips the default clear-then-paint, so the background is not wiped before the painter redraws.
   */
  public final void update(Graphics gc){
    paint(gc);
  }

  public final void paint(Graphics gc){
    if (painter != null) {
      Rectangle clip = gc.getClipBounds();
      // Nothing is drawn without a clip or when the clip starts past the logical size; otherwise
      // the clip is clamped to that size, e.g. clip (600,10,100,50) on a 640-wide canvas reaches
      // the painter as (600,10,40,50).
      if ((clip == null) ||
        (clip.x > width || clip.y > height)) {
        return;
      }
      clip = clip.intersection(new Rectangle(0, 0, width, height));
      if (clip != null)
        painter.paintAction(gc, clip);
    }
  }

  public void reset(){
    painter = null;
    frame = null;
  }

}
