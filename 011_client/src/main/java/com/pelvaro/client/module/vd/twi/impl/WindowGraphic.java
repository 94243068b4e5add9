/*
 * Turns a packed icon blob into an AWT Image by acting as its own ImageProducer. The byte-array
 * constructor reads a header of offsets and checks that the colour bitmap and its 1-bit mask match
 * in size and that the depth is 1, 2, 4 or 8. It also checks that the palette, pixel and mask
 * areas fit in the array, and it reports any failure as a ProtocolException. Pixels are decoded
 * only on the first getImage call: source rows are unpacked into one palette index per pixel, and
 * set mask bits swap pixels for an extra transparent index. startProduction then hands the whole
 * raster over in one call. The Image constructor skips all of this.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.ByteUtil;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.net.ProtocolException;

public class WindowGraphic implements ImageProducer {
    private int reserved;
    private int type;
    private int count;
    /**
     * offset2 and offset4 point at the mask and colour bitmap headers, and offset1 and offset3 at
     * the colour pixels and the mask bits. The palette follows the colour header at offset4 + 40.
     */
    private int offset1;
    private int offset2;
    private int offset3;
    private int offset4;
    private int bpp;
    private int width;
    private int height;
    private byte[] data;
    private Image image;
    /**
     * Decoded raster with one palette index per byte. At 8bpp the int array ia also exists and is
     * the one sent to consumers.
     */
    private byte[] bi;
    private int[] ia;
    private ColorModel cm;
    private static int hints = 30;

    public WindowGraphic(byte[] bytes) throws ProtocolException {
        try {
            this.data = bytes;
            this.reserved = ByteUtil.readShort(this.data, 0);
            this.type = ByteUtil.readShort(this.data, 2);
            this.count = ByteUtil.readInt(this.data, 4);
            this.offset2 = ByteUtil.readInt(this.data, 8);
            this.offset3 = ByteUtil.readInt(this.data, 12);
            this.offset4 = ByteUtil.readInt(this.data, 16);
            this.offset1 = ByteUtil.readInt(this.data, 20);
            int maskbpp = ByteUtil.readShort(this.data, this.offset2 + 14);
            this.bpp = ByteUtil.readShort(this.data, this.offset4 + 14);
            this.width = ByteUtil.readInt(this.data, this.offset4 + 4);
            this.height = ByteUtil.readInt(this.data, this.offset4 + 8);
            int maskw = ByteUtil.readInt(this.data, this.offset2 + 4);
            int maskh = ByteUtil.readInt(this.data, this.offset2 + 8);
            if (maskbpp != 1) {
                throw new ProtocolException("Icons with >1bpp masks cannot be created");
            } else if (this.width != maskw || this.height != maskh) {
                throw new ProtocolException("Cannot create an icon with differently sized image and masks");
            } else if (this.bpp > 8) {
                throw new ProtocolException("Cannot create an icon with >8bpp colour depth");
            } else if (this.width <= 0 || this.height <= 0 || (this.bpp != 1 && this.bpp != 2 && this.bpp != 4 && this.bpp != 8)) {
                throw new ProtocolException("Icon data too short/corrupted");
            }
            // Sizes are computed in long, so huge header values cannot overflow before the bounds
            // checks.
            long w = this.width;
            long h = this.height;
            long pixelBytes;
            if (this.bpp == 8) {
                pixelBytes = w * h;
            } else {
                // Rows are padded to a multiple of 4 bytes, except the last row, which needs only
                // its used bytes. For example, w=10 and h=2 at 4bpp give 2 pixels per byte, 5
                // bytes per row, 8 bytes after padding, and 8*1 + 5 = 13 pixel bytes.
                long ppb = 8 / this.bpp;
                long bytesPerRow = ((w + ppb) - 1) / ppb;
                long bytesPerRowBpp = (bytesPerRow + 3) & (-4L);
                pixelBytes = (bytesPerRowBpp * (h - 1)) + bytesPerRow;
            }
            // Mask rows take w/8 bytes rounded up to 4, and the last row needs only the bytes that
            // cover w bits. For example, w=32 and h=32 give a 4-byte stride and 4*31 + 4 = 128
            // bytes.
            long maskRow = ((w / 8) + 3) & (-4L);
            long maskBytes = (maskRow * (h - 1)) + ((w - 1) / 8) + 1;
            // The w*h limit keeps the int pixel counts used during decoding from overflowing. The
            // palette check needs 4 bytes for each of the 1<<bpp entries.
            if (w * h > Integer.MAX_VALUE
                    || !fits((long) this.offset4 + 40, 4L << this.bpp, this.data.length)
                    || !fits(this.offset1, pixelBytes, this.data.length)
                    || !fits(this.offset3, maskBytes, this.data.length)) {
                throw new ProtocolException("Icon data too short/corrupted");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException("Icon data too short/corrupted");
        }
    }

    public WindowGraphic(Image image) {
        this.image = image;
    }

    /**
     * Start and length must both be non-negative, and the sum is taken in long, so a negative
     * offset or an oversize length fails instead of wrapping.
     */
    private static boolean fits(long start, long length, int limit) {
        return start >= 0 && length >= 0 && start + length <= limit;
    }

    private void prepareBitmap() {
        // The null checks make decoding run only once.
        if (this.bi == null && this.ia == null && this.bpp <= 8) {
            int start = this.offset4 + 40;
            this.bi = convertPixels(this.data, start, this.offset1, this.offset3, this.width, this.height, this.bpp);
        }
    }

    /**
     * Both overloads are synchronised and cache the first Image. The bitmap is decoded at most
     * once, and later calls return the same object whichever toolkit or component is passed.
     */
    public synchronized Image getImage(Toolkit toolkit) {
        if (this.image == null) {
            prepareBitmap();
            this.image = toolkit.createImage(this);
        }
        return this.image;
    }

    public synchronized Image getImage(Component component) {
        if (this.image == null) {
            prepareBitmap();
            this.image = component.createImage(this);
        }
        return this.image;
    }

    /**
     * colours is the palette offset, bits the pixel offset and mask the mask offset. The method
     * decodes the pixels, applies the mask, stores the colour model in cm and returns the byte
     * raster.
     */
    private byte[] convertPixels(byte[] b, int colours, int bits, int mask, int w, int h, int bpp) {
        // The transparent index is the palette size, one past the last colour: 2 at 1bpp, 16 at
        // 4bpp, 256 at 8bpp.
        int trans = 1 << this.bpp;
        byte[] tmp = unpackBits(b, bits, w, h, bpp);
        if (trans > 255) {
            // An 8bpp palette uses every byte value, so the transparent index needs int pixels.
            byte[] masked = new byte[tmp.length];
            expandMask(b, mask, masked, 0, w, h, (byte) 1);
            this.ia = new int[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
                // Example: at 8bpp a masked pixel becomes 256, which no byte can hold, and an
                // unmasked pixel keeps its value read as unsigned 0..255.
                this.ia[i] = (masked[i] != 0) ? trans : (tmp[i] & 0xff);
            }
        } else {
            // Below 8bpp the transparent index is at most 16, so it fits in a byte and is written
            // straight into the raster.
            expandMask(b, mask, tmp, 0, w, h, (byte) trans);
        }
        byte[] ras = tmp;
        int ncolours = 1 << this.bpp;
        byte[] r = new byte[257];
        byte[] g = new byte[257];
        byte[] bb = new byte[257];
        // Each palette entry takes 4 bytes, read as blue, green and red, with the fourth skipped.
        // Entries past ncolours, including the transparent slot, stay zero.
        for (int i = 0; i < ncolours; i++) {
            int i2 = colours;
            int colours2 = colours + 1;
            bb[i] = b[i2];
            int i3 = colours2 + 1;
            g[i] = b[colours2];
            int i4 = i3 + 1;
            r[i] = b[i3];
            colours = i4 + 1;
        }
        // An 8-bit, 256-entry model because the raster holds one index per byte whatever the
        // source depth; at 8bpp the int pixels need a 9-bit, 257-entry one.
        if (trans > 255) {
            this.cm = new IndexColorModel(9, 257, r, g, bb, trans);
        } else {
            this.cm = new IndexColorModel(8, 256, r, g, bb, trans);
        }
        return ras;
    }

    /**
     * Returns a top-down raster with one index per byte, built from bottom-up source rows. For any
     * bpp other than 1, 2, 4 or 8 it returns null.
     */
    private static byte[] unpackBits(byte[] b, int pixels, int w, int h, int bpp) {
        byte[] result = null;
        int size = w * h;
        if (bpp == 8) {
            result = new byte[size];
            for (int y = 0; y < h; y++) {
                // Source row h-y-1 fills destination row y, which flips the image vertically.
                System.arraycopy(b, pixels + ((h - y - 1) * w), result, y * w, w);
            }
        } else if (bpp == 1 || bpp == 2 || bpp == 4) {
            result = new byte[size];
            int mask = (1 << bpp) - 1;
            int ppb = 8 / bpp;
            int wbpp = (w + ppb) - 1;
            int bytesPerRow = wbpp / ppb;
            int bytesPerRowBpp = (bytesPerRow + 3) & (-4);
            // rem counts the pixels in a trailing partial byte. For w=5 at 4bpp, ppb=2,
            // bytesPerRow=3 and rem=1, so 2 full bytes yield 4 pixels and the high nibble of the
            // third byte yields the fifth.
            int rem = w & (ppb - 1);
            int count = rem > 0 ? bytesPerRow - 1 : bytesPerRow;
            for (int y2 = 0; y2 < h; y2++) {
                int dest = w * ((h - y2) - 1);
                int n = count;
                // Source rows advance by the padded stride, while destination rows are filled from
                // the bottom up.
                int src = pixels + (y2 * bytesPerRowBpp);
                int shift = 8 - bpp;
                while (true) {
                    int n2 = n;
                    n = n2 - 1;
                    if (n2 <= 0) {
                        break;
                    }
                    // Sign extension of the byte does no harm, because each pixel is masked after
                    // shifting and only bits 0..7 are ever selected.
                    int d = b[src];
                    // cases fall through: 1bpp yields 8 pixels per byte, 2bpp 4, 4bpp 2
                    switch (bpp) {
                        case 1:
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                        case 2:
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                            result[dest++] = (byte) ((d >> shift) & mask);
                            d <<= bpp;
                        case 4:
                            result[dest++] = (byte) ((d >> shift) & mask);
                            result[dest++] = (byte) (((d << bpp) >> shift) & mask);
                            break;
                    }
                    src++;
                }
                if (rem > 0) {
                    // Pixels in the partial byte are taken from its high bits down, in the same
                    // order as full bytes.
                    int d2 = b[src];
                    for (int z = 0; z < rem; z++) {
                        int i4 = dest;
                        dest++;
                        result[i4] = (byte) ((d2 >> shift) & mask);
                        d2 <<= bpp;
                    }
                }
            }
        }
        return result;
    }

    private static void expandMaskRow(byte[] b, int maskOffset, byte[] ras, int base, int w, byte trans) {
        byte mask = 0;
        for (int x = 0; x < w; x++) {
            // A new mask byte is loaded every 8 pixels. Its top bit is tested and then shifted
            // left, so bit 7 maps to the leftmost pixel of each group of 8.
            if ((x & 7) == 0) {
                mask = b[maskOffset + (x / 8)];
            }
            if ((mask & 128) == 128) {
                ras[base + x] = trans;
            }
            mask = (byte) (mask << 1);
        }
    }

    private static void expandMask(byte[] b, int mask, byte[] ras, int base, int w, int h, byte trans) {
        int mw = w / 8;
        // Mask rows take w/8 bytes rounded up to a multiple of 4 and are stored bottom-up, so
        // destination row y reads source row h-y-1.
        int mw2 = (mw + 3) & (-4);
        for (int y = 0; y < h; y++) {
            expandMaskRow(b, mask + (mw2 * ((h - y) - 1)), ras, base + (w * y), w, trans);
        }
    }

    /**
     * No consumers are kept; pixels reach a consumer only through startProduction or a resend
     * request.
     */
    @Override // java.awt.image.ImageProducer
    public void addConsumer(ImageConsumer ic) {
    }

    @Override // java.awt.image.ImageProducer
    public boolean isConsumer(ImageConsumer ic) {
        return true;
    }

    @Override // java.awt.image.ImageProducer
    public void removeConsumer(ImageConsumer ic) {
    }

    @Override // java.awt.image.ImageProducer
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        startProduction(ic);
    }

    @Override // java.awt.image.ImageProducer
    public void startProduction(ImageConsumer ic) {
        ic.setDimensions(this.width, this.height);
        ic.setColorModel(this.cm);
        ic.setHints(hints);
        // The int raster exists only at 8bpp. Both rasters are sent in one setPixels call with a
        // scan width equal to the image width.
        if (this.ia != null) {
            ic.setPixels(0, 0, this.width, this.height, this.cm, this.ia, 0, this.width);
        } else {
            ic.setPixels(0, 0, this.width, this.height, this.cm, this.bi, 0, this.width);
        }
        ic.imageComplete(3);
    }
}
