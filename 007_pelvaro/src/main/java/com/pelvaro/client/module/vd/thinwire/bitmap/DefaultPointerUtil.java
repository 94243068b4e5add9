/*
 * Converts pointer shape data into one of the standard AWT predefined cursors rather than building
 * a custom cursor image. Both createCursor variants reduce their input to a 32x32 one-bit mask
 * packed into the shared maskBuffer, then cursorTypeFor takes a checksum of part of that mask and
 * maps it to a cursor constant. Bitmap input goes through maskFromImage, which checks the size and
 * type before packing the pixels, while raw palette input goes through maskFromColormap, which
 * branches on the colormap size. maskBuffer is overwritten on every call, so its contents only
 * describe the most recent conversion.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * PointerUtil used when no platform-specific implementation is available.
 * This version maps the pointer bitmaps being sent by the server to the
 * standard AWT cursors.
 */
final class DefaultPointerUtil extends PointerUtil
{
    /**
     * 128 bytes hold 1024 bits, one bit per pixel of a 32x32 mask, with each group of 4 bytes
     * forming one 32-pixel row.
     */
    private final transient byte [] maskBuffer = new byte [128];

    public Cursor createCursor (Bitmap im, Bitmap mask, ColorModel cm, Point hotspot)
    {
        // Any exception thrown while building the mask, such as a rejected size, type or colormap,
        // falls back to the inherited default cursor.
        try {
            return Cursor.getPredefinedCursor (maskFromImage (im, mask));
        }
        catch (Exception ex)
        {
            return defaultCursor;
        }
    }

    public Cursor createCursor (byte[] mask, byte[] image, IndexColorModel cm, Point hotspot)
    {
        try {
            return Cursor.getPredefinedCursor (maskFromColormap (mask, cm));
        }
        catch (Exception ex)
        {
            return defaultCursor;
        }
    }

    public Cursor createCursor (int cursorType, int hotspotX, int hotspotY, Point hotspot)
    {
        return null;
    }

    public void updateCursor (int cursorType, int hotspotX, int hotspotY,
        Point pos, Cursor cursor)
    {
    }

    public void releaseCursor ()
    {
    }

    /**
     * Picks a cursor type for a mask bitmap.
     * Only masks 32 pixels wide and 32 or 64 pixels high are accepted.
     */
    private int maskFromImage (Bitmap im, Bitmap mask)
    {
        // When no separate mask is given, the image itself supplies the mask bits.
        if (mask == null)
            mask = im;

        int maskSize = mask.getHeight ();
        int maskWidth = mask.getWidth ();
        // A 32-pixel width makes each row exactly 4 mask bytes; 64-high masks are accepted because
        // only the last 1024 pixels are read.
        if (maskWidth != 32 || (maskSize != 32 && maskSize != 64))
            throw new IllegalArgumentException ("Bad mask image " + mask);

        switch (mask.getType ())
        {
			case Bitmap.TYPE_DIRECT:
				return maskFromDirect ((IntPixelSource)mask, maskWidth*maskSize);
			
            case Bitmap.TYPE_DEEP_PALETTE:
			case Bitmap.TYPE_INDEXED:
			case Bitmap.TYPE_SHALLOW_PALETTE:
				return maskFromIndexed ((IndexedBitmap)mask, maskWidth*maskSize);
            default:
                throw new IllegalArgumentException ("Unrecognised type of mask image: " + mask);
        }
    }

    private int maskFromDirect (IntPixelSource mask, int bytesRequired)
    {
        // in this case just look at whether any pixels are non-zero
        int [] maskPixels = mask.pixels;
        // Starts at the last 1024 pixels: for a 32x64 mask, 2048 - 1024 = 1024, so rows 32 to 63
        // are read, while a 32x32 mask starts at 0.
        int maskPos = bytesRequired-1024;
        for (int i = 0; i < 128; ++ i)
        {
            int t = 0;
            // Packs 8 pixels per byte with the first pixel in the most significant bit; any
            // non-zero pixel sets its bit.
            for (int j = 0; j < 8; ++ j)
            {
                t <<= 1;
                if (maskPixels [maskPos ++] != 0)
                    t |= 1;
            }
            maskBuffer [i] = (byte) t;
        }
        return cursorTypeFor (maskBuffer);
    }

    private int maskFromIndexed (IndexedBitmap indexedMask, int bytesRequired)
    {
        // in this case just look at whether any pixels are non-zero
        byte [] maskPixels = indexedMask.pixels;
        // Uses the same bottom-1024-pixel offset and the same bit packing as maskFromDirect, but
        // reads byte pixels.
        int maskPos = bytesRequired - 1024;
        for (int i = 0; i < 128; ++ i)
        {
            int t = 0;
            for (int j = 0; j < 8; ++ j)
            {
                t <<= 1;
                if (maskPixels [maskPos ++] != 0)
                    t |= 1;
            }
            maskBuffer [i] = (byte) t;
        }
        return cursorTypeFor (maskBuffer);
    }

    /**
     * Picks a cursor type for palette-based pointer data.
     * The colormap must have 2, 16 or 256 entries.
     */
    private int maskFromColormap (byte[] mask, IndexColorModel cm)
    {
        switch (cm.getMapSize ())
        {
            // With two colors the input is already one bit per pixel, so the first 128 bytes are
            // copied unchanged.
            case 2:
                System.arraycopy (mask, 0, maskBuffer, 0, 128);
                break;
            // With 16 colors each input byte holds two 4-bit pixels, so every output byte consumes
            // 4 input bytes (8 pixels); 128 output bytes read 512 input bytes.
            case 16:
                int maxB = 128;
                for (int i = 0; i < maxB; ++ i)
                {
                    int t = 0;
                    for (int cc = 0; cc < 4; ++ cc)
                    {
                        int cj = mask [i*4+cc];
                        // The high nibble is taken first (shift 4, then 0), so pixel order matches
                        // the most-significant-bit-first layout of the mask.
                        for (int ci = 4; ci >= 0; ci -= 4)
                        {
                            t <<= 1;
                            // Only pixel values in this fixed set of palette indices set a mask
                            // bit; all other indices leave it clear.
                            switch ((cj >>> ci) & 0xf)
                            {
                                case 8:
                                case 10:
                                case 11:
                                case 13:
                                case 14:
                                case 15:
                                    t |= 1;
                                    break;
                            }
                        }
                    }
                    maskBuffer [i] = (byte) t;
                }
                break;
            // With 256 colors each input byte is one palette index, so every output byte consumes
            // 8 input bytes.
            case 256:
                int maxA = 128;
                for (int i = 0; i < maxA; ++ i)
                {
                    byte t = 0;
                    for (int cj = 0; cj < 8; ++ cj)
                    {
                        t <<= 1;
                        int ck = cm.getRed (mask [i*8 + cj]);
                        int ci = cm.getGreen (mask [i*8 + cj]);
                        int cb = cm.getBlue (mask [i*8 + cj]);
                        // check the top of the range
                        byte trgb = (byte) ((2*ck + 5*ci + cb > 1024) ? 1 : 0);
						// The bit is set when 2*red + 5*green + blue exceeds 1024; for example,
						// white gives 2*255 + 5*255 + 255 = 2040, which sets the bit, while black
						// gives 0, which leaves it clear.
						t |= trgb;
                    }
                    maskBuffer [i] = t;
				}
				break;

			default:
				throw new IllegalArgumentException( "Pointer colormap size " + cm.getMapSize() + " invalid - should be 2, 16, or 256" );
		}
        return cursorTypeFor (maskBuffer);
    }

    /**
     * Identifies a standard cursor shape from a checksum of the mask bits.
     */
    private static int cursorTypeFor (byte[] bits)
    {
        // Matching is done on the checksum alone, so several different sums can map to the same
        // cursor type.
        switch (sumMaskBytes (bits))
        {
            case -1133:
            case -185:
            case -115:
            case -99:
            case -71:
            case 69:
            case 79:
            case 174:
            case 262:
            case 270:
            case 353:
            case 555:
                return Cursor.DEFAULT_CURSOR;
            case -1037:
                return Cursor.SW_RESIZE_CURSOR;
            case -1011:
                return Cursor.W_RESIZE_CURSOR;
            case -967:
                return Cursor.N_RESIZE_CURSOR;
            case -959:
            case 296:
            case 854:
                return Cursor.WAIT_CURSOR;
            case -886:
            case -93:
            case 184:
            case 383:
            case 412:
                return Cursor.CROSSHAIR_CURSOR;
            case -864:
                return Cursor.NW_RESIZE_CURSOR;
            case -738:
            case 85:
            case 338:
            case 349:
            case 610:
                return Cursor.DEFAULT_CURSOR;
            case -528:
                return Cursor.S_RESIZE_CURSOR;
            case -400:
            case -214:
            case -158:
            case -19:
            case 2:
            case 10:
            case 130:
            case 131:
            case 135:
            case 154:
            case 231:
            case 540:
            case 584:
            case 690:
                return Cursor.MOVE_CURSOR;
            case -368:
                return Cursor.TEXT_CURSOR;
            case -293:
                return Cursor.E_RESIZE_CURSOR;
            case -205:
                return Cursor.SE_RESIZE_CURSOR;
            case -132:
                return Cursor.NE_RESIZE_CURSOR;
            case -13:
            case 133:
            case 136:
            case 323:
            case 392:
            case 450:
            case 506:
            case 590:
                return Cursor.WAIT_CURSOR;
            case 15:
            case 446:
                return Cursor.CROSSHAIR_CURSOR;
            case 42:
            case 43:
            case 317:
                return Cursor.TEXT_CURSOR;
            case 225:
                return Cursor.HAND_CURSOR;
            // Any sum not listed here falls through to the hand cursor.
            default:
                return Cursor.HAND_CURSOR;
        }
    }
    private static int  sumMaskBytes (byte[] mask)
    {
        int t = 0;

        // Steps through rows 6 to 23 of the mask (byte offsets 24 to 92 in steps of 4), giving 18
        // rows in all.
        for (int i = 6*4; i < 24*4; i += 4)
        {
            // Adds the first, second and fourth bytes of each row, skipping the third byte (pixels
            // 16 to 23); the bytes are signed, so each one contributes a value from -128 to 127
            // and the total can be negative.
            t += mask [i] + mask [i+1] + mask [i+3];
        }

        return t;
    }
}
