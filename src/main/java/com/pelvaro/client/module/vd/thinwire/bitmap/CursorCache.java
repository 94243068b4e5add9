package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Base class for cursor creation.
 */
public abstract class CursorCache
{
	/**
	 * Loaded by name so the class may be absent.
	 */
	private final static String ACCELERATED_CURSOR_CLASS = "com.pelvaro.client.module.vd.thinwire.bitmap.CachingCursorFactory";

	/**
	 * default cursor (system default)
	 */
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

	/**
	 * Creates a cursor cache, preferring the class loaded by name
	 * and falling back to {@link BitmapMaskCursorFactory}.
	 * 
	 * @return a cursor cache
	 */
	public final static CursorCache create()
	{
		if ( PlatformInfo.hasCursorSupportFlag() )
		{
			try
			{
				// Needs an accessible no-argument constructor. Only the four failures below fall
				// back; a ClassCastException or an exception thrown by the constructor propagates.
				return (CursorCache) Class.forName( ACCELERATED_CURSOR_CLASS ).newInstance();
			}
			catch ( ClassNotFoundException ignored )
			{
			}
			catch ( IllegalAccessException ignored )
			{
			}
			catch ( InstantiationException ignored )
			{
			}
			catch ( ClassFormatError ignored )
			{
			}
		}

		// Used when the platform flag is off or loading failed.
		return new BitmapMaskCursorFactory();
	}

	public abstract Cursor createCursor( Bitmap colors, Bitmap mask, ColorModel model, Point hotSpot );

	public abstract Cursor createCursorFromBytes( byte[] colors, byte[] mask, IndexColorModel model, Point hotSpot );


	public abstract Cursor createCursorFromPixels( int stride, int height, int bpp, Point hotSpot );

	public abstract void updateCursor( int stride, int height, int bpp, Point hotSpot, Cursor cursor );

	/** Sets the active cursor back to default cursor. */
	public abstract void resetCursor();
}
