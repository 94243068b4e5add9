/*
 * Tracks which parts of a width-by-height surface need repainting and repaints them on a timer.
 * The surface is split into a 32-by-32 grid: markDirty and markAllDirty set bits in one int mask
 * per grid row. On each tick, onTimerTick calls flushOnEventThread, which runs run() on the AWT
 * event thread. run takes a cleared snapshot of the masks, merges set bits into rectangles and
 * passes each to the subclass's paintTile between beginPaint and endPaint. The masks and dirty
 * flag are guarded by the object's lock, and the timer exists only after setRefreshRate; create
 * picks the subclass, while paintRect and paintClipped copy drawn content through drawTile.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.gui.DisplaySurface;
import com.pelvaro.client.session.ui.UiCallback;
import com.pelvaro.client.util.TimerListener;
import com.pelvaro.client.util.TimerSource;
import com.pelvaro.client.util.TimerThread;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.InvocationTargetException;

/**
 * Subclasses supply paintTile, which renders one pixel rectangle through the paint callback, and
 * drawTile, which copies a source rectangle to a Graphics.
 */
abstract class Accelerator implements DisplaySurface, TimerListener, Runnable
 {

    /**
     * Grid size in both directions: 32 grid rows, each tracked as one 32-bit int whose bits are
     * the 32 grid columns.
     */
    private static final int TILE_SIZE = 32;

    protected final UiCallback session;
    protected final int width;
    protected final int height;
    protected final int depth;

    private final Drawable owner;
    protected final DisplayContext listener;

    private TimerThread repaintTimer;
    /**
     * Ticks per second, not milliseconds; the timer interval is 1000 / delay, so 150 gives 6 ms
     * and 13 gives 76 ms.
     */
    private int delay = 0;
    private int idleCount = 0;
    /**
     * Set when setRefreshRate gets 0; only then does adjustRefreshRate tune the rate.
     */
    private boolean fastRepaint = false;

    /**
     * Bit n of entry i set means grid column n of grid row i needs repainting; every entry is zero
     * whenever dirty is false.
     */
    private final int[] dirtyRows = new int[TILE_SIZE];

    /**
     * Pixels per grid column, rounded up so 32 columns cover the full width; width 1000 gives 32,
     * covering 1024 pixels.
     */
    private final int wordsPerRow;
    private final int wordsPerColumn;

    /**
     * Volatile so flushOnEventThread can test it without the lock; it is written only inside
     * synchronized methods.
     */
    private volatile boolean dirty = false;
    private boolean paused = false;
    
    int pendingTime = Integer.MAX_VALUE;

    protected Accelerator(Drawable owner, int width,
                          int depth, int height, DisplayContext listener, UiCallback session)
     {
        this.listener = listener;
        this.height = height;
        this.width = width;
        this.depth = depth;

        this.owner = owner;
        this.session = session;

        wordsPerRow = (width + TILE_SIZE - 1) / TILE_SIZE;
        wordsPerColumn = (height + TILE_SIZE - 1) / TILE_SIZE;

        if (listener != null) 
        {
            listener.setSurface(this);
        }
    }

    static Accelerator create(Drawable canvas,
                              ColorModel model,
                              int width,
                              int height,
                              DisplayContext listener,
                              UiCallback session,
                              boolean turbo)
     {

        Accelerator surface;

        // On a Mac OS enabled platform an IndexColorModel forces ColorModelAccelerator even when
        // turbo is requested.
        if (turbo && isRenderingAllowed(model instanceof IndexColorModel)) 
        {
            surface = new FastAccelerator(canvas,
                                  width,
                                  height,
                                  listener,
                                  session);
        } 
        else 
        {
            surface = new ColorModelAccelerator(canvas,
                                    model,
                                    width,
                                    height,
                                    listener,
                                    session);
        }

        return surface;
    }
    
    private static boolean isRenderingAllowed(boolean indexed) 
    {
        return !PlatformInfo.isMacOsEnabled() || !indexed;
    }

    public final int getDepth() {
        return depth;
    }

    /**
     * Marks the whole surface dirty when a new palette is set.
     *
     * @param colors The color model that is being sent.
     */
    void markAllDirty(IndexColorModel colors) {
        // The palette is ignored: rows 0 to 31 get mask -1, marking every grid cell.
        setDirtyMask(0, 31, -1);
    }

    /**
     * Holds the lock so it cannot interleave with applyRepaintDelay creating or retiming the
     * timer.
     */
    synchronized void stop() {
        if (repaintTimer != null) {
            repaintTimer.cancel();
            repaintTimer = null;
        }
        if (listener != null) {
            listener.setSurface((DisplaySurface)null);
        }
    }

    public final void setRefreshRate(int refreshRate) {
        // Zero selects adaptive mode, starting at the maximum of 150 ticks per second.
        if (refreshRate == 0) {
            fastRepaint = true;
            refreshRate = 150;
        }
        applyRepaintDelay(refreshRate);
    }

    private synchronized void applyRepaintDelay(int delay) {
        // Repeating the current rate does nothing; the first call creates and starts the timer,
        // later ones only change its interval.
        if (this.delay != delay) {
            this.delay = delay;
            int timeout = 1000 / delay;
            if (repaintTimer == null) {
                repaintTimer = new TimerThread(this, timeout, "TW repaint timer");
                repaintTimer.start();
            } else {
                repaintTimer.setInterval(timeout);
            }
        }
    }

    private synchronized void adjustRefreshRate() {
        if (fastRepaint) {
            idleCount++;
            // Adjusts once more than half the rate's worth of ticks has passed; at rate 100 that
            // is the 51st tick.
            if (repaintTimer != null && idleCount > (delay >> 1)) {
                int cost = repaintTimer.getLateTicks();
                int delay = this.delay;
                idleCount = 0;
                // Zero late ticks raises the rate by half, capped at 150, so 100 becomes 150; at
                // rate 100 with 20 late ticks the rate drops by 20 to 80, never below 13.
                if (cost == 0) {
                    delay += delay >> 1;
                    if (delay > 150) {
                        delay = 150;
                    }
                } else if (cost <= idleCount / 4) {
                    delay += 5;
                    if (delay > 150) {
                        delay = 150;
                    }
                } else {
                    delay -= cost;
                    if (delay < 13) {
                        delay = 13;
                    }
                }
                applyRepaintDelay(delay);
            }
        }
    }

    final void markDirty(int x, int y, int w, int h) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + w > width) w = width - x;
        if (y + h > height) h = height - y;

        int minX = x / wordsPerRow;
        int maxX = (x + w - 1) / wordsPerRow;
        // Builds a mask of grid columns minX..maxX: width 1024 gives 32-pixel columns, so x 40 and
        // w 50 give columns 1 to 2 and mask 1 ^ 7 = 6. For maxX 31, 2 << 31 overflows to 0 and 0 -
        // 1 is -1, so the top bit is still set.
        int mask = (1 << minX) - 1;
        mask ^= (2 << maxX) - 1;
        setDirtyMask(y / wordsPerColumn,
                     (y + h - 1) / wordsPerColumn,
                     mask);
    }

    protected final synchronized void setDirtyMask(int minColumn,
                                                   int maxColumn,
                                                   int mask) {
        int[] rows = dirtyRows;
        // When nothing is dirty all rows are zero, so assigning equals OR; a -1 mask sets every
        // bit either way.
        if (dirty && mask != -1) {
            for (int i = minColumn; i <= maxColumn; i++) {
                rows[i] |= mask;
            }
        } else {
            for (int i = minColumn; i <= maxColumn; i++) {
                rows[i] = mask;
            }
        }
        dirty = true;
    }

    /**
     * Runs on the timer thread; invokeAndWait blocks until run finishes on the event thread, so
     * the tick does not return mid-paint. Interruption and exceptions thrown by run are swallowed.
     */
    final void flushOnEventThread() {
        if (dirty && !paused) {
            try {
                EventQueue.invokeAndWait(this);
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Snapshots and clears the masks under the lock, so marks made while run paints land in fresh
     * masks. Returns null when clean or paused; pausing leaves dirty set, so the area is painted
     * on the first tick after resuming.
     */
    protected final synchronized int[] takeDirtyRows() {
        if (dirty && !paused) {
            dirty = false;
            int[] rows = dirtyRows.clone();
            for (int idx = 0; idx < TILE_SIZE; idx++) {
                dirtyRows[idx] = 0;
            }
            return rows;
        } else {
            return null;
        }
    }

    protected abstract void paintTile(UiCallback callback,
                                      int x,
                                      int y,
                                      int w,
                                      int h);

    protected abstract void drawTile(Graphics g,
                                     int srcX, int srcY,
                                     int srcW, int srcH,
                                     int dstX, int dstY);

    // Always called on the event thread
    public final void run() {          // Clear dirty flag before start
        int[] rows = takeDirtyRows();
        if (rows == null) {
            return;
        }

        UiCallback callback = session.beginPaint();

        // Loop over all rows
        for (int i = 0; i < TILE_SIZE; i++) {
            // Scan for contiguous runs of column bits
            int mask = rows[i];
            int bitIndex = 0;
            // Unsigned shifts bring in zeros from the top: the zero-skip loops end because mask is
            // nonzero, and the one-skip loops end no later than bit 31.
            while (mask != 0) {
                while ((mask & 0xf) == 0) {
                    mask >>>= 4;
                    bitIndex += 4;
                }
                while ((mask & 0x1) == 0) {
                    mask >>>= 1;
                    bitIndex++;
                }
                int startBit = bitIndex;
                bitIndex++;
                mask >>>= 1;
                while ((mask & 0xf) == 0xf) {
                    mask >>>= 4;
                    bitIndex += 4;
                }
                while ((mask & 0x1) == 1) {
                    mask >>>= 1;
                    bitIndex++;
                }
                // The span runs from (startBit) up to (bitIndex excl)
                // Scan in vertical direction to find as much as possible
                int endBit = bitIndex;
                int spanMask = (1 << startBit) - 1;
                // Covers bits startBit to endBit - 1; the long shift lets endBit 32 give 0 - 1 =
                // -1, where the int shift 1 << 32 would give 1.
                spanMask ^= ((int)(1L << endBit)) - 1;

                // Grows the span down through following rows that contain all its bits, clearing
                // those bits from the snapshot so they are not painted twice; j ends one past the
                // last merged row.
                int j = i + 1;
                while (j < TILE_SIZE &&
                       (rows[j] & spanMask) == spanMask) {
                    rows[j++] ^= spanMask;
                }

                // Converts grid cells to pixels, clamping the far edges: width 1000 gives 32-pixel
                // columns, so a run over bits 30 and 31 gives x 960, end 1024 clamped to 1000, and
                // w 40.
                int x = startBit * wordsPerRow;
                int w = endBit * wordsPerRow;
                int y = i * wordsPerColumn;
                int h = j * wordsPerColumn;

                if (w > width) {
                    w = width;
                }
                if (h > height) {
                    h = height;
                }

                w -= x;
                h -= y;

                // Spans lying wholly past the surface edge are left with zero or negative size by
                // the clamping and are skipped.
                if (w > 0 && h > 0) {
                    paintTile(callback, x, y, w, h);
                }
            }
        }
        if (PlatformInfo.isMacOsBuild()) 
        {
            // Force pending graphics to be flushed on this platform.
            Toolkit.getDefaultToolkit().sync();            
        }
        callback.endPaint();
    }

    // Always called on the Timer thread
    public final void onTimerTick(TimerSource timer) {
        flushOnEventThread();
        // Tuning does nothing unless setRefreshRate chose adaptive mode.
        adjustRefreshRate();
    }

    public final void setPaused(boolean paused) {
        // While paused, marks keep collecting; flushOnEventThread and takeDirtyRows skip painting
        // until unpaused.
        this.paused = paused;
    }

    public final void paintRect(Graphics g, Rectangle rect) {
        // Draws the area at the same coordinates it occupies on the surface.
        paintClipped(g, rect.x, rect.y, rect.x, rect.y, rect.width, rect.height);
    }

    public final void paintClipped(Graphics g,
                                   int dstX, int dstY,
                                   int srcX, int srcY,
                                   int srcW, int srcH) {
        // Clips the source to the surface and shifts the destination by the same amount: srcX -10,
        // srcW 50, dstX 100 becomes srcX 0, srcW 40, dstX 110. On the right, width 800 with srcX
        // 780 and srcW 50 trims srcW to 20.
        if (srcX < 0) {
            srcW += srcX;
            dstX -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            srcH += srcY;
            dstY -= srcY;
            srcY = 0;
        }
        int diffW = srcW + srcX - width;
        if (diffW > 0) {
            srcW -= diffW;
        }
        int diffH = srcH + srcY - height;
        if (diffH > 0) {
            srcH -= diffH;
        }

        // Nothing is drawn if clipping leaves no area.
        if (srcW > 0 && srcH > 0) {
            drawTile(g, srcX, srcY, srcW, srcH, dstX, dstY);
        }
    }
 }
