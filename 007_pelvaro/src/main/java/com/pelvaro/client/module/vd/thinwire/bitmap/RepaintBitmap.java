package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.TimerThread;
import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.DrawContext;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/**
 * A BitmapRenderer which acts as its own ImageProducer to update the screen.
 */
final class RepaintBitmap extends BitmapRenderer implements ImageProducer, TimerUser {
	/**
	 * At most 32 tile columns (the bits of an int) and 32 tile rows. Tile size scales with the
	 * bitmap rather than being fixed in pixels.
	 */
	private static final int TILE_SIZE_X = 32;
	private static final int TILE_SIZE_Y = 32;

	private int[] dirtyTiles = new int[TILE_SIZE_Y];
	private int tileWidth = TILE_SIZE_X;
	private int tileHeight = TILE_SIZE_Y;
	private volatile boolean dirty = false;

	private volatile Rectangle dirtyRect = new Rectangle();

	// our source rectangle used in transferring
	// pixel data to active display.
	private volatile Rectangle updateRect = new Rectangle();

    private ColorModel colorModel;
	private TimerThread repaintTimer;

	private byte[] byteBuffer;
	private int[] intBuffer;

	// when set, painting of dirty regions is suspended
	boolean paused = false;

	// number of timer ticks so far
	private volatile int tickCount;
	private static final int TICK_LIMIT = 25;
	private static int hints = ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
			| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;

	RepaintBitmap(BitmapTarget bitmap, ColorModel colorModel, int width, int height, DrawContext paintSource) {
		super(bitmap, colorModel, width, height, paintSource);

		this.colorModel = colorModel;
		// Pixels per tile, rounded up. For example, a width of 1000 gives 32 pixels per tile,
		// which covers 1024.
		tileWidth = (width + TILE_SIZE_X - 1) / TILE_SIZE_X;
		tileHeight = (height + TILE_SIZE_Y - 1) / TILE_SIZE_Y;

		for (int i = 0; i < TILE_SIZE_Y; i++)
			dirtyTiles[i] = 0;

		// A direct color model gets an int buffer; anything else gets a byte buffer.
		if (colorModel instanceof DirectColorModel) {
			this.intBuffer = new int[width * height];
		} else {
			this.byteBuffer = new byte[width * height];
		}

		// The image is produced by this object. Each draw pulls only the pixels inside updateRect.
		this.image = paintSource.createImage(this);

		// Ticks every 20 units, as interpreted by TimerThread, until dispose stops it.
		repaintTimer = new TimerThread(this, 20, "TW repaint timer");
		repaintTimer.start();
	}

	/**
	 * Simple accessor for the underlying pixel buffer.
	 */
	Object getBuffer() {
		return (intBuffer != null) ? ((Object) intBuffer) : ((Object) byteBuffer);
	}

	/**
	 * Sets the color model for this image.
	 *
	 * @param colorModel
	 *            the new color model
	 */
	void setColorModel(IndexColorModel colorModel) {
		this.colorModel = colorModel;
		markDirty(0, 0, width, height);
	}

	/**
	 * Marks parts of the image as dirty.
	 *
	 * @param x
	 *            left
	 * @param y
	 *            top
	 * @param w
	 *            the width to mark dirty
	 * @param h
	 *            the height to mark dirty
	 */
	synchronized void markDirty(int x, int y, int w, int h) {
		// Negative origins are clamped to 0 but the width and height are not reduced to match, so
		// the marked area may extend further to the right and down.
		int xx = Math.max(x, 0);
		int yy = Math.max(y, 0);

		if ((xx + w) > width) {
			w = width - xx;
		}

		if ((yy + h) > height) {
			h = height - yy;
		}

		// Keeps one bounding rectangle for all dirty marks since the last paint.
		if (dirty) {
			dirtyRect.add(new Rectangle(xx, yy, w, h));
		} else {
			dirtyRect.setBounds(xx, yy, w, h);
			dirty = true;
		}

		// Mark the tiles covered by the region as dirty
		int minX = xx / tileWidth;
		int maxX = (xx + w - 1) / tileWidth;

		int minY = yy / tileHeight;
		int maxY = (yy + h - 1) / tileHeight;

		// Bits minX to maxX. The 1L shift avoids int shift wrap-around when maxX is 31. For
		// example, minX 2 and maxX 4 gives 0b11100.
		int mask = ((int) (1L << (maxX + 1)) - 1) ^ ((1 << minX) - 1);

		int [] tiles = this.dirtyTiles;
		for (int i = minY; i <= maxY; i++) {
			tiles[i] |= mask;
		}
	}

    /**
     * Cleans up the bitmap and the timer within it.
     */
    void dispose() {
        // Terminate our repainting thread ...
        if ( repaintTimer != null )
        {
            repaintTimer.stopTimer ();
            repaintTimer = null;
        }
    }

    /**
     * Suspends or resumes painting of dirty regions.
     *
     * @param suspend
     *            true to stop painting, false to resume it.
     */
    public void setPaintEnabled(boolean suspend) {
        paused = suspend;
    }

    public void tick(TimerThread t) {
		// paint on every tick at first, then on every fourth tick
		if ((tickCount & 3) == 0 || tickCount < TICK_LIMIT) {
			paintDirty();
		}
		++tickCount;
	}

    void repaint() {
        paintDirty();
    }

    /**
     * Paints all dirty areas of the bitmap to the display graphics, merging
     * runs of dirty tiles into rectangles.
     */
    private synchronized void paintDirty() {
        if (paused)
            return;

        int [] tiles = this.dirtyTiles;
        if (dirty) {
            Graphics g = paintSource.getDisplayGraphics();
            // With no display graphics available, the dirty state is kept so the area is retried
            // later.
            if (g == null)
                return;

            final int minx = dirtyRect.x;
            final int maxx = minx + dirtyRect.width;
            final int miny = dirtyRect.y;
            final int maxy = miny + dirtyRect.height;

            for (int y = 0; y < 32; y++) {
                int value = tiles[y];
                tiles[y] = 0; // Clear as we go along

                int sx = 0;
                int ex = 0;
                int xo = 0;
                int mask;

                while (value != 0) {
                    // A full row (-1) is handled as the low 16 columns first. The leftover high
                    // bits are not revisited.
                    if (value != -1) {
                        // skip empty sections
                        while ((value & 0x0f) == 0) {
                            value >>>= 4;
                            xo += 4;
                        }
                        while ((value & 0x01) == 0) {
                            value >>>= 1;
                            xo++;
                        }
                        sx = xo;
                        xo++;
                        value >>>= 1;

                        // skip subsequent filled-in sections
                        while ((value & 0x0f) == 0x0f) {
                            value >>>= 4;
                            xo += 4;
                        }
                        while ((value & 0x01) != 0) {
                            value >>>= 1;
                            xo++;
                        }
                        ex = xo;
                    } else {
                        value = 65535;
                        sx = 0;
                        ex = 16;
                        xo = 16;
                    }

                    // Mask for columns sx to ex-1, used to merge identical runs in the rows below.
                    mask = ((int) (1L << ex) - 1) ^ ((1 << sx) - 1);

                    int y2 = y + 1;
                    int ey = y2;
                    while (y2 < 32) {
                        // Rows below that are dirty across the whole run join this rectangle and
                        // have those bits cleared.
                        if ((tiles[y2] & mask) == mask) {
                            tiles[y2] ^= mask;
                            y2++;
                            ey = y2;
                        } else {
                            break;
                        }
                    }

                    sx *= tileWidth;
                    ex *= tileWidth;
                    int sy = y * tileHeight;
                    ey *= tileHeight;

                    // Clips the tile-aligned rectangle to the overall dirty bounds.
                    if (sx < minx)
                        sx = minx;
                    if (ex > maxx)
                        ex = maxx;
                    if (sy < miny)
                        sy = miny;
                    if (ey > maxy)
                        ey = maxy;

                    int mx = ex - sx;
                    int my = ey - sy;

                    if (mx > 0 && my > 0) {
                        // restrict the produced image to this region and draw it
                        updateRect.x = sx;
                        updateRect.y = sy;
                        updateRect.width = mx;
                        updateRect.height = my;
                        // updateRect must be set before drawing, because startProduction reads it.
                        // flush makes the next draw produce the data again.
                        g.drawImage(image, sx, sy, null);
                        image.flush();
                    }
                }
            }

            g.dispose();
            // Cleared only after a full pass, under the same lock used by markDirty.
            dirty = false;
        }
    }

    /**
     * Paints a rectangular region of the image to the specified graphics
     * context, cropping to the rectangular region specified by r.
     *
     * @param g
     *            the GC to paint to
     * @param r
     *            the rectangular region to crop paintRect to
     */
    public synchronized void paintRect(Graphics g, Rectangle r) {
        updateRect.x = r.x;
        updateRect.y = r.y;
        updateRect.width = r.width;
        updateRect.height = r.height;

        // A full-width request is reduced by one column.
        if (updateRect.width == width)
            updateRect.width--;

        g.drawImage(image, r.x, r.y, null);
        image.flush();
    }

    public synchronized void paintScaled(Graphics g, int destX,
            int destY, int srcX, int srcY, int srcWidth, int srcHeight) {
        updateRect.x = srcX;
        updateRect.y = srcY;
        updateRect.width = srcWidth;
        updateRect.height = srcHeight;

        if (updateRect.width == width)
            updateRect.width--;

        g.drawImage(image, destX, destY, null);
        image.flush();
    }

    // BEGIN ImageProducer API implementation.
    public void addConsumer(ImageConsumer consumer) {
    }

    /**
     * Always reports the given consumer as registered.
     *
     * @return true
     */
    public boolean isConsumer(ImageConsumer ic) {
        // Consumers are not tracked; each production feeds only the consumer passed in.
        return true;
    }

    /**
     * Removes the ImageConsumer from the list of image consumers.
     */
    public void removeConsumer(ImageConsumer consumer) {
    }

    /**
     * Requests that the source transmit the video data in the standard direct
     * model and with a TOPDOWNLEFTRIGHT hint.
     */
    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        // Image data is always top-down-left-right
    }

    /**
     * Starts production: delivers the pixels of the current update rectangle
     * to the given consumer as a complete static image.
     */
    public void startProduction(ImageConsumer consumer) {
        // Delivers only the updateRect region, taken from the full-width buffer with a scan length
        // of width.
        consumer.setDimensions(updateRect.width, updateRect.height);

        consumer.setColorModel(colorModel);

        consumer.setHints(hints);

        if (intBuffer != null) {
            consumer.setPixels(0, 0, updateRect.width, updateRect.height,
                    colorModel, intBuffer, (updateRect.x + (updateRect.y * width)),
                    width);
        } else {
            consumer.setPixels(0, 0, updateRect.width, updateRect.height,
                    colorModel, byteBuffer,
                    (updateRect.x + (updateRect.y * width)), width);
        }

        consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
}
