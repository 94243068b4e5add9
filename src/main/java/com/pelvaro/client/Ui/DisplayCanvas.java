/*
 * AWT canvas that shows a session's display and serves as its drawing surface. While a splash
 * renderer is set, painting and repaints go through that renderer; once the renderer is null,
 * painting falls back to the overlay painter, clipped to the base size. Four size fields are kept
 * apart so the owning panel can set each one separately, and size listeners hear about base-size
 * and renderer changes. The package-private fields read by the mouse listener, and the overlay and
 * paused flags, are volatile because they are read from event handlers outside the setters. Local
 * echo marks the canvas dirty until a caller clears the flag.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.session.SessionCanvas;
import com.pelvaro.client.session.ui.Surface;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

public class DisplayCanvas extends Canvas implements SessionCanvas {

  private static final Dimension defaultSize = new Dimension(16, 16);
  /**
   * Read by the mouse listener: a press fires the action only while this is non-null.
   */
  volatile SplashPanel renderer;
  private volatile Painter overlay;
  private ActionListener actionListener;
  /**
   * Read by the mouse listener and set through setInteractive.
   */
  volatile boolean enabled = true;
  private final Dimension baseSize = new Dimension();
  private final Dimension minSize = new Dimension(defaultSize);
  private final Dimension maxSize = new Dimension(defaultSize);
  private final Dimension prefSize = new Dimension(defaultSize);
  private final Dimension activeSize = new Dimension(defaultSize);
  private volatile boolean paused = false;
  private Surface graphicsUi = new GraphicsCanvasUi(this);
  private final Vector sizeListeners = new Vector();

  protected DisplayCanvas() {
    setBackground(Color.white);

    addMouseListener(new FocusClickListener(this));

    com.pelvaro.client.StringUtils.setFocusTraversalEnabled(this, false);
  }

  /**
   * Tries the subclass with input-method support, loaded by name, when the platform check passes;
   * any load or instantiation failure falls through to a plain canvas. The profile argument is not
   * used here.
   */
  public static DisplayCanvas create(IcaProfileReader profile) {
    if (PlatformInfo.isJava12OrLaterNotMac()) {
      try {
        return (DisplayCanvas) Class.forName("com.pelvaro.client.Ui.b").newInstance();
      } catch (ClassNotFoundException | ClassFormatError | InstantiationException
          | IllegalAccessException ignored) {

      }
    }
    return new DisplayCanvas();
  }

  @Override public boolean isFocusTraversable() {
    return true;
  }

  public boolean isReady() {
    return true;
  }

  /**
   * The display starts out initialized.
   */
  public int getInitialState() {
    return 0;
  }

  public void setOverlay(Painter p) {
    overlay = p;
  }

  public void setActionListener(ActionListener listener) {
    // A second non-null listener is ignored; the current one must first be cleared by passing null
    // before another can be set.
    if (actionListener == null || listener == null) actionListener = listener;
  }

  /**
   * Set whether clicking on canvas will fire an action event
   */
  public void setInteractive(boolean b) {
    enabled = b;
  }

  void fireAction() {
    actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "a1"));
  }

  public Dimension getMinSize() {
    return new Dimension(minSize);
  }

  public Dimension getPrefSize() {
    return new Dimension(prefSize);
  }

  public void setPrefSize(int w, int h) {
    prefSize.setSize(w, h);
    invalidate();
  }

  public void setActiveSize(int w, int h) {
    activeSize.setSize(w, h);
    invalidate();
  }

  public Dimension getMaxSize() {
    return new Dimension(maxSize);
  }

  public void setMaxSize(int w, int h) {
    maxSize.setSize(w, h);
  }

  public Dimension getBaseSize() {
    return new Dimension(baseSize);
  }

  public void setBaseSize(Dimension d) {
    baseSize.setSize(d);
    invalidate();
    notifySizeListeners();
  }

  void applyCursor(Cursor cursor) {
    if (isShowing()) setCursor(cursor);
  }

  public void setRenderer(SplashPanel r) {
    renderer = r;
    invalidate();
    notifySizeListeners();

    requestFocus();
    repaint();
  }

  public SplashPanel getRenderer() {
    return renderer;
  }

  // AWT INTERFACE //

  @Override public Dimension getPreferredSize() {
    // Active size while the splash renderer is shown, base size after the renderer is cleared, so
    // layout follows whichever image is on screen.
    if (renderer != null) return new Dimension(activeSize);
    else return new Dimension(baseSize);
  }

  @Override public void repaint() {
    // With no renderer, repaint requests are dropped; the overlay is then drawn only by AWT-driven
    // paints or by drawOverlay.
    if (renderer != null) super.repaint();
  }

  @Override public final void update(Graphics g) {
    // Painting straight over the old content keeps the frame from being erased to the background
    // first.
    paint(g); // No background clearing before painting
  }

  @Override public final void paint(Graphics g) {
    Painter p = overlay;
    if (renderer != null) {
      renderer.paint(g);
    } else if (p != null) {
      Rectangle clip = g.getClipBounds();
      if (clip != null) {
        Dimension size = getBaseSize();
        // Only the part of the clip inside the base size is handed to the overlay; for example, a
        // clip of (10,10,100,100) over a 50x50 base gives (10,10,40,40), and a clip starting past
        // the base size draws nothing.
        if ((clip.x <= size.width) & (clip.y <= size.height)) {
          Rectangle r = clip.intersection(new Rectangle(0, 0, size.width, size.height));
          if (r != null && !r.isEmpty()) p.paint(g, r);
        }
      }
    }
  }

  public void drawOverlay(Graphics g, int x, int y, int w, int h, int vx, int vy) {
    Painter p = overlay;
    if (p != null) p.paintFrame(g, x, y, w, h, vx, vy);
  }

  /**
   * Pausing marks the overlay active and resuming marks it inactive; both are synchronized so the
   * flag and the overlay call change together.
   */
  public synchronized void pause() {
    paused = true;
    Painter p = overlay;
    if (p != null) p.setActive(true);
  }

  public synchronized void resume() {
    paused = false;
    Painter p = overlay;
    if (p != null) p.setActive(false);
  }

  public boolean isPaused() {
    return paused;
  }

  @Override public void removeKeyListener(KeyListener l) {
    super.removeKeyListener(l);
    try {
      // The input context is found reflectively, so any failure, including the method being
      // absent, is swallowed and the key listener stays removed.
      Method m = getClass().getMethod("getInputContext");
      Object o = m.invoke(this);
      if (o != null) {
        m = o.getClass().getMethod("removeNotify", Class.forName("java.awt.Component"));
        m.invoke(o, this);
      }
    } catch (Exception e) {

    }
  }

  public Surface getGraphicsUi() {
    return graphicsUi;
  }

  // LOCAL TEXT ECHO //

  private volatile boolean dirty;

  /** A surface of its own, drawn straight on the canvas; dispose it after drawing. */
  public Surface getSurface() {
    return graphicsUi.copy();
  }

  /** Marks that local echo drew on the canvas what the session's image doesn't hold yet. */
  public void notifyActivity() {
    dirty = true;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void clearDirty() {
    dirty = false;
  }

  // SIZE NOTIFICATION //

  public void addSizeListener(SizeListener l) {
    sizeListeners.addElement(l);
  }

  public void removeSizeListener(SizeListener l) {
    sizeListeners.removeElement(l);
  }

  private void notifySizeListeners() {
    // Listeners receive the preferred size, so they get the active size while a renderer is set
    // and the base size otherwise.
    Dimension d = getPreferredSize();
    Enumeration e = sizeListeners.elements();
    while (e.hasMoreElements()) ((SizeListener) e.nextElement()).resize(d);
  }
}
