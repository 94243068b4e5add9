/*
 * Turns pointer shape data into AWT custom cursors and keeps a cache of cursors already built.
 * Index bitmaps with a mask go through combineMasks: colour indices under the opaque part of the
 * mask are thresholded to black or white by luminance around the median of those pixels, then
 * refineMask settles the remaining pixels from their neighbours into indices 0, 1 and 2 of a fixed
 * three-entry model in which 2 is transparent. Packed 32×32 pointer bytes, stacked bitmaps and RGB
 * images are first converted into that shape. Cursors are cached under a four-value key through
 * soft references, and releaseCursor empties the cache and reseeds it with a fully transparent
 * cursor. The 32×32 buffers, the histogram and the lookup key are instance state reused by every
 * call, so one call's data is overwritten by the next.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;

final class PointerUtil_12 extends PointerUtil {
    
    /**
     * Three RGB triples in order black, white, then a third colour; entry 2 is never drawn because
     * cursorColorModel marks index 2 as transparent.
     */
    private static final byte[] cursorColormap = {
        (byte)0x00, (byte)0x00, (byte)0x00, // black
        (byte)0xff, (byte)0xff, (byte)0xff, // white
        (byte)0xff, (byte)0xff, (byte)0x00, // transparent
    };
    
    /**
     * Two bits per pixel and three entries, with index 2 transparent; every cursor image built
     * here uses this model, whatever model the caller supplied.
     */
    private static final ColorModel cursorColorModel =
        new IndexColorModel(2, cursorColormap.length / 3, cursorColormap,
        0, false, 2);

    private final Toolkit toolkit;
    
    private transient Cursor hiddenCursor;
    
    /**
     * Maps PointerKey to a SoftReference to a Cursor, so cached cursors can be collected when
     * memory runs short.
     */
    private transient HashMap cursorCache = new HashMap();
    /**
     * Reused for lookups so that createCursor(int...) allocates nothing; it is never stored in the
     * map, so mutating it cannot corrupt a stored entry.
     */
    private final transient PointerKey lookupKey = new PointerKey(0, 0, 0, null);
    
    /**
     * Scratch buffer of 32×32 = 1024 indices filled by createCursor(byte[]...) and overwritten on
     * every call.
     */
    private transient IndexedBitmap cursorPixels = IndexedBitmap.create(32, 32,
        cursorColormap);
    
    private transient IndexedBitmap cursorMask = IndexedBitmap.create(32, 32);
    
    /**
     * Shared scratch of 256 counts reused by findUnusedByte, thresholdToMask and remapMask; its
     * contents are only meaningful within one call.
     */
    private int[] histogram = new int[256];
    
    PointerUtil_12() {
        toolkit = Toolkit.getDefaultToolkit();
        // The hidden cursor must exist before releaseCursor runs, because releaseCursor stores it
        // in the cache.
        hiddenCursor = createHiddenCursor();
        releaseCursor();
    }
    
    public Cursor createCursor(byte[] abPointerColorData,
        byte[] abPointerColorMask, IndexColorModel colorModel,
        Point point) {
        // Color data is read as 1024 pixels of a 32×32 pointer whose packing depends on the
        // palette size: 1 bit, 4 bits or 8 bits per pixel.
        byte[] pixelBytes = cursorPixels.pixels;
        byte[] maskBytes = cursorMask.pixels;
        
        int i, j;
        int mapEntries = colorModel.getMapSize();
        try {
            switch (mapEntries) {
            case 2:
                // 128 bytes × 8 bits = 1024 pixels, most significant bit first; for example a byte
                // 0x80 gives pixel 1 followed by seven 0s.
                for (i = 0; i < 128; i++) {
                    for (j = 0; j < 8; j++) {
                        pixelBytes[i*8+j] = (byte) ((abPointerColorData[i] >> (7 - j)) & 0x01);
                    }
                }
                break;
            case 16:
                // 512 bytes × 2 nibbles = 1024 pixels, with the high nibble as the left pixel; a
                // byte 0x3A gives 3 then 10.
                for (i = 0; i < 512; i++) {
                    pixelBytes[i*2+1] = (byte) (abPointerColorData[i] & 0x0F);
                    pixelBytes[i*2] = (byte) ((abPointerColorData[i] >> 4) & 0x0F);
                }
                break;
            case 256:
                System.arraycopy(abPointerColorData, 0, pixelBytes, 0, 1024);
                break;
            default:
                throw new IllegalArgumentException("Pointer colormap size "
                    + mapEntries + " invalid - should be 2, 16, or 256");
            }
            
            // The mask is always 1 bit per pixel in 128 bytes, regardless of the palette size.
            for (i = 0; i < 128; i++) {
                for (j = 0; j < 8; j++) {
                    maskBytes[i*8+j] = (byte) ((abPointerColorMask[i] >> (7 - j)) & 0x01);
                }
            }
            
            return combineMasks(cursorPixels, cursorMask, colorModel, point);
        }
        catch (Exception e) {
            return defaultCursor;
        }
    }
    
    public Cursor createCursor(Bitmap colorImage,
        Bitmap maskImage, ColorModel colorModel, Point point) {
        
        try {
            int width = colorImage.getWidth();
            int height = colorImage.getHeight();
            Bitmap colorPixels, maskPixels;
            Cursor cursor = null;

            // With no mask, the image is two bitmaps stacked vertically: the upper h rows become
            // maskPixels and the lower h rows become colorPixels. With an odd height the last row
            // is dropped; for example height 65 gives h = 32.
            if (maskImage == null) {
                
                byte[] pixelBytes = ((IndexedBitmap) colorImage).pixels;
                
                int h = height / 2;
                int scanlineLength = width;
                int maskLength = scanlineLength * h;
                
                colorPixels = IndexedBitmap.create(width, h);
                maskPixels = IndexedBitmap.create(width, h);
                
                byte[] maskBytes = ((IndexedBitmap) colorPixels).pixels;
                byte[] colorBytes = ((IndexedBitmap) maskPixels).pixels;
                
                System.arraycopy(pixelBytes, 0, colorBytes, 0, maskLength);
                System.arraycopy(pixelBytes, maskLength, maskBytes, 0, maskLength);
                
                // Use the two-colour cursor model rather than the supplied one
                cursor = createCursor(colorPixels, maskPixels,
                    cursorColorModel, point);
                
                // Recycled only after the cursor has been built from their pixels.
                colorPixels.recycle();
                maskPixels.recycle();
            }
            else {
                // Both bitmaps must match in width and height; a mismatch throws and ends up
                // returning defaultCursor.
                if ((width != maskImage.getWidth())
                    || (height != maskImage.getHeight())) {
                    throw new IllegalArgumentException("Image size mismatch: "
                        + colorImage + " and " + maskImage);
                }
                
                // Type 0 is treated as an RGB image and thresholded against the mask. Any other
                // type is cast to an index bitmap with an IndexColorModel, and a failed cast also
                // returns defaultCursor.
                int type = colorImage.getType();
                if (type == 0) {
                    cursor = convertToCursor((IntPixelSource) colorImage,
                        (IndexedBitmap) maskImage, colorModel, point);
                }
                else {
                    cursor = combineMasks((IndexedBitmap) colorImage,
                        (IndexedBitmap) maskImage, (IndexColorModel) colorModel,
                        point);
                }
            }
            
            return cursor;
        }
        catch (Exception e) {
            return defaultCursor;
        }
    }
    
    public Cursor createCursor(int colorMapSize, int transIndex,
        int pointerNumber, Point hotSpot) {
        // The key is overwritten in place, so this lookup must not run while another lookup or
        // removal is using lookupKey.
        lookupKey.setKey(colorMapSize, transIndex, pointerNumber, hotSpot);
        SoftReference ref = (SoftReference) cursorCache.get(lookupKey);
        Cursor cursor = null;
        if (ref != null) {
            cursor = (Cursor) ref.get();
            // A cleared soft reference is removed, so the entry is not tried again, and the miss
            // returns null.
            if (cursor == null) {
                // The cursor object has been GC'ed
                cursorCache.remove(lookupKey);
            }
        }
        return cursor;
    }
    
    public void updateCursor(int colorMapSize, int transIndex, int pointerIndex,
        Point hotSpot, Cursor cursor) {
        // A fresh key is stored so that later setKey calls on lookupKey cannot alter a key inside
        // the map. Putting an equal key replaces the earlier cursor.
        cursorCache.put(
            new PointerKey(colorMapSize, transIndex, pointerIndex, hotSpot),
            new SoftReference(cursor));
    }
    
    public void releaseCursor() {
        // After clearing, the hidden cursor is the only entry, under key (-1, -1, -1, null), so
        // createCursor(-1, -1, -1, null) returns it.
        cursorCache.clear();
        updateCursor(-1, -1, -1, null, hiddenCursor);
    }
    
    private Cursor createHiddenCursor() {
        
        Image image = null;
        // One pixel of ARGB value 0 under the default RGB model has alpha 0, so the image is fully
        // transparent.
        ImageProducer producer = new MemoryImageSource(1, 1, ColorModel
            .getRGBdefault(), new int[1], 0, 1);
        Dimension dimension = toolkit.getBestCursorSize(1, 1);
        // Wrapped in a DimensionFilter only when the toolkit's best size is larger than 1 in both
        // directions.
        if ((dimension.width > 1) && (dimension.height > 1)) {
            DimensionFilter filter = new DimensionFilter(dimension);
            FilteredImageSource fis = new FilteredImageSource(producer, filter);
            image = toolkit.createImage(fis);
        }
        else {
            image = toolkit.createImage(producer);
        }
        
        return toolkit.createCustomCursor(image, new Point(0, 0),
            "ICA hidden pointer");
    }
    
    // Helper routines for pointer masking algorithms
    
    private Cursor combineMasks(IndexedBitmap colorImage,
        IndexedBitmap maskImage, IndexColorModel colorModel, Point point) {
        // remapMask returns colorImage itself when the palette is already in cursor form;
        // otherwise it returns a new bitmap, which is recycled below once the cursor is built.
        IndexedBitmap newColor = remapMask(colorImage, maskImage, colorModel);
        IndexedBitmap newMask = refineMask(newColor, maskImage);
        int width = newMask.getWidth();
        int height = newMask.getHeight();
        // The refined bitmap's indices 0, 1 and 2 are drawn as black, white and transparent
        // through cursorColorModel; the hot spot is passed through unchanged.
        Cursor cursor = createScaledCursor(new MemoryImageSource(width, height,
            cursorColorModel, newMask.pixels, 0, width), width, height, point);
        if (newColor != colorImage) {
            // Recycle the "new" version
            newColor.recycle();
        }
        return cursor;
    }
    
    private Cursor convertToCursor(IntPixelSource colorImage,
        IndexedBitmap maskImage, ColorModel colorModel, Point point) {
        // The RGB image becomes a 0/1 bitmap by luminance, and the recursive createCursor call
        // then combines it with the same mask using the cursor colour model.
        return createCursor(thresholdToMask(colorImage, maskImage), maskImage,
            cursorColorModel, point);
    }
    
    private Cursor createScaledCursor(ImageProducer producer, int width,
        int height, Point point) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dimension = toolkit.getBestCursorSize(width, height);
        // The producer is wrapped in a DimensionFilter only when the toolkit prefers a size
        // strictly larger in both width and height; otherwise the image keeps its own size.
        if ((dimension.width > width) && (dimension.height > height)) {
            DimensionFilter filter = new DimensionFilter(dimension);
            FilteredImageSource fis = new FilteredImageSource(producer, filter);
            producer = fis;
        }
        
        Image image = toolkit.createImage(producer);
        return toolkit.createCustomCursor(image, point, "ICA custom pointer");
    }
    
    /**
     * Find a byte value that is not used in the supplied source array.
     * 
     * @param source An array of bytes
     * @return A byte value that doesn't appear in the array (if possible), to be
     *         used as a "transparent" value when rendering.
     */
    private byte findUnusedByte(byte[] source) {
        // Counts each unsigned byte value. The first value with count 0 is returned; if all 256
        // values occur, the value with the lowest count is returned, the smallest such value on
        // ties.
        Arrays.fill(histogram, 0);
        int numEntries = source.length;
        for (int i = 0; i < numEntries; i++) {
            histogram[source[i] & 0xFF]++;
        }
        
        int mostFrequent = 0;
        for (int color = 0; color < histogram.length; color++) {
            if (histogram[color] == 0) {
                return (byte) color;
            }
            // The comparison is strict, so among equal counts the earlier value is kept.
            if (histogram[color] < histogram[mostFrequent]) {
                mostFrequent = color;
            }
        }
        return (byte) mostFrequent;
    }
    
    /**
     * Given an image and matte, produce a new mask by thresholding the image
     * intensity based on the distribution of intensities of the pixels whose
     * matte value is zero.
     * 
     * @param image An image used to provide RGB intensity values.
     * @param matte A sharply thresholded bitmap with values of 0 and a
     *            reference value for interior pixels.
     * @return A bitmap of 0 (dark) and 1 (light) pixels
     */
    private IndexedBitmap thresholdToMask(IntPixelSource image,
        IndexedBitmap matte) {
        ColorModel colorModel = ColorModel.getRGBdefault();
        int[] rgbPixels = image.pixels;
        byte[] bw = matte.pixels;
        int w = image.getWidth();
        int h = image.getHeight();
        
        // Compute a histogram of intensities from the pixels with matte values
        // of zero.
        // The histogram will be used to determine a threshold intensity to
        // distinguish between dark and light pixels in the RGB image.
        int totalPixels = w * h;
        // Only pixels whose matte value is 0 add to the histogram and to zeroCount, so the
        // threshold comes from those pixels alone.
        Arrays.fill(histogram, 0);
        int zeroCount = 0;
        for (int offset = 0; offset < totalPixels; offset++) {
            if (bw[offset] == 0) {
                histogram[luminance(rgbPixels[offset], colorModel)]++;
                zeroCount++;
            }
        }
        
        IndexedBitmap result = IndexedBitmap.create(w, h);
        byte[] resultPixels = result.pixels;
        int threshold = medianThreshold(histogram, zeroCount);
        // Every pixel is thresholded, including those with a nonzero matte; luminance below the
        // threshold gives 0, and equal or above gives 1.
        for (int offset = 0; offset < totalPixels; offset++) {
            resultPixels[offset] = (luminance(rgbPixels[offset], colorModel) < threshold) ? (byte) 0
                : (byte) 1;
        }
        return result;
    }
    
    private IndexedBitmap remapMask(IndexedBitmap image, IndexedBitmap matte,
        IndexColorModel colorModel) {
        int transIndex = colorModel.getTransparentPixel();
        // With a transparent entry the cursor form has 3 entries, without one it has 2; a palette
        // already of that size is returned unchanged and is not thresholded.
        int targetSize = (transIndex < 0) ? 2 : 3;
        if (colorModel.getMapSize() == targetSize) {
            return image;
        }
        
        byte[] indexPixels = image.pixels;
        byte[] bw = matte.pixels;
        int w = image.getWidth();
        int h = image.getHeight();
        
        int totalPixels = w * h;
        Arrays.fill(histogram, 0);
        int zeroCount = 0;
        for (int offset = 0; offset < totalPixels; offset++) {
            if (bw[offset] == 0) {
                // Luminance is taken from the palette entry of each index; the & 0xFF keeps
                // indices 128 to 255 positive.
                histogram[luminance(indexPixels[offset] & 0xFF, colorModel)]++;
                zeroCount++;
            }
        }
        
        IndexedBitmap result = IndexedBitmap.create(w, h);
        byte[] resultPixels = result.pixels;
        int threshold = medianThreshold(histogram, zeroCount);
        for (int offset = 0; offset < totalPixels; offset++) {
            // Pixels with matte 0 become 0 or 1 by threshold, while the other pixels keep their
            // original index for refineMask to handle.
            if (bw[offset] == 0) {
                resultPixels[offset] = (luminance(indexPixels[offset] & 0xFF,
                    colorModel) < threshold) ? (byte) 0 : (byte) 1;
            }
            else {
                resultPixels[offset] = indexPixels[offset];
            }
        }
        return result;
    }
    
    private static int luminance(int rgbColor, ColorModel colorModel) {
        // Integer weights summing to 1000 keep the result in 0 to 255; white gives
        // (299+587+114)×255/1000 = 255, and pure red gives 299×255/1000 = 76.
        return (299 * colorModel.getRed(rgbColor)
            + 587 * colorModel.getGreen(rgbColor)
            + 114 * colorModel.getBlue(rgbColor)) / 1000;
    }
    
    /**
     * Calculate a midpoint intensity value based on a histogram. The map
     * contains exactly half the data points(as near as possible) below the
     * midpoint, and half the data points above the midpoint.
     * 
     * @param histogram An ordered array, the midpoint will be calculated for
     *            this histogram.
     * @param countFromHistogram if negative, the method will calculate the sum
     *            of all the histogram values, otherwise this value will be used
     *            for the sum of all histogram values
     * @return The location of the midpoint.
     */
    private static int medianThreshold(int[] histogram, int countFromHistogram) {
        int totalAboveBelow = 0;
        if (countFromHistogram < 0) {
            // Compute total
            for (int offset = 0; offset < histogram.length; offset++) {
                totalAboveBelow += histogram[offset];
            }
        }
        else {
            totalAboveBelow = countFromHistogram;
        }
        if (totalAboveBelow == 0) {
            // With no data points the middle of the range is returned, which is 128 for a
            // 256-entry histogram.
            return histogram.length / 2;
        }
        int above = 0;
        int below = 0;
        // Counts are doubled so they can be compared with the total without division. The first
        // bin at which the doubled running count reaches the total is returned, or the index after
        // it when that leaves the split nearer to half. For {1, 2, 3} with total 6: bin 0 gives 2,
        // then bin 1 gives 6; 6 - 6 = 0 ≤ 6 - 2 = 4, so the result is 2.
        for (int color = 0; color < histogram.length; color++) {
            above += 2 * histogram[color];
            if (above >= totalAboveBelow) {
                if ((above - totalAboveBelow) <= (totalAboveBelow - below)) {
                    return color + 1;
                }
                return color;
            }
            below = above;
        }
        // Reached only when the supplied count exceeds twice the histogram's actual sum.
        return histogram.length / 2;
    }
    
    private static void buildDebugStrings() {
        int[][] data = {
            { 0, 5, 5, 0 },
            { 1, 2, 3 },
            { 1, 0, 3 },
            { 0, 1, 3 },
            { 3, 0, 1 },
            { 3, 1, 0 },
            { 0, 5, 0 },
            { 1, 2, 0, 17 },
            { 5, 0, 0, 5 },
            { 5, 0, 0, 6 }
        };
        // Each row is joined into a comma-separated string in a new buffer that is dropped at the
        // end of the pass, so the method returns nothing and changes no state.
        for (int i = 0; i < data.length; i++) {
            StringBuffer sb = new StringBuffer("" + data[i][0]);
            for (int j = 1; j < data[i].length; j++) {
                sb.append(", " + data[i][j]);
            }
        }
    }
    
    /**
     * Refine an image and matte to remove the jagged edges that typically result
     * from sharp-edge thresholding.
     * 
     * @param image The pixel values to refine.
     * @param matte A sharply thresholded bitmap with values of 0 for known
     *            pixels and another value for pixels to review.
     * @return A bitmap of values 0, 1 and 2, where 2 is the transparent index
     *         of the cursor colour model
     */
    private IndexedBitmap refineMask(IndexedBitmap image, IndexedBitmap matte) {
        int w = image.getWidth();
        int h = image.getHeight();
        int totalPixels = w * h;
        if (matte.getWidth() != w || image.getHeight() != h) {
            throw new IllegalArgumentException("Image size mismatch: " + image
                + " and " + matte);
        }
        int width = w;
        byte[] indexPixels = image.pixels;
        byte[] bw = matte.pixels;
        IndexedBitmap result = IndexedBitmap.create(w, h);
        byte[] resultPixels = result.pixels;
        
        boolean hasEdgeValue = true;
        boolean hasOpaqueValue = false;
        boolean hasReviewables = false;
        // Pixels with matte 0 keep their image value, and all others start as 2. Result values
        // index counts[3] below, so any known pixel whose value is outside 0 to 2 throws, which
        // the callers turn into defaultCursor.
        for (int offset = 0; offset < totalPixels; offset++) {
            if (bw[offset] == 0) {
                hasOpaqueValue = true;
                // we have a known pixel, so copy the value from the image
                // to the result
                resultPixels[offset] = indexPixels[offset];
            }
            else {
                resultPixels[offset] = 2;
                // we have a value that may be sharpened or set to transparent
                if (indexPixels[offset] != 0) {
                    hasReviewables = true;
                }
            }
        }
        
        /*
         * Each undecided pixel is set from the balance of its known neighbours;
         * on a tie, all of its neighbours are counted.
         * 
         * Passes over the undecided pixels repeat until one makes no change.
         */
        int[] counts = new int[3];
        int offset;
        // Neighbour voting runs only when there is at least one known pixel to vote and at least
        // one undecided pixel with a nonzero image value.
        if (hasOpaqueValue && hasReviewables) {
            boolean changed;
            do {
                changed = false;
                offset = 0;
                hasReviewables = false;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < width; x++, offset++) {
                      // Only pixels still at 2 whose image value is nonzero are voted on. Each
                      // change moves a pixel from 2 to 0 or 1, and such pixels are never
                      // revisited, so the do-while loop ends.
                      if (resultPixels[offset] != 2 || indexPixels[offset] == 0) {
                        continue;
                      }
                      int yneg = -1;
                      int ypos = 1;
                      int xneg = -1;
                      int xpos = 1;
                      Arrays.fill(counts, 0);
                      // The up to eight neighbours are checked against the image edges before
                      // indexing, so border pixels have fewer voters.
                      if (y > 0) {
                          if (x > 0) {
                              if (bw[offset + w * yneg + xneg] == 0) {
                                counts[resultPixels[offset + w * yneg + xneg]]++;
                              }
                          }
                          if (bw[offset + w * yneg] == 0) {
                            counts[resultPixels[offset + w * yneg]]++;
                          }
                          if (x < width - 1) {
                            if (bw[offset + w * yneg + xpos] == 0) {
                              counts[resultPixels[offset + w * yneg + xpos]]++;
                            }
                          }
                      }
                      if (x > 0) {
                        if (bw[offset + xneg] == 0) {
                          counts[resultPixels[offset + xneg]]++;
                        }
                      }
                      if (x < width - 1) {
                        if (bw[offset + xpos] == 0) {
                            counts[resultPixels[offset + xpos]]++;
                        }
                      }
                      if (y < h - 1) {
                        if (x > 0) {
                          if (bw[offset + w * ypos + xneg] == 0) {
                            counts[resultPixels[offset + w * ypos + xneg]]++;
                          }
                        }
                        if (bw[offset + w * ypos] == 0) {
                            counts[resultPixels[offset + w * ypos]]++;
                        }
                        if (x < width - 1) {
                          if (bw[offset + w * ypos + xpos] == 0) {
                            counts[resultPixels[offset + w * ypos + xpos]]++;
                          }
                        }
                      }
                      // The pixel takes the opposite of the majority among known neighbours,
                      // producing a contrasting edge; for example 3 black and 1 white known
                      // neighbours make it white (1). counts[2] does not take part.
                      if (counts[0] != counts[1]) {
                        // there is a clear winner - we can overwrite this pixel
                        resultPixels[offset] = (counts[0] > counts[1]) ? (byte) 1
                            : (byte) 0;
                        // say that we've made a change
                        changed = true;
                        continue;
                      }
                      // we have a tie - make everything count
                      if (y > 0) {
                          if (x > 0) {
                            counts[resultPixels[offset + w * yneg + xneg]]++;
                          }
                          counts[resultPixels[offset + w * yneg]]++;
                          if (x < width - 1) {
                            counts[resultPixels[offset + w * yneg + xpos]]++;
                          }
                      }
                      if (x > 0) {
                        counts[resultPixels[offset + xneg]]++;
                      }
                      if (x < width - 1) {
                        counts[resultPixels[offset + xpos]]++;
                      }
                      if (y < h - 1) {
                        if (x > 0) {
                          counts[resultPixels[offset + w * ypos + + xneg]]++;
                        }
                        counts[resultPixels[offset + w * ypos]]++;
                        if (x < width - 1) {
                          counts[resultPixels[offset + w * ypos + xpos]]++;
                        }
                      }
                      // Unlike the first vote, a win here gives the majority value itself: more 0s
                      // give 0.
                      if (counts[0] != counts[1]) {
                          // there is a clear winner - we can overwrite this pixel
                          resultPixels[offset] = (counts[0] > counts[1]) ? (byte) 0
                              : (byte) 1;
                          // say that we've made a change
                          changed = true;
                          continue;
                      }
                      // still a tie - leave it for later
                      hasReviewables = true;
                    }
                }
            } while (changed);
        }
        // Anything left ambiguous is resolved after the passes
        if (hasReviewables) {
            // Undecided pixels with a nonzero image value that are left over become 0. This also
            // covers the case where no known pixel existed and the voting loop was skipped.
            for (offset = 0; offset < totalPixels; offset++) {
              if (resultPixels[offset] == 2 && indexPixels[offset] != 0) {
                  resultPixels[offset] = (byte) 0;
              }
            }
            // Set the remaining undecided pixels from their reviewed neighbours
            for (int y = 0; y < h; y++) {
              for (int x = 0; x < width; x++) {
                offset = y * w + x;
                // Only pixels still at 2 with image value 0 are handled here; they look only at
                // neighbours that had a nonzero matte and a nonzero image value, which by now all
                // hold 0 or 1.
                if (resultPixels[offset] != 2) {
                    // Don't worry about assigned pixels
                    continue;
                }
                if (indexPixels[offset] != 0) {
                    // only deal with pixels whose image value is 0
                    continue;
                }
                int yneg = -1;
                int ypos = 1;
                int xneg = -1;
                int xpos = 1;
                Arrays.fill(counts, 0);
                if (y > 0) {
                  if (x > 0) {
                    if (bw[offset + w * yneg + xneg] != 0 && indexPixels[offset + w * yneg + xneg] != 0) {
                        counts[resultPixels[offset + w * yneg + xneg]]++;
                    }
                  }
                  if (bw[offset + w * yneg] != 0 && indexPixels[offset + w * yneg] != 0) {
                    counts[resultPixels[offset + w * yneg]]++;
                  }
                  if (x < width - 1) {
                    if (bw[offset + w * yneg + xpos] != 0 && indexPixels[offset + w * yneg + xpos] != 0) {
                      counts[resultPixels[offset + w * yneg + xpos]]++;
                    }
                  }
                }
                if (x > 0) {
                  if (bw[offset + xneg] != 0 && indexPixels[offset + xneg] != 0) {
                    counts[resultPixels[offset + xneg]]++;
                  }
                }
                if (x < width - 1) {
                  if (bw[offset + xpos] != 0 && indexPixels[offset + xpos] != 0) {
                    counts[resultPixels[offset + xpos]]++;
                  }
                }
                if (y < h - 1) {
                  if (x > 0) {
                    if (bw[offset + w * ypos + xneg] != 0 && indexPixels[offset + w * ypos + xneg] != 0) {
                      counts[resultPixels[offset + w * ypos + xneg]]++;
                    }
                  }
                  if (bw[offset + w * ypos] != 0 && indexPixels[offset + w * ypos] != 0) {
                    counts[resultPixels[offset + w * ypos]]++;
                  }
                  if (x < width - 1) {
                    if (bw[offset + w * ypos + xpos] != 0 && indexPixels[offset + w * ypos + xpos] != 0) {
                      counts[resultPixels[offset + w * ypos + xpos]]++;
                    }
                  }
                }
                // More 0 voters give 1 and otherwise any 1 voter gives 0, so a tie with voters
                // gives 0; with no voters the pixel stays 2 and remains transparent.
                if (counts[0] > counts[1]) {
                  resultPixels[offset] = (byte) 1;
                }
                else if (counts[1] > 0) {
                  resultPixels[offset] = (byte) 0;
                }
              }
            }
        }
        return result;
    }
    
    /**
     * Cache key for createCursor(int...) and updateCursor; setKey makes it mutable, so only
     * lookupKey is ever changed after construction.
     */
    private static final class PointerKey {
        private int colorMapSize;
        private int transparentPixel;
        private int colorDepth;
        private Point hotSpot;
        
        PointerKey(int colorMapSize, int transparentPixel, int colorDepth,
            Point hotSpot) {
            setKey(colorMapSize, transparentPixel, colorDepth, hotSpot);
        }
        
        void setKey(int colorMapSize, int transparentPixel, int colorDepth,
            Point hotSpot) {
            this.colorMapSize = colorMapSize;
            this.transparentPixel = transparentPixel;
            this.colorDepth = colorDepth;
            this.hotSpot = hotSpot;
        }
        
        /**
         * The hot spot is compared by value and may be null on both sides, which is how the
         * hidden-cursor key (-1, -1, -1, null) is matched.
         */
        public boolean equals(Object other) {
            if (other == null || !(other instanceof PointerKey)) {
                return false;
            }
            PointerKey otherKey = (PointerKey) other;
            return this.colorMapSize == otherKey.colorMapSize
                    && this.transparentPixel == otherKey.transparentPixel
                    && this.colorDepth == otherKey.colorDepth
                    && (this.hotSpot == null ? otherKey.hotSpot == null
                            : this.hotSpot.equals(otherKey.hotSpot));
        }
        
        /**
         * A sum of the same fields used by equals, so equal keys always have equal hash codes.
         */
        public int hashCode() {
            return colorMapSize + transparentPixel + colorDepth +
                (hotSpot == null ? 0 : hotSpot.hashCode());
        }
    }
}
