package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.util.PlatformInfo;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 *
 * A collection of utility methods for handling the different color model and
 * mask formats used in the protocol and converting these to java.awt.Cursor
 * objects on the client.
 *
 */
public abstract class PointerUtil
{
    /**
     * Loaded by name so that the default implementation is used when this class is not present.
     */
    private static final String pointerClassName
        = "com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil_12";

    /**
     * The default cursor, used when no better cursor can be created.
     */
    protected static final Cursor defaultCursor
        = Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR);

    /**
     * Returns the PointerUtil implementation for this JVM.
     */
    public static final PointerUtil getInstance ()
    {
        PointerUtil result = null;
        // The specialised implementation is tried only when the platform reports cursor support.
        // Loading failures fall back silently.
        if (PlatformInfo.isCursorSupport ())
        {
            try
            {
                result = (PointerUtil)Class.forName (pointerClassName).newInstance ();
                return result;
            }
            catch (ClassNotFoundException nc)
            {}
            catch (IllegalAccessException ia)
            {}
            catch (InstantiationException ie)
            {}
        }

        if (result == null)
            result = new DefaultPointerUtil ();

        return result;
    }

    public abstract Cursor createCursor (Bitmap image, Bitmap mask, ColorModel cm, Point hotspot);

    public abstract Cursor createCursor
        (byte[] mask, byte[] image, IndexColorModel cm, Point hotspot);

    /**
     * Creates a Cursor for a system pointer.
     */
    public abstract Cursor createCursor (int cursorType, int hotspotX, int hotspotY, Point hotspot);

    /**
     * Updates (i.e. changes the icon associated with) an existing cursor.
     */
    public abstract void updateCursor (int cursorType, int hotspotX, int hotspotY,
        Point pos, Cursor cursor);

    /**
     * Releases any cursors that happen to be cached.
     */
    public abstract void releaseCursor ();
}
