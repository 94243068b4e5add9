package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.Painter;
import com.pelvaro.client.util.AdjustingTimerThread;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Constructor;

/**
 * Base class for {@link m} and {@link ArrayAccelerator}
 * classes. This class implements the {@link TickListener} and {@link Painter}
 * interfaces, doing paint invocation when a tick occurs.
 *
 * @see m
 * @see ArrayAccelerator
 */
abstract class Accelerator implements Painter, TickListener, Runnable
{
	/** Constructor of the BufferedImage-based accelerator, or null if unavailable. */
	private static Constructor fastConstructor = null;

	/** Host surface the dirty regions are flushed to. */
	protected final com.pelvaro.client.session.ui.Surface session;

	/** Framebuffer width. */
	protected final int width;

	/** Framebuffer height. */
	protected final int height;

	/** Framebuffer pitch. */
	protected final int pitch;

	/** Framebuffer storage for 8-bit colour data. */
	protected byte[] byteBuffer;

	private final BitmapSurface surface;
	protected final com.pelvaro.client.Ui.DisplayCanvas uiContext;

	/** Repaint timer. */
	private AdjustingTimerThread repaintTimer;

	/** Minimum repaint rate increase. */
	private static final int MIN_REPAINT_RATE_STEP = 5;

	/** Divisor applied to the frame counter when judging missed ticks. */
	private static final int FAST_REPAINT_STEP = 4;

	/** Current repaint rate, in frames per second (updates per second) */
	private int repaintRate = 0;

	/** Counts the number of frames seen before adjusting repaint rates. */
	private int frameCounter = 0;

	/** True if repaints rate gets automatically tuned. */
	private boolean fastRepaint = false;

	/** Number of tile rows and columns tracked in the dirty mask. */
	private static final int TILE_SIZE = 32;

	/**
	 * One int per tile row; bit n flags tile column n. The 32-bit int is what limits TILE_SIZE to
	 * 32.
	 */
	private final int[] dirtyBits = new int[TILE_SIZE];

	/** Width of a tile column, in pixels. */
	private final int tileColumns;

	/** Height of a tile row, in pixels. */
	private final int tileRows;

	/** True when at least one tile has been modified. */
	private volatile boolean hasDirtyTiles = false;

	/** True while repainting is suspended. */
	private boolean paused = false;

	/** Framebuffer storage for direct colour data. */
	protected int[] intBuffer;

	int lastTick = Integer.MAX_VALUE;

	/** Cached class object of {@link BitmapSurface}. */
	static Class surfaceClass = null;

	/** Cached class object of ColorModel. */
	static Class colorModelClass = null;

	/** Cached class object of the display canvas. */
	static Class uiClass = null;

	/** Cached class object of the session surface. */
	static Class sessionClass = null;

	/**
	 * Turns the checked exception into an Error. The static initialiser catches only Exception, so
	 * a missing class here fails initialisation of Accelerator.
	 */
	static Class loadClass(String qName)
	{
		try
		{
			return Class.forName(qName);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/* Try to load class and constructor at static initialisation. */
	static
	{
		// m is only looked up by name, so this class loads without it. The parameter types must
		// match m's constructor exactly; any failure leaves fastConstructor null.
		Constructor constructor = null;

		if (PlatformInfo.hasBufferedImageSupport())
		{
			try
			{
				constructor = Class.forName("com.pelvaro.client.module.vd.thinwire.bitmap.m").getConstructor(
							new Class[] { surfaceClass == null ?
							(surfaceClass = loadClass("com.pelvaro.client.module.vd.thinwire.bitmap.BitmapSurface")) : surfaceClass,
					colorModelClass == null ? (colorModelClass = loadClass("java.awt.image.ColorModel")) : colorModelClass,
					Integer.TYPE,Integer.TYPE, uiClass == null ? (uiClass = loadClass("com.pelvaro.client.Ui.DisplayCanvas")) : uiClass,
					sessionClass == null ? (sessionClass = loadClass("com.pelvaro.client.session.ui.Surface")) : sessionClass });
			}
			catch (Exception e)
			{
				// buffered implementation unavailable; ArrayAccelerator is used instead
			}
		}

		fastConstructor = constructor;
	}

	/**
	 * Factory method to create an {@link Accelerator} object for a display canvas.
	 * 
	 * @param surface device data surface to accelerate
	 * @param colorModel colour model
	 * @param width screen width
	 * @param height screen height
	 * @param uiContext display canvas
	 * @param session surface to flush to
	 * @param doAcceleration true to try the BufferedImage-based implementation
	 * @return an {@link Accelerator} object; never null
	 */

	static Accelerator create(
		BitmapSurface surface, ColorModel colorModel, int width, int height,
		com.pelvaro.client.Ui.DisplayCanvas uiContext, com.pelvaro.client.session.ui.Surface session, boolean doAcceleration)
	{
		Accelerator delegate = null;

		// m is used only when requested, when its constructor was found, and not on Mac OS X with
		// an indexed colour model.
		if ((doAcceleration) && (fastConstructor != null) && (isIndexedFallback(colorModel instanceof IndexColorModel)))
		{
			try
			{
				// Argument order and boxing must match the parameter list looked up in the static
				// initialiser.
				Object[] args =
				{
					surface,
					colorModel,
					new Integer( width ),
					new Integer( height ),
					uiContext,
					session
				};
				// Any Exception from construction, including one thrown inside m's constructor,
				// ends in the ArrayAccelerator fallback.
				delegate = (Accelerator)fastConstructor.newInstance( args );
			}
			catch (Exception x)
			{
				// fall back to ArrayAccelerator below
			}
		}

		if (delegate == null)
		{
			delegate = new ArrayAccelerator( surface, colorModel, width, height, uiContext, session );
		}

		return delegate;
	}

	/**
	 * Returns false only on Mac OS X when the colour model is indexed.
	 */
	private static boolean isIndexedFallback( boolean useIndexedFallback )
	{
		return !( PlatformInfo.isMacOsX() && useIndexedFallback );
	}

	/**
	 * Creates a new accelerator for display drawing.
	 * 
	 * @param surface device data surface to accelerate
	 * @param colorModel color model
	 * @param width screen width
	 * @param pitch framebuffer pitch
	 * @param height screen height
	 * @param uiContext display canvas
	 * @param session the surface to draw on
	 */
	protected Accelerator( BitmapSurface surface, ColorModel colorModel, int width, int pitch, int height, com.pelvaro.client.Ui.DisplayCanvas uiContext, com.pelvaro.client.session.ui.Surface session )
	{
		this.uiContext = uiContext;
		this.height = height;
		this.width = width;
		this.pitch = pitch;
		this.surface = surface;
		this.session = session;

		// Ceiling division gives pixels per tile, so 32 tiles always cover the frame: width 1000
		// gives 32 px tiles covering 1024.
		this.tileColumns = ( width + TILE_SIZE - 1 ) / TILE_SIZE;
		this.tileRows = ( height + TILE_SIZE - 1 ) / TILE_SIZE;

		if ( uiContext != null )
		{
			// Registers as overlay painter; release() removes it.
			uiContext.setOverlay( this );
		}
	}

	/**
	 * Returns the number of array elements on each line,
	 * which may be larger than the visual width.
	 * 
	 * @return the number of data points per line
	 */
	public final int getPitch()
	{
		return ( pitch );
	}

	/**
	 * Called when the palette of the underlying bitmap has changed.
	 * Subclasses should update or replace their local colour model, and schedule a repaint.
	 * 
	 * @param newPalette new palette
	 */
	void onPaletteChanged( IndexColorModel newPalette )
	{
		// Mask -1 marks every column of all 32 rows and always replaces the existing flags.
		this.markRows( 0, TILE_SIZE - 1, -1 );
	}

	/**
	 * Perform any needed uninitialization and deregistration of the accelerator.
	 */
	synchronized void release()
	{
		if ( ( repaintTimer ) != null )
		{
			repaintTimer.stopLoop();
			repaintTimer = null;
		}
		if ( uiContext != null )
		{
			uiContext.setOverlay( (Painter) null );
		}
	}

	/**
	 * Returns the main framebuffer.
	 * For direct colour modes, the buffer will be an int array;
	 * for byte colour models, this will be a byte array.
	 * 
	 * @return the main framebuffer
	 */
	final Object getBuffer()
	{
		// The shown subclasses set exactly one of the two buffers.
		if (intBuffer != null)
		{
			return intBuffer;
		}
		else
		{
			return byteBuffer;
		}
	}

	/**
	 * Sets the repaint rate (frames per second).
	 * A rate of 0 enables automatic tuning.
	 * 
	 * @param repaintsPerSecond number of paint requests per second
	 */
	public final void setRepaintRate( int repaintsPerSecond )
	{
		if ( repaintsPerSecond == 0 )
		{
			fastRepaint = true;
			// Auto-tuning starts at the 150 fps ceiling. Once on, it stays on even if a fixed rate
			// is set later.
			repaintsPerSecond = 150;
		}

		applyRepaintRate( repaintsPerSecond );
	}

	private final synchronized void applyRepaintRate( int repaintsPerSecond )
	{
		// Repeating the current rate does nothing; the first different rate starts the timer
		// thread.
		if ( repaintRate != repaintsPerSecond )
		{
			repaintRate = repaintsPerSecond;

			// Integer division: 150 fps gives a 6 ms interval and 13 fps gives 76 ms.
			int delayMs = 1000 / repaintsPerSecond;

			if ( ( repaintTimer ) == null )
			{
				repaintTimer = new AdjustingTimerThread( this, delayMs, "TW repaint timer" );
				repaintTimer.start();
			}
			else
			{
				repaintTimer.setIntervalMs( delayMs );
			}
		}
	}

	private final synchronized void adjustRepaintRate()
	{
		if ( fastRepaint )
		{
			frameCounter++;

			// Reassessed after more than rate / 2 frames, e.g. after 31 ticks at 60 fps.
			if ( ( repaintTimer ) != null && ( frameCounter > ( repaintRate / 2 ) ) )
			{
				// Monitor performance.

				int missedTicks = repaintTimer.takeMissedTicks();
				int repaintRate = this.repaintRate;
				frameCounter = 0;

				// No misses: raise by half, e.g. 60 becomes 90, capped at 150.
				if ( missedTicks == 0 )
				{
					// Try increasing the tick rate when we can.
					repaintRate = Math.min( repaintRate + repaintRate / 2, 150 );
				}
				else if ( missedTicks <= frameCounter / FAST_REPAINT_STEP )
				{
					repaintRate = Math.min( this.repaintRate + MIN_REPAINT_RATE_STEP, 150 );
				}
				else
				{
					// ticks were missed: lower the rate, but not below 13
					repaintRate = Math.max( repaintRate - missedTicks, 13 );
				}

				// Does nothing if the computed rate equals the current one, e.g. already at 150.
				applyRepaintRate( repaintRate );
			}
		}
	}

	/**
	 * Notifies the accelerator that a pixel area became dirty.
	 * This information will be used to determine the part of the
	 * framebuffer that should be painted.
	 * 
	 * @param dirtyX left border of a dirty rectangle
	 * @param dirtyY top border of a dirty rectangle
	 * @param dirtyWidth width of a dirty rectangle
	 * @param dirtyHeight height of a dirty rectangle
	 */
	final void markDirty( int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight )
	{
		// Clamps the rectangle to the framebuffer before converting pixels to tiles.
		if ( dirtyX < 0 )
		{
			dirtyX = 0;
		}

		if ( dirtyY < 0 )
		{
			dirtyY = 0;
		}

		if ( dirtyX + dirtyWidth > width )
		{
			dirtyWidth = width - dirtyX;
		}

		if ( dirtyY + dirtyHeight > height )
		{
			dirtyHeight = height - dirtyY;
		}

		int x0 = dirtyX / this.tileColumns;
		int x1 = ( dirtyX + dirtyWidth - 1 ) / this.tileColumns;
		// tileColumns and tileRows hold tile sizes in pixels. Example with 32 px tiles: x 40,
		// width 100 gives columns 1..4 and mask 31 ^ 1 = 30. For x1 = 31, 2 << 31 wraps to 0, so
		// the mask still covers bit 31.
		markRows( dirtyY / this.tileRows, ( dirtyY + dirtyHeight - 1 ) / this.tileRows, ( 2 << x1 ) - 1 ^ ( 1 << x0 ) - 1 );
	}

	/**
	 * Notifies the accelerator that tiles in the specified rows
	 * are dirty and have to be repainted when timer expires.
	 * This method synchronises on the accelerator.
	 * 
	 * @param y0 first dirty row
	 * @param y1 last dirty row (inclusive)
	 * @param mask vector indicating which columns are dirty
	 * @throws ArrayIndexOutOfBoundsException if the parameters do not
	 * represent valid row coordinates
	 */
	protected final synchronized void markRows( int y0, int y1, int mask )
	{
		int[] prgnBits = this.dirtyBits;

		// Full-frame marks and marks after a flush replace flags; otherwise new columns are ORed
		// in. Rows must be 0..31.
		if (this.hasDirtyTiles && mask != -1)
		{
			// add to the flags already set
			for ( int y = y0; y <= y1; y++ )
			{
					prgnBits[y] |= mask;
			}
		}
		else
		{
			// replace the dirty flags
			for ( int y = y0; y <= y1; y++ )
			{
				prgnBits[y] = mask;
			}
		}

		// Volatile so awaitRepaint can test it without the lock.
		this.hasDirtyTiles = true;
	}

	/**
	 * Runs a repaint through the {@link EventQueueInvoker} and waits for it
	 * if tiles are dirty and repainting is not suspended.
	 */
	void awaitRepaint()
	{
		// This unsynchronised test may be stale; takeDirtyRows repeats it under the lock, so a
		// stale read only costs an empty run().
		if (this.hasDirtyTiles && !this.paused)
		{
			try
			{
				EventQueueInvoker.invokeAndWait(this);
			}
			catch (InterruptedException ie)
			{
				// Ignore; the next tick will process the request.
			}
		}
	}

	/**
	 * Snapshot and clear happen under one lock, so marks arriving while painting go to the next
	 * pass. Returns null when nothing is dirty or while paused, leaving flags in place.
	 */
	protected final synchronized int[] takeDirtyRows()
	{
		if (this.hasDirtyTiles && !this.paused)
		{
			this.hasDirtyTiles = false;
			int[] prgnBits = this.dirtyBits.clone();

			for ( int y = 0; y < TILE_SIZE; y++ )
			{
				this.dirtyBits[y] = 0;
			}
			return prgnBits;
		}

		return null;
	}

	protected abstract void flushRegion(
		com.pelvaro.client.session.ui.Surface surface, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight );

	/**
	 * Paints the specified portion of the back buffer.
	 *
	 * @param g graphics context to paint on
	 * @param paintX left x coordinate, inclusive
	 * @param paintY top y coordinate, inclusive
	 * @param paintWidth width of the source rectangle
	 * @param paintHeight height of the source rectangle
	 * @param dstX destination x position
	 * @param dstY destination y position
	 */
	protected abstract void paintRegion(
		Graphics g,
		int paintX, int paintY, int paintWidth, int paintHeight,
		int dstX, int dstY);

	/**
	 * Flushes all dirty areas of the framebuffer.
	 */
	public final void run()
	{
		int[] prgnBits = takeDirtyRows();

		if ( prgnBits == null )
		{
			return;
		}

		// All flushes of this pass draw into the object beginUpdate returns; endUpdate is called
		// on that same object.
		com.pelvaro.client.session.ui.Surface surface = this.session.copy();

		for ( int y = 0; y < TILE_SIZE; y++ )
		{
			int bits = prgnBits[y];
			int nCol = 0;

			while ( bits != 0 )
			{
				// Find the start and end position of the next run of dirty tiles.
				for ( ; ( bits & 0xf ) == 0; bits >>>= 4 )
				{
					nCol += 4;
				}

				for ( ; ( bits & 1 ) == 0; bits >>>= 1 )
				{
					nCol++;
				}

				// We have found the starting column for the dirty rectangle
				int xStart = nCol++;

				for ( bits >>>= 1; ( bits & 0xf ) == 0xf; bits >>>= 4 )
				{
					nCol += 4;
				}

				for ( ; ( bits & 1 ) == 1; bits >>>= 1 )
				{
					nCol++;
				}

				// We have found the end column (exclusive) of the dirty rectangle
				int xEnd = nCol;

				// Assemble mask for dirty columns
				int mask = (int) ( 1L << xEnd ) - 1 ^ ( 1 << xStart ) - 1;

				int yEnd = y + 1;

				// Matching columns are cleared in rows below, so each tile is flushed once and
				// every flush is one rectangle.
				while ( ( yEnd < TILE_SIZE ) && ( ( prgnBits[yEnd] & mask ) == mask ) )
				{
					// The same columns are dirty in the row below: extend the rectangle downwards.
					prgnBits[yEnd++] ^= mask;
				}

				// calc dirty rectangle
				int posX = xStart * this.tileColumns;
				int posX2 = xEnd * this.tileColumns;

				int posY = y * this.tileRows;
				int posY2 = yEnd * this.tileRows;

				// Tiles past the frame edge are clipped. With height 10 and 1 px rows, row 12
				// gives a negative height and is skipped below.
				if ( posX2 > width )
				{
					posX2 = width;
				}

				if ( posY2 > height )
				{
					posY2 = height;
				}

				posX2 -= posX;
				posY2 -= posY;

				if (posX2 > 0 && posY2 > 0)
				{
					flushRegion(surface, posX, posY, posX2, posY2);
				}

			}
		}
		if ( PlatformInfo.isMacPlatform() )
		{
			// Syncs the toolkit on Mac platforms so drawing reaches the screen before the update
			// ends.
			Toolkit.getDefaultToolkit().sync();
		}
		surface.flush();
	}

	/**
	 * Repaints pending dirty areas and tunes the repaint rate.
	 *
	 * @param timer the timer that ticked
	 */
	public final void onTick( TimerThread timer )
	{
		// Repaint first, then tune the rate.
		awaitRepaint();
		adjustRepaintRate();
	}

	/**
	 * Sets the flag that suspends repainting while true.
	 * 
	 * @param active the new flag value
	 */
	public final void setActive(
		boolean active )
	{
		// true suspends repainting; dirty flags keep accumulating until it is set back to false.
		this.paused = active;
	}

	/**
	 * Paints the specified rectangle of the framebuffer at the same position.
	 *
	 * @param g graphics context to paint on
	 * @param rect rectangle to paint
	 */
	public final void paint(Graphics g, Rectangle rect)
	{
		paintFrame(g, rect.x, rect.y, rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Paints the specified rectangle to the Ui.
	 * 
	 * @param g graphics context to paint on
	 * @param dstX destination rectangle x
	 * @param dstY destination rectangle y
	 * @param srcX source rectangle x
	 * @param srcY source rectangle y
	 * @param width width of the rectangle to paint
	 * @param height height of the rectangle to paint
	 */
	public final void paintFrame( Graphics g, int dstX, int dstY, int srcX, int srcY, int width, int height )
	{
		// Clipping the source shifts the destination by the same amount: srcX -5, width 100, dstX
		// 10 becomes srcX 0, width 95, dstX 15.
		if ( srcX < 0 )
		{
			width += srcX;
			dstX -= srcX;
			srcX = 0;
		}

		if ( srcY < 0 )
		{
			height += srcY;
			dstY -= srcY;
			srcY = 0;
		}

		int anyY = width + srcX - this.width;
		if ( anyY > 0 )
		{
			width -= anyY;
		}

		anyY = height + srcY - this.height;
		if ( anyY > 0 )
		{
			height -= anyY;
		}

		if ( width > 0 && height > 0 )
		{
			paintRegion( g, srcX, srcY, width, height, dstX, dstY );
		}
	}
}
