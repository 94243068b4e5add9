package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Fast and simple cursor factory.
 * This uses standard cursors wherever possible in the interests of speed
 * and simplicity, choosing the AWT predefined cursor which best matches
 * the pointer mask. Nothing is cached.
 */
final class BitmapMaskCursorFactory
extends CursorCache {

    // The cursor bits, one bit per pixel of a 32x32 mask
    private final transient byte [] maskBits = new byte [128];

    // This uses a simple predefined cursor map to choose
    // a predefined cursor which matches the source and mask
    public Cursor createCursor(Bitmap source,
                                 Bitmap mask,
                                 ColorModel cm,
                                 Point pt)
    {
        try {
            // Any exception from parsing the mask, such as a wrong size, an unknown type or a
            // short pixel array, gives the default cursor. The hotspot pt and colour model cm are
            // not used here.
            return Cursor.getPredefinedCursor(predefinedCursorType(source, mask));
        }
        catch (Exception e) {
            return DEFAULT_CURSOR;
        }
    }

    // As above, but with bytes instead of bitmaps
    public Cursor createCursorFromBytes(byte [] bits,
                                        byte [] mask,
                                        IndexColorModel cm,
                                        Point pt)
    {
        try {
            // Only bits and cm decide the cursor. The mask and pt are ignored, and a bits array
            // too short for the colour map size gives the default cursor.
            return Cursor.getPredefinedCursor(fillMaskFromColormap(bits, cm));
        }
        catch (Exception e) {
            return DEFAULT_CURSOR;
        }
    }

    // Not supported: no cursors are cached, so there is never a match
    public Cursor createCursorFromPixels(int width,
                                 int height,
                                 int hash,
                                 Point pt)
    {
        // Returns null on every call, so each pointer is built afresh through the other create
        // methods.
        return null;
    }

    // Nothing to do here
    public void updateCursor(int width,
                         int height,
                         int hash,
                         Point pt,
                         Cursor cursor)
    {
    }

    // No cursors cached, nothing to forget
    public void resetCursor()
    {
    }

    /************************************************************
     * Look at a source/mask bitmap pair, and return an AWT
     * predefined cursor of reasonable similarity.
     */
    private int predefinedCursorType(Bitmap source, Bitmap mask)
    {
        // Without a separate mask, the source carries it
        if (mask == null) {
            // With no separate mask, the source's own pixels are scanned for set bits.
            mask = source;
        }

        // Basic requirements: a mask bitmap of 32x32 or 32x64.
        // Parse it and find the cursor which comes closest.
        int height = mask.getHeight();
        int width = mask.getWidth();
        // Only 32 wide by 32 or 64 high is accepted. A 64-high bitmap is judged by its bottom 32
        // rows only.
        if ((width != 32) || ((height != 32) && (height != 64))) {
            throw new IllegalArgumentException("Bad mask image " + mask);
        }
        switch (mask.getType()) {
            // int raster
            case 0: {
                // width * height is the end of the scan, which starts 1024 pixels earlier. For
                // 32x64 that is 2048 - 1024 = 1024, so rows 32 to 63.
                return fillMaskFromIntImage((RasterBase) mask, width * height);
            }
            // indexed rasters
            case 1:
            case 2:
            case 3: {
                return fillMaskFromByteImage((IndexedRaster) mask, width * height);
            }
            default:
                throw new IllegalArgumentException("Unrecognised type of mask image: " + mask);
        }
    }

    // Scans a mask bitmap (in int array form) for an identifiable pointer,
    // modifies the cursor bit array to suit and finds an approximately
    // matching predefined cursor
    private int fillMaskFromIntImage(RasterBase mask, int topLine)
    {
        // Get the array and scan its last 32x32 pixels
        int [] maskArray = mask.pixels;
        // Reads the last 1024 entries, so the pixel array must hold at least topLine entries.
        int arrayPos = topLine - 1024;
        for (int i = 0 ; i < 128 ; i++) {
            byte b = 0;
            for (int c = 0 ; c < 8 ; c++) {
                // Packs 8 pixels per byte with the first pixel in the most significant bit; 128
                // bytes x 8 = 1024 pixels. Any non-zero pixel counts as set.
                b <<= 1;
                if (maskArray[arrayPos++] != 0) b |= 1;
            }
            // maskBits is one buffer per instance, overwritten by every call.
            this.maskBits[i] = b;
        }
        return predefinedCursorIndex(this.maskBits);
    }

    // Scans a mask bitmap (in byte array form) for an identifiable pointer,
    // modifies the cursor bit array to suit and finds an approximately
    // matching predefined cursor
    private int fillMaskFromByteImage(IndexedRaster mask, int topLine)
    {
        // Just map out all the 0 pixels as zeros, and the rest as ones.
        byte [] maskArray = mask.pixels;
        int arrayPos = topLine - 1024;
        for (int i = 0 ; i < 128 ; i++) {
            byte b = 0;
            for (int c = 0 ; c < 8 ; c++) {
                b <<= 1;
                if (maskArray[arrayPos++] != 0) b |= 1;
            }
            this.maskBits[i] = b;
        }
        return predefinedCursorIndex(this.maskBits);
    }

    // Converts the bit array to approximate mask bits, and then
    // a cursor index
    private int fillMaskFromColormap(byte [] bits, IndexColorModel cm)
    {
        // Change this depending on cmap
        switch (cm.getMapSize()) {
            case 2: {
                // Two-colour data is already one bit per pixel, so the 128 bytes are copied as
                // they are.
                System.arraycopy(bits, 0, this.maskBits, 0, 128);
                break;
            }
            case 16: {
                // Only some colour indices count as set bits
                for (int target = 0 ; target < 128 ; target++) {
                    byte b = 0;
                    for (int i = 0 ; i < 4 ; i++) {
                        // Four bits per pixel, two pixels per byte with the high nibble first, so
                        // 4 source bytes fill one 8-bit target byte.
                        byte v = bits[target * 4 + i];
                        for (int c = 4 ; c >= 0 ; c -= 4) {
                            b <<= 1;
                            // v is a signed byte. After promotion, >>> followed by & 0xf still
                            // yields just the wanted nibble. For example, 0xF8 gives 0xF and then
                            // 0x8, and both count as set.
                            switch ((v >>> c) & 0xf) {
                                case 0x08:
                                case 0x0a:
                                case 0x0b:
                                case 0x0d:
                                case 0x0e:
                                case 0x0f: {
                                    b |= 1;
                                    break;
                                }
                            }
                        }
                    }
                    this.maskBits[target] = b;
                }
                break;
            }
            case 256: {
                // A pixel counts as set when its weighted brightness
                // is above a fixed threshold
                for (int target = 0 ; target < 128 ; target++) {
                    byte b = 0;
                    for (int i = 0 ; i < 8 ; i++) {
                        int v = bits[target * 8 + i];
                        b <<= 1;
                        // The weights 2, 5 and 1 sum to 8, so 1024 = 8 x 128 means a weighted
                        // brightness above 128. White gives 2040 and is set; a grey of 128 gives
                        // exactly 1024 and is not set.
                        if ((2 * cm.getRed(v) + 5 * cm.getGreen(v) + cm.getBlue(v)) > (256*4)) {
                            b |= 1;
                        }
                    }
                    this.maskBits[target] = b;

                }
                break;
            }
            default:
                throw new IllegalArgumentException("Pointer colormap size " + cm.getMapSize() + " invalid - should be 2, 16, or 256");
        }
        return predefinedCursorIndex(this.maskBits);
    }

    // Takes a 32 by 32 mask bitmap, and chooses a
    // predefined cursor pattern which approximately corresponds.
    private static int predefinedCursorIndex(byte [] maskBits)
    {
        // Checksum the bytes and look the result up in a table
        // which spans all predefined cursors.
        final int checkSum = maskChecksum(maskBits);

        // ...and map it to a predefined cursor. The checks are ordered
        // by cursor index.
        switch (checkSum) {
            // The result is passed to Cursor.getPredefinedCursor. The order of case labels within
            // a switch does not affect the outcome.
            case -1133:
            case -738:
            case -185:
            case -115:
            case -99:
            case -71:
            case  69:
            case  79:
            case  85:
            case 174:
            case 262:
            case 270:
            case 338:
            case 349:
            case 353:
            case 555:
            case 610: {
                return 0;
            }
            case -886:
            case  -93:
            case   15:
            case  184:
            case  383:
            case  412:
            case  446: {
                return 1;
            }
            case -368:
            case   42:
            case   43:
            case  317: {
                return 2;
            }
            case -959:
            case  -13:
            case  133:
            case  136:
            case  296:
            case  323:
            case  392:
            case  450:
            case  506:
            case  590:
            case  854: {
                return 3;
            }
            case -1037: {
                return 4;
            }
            case -205: {
                return 5;
            }
            case -864: {
                return 6;
            }
            case -132: {
                return 7;
            }
            case -967: {
                return 8;
            }
            case -528: {
                return 9;
            }
            case -1011: {
                return 10;
            }
            case -293: {
                return 11;
            }
            // 225 leaves the switch and gets the same fallback as any unlisted checksum.
            case  225: {
                break;
            }
            case -400:
            case -214:
            case -158:
            case  -19:
            case    2:
            case   10:
            case  130:
            case  131:
            case  135:
            case  154:
            case  231:
            case  540:
            case  584:
            case  690: {
                return 13;
            }
        }

        // Fall back to cursor 12
        return 12;
    }

    // Sums selected bytes of a mask
    private static int maskChecksum(byte [] nextBits)
    {
        int value = 0;
        // Rows are 4 bytes (32 pixels), so bytes 24 to 95 are rows 6 to 23. Bytes 0, 1 and 3 of
        // each row are summed and byte 2 is skipped. Signed bytes give a range of 18 x 3 x -128 to
        // 18 x 3 x 127, that is -6912 to 6858.
        for (int i = 24 ; i < 96 ; i += 4) value += nextBits[i] + nextBits[i + 1] + nextBits[i + 3];
        return value;
    }
}
