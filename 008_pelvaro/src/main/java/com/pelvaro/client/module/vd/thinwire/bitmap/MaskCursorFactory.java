/*
 * Turns server cursor images into one of the predefined AWT cursors rather than building an image
 * cursor. Each createCursor packs a 32x32 one-bit mask into the shared maskBits array, four bytes
 * per row with the leftmost pixel in the high bit. It then sums part of that mask and looks the
 * sum up in a fixed table of cursor types. Any exception while packing or classifying yields the
 * default cursor. Empty cursors come back as null, and moving or releasing does nothing.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Maps cursor images onto predefined cursors. This is not a generic
 * converter and assumes 32x32 cursors.
 */
final class MaskCursorFactory extends CursorFactory {
	
	/** Packed 32x32 one-bit mask
	 */
	private final transient byte[] maskBits = new byte[128];
	
	/**
	 * Classifies the mask image, or the main image when no mask is given; a mask of the wrong size
	 * or type throws inside and ends as defaultCursor.
	 */
	public Cursor createCursor(MaskImage im, MaskImage msk, ColorModel cm, Point hotSpot) {
        Cursor c;
        try {
    		c = Cursor.getPredefinedCursor(getCursorType(im, msk));
        } catch (Exception ee) { // Bad images
            c = defaultCursor;
        }
		return c;
	}
	
    public Cursor createCursor(byte[] data, byte[] bits, IndexColorModel cm, Point hotSpot) {
        Cursor c;
        try {
        	c = Cursor.getPredefinedCursor(packColorMask(data, cm));
        } catch (Exception ee) { // Bad images
            c = defaultCursor;
        }
        return c;
    }

    /**
     * Returns null for every request, so callers must handle a missing cursor.
     */
    public Cursor createEmptyCursor(int w, int h, int bpp, Point hs) {
		return null;
	}
	
    public void moveCursor(int x, int y, int shape, Point hs, Cursor curs) {
	}
    
    public void release() {
    }

    private int getCursorType(MaskImage im, MaskImage msk)
    {
		// Only masks 32 pixels wide and 32 or 64 pixels high are supported
		if (msk == null) msk = im;
        int h = msk.getHeight();
        int bpp = msk.getWidth();
		if (bpp != 32 || (h != 32 && h != 64)) {
			throw new IllegalArgumentException("Bad mask image "+msk);
		}
        // maskSize is the pixel count, 1024 for a 32x32 mask or 2048 for 32x64; the packers start
        // at maskSize-1024, so only the last 32 rows are used.
        int maskSize = bpp*h;
        // Type 0 selects the int pixel layout and types 1 to 3 the byte layout; if the object is
        // not the class its type claims, the cast throws and createCursor falls back to the
        // default cursor.
        switch (msk.getType()) {
        case 0:
            return packIntMask((IntMaskImage) msk, maskSize);
        case 1:
        case 2:
        case 3:
            return packByteMask((ByteMaskImage) msk, maskSize);
        default:
            throw new IllegalArgumentException("Unrecognised type of mask image: "+msk);
        }
        
    }
    
    /**
     * Each of the 128 output bytes takes 8 consecutive pixels, the first in the high bit, with
     * nonzero pixels giving 1; e.g. pixels 1,0,0,0,0,0,0,1 pack to 0x81. A 32x64 mask contributes
     * only its bottom half.
     */
    private int packIntMask(IntMaskImage msk, int maskSize) {
        
        int[] rv = msk.pixels;
        int j = maskSize-1024; // Start at the last 32x32 block of the mask
        for (int i = 0; i < 128; ++i) {
            byte b = 0;
            for (int k = 0; k < 8; ++k) {
                b <<= 1;
                if (rv[j++] != 0) {
                    b |= 0x1;
                }                
            }
            maskBits[i] = b;
        }
        return classifyCursor(maskBits);
    }

    /**
     * Same packing as packIntMask, for byte pixel arrays.
     */
    private int packByteMask(ByteMaskImage msk, int maskSize) {
        
        byte[] rv = msk.pixels;
        int j = maskSize-1024; // Start at the last 32x32 block of the mask
        for (int i = 0; i < 128; ++i) {
            byte b = 0;
            for (int k = 0; k < 8; ++k) {
                b <<= 1;
                if (rv[j++] != 0) {
                    b |= 0x1;
                }                
            }
            maskBits[i] = b;
        }
        return classifyCursor(maskBits);
    }
    
    //
    //  A cheap conversion of a 32x32 color cursor to a mask byte[128]!
    //
    private int packColorMask(byte[] img, IndexColorModel cm) {
        
        int m;
        // The palette size gives the pixel depth: 2 entries means the image is already one bit per
        // pixel, 16 means two pixels per byte, and 256 means one byte per pixel. Any other size
        // throws, and the caller returns the default cursor.
        switch (cm.getMapSize()) {
        case 2: 
            System.arraycopy(img, 0, maskBits, 0, 128);
            break;
        case 16:
            // Four source bytes hold eight 4-bit pixels, high nibble first, and fill one mask
            // byte. A pixel whose palette index is 8, 10, 11, 13, 14 or 15 sets its bit, so the
            // source byte 0xF0 yields bits 1 then 0.
            m = 0;
            for (int i = 0; i < 128; ++i) {
                byte b = 0;
                for (int j = 0; j < 4; ++j) {
                    byte c = img[m++];
                    for (int k = 4; k >= 0; k-=4) {
                        b <<= 1;
                        switch ((c >>> k) & 0x0f) {
                        case 10:
                        case 11:
                        case 13:
                        case 14:
                        case 8:
                        case 15:
                            b |= 0x1;
                        }
                    }
                }
                maskBits[i] = b;
            }
            break;
        case 256:
            // Fast'n crude brightness test, one sample per mask byte
            for (int i = 0; i < 128; ++i) {
                byte b = 0;
                for (int j = 0; j < 8; ++j) {
                    b <<= 1;
                    byte c = img[8*i];
                    if ((2*cm.getRed(c)+5*cm.getGreen(c)+
                            cm.getBlue(c))>1024) {
                        b |= 0x1;
                    }
                }
                maskBits[i] = b;
            }
            break;
        default:
            throw new IllegalArgumentException("Pointer colormap size "+
                    cm.getMapSize()+" invalid - should be 2, 16, or 256");
        }

        return classifyCursor(maskBits);
    }
	
    /**
     * Maps a packed mask onto a predefined cursor type by its checksum.
     */
    private static int classifyCursor(final byte[] maskBits) {
        // The checksum is matched against fixed values, and several sums share one cursor type;
        // any sum not listed falls to HAND_CURSOR, as does 225.
        int c = checksum(maskBits);
        switch(c) {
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
        case 555:  return Cursor.DEFAULT_CURSOR;
        case -1037: return Cursor.SW_RESIZE_CURSOR;
        case -1011: return Cursor.W_RESIZE_CURSOR;
        case -967: return Cursor.N_RESIZE_CURSOR;
        case -959:
        case 296:
        case 854:  return Cursor.WAIT_CURSOR;
        case -886:
        case -93:
        case 184:
        case 383:
        case 412:  return Cursor.CROSSHAIR_CURSOR;
        case -864: return Cursor.NW_RESIZE_CURSOR;
        case -738:
        case 85:
        case 338:
        case 349:
        case 610:  return Cursor.DEFAULT_CURSOR;
        case -528: return Cursor.S_RESIZE_CURSOR;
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
        case 690:  return Cursor.MOVE_CURSOR;
        case -368: return Cursor.TEXT_CURSOR;
        case -293: return Cursor.E_RESIZE_CURSOR;
        case -205: return Cursor.SE_RESIZE_CURSOR;
        case -132: return Cursor.NE_RESIZE_CURSOR;
        case -13:
        case 133:
        case 136:
        case 323:
        case 392:
        case 450:
        case 506:
        case 590:  return Cursor.WAIT_CURSOR;
        case 15:
        case 446:  return Cursor.CROSSHAIR_CURSOR;
        case 42:
        case 43:
        case 317:  return Cursor.TEXT_CURSOR;
        case 225:  return Cursor.HAND_CURSOR;
        default:    return Cursor.HAND_CURSOR;
        }

    }
    
    // Sums bytes 0, 1 and 3 of each mask row from row 6 to row 23
    private static int checksum(final byte[] maskBits) {
        // Row r occupies bytes 4r to 4r+3, so i from 24 to 92 covers rows 6 to 23, and byte 2 of
        // each row is skipped. Bytes are signed, so a row of 0xFF bytes adds -3 and a fully set
        // mask sums to -54.
        int rv = 0;
        for (int i = 24; i < 96; i+=4) {
            rv+=maskBits[i]+maskBits[i+1]+maskBits[i+3];
        }
        return rv;
    }
    
}
