/*
 * Chooses how mouse pointers are built. create() loads a named subclass by reflection, but only
 * when ClientFlags.hasCursorSizes() is true. If that flag is false or the load fails in one of the
 * caught ways, it returns a SoftwareCursorFactory instead.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.ClientFlags;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Abstract factory for mouse pointers. Loads the custom cursor implementation
 * by name when available, otherwise falls back to mapping pointer bitmaps onto
 * predefined cursors.
 * 
 */
public abstract class CursorFactory {

    private static final String implClassName = "com.pelvaro.client.module.vd.thinwire.bitmap.o";

    /**
     * Shared fallback for subclasses when no closer cursor can be produced.
     */
    protected static final Cursor DEFAULT_CURSOR = Cursor
            .getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public static final CursorFactory create() {
        if (ClientFlags.hasCursorSizes()) {
            // Only the four caught failures fall back; any other exception, such as a
            // ClassCastException from the cast, reaches the caller.
            try {
                return (CursorFactory) Class.forName(implClassName)
                        .newInstance();
            }
            catch (ClassNotFoundException bye) {
            }
            catch (IllegalAccessException bye) {
            }
            catch (InstantiationException bye) {
            }
            catch (ClassFormatError bye) {
            }
        }
        // Each call returns a new instance.
        return new SoftwareCursorFactory();
    }

    public abstract Cursor createCursor(MaskImage data, MaskImage mask,
            ColorModel alpha, Point hotSpot);

    public abstract Cursor createCursorFromBytes(byte[] pixels, byte[] mask,
            IndexColorModel model, Point hotSpot);

    public abstract Cursor createNativeCursor(int width, int height,
            int cursorId, Point hotSpot);

    public abstract void updateCursor(int id, int width, int height,
            Point hotSpot, Cursor cursor);

    public abstract void release();

}
