package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Never builds a custom image: pointers are reduced to a checksum and mapped onto predefined
 * cursors.
 */
final class SoftwareCursorFactory extends CursorFactory {

    /**
     * 128 bytes hold 32 x 32 pixels at one bit each; the buffer is shared scratch, so concurrent
     * calls on one instance overwrite each other.
     */
    private final transient byte[] maskBits = new byte[128];

    public Cursor createCursor(MaskImage data, MaskImage mask, ColorModel alpha,
            Point hotSpot) {
        try {
            // Any failure while classifying, including a bad size, type or cast, yields the
            // default cursor.
            return Cursor.getPredefinedCursor(getCursorType(data, mask));
        }
        catch (Exception bye) {
        }
        return DEFAULT_CURSOR;
    }

    public Cursor createCursorFromBytes(byte[] pixels, byte[] mask,
            IndexColorModel model, Point hotSpot) {
        try {
            return Cursor.getPredefinedCursor(packColormap(pixels, model));
        }
        catch (Exception bye) {
        }
        return DEFAULT_CURSOR;
    }

    public Cursor createNativeCursor(int width, int height, int cursorId,
            Point hotSpot) {
        // No native cursors are available here.
        return null;
    }

    public void updateCursor(int id, int width, int height, Point hotSpot,
            Cursor cursor) {
    }

    public void release() {
    }

    //**************************************************************************

    /**
     * Given a pair of bitmask images, work out the closest generic equivalent
     * from the Cursor enumeration.
     * 
     * @return an integer denoting one of Cursor's predefined cursor types.
     * @param mask
     *            image used when no second image is given.
     * @param pixmap
     *            image that is examined, if not null.
     * @throws IllegalArgumentException
     *             if the image is not 32 pixels wide and 32 or 64 high, or
     *             is of an unknown type.
     */
    private int getCursorType(final MaskImage mask, MaskImage pixmap) {
        // The second argument is examined when present; otherwise the first is used.
        if (pixmap == null) {
            pixmap = mask;
        }

        final int height = pixmap.getHeight();
        final int width = pixmap.getWidth();

        // 32x32 or 32x64 is what we're after.
        if ((width == 32) && ((height == 32) || (height == 64))) {
            // Only the last 32 x 32 pixels are examined, so a 32 x 64 image is read from its lower
            // half.
            switch (pixmap.getType()) {
            case 0:
                return packIntMask((IntMaskImage) pixmap, width * height);
            case 1:
            case 2:
            case 3:
                return packByteMask((ByteMaskImage) pixmap, width * height);
            default:
                throw new IllegalArgumentException("Unrecognised type of mask image: " + pixmap);
            }
        }

        throw new IllegalArgumentException("Bad mask image " + pixmap);
    }

    /**
     * Packs the last 32x32 pixels of an int mask image into one bit per pixel.
     */
    private int packIntMask(final IntMaskImage mask, final int size) {
        final int[] pixels = mask.pixels;

        // Starts at the last 1024 pixels, e.g. size 2048 starts at index 1024.
        int sourceIdx = size - 1024; // always 32x32
        int counter = 0;
        int pattern;

        for (int firstByte = 0; firstByte < 128; ++firstByte) {
            pattern = 0;

            for (int firstZeros = 0; firstZeros < 8; ++firstZeros) {
                pattern <<= 1;

                // Any nonzero pixel sets a bit; the leftmost of each 8 pixels lands in the high
                // bit.
                if (pixels[sourceIdx++] != 0) {
                    pattern |= 1;
                }
            }

            maskBits[counter++] = (byte) pattern;
        }

        return classifyCursor(maskBits);
    }

    /**
     * Packs the last 32x32 pixels of a byte mask image into one bit per pixel.
     */
    private int packByteMask(final ByteMaskImage mask, final int stride) {
        final byte[] pixels = mask.pixels;

        // Here stride is the pixel count, width times height.
        int sourceIdx = stride - 1024; // 32x32 always 
        int counter = 0;
        int pattern;

        for (int firstColumn = 0; firstColumn < 128; ++firstColumn) {
            pattern = 0;

            for (int firstByte = 0; firstByte < 8; ++firstByte) {
                pattern <<= 1;

                if (pixels[sourceIdx++] != 0) {
                    pattern |= 1;
                }
            }

            maskBits[counter++] = (byte) pattern;
        }

        // search for matching pattern     
        return classifyCursor(maskBits);
    }

    /**
     * Packs palettized pointer pixels into one bit per pixel.
     */
    private int packColormap(final byte[] pixels, final IndexColorModel model) {
        switch (model.getMapSize()) {
        case 2:
            // already one bit per pixel
            System.arraycopy(pixels, 0, maskBits, 0, 128);
            // Input is already one bit per pixel, so its first 128 bytes are copied.
            break;

        case 16:
            // two pixels per byte; some colour indices count as set
            int counter = 0;

            // Each output byte takes 4 input bytes, 8 nibble pixels with the high nibble first,
            // reading 512 input bytes in all.
            for (int firstArray1 = 0; firstArray1 < 128; ++firstArray1) {
                byte packword = 0;

                for (int matchAll = 0; matchAll < 4; ++matchAll) {
                    byte word = pixels[(firstArray1 * 4) + matchAll];

                    for (int firstNibble = 4; firstNibble >= 0; firstNibble -= 4) {
                        packword <<= 1;
                        // Masking with 0xf discards the sign bits the byte gains when promoted for
                        // the shift.
                        final int aspect = (word >>> firstNibble) & 0xf;

                        switch (aspect) {
                        case 8:
                        case 10:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                            packword |= 1;
                            break;

                        default:
                            break;
                        }
                    }
                }

                maskBits[counter++] = packword;
            }
            break;

        case 256:
            counter = 0;

            for (int firstByte = 0; firstByte < 128; ++firstByte) {
                byte word = 0;

                for (int firstColumn = 0; firstColumn < 8; ++firstColumn) {
                    word <<= 1;
                    final byte index = pixels[8 * firstByte + firstColumn];

                    // approximate luminance from weighted RGB
                    final int luminance = model.getRed(index) * 2
                            + model.getGreen(index) * 5 + model.getBlue(index);

                    // The weights 2, 5 and 1 sum to 8, so this sets a bit for weighted brightness
                    // above 128, e.g. grey 200 gives 1600.
                    if (luminance > (128 * 8)) {
                        word |= 1;
                    }
                }

                maskBits[counter++] = word;
            }
            break;

        default:
            throw new IllegalArgumentException("Pointer colormap size "
                    + model.getMapSize() + " invalid - should be 2, 16, or 256");
        }

        // search for matching pattern     
        return classifyCursor(maskBits);
    }

    /**
     * Maps a checksum of the packed mask onto the closest predefined Cursor
     * type.
     */
    private static int classifyCursor(final byte[] data) {
        // Sums are matched exactly; several share a result, and any sum not listed gives
        // HAND_CURSOR.
        switch (checksum(data)) {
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

        default:
            return Cursor.HAND_CURSOR;
        }
    }

    /**
     * Sums three of every four bytes from offset 24 up to 96 of the packed mask.
     */
    private static int checksum(final byte[] data) {

        // Bytes are signed, so the sum lies between -6912 and 6858 and may be negative.
        int sum = 0;

        // Covers mask rows 6 to 23 at 4 bytes per 32-pixel row, summing bytes 0, 1 and 3 and
        // skipping byte 2.
        for (int counter = 24; counter < 96; counter += 4) {
            sum += data[counter] + data[counter + 1] + data[counter + 3];
        }

        return sum;
    }

}
