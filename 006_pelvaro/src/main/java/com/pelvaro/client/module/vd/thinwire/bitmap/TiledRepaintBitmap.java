package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.Ui.DisplayArea;
import com.pelvaro.client.session.ui.UiEventSink;
import com.pelvaro.client.util.ThreadUtils;
import com.pelvaro.client.util.RepaintTimer;
import com.pelvaro.client.util.SessionEventListener;
import com.pelvaro.client.util.ShutdownTimer;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 *  Bitmap that is repainted in batches from a timer thread. Dirty areas are
 *  tracked on a grid of 32 by 32 tiles, and runs of dirty tiles are sent to
 *  the painter as images.
 *
 */
final class TiledRepaintBitmap
  extends AbstractBitmap
  implements SessionEventListener, Runnable {


  /**
   * Created on the first applyRate call and shut down and cleared by detach.
   */
  private RepaintTimer repaintTimer;

  /**
   * Frames per second added when the timer lags only slightly.
   */
  private static final int RAMP_STEP = 5;

  private static final int RAMP_DIVISOR = 4;

  private int fps = 0;

  private int frameCounter = 0;

  private boolean adaptive = false;

  // number of tiles across and down; each row mask holds one bit per tile column
  private static final int TILE_WIDTH = 1 << 5;

  /**
   * 32 tiles across and down, so one int holds a bit for every tile column of a row.
   */
  private static final int TILE_HEIGHT = 1 << 5;

  // one column bit mask per row of tiles
  private final int dirtyRows[] = new int[TILE_HEIGHT];

  private final int tileCols;

  private final int tileRows;

  /**
   * Volatile because awaitDirty reads it without the lock from the timer thread; writes happen
   * under the lock.
   */
  private volatile boolean dirty = false;

  private final byte[] byteBuffer;

  private final int[] intBuffer;

  private ColorModel colorModel;

  private final BitmapImageProducer producer;

  /**
   * While true, marks keep accumulating and are painted once painting resumes.
   */
  boolean paused = false;

  /**
   * Use int source pixels for a direct colour model, byte pixels otherwise.
   */
  TiledRepaintBitmap(final ThinwireSession creator, final ColorModel model,
      final int width, final int height, final DisplayArea canvas, UiEventSink painter) {
    // Rows are stored one pixel longer than the width, e.g. width 800 gives a stride of 801.
    super(creator, model, width, width + 1, height, canvas, painter);

    colorModel = model;
    // Rounded up, e.g. a width of 1000 gives 32.
    tileCols = (width + TILE_WIDTH - 1) / TILE_WIDTH;
    tileRows = (height + TILE_HEIGHT - 1) / TILE_HEIGHT;
    // Exactly one buffer is allocated; getPixels and BitmapImageProducer test which one is
    // non-null.
    if (model instanceof DirectColorModel) {
      byteBuffer = null;
      intBuffer = new int[stride * height];
    }
    else {
      byteBuffer = new byte[stride * height];
      intBuffer = null;
    }

    // create semi-abstracted pixel source for us to throw at AWT    
    producer = new BitmapImageProducer(this, canvas);

  }

  /**
   * Set the repaint rate in frames per second. A rate of zero turns on
   * adaptive rate control, starting at 150.
   */
  public void setFrameRate(final int iterations) {
    int rate = iterations;
    // Adaptive control stays on once set; a later nonzero rate does not turn it off.
    if (rate == 0) {
      adaptive = true;
      rate = 150;
    }
    applyRate(rate);
  }

  /*************************************************************************
  
    Return the pixel buffer: int pixels for a direct colour model, byte
    pixels otherwise.
  
  *************************************************************************/
  Object getPixels() {
    if (intBuffer != null) {
      return intBuffer;
    }
    else {
      return byteBuffer;
    }
  }

  void setColorModel(final IndexColorModel model) {
    colorModel = model;
    // A mask of -1 sets every column in every tile row and always overwrites rather than ORs.
    markRows(0, TILE_HEIGHT - 1, -1);
  }

  void markDirty(final int x, final int y, int w, int h) {
    // clamp to the bounds of the bitmap
    int left = x;
    if (left < 0) {
      left = 0;
    }
    int top = y;
    if (top < 0) {
      top = 0;
    }

    int right = left + w;
    if (right > width) {
      w = width - left;
    }
    int bottom = top + h;
    if (bottom > height) {
      h = height - top;
    }

    // bit mask of the tile columns covered by the region
    final int leftCol = left / tileCols;
    final int rightCol = (left + w - 1) / tileCols;
    // Bits leftCol through rightCol, e.g. columns 2 to 4: ((2 << 4) - 1) ^ ((1 << 2) - 1) = 31 ^ 3
    // = 28.
    final int mask = ((2 << rightCol) - 1) ^ ((1 << leftCol) - 1);
    markRows(top / tileRows, (top + h - 1) / tileRows, mask);
  }

  /**
   * Marks tile rows topRow to bottomRow inclusive with mask; both must lie in 0 to TILE_HEIGHT -
   * 1.
   */
  private synchronized void markRows(final int topRow, final int bottomRow,
      final int mask) {
    final int dirtyRows[] = this.dirtyRows; // local cache

    // special case to reset dirty tiles for modifications to pixel map
    if (dirty && (mask != -1)) {
      for (int idx = topRow; idx <= bottomRow; ++idx) {
        dirtyRows[idx] |= mask;
      }
    }
    else {
      for (int idx = topRow; idx <= bottomRow; ++idx) {
        dirtyRows[idx] = mask;
      }
    }

    // Set last and under the lock, so takeDirtyRows never sees the flag without the row bits.
    dirty = true;
  }

  /**
   * Stop the repaint timer and deregister the listener.
   */
  synchronized void detach() {
    if (repaintTimer != null) {
      repaintTimer.shutdown();
      repaintTimer = null;
    }
    super.detach();
  }

  /*************************************************************************
  
    Apply rate by starting the repaint timer, or by changing its period if
    it is already running.
  
  *************************************************************************/
  private synchronized void applyRate(int rate) {
    // An unchanged rate leaves the running timer untouched.
    if (fps != rate) {
      fps = rate;
      // Integer milliseconds, so 150 fps gives 6 ms and 13 fps gives 76 ms; rate must not be zero.
      int period = 1000 / rate;
      if (repaintTimer == null) {
        repaintTimer = new RepaintTimer(this, period, "TW repaint timer");
        repaintTimer.start();
      }
      else {
        repaintTimer.setPeriod(period);
      }
    }
  }

  public void setPaused(final boolean value) {
    paused = value;
  }

  /*************************************************************************
  
    Submit a repaint call and adjust target rate against observed rate.
  
  *************************************************************************/
  public void onTimer(final ShutdownTimer timer) {
    // Paints first, so the drift read by adjustRate includes this frame's painting time.
    awaitDirty();
    adjustRate();
  }

  /**
   * Adapt the frame rate to the timer's drift, between 13 and 150 fps.
   */
  private synchronized void adjustRate() {
    if (adaptive) {
      ++frameCounter;

      // Rate is re-evaluated about every half second of frames, e.g. after 76 ticks at 150 fps.
      if ((repaintTimer != null) && (frameCounter > (fps >> 1))) {
        final int drift = repaintTimer.getDrift();
        final int rateCache = fps;
        frameCounter = 0;
        int delta;

        // timer is keeping up: ramp up by half
        if (drift == 0) {
          // Raises the rate by half, e.g. 40 to 60, capped at 150.
          delta = rateCache + (rateCache >> 1);
          if (delta > 150) {
            delta = 150;
          }
        }
        else if (drift <= (frameCounter / RAMP_DIVISOR)) {
          delta = fps + RAMP_STEP;
          if (delta > 150) {
            delta = 150;
          }
        }
        else {
          // A lagging timer lowers the rate by the drift, never below 13.
          delta = rateCache - drift;

          // minimum 13 fps
          if (delta < 13) {
            delta = 13;
          }
        }

        applyRate(delta);
      }
    }
  }

  /*************************************************************************
  
    If there are dirty tiles and painting is not paused, run the repaint
    and wait for it to finish.
  
  *************************************************************************/
  void awaitDirty() {
    // Unlocked pre-check; takeDirtyRows re-checks both flags under the lock.
    if (dirty && !paused) {
      try {
        // Blocks the timer thread until run() returns; an interrupt is swallowed and the tick ends
        // normally.
        ThreadUtils.runAndWait(this);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Pull out state as a snapshot and reset. Returns null if no work.
   */
  private synchronized int[] takeDirtyRows() {
    // saves walking of array if clean
    if (dirty && !paused) {
      int array[] = null;

      // capture state in local cache
      dirty = false;
      // Copy then clear under the lock, so marks made while painting go to the next frame.
      array = (int[]) dirtyRows.clone();

      // reset row list to allow continued work
      for (int idx = 0; idx < TILE_HEIGHT; ++idx) {
        dirtyRows[idx] = 0;
      }
      return array;
    }
    return null;
  }

  public void run() {
    // snapshot the dirty rows so the painting works without the lock
    final int[] rows = takeDirtyRows();
    if (rows == null) {
      return;
    }

    // Every drawImage in this pass goes through one update bracket closed after the loop.
    final UiEventSink sink = painter.beginUpdate();

    // Starting from top row, checked off painted rows
    for (int row = 0; row < TILE_HEIGHT; ++row) {
      int hist = rows[row];
      int pattern;
      int accum = 0;

      // Example: bits 4 to 6 set (112) skip to firstCol 4, end with accum 7 and rebuild pattern
      // 112.
      while (hist != 0) {
        // skip over any free columns
        while ((hist & 0xf) == 0) {
          accum += 4;
          // Unsigned shift, so a set bit 31 does not sign-extend into an endless run of ones.
          hist >>>= 4;
        }
        while ((hist & 1) == 0) {
          ++accum;
          hist >>>= 1;
        }

        // track the first dirty column
        int firstCol = accum++;
        hist >>>= 1;

        // now skip over contiguous dirty columns
        while ((hist & 0xf) == 0xf) {
          accum += 4;
          hist >>>= 4;
        }
        while ((hist & 1) == 1) {
          ++accum;
          hist >>>= 1;
        }

        // recreate the initial pattern so that it can be checked
        // for identity with those of vertical neighbours.
        pattern = ((int) (1L << accum) - 1) ^ ((1 << firstCol) - 1);
        // The pattern above uses a long shift because a run ending at column 31 leaves accum at
        // 32, and an int shift by 32 would shift by 0.
        int nextRow = row + 1;

        // take in the same run of columns from the rows below
        while ((nextRow < TILE_HEIGHT)
               && ((rows[nextRow] & pattern) == pattern)) {
          // Clearing the run in lower rows keeps it from being painted twice; the block covers row
          // to nextRow - 1.
          rows[nextRow++] ^= pattern;
        }

        int left = firstCol * tileCols;
        int right = accum * tileCols;
        int top = row * tileRows;
        int bottom = nextRow * tileRows;

        // clip to allowable widths
        if (right > width) {
          right = width;
        }

        if (bottom > height) {
          bottom = height;
        }

        int drawWidth = right - left;
        int drawHeight = bottom - top;

        // sanity-- local rounding means this is sometimes true
        if ((drawWidth > 0) && (drawHeight > 0)) {
          producer.setBounds(left, top, drawWidth, drawHeight);
          // The shared producer is reconfigured per block, so setBounds, drawImage and flush must
          // stay in this order on this thread.
          sink.drawImage(producer.getImage(), left, top);
          producer.flush();
        }
      }
    }

    // Flushes pending graphics before the update ends when that client flag is set.
    if (ClientFlags.isMacOsX2()) {
      final Toolkit sync = Toolkit.getDefaultToolkit();
      sync.sync();
    }

    sink.endUpdate();
  }


  public void paint(final java.awt.Graphics g, final java.awt.Rectangle clip) {
    paintRegion(g, clip.x, clip.y, clip.x, clip.y, clip.width, clip.height);
  }


  public void paintRegion(final Graphics g, int destX, int destY,
                          int originX, int originY, int w, int h) {
    // clip left and top so we don't get ArrayBoundsExceptions
    if (originX < 0) {
      // Example: originX -5 with w 20 gives w 15, destX moved right by 5 and originX 0.
      w = w + originX;
      destX = destX - originX;
      originX = 0;
    }
    if (originY < 0) {
      h = h + originY;
      destY = destY - originY;
      originY = 0;
    }

    // clip right and bottom so we stay inside our boxed surface
    int overflow;
    if ((overflow = w + originX - width) > 0) {
      w -= overflow;
    }
    if ((overflow = h + originY - height) > 0) {
      h -= overflow;
    }

    if ((w > 0) && (h > 0)) {
      // recreate an image producer
      BitmapImageProducer tile = new BitmapImageProducer(this, canvas,
                                                         originX, originY,
                                                         w, h);
      // A separate producer is used so the bounds of the one shared with run() are left unchanged.
      g.drawImage(tile.getImage(), destX, destY, null);
      tile.flush();
    }
  }

  /**
   * Static accessors read by BitmapImageProducer.startProduction.
   */
  static ColorModel getColorModel(TiledRepaintBitmap bitmap) {
    return bitmap.colorModel;
  }

  static int[] getIntBuffer(TiledRepaintBitmap bitmap) {
    return bitmap.intBuffer;
  }

  static byte[] getByteBuffer(TiledRepaintBitmap bitmap) {
    return bitmap.byteBuffer;
  }


}
