/*
 * Applies cursor-change orders. It reads a hot spot and up to three bitmap keys, then asks the
 * CursorCache for a cursor matching that combination. Only when none comes back does it read the
 * linked bitmaps, build the cursor and store it under the same keys. The resulting cursor is set
 * on the WinstationDriver and remembered, so applyCurrentCursor can set it again later.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.CursorCache;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.SmallIntegers;

import java.awt.Cursor;
import java.awt.Point;
import java.io.IOException;

public class CursorHandler implements SmallIntegers {
    private int cursorFlagMask = 0x1;
    private final CursorCache cursorCache = CursorCache.create();
    private Point hotSpot = new Point();
    private Cursor currentCursor = null;

    public void handleCursorUpdate(BitmapContext bitmapContext, WinstationDriver appContext,
                                   OrderReader in, BitmapCache cache) throws IOException {
        // Process cursor order.
        int flags = in.readUnsignedByte();
        // Bit 0 of the flags selects the short form, which carries only a mask key. A key of -1
        // marks an absent bitmap throughout.
        boolean useLegacyOrder = (0 != (flags & cursorFlagMask));
        in.readAbsolutePoint(hotSpot);
        int maskKey, cmKey, amKey;

        if (useLegacyOrder) {
            maskKey = in.readShort();
            cmKey = -1;
            amKey = -1;
        } else {
            // In the long form, bit 0 of a further byte says whether the optional cm key comes
            // before the mask and am keys.
            boolean haveCM = (0 != (in.readUnsignedByte() & 1));
            cmKey = (haveCM ? in.readShort() : -1);
            maskKey = in.readShort();
            amKey = in.readShort();
        }

        Cursor cursor = cursorCache.createCursorFromPixels(maskKey, cmKey, amKey, hotSpot);

        if (cursor == null) {
            Bitmap mask = in.readBitmapLinked(cache, cmKey, maskKey);
            Bitmap color = (amKey < 0 ? null : in.readBitmapLinked(cache, -1, amKey));
            cursor = cursorCache.createCursor(mask, color, bitmapContext.getColorModel(), hotSpot);
            cursorCache.updateCursor(maskKey, cmKey, amKey, hotSpot, cursor);
        }

        // Set cursor.
        if (cursor != null) {
            appContext.setCursor(cursor);
            currentCursor = cursor;
        }
    }

    public void resetCursor(WinstationDriver appContext) {
        // Passes -1 for all keys and no hot spot. currentCursor is left unchanged, so
        // applyCurrentCursor still restores the cursor from the last order.
        Cursor cursor = cursorCache.createCursorFromPixels(-1, -1, -1, null);

        if (cursor != null) {
            appContext.setCursor(cursor);
        }
    }

    public void applyCurrentCursor(WinstationDriver appContext) {
        if (currentCursor != null) {
            appContext.setCursor(currentCursor);
        }
    }
}
