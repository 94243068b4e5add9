package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplayArea;
import com.pelvaro.client.Ui.ImageUpdateListener;
import com.pelvaro.client.session.ui.UiEventSink;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 *
 * Keeps track of the persistent bitmap maintained off-screen in
 * main memory for the window, and paints/serves regions of it
 * on demand.
 *
 */
abstract class AbstractBitmap
  extends Object
  implements ImageUpdateListener {


  /**
   * Repaints are sent here; run() brackets each batch with beginUpdate and endUpdate.
   */
  protected final UiEventSink painter;

  protected final int width;

  protected final int height;

  /**
   * Row length in pixels of the pixel buffer; pixel (x, y) is at index x + y * stride.
   */
  protected final int stride;

  protected final ThinwireSession owner;

  protected final DisplayArea canvas;


  /**
   * Create a bitmap and register it with the canvas, if there is one.
   *
   * @param owner parent session.
   * @param model pixel format of the stored image.
   * @param width width of actual bitmap data in pixels.
   * @param stride length of one row of pixel data.
   * @param height height of the bitmap in pixels.
   * @param canvas display area to register with, may be null.
   * @param painter target that repaints are sent to.
   */
  protected AbstractBitmap(final ThinwireSession owner,
                           final ColorModel model, final int width, final int stride,
                           final int height, DisplayArea canvas, final UiEventSink painter) {
    super();

    this.canvas = canvas;
    this.height = height;
    this.width = width;
    this.stride = stride;
    this.owner = owner;
    this.painter = painter;

    // With a null canvas no listener is registered and detach does nothing.
    if (canvas != null) {
      canvas.setImageUpdateListener(this);
    }
  }


  /**
   * Every bitmap is a TiledRepaintBitmap, and its constructor chooses the stride, so callers pass
   * none.
   */
  static AbstractBitmap create(ThinwireSession owner, ColorModel model,
                               int width, int height, DisplayArea canvas, UiEventSink painter) {
    return new TiledRepaintBitmap(owner, model, width, height, canvas, painter);
  }

  /*************************************************************************

    Add a re-paint request to the queue

  *************************************************************************/
  abstract void markDirty(int x, int y, int w, int h);

  public int getStride() {
    return stride;
  }

  abstract void setFrameRate(int rate);

  abstract void awaitDirty();

  abstract Object getPixels();

  abstract void setColorModel(IndexColorModel model);

  public abstract void setPaused(final boolean value);

  public abstract void paintRegion(Graphics g, int destX, int destY, int originX, int originY, int w, int h);

  public abstract void paint(Graphics g, Rectangle r);

  /**
   * Deregister the listener without disposing of any other resources.
   */
  void detach() {
    if (canvas != null) {
      // The cast gives the null argument a definite type for setImageUpdateListener.
      canvas.setImageUpdateListener((ImageUpdateListener) null);
    }
  }



}
