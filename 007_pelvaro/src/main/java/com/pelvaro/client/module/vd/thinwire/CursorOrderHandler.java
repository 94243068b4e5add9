package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil;
import com.pelvaro.client.module.framing.ModuleBase;

import java.awt.Cursor;
import java.awt.Point;
import java.io.IOException;

/** Handler for update cursor orders and similar cursor configuration
 * orders.  This handler keeps cursor caching state information. */
public class CursorOrderHandler implements OrderHandler {
	/** Bit position of compressed attribute in cursor order header byte */
	private int flagMask = 1;
	
	/** Cursor cache */
	private final PointerUtil cursorCache = PointerUtil.getInstance();

	/** Cursor hot spot */
	private Point hotSpot = new Point();

	
	/** Cursor cache entry */
	private int cursorId = 0;
	

	/** Handle cursor-related orders by changing the cursor, and
	 * performing any cursor cache and bitmap cache operations
	 * required to get the new cursor. */
	public void updateCursor(final BitmapPainter bitmapPainter,
		final ModuleBase module, final ThinwireStreamReader stream,
		final ObjectCache cache) throws IOException {
		// When bit 0 of the header byte is set, only a cursor id follows the hot spot; otherwise a
		// mask flag, an optional mask key, the id and a colour key follow.
		boolean isCompressed = (stream.readUnsignedByte() & flagMask) != 0;
		stream.readPointDirect(hotSpot);
		
		// This local shadows the field. A key of -1 means that key is absent.
		int cursorId = 0;
		int maskKey = -1;
		int colourKey = -1;
		if (isCompressed) {
			cursorId = stream.readUnsignedShort();
		} else {
			boolean maskUncompressed = (stream.readUnsignedByte() & 1) != 0;
			maskKey = maskUncompressed? stream.readUnsignedShort(): -1;
			cursorId = stream.readUnsignedShort();
			colourKey = stream.readUnsignedShort();
		}
		
		Cursor cursor =
			cursorCache.getCachedCursor(cursorId, maskKey, colourKey, hotSpot);
		// On a cache miss the bitmaps are read, the cursor is built and cached, and only then are
		// the bitmaps recycled.
		if (cursor == null) {
			Bitmap maskBitmap = stream.readBitmap(cache, maskKey, cursorId);
			Bitmap colourBitmap = colourKey < 0? null:
				stream.readBitmap(cache, -1, colourKey);
			cursor = cursorCache.createCursor(
				maskBitmap, colourBitmap, bitmapPainter.getColorModel(), hotSpot);
			cursorCache.updateCursor(
				cursorId, maskKey, colourKey, hotSpot, cursor);
			if (maskBitmap != null) {
				maskBitmap.recycle();
			}
			if (colourBitmap != null) {
				colourBitmap.recycle();
			}
		}
		// When no cursor could be obtained, the current cursor is left as it is.
		if (cursor != null) {
			module.setCursor(cursor);
		}
	}

	
	public void resetCursor(final ModuleBase module) {
		Cursor cursor = cursorCache.getCachedCursor(-1, -1, -1, null);
		if (cursor != null) {
			module.setCursor(cursor);
		}
	}
}
