package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;

import java.awt.Cursor;
import java.awt.Dimension;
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

/**
 * Implementation of {@link CursorCache} which takes a pixel dump of a cursor
 * image, converts it to a less colourful version, and then uses Java to render
 * the resulting colourised bitmap. Results are cached for easier lookup.
 */
final class CachingCursorFactory
extends CursorCache {

    // Possible number of colours
    private final int colorLimit;

    /**
     * Used for the colour limit, the hidden cursor and its preferred size.
     */
    private final Toolkit toolkit;

    private transient Cursor hiddenCursor;
    /**
     * Maps CursorKey to a SoftReference to a Cursor. An entry is removed only by resetCursor, or
     * when a lookup finds its reference cleared.
     */
    private final transient HashMap cursorCache = new HashMap();
    /**
     * Mutable key reused for every lookup. It must never be stored in the map itself, which is why
     * updateCursor always builds a new CursorKey.
     */
    private final transient CursorKey lookupKey =
                        new CursorKey(0, 0, 0, null);
    /**
     * 32x32 scratch rasters reused by createCursorFromBytes. Their contents are overwritten on
     * each call and they are never recycled.
     */
    private final transient IndexedRaster sourceImage =
            IndexedRaster.ofBytes(32, 32, PALETTE_RGB);
    private final transient IndexedRaster maskImage =
            IndexedRaster.acquire(32, 32);

    /**
     * Shared by toMonochromeBits and remapIndices. Its 256 buckets cover the luminance range 0 to
     * 255.
     */
    private int [] histogram = new int [256];

    // The palette used for the most simple bitmaps
    private static final byte [] PALETTE_RGB =
            new byte [] {0, 0, 0,
                         (byte) 255, (byte) 255, (byte) 255,
                         (byte) 255, (byte) 255, 0};

    /**
     * Two bits per pixel, 3 entries, and index 2 transparent. Index 0 is black and 1 is white, so
     * 2 is the value used for hidden pixels.
     */
    private static final java.awt.image.ColorModel MONO_COLOR_MODEL =
            new IndexColorModel(2, 3, PALETTE_RGB, 0, false, 2);




    /************************************************************
     * Create a new cached cursor factory using the default
     * toolkit, and reset the cache to hold only the hidden
     * pointer.
     */
    CachingCursorFactory()
    {
        // Get the toolkit
        this.toolkit = Toolkit.getDefaultToolkit();

        // Restricted platforms get two colours only; otherwise
        // ask the toolkit
        if (PlatformInfo.isOs2()) {
            // OS/2 is limited to a two-colour pointer.
            this.colorLimit = 2;
        }
        else {
            this.colorLimit = this.toolkit.getMaximumCursorColors();
        }

        // Acquire the cursor images
        this.hiddenCursor = createHiddenCursor();
        // hiddenCursor must exist before resetCursor, which stores it in the cache.
        resetCursor();
    }

    /************************************************************
     * Make up a bitmap from a version in bytes
     * and a mask as well
     */
    public Cursor createCursorFromBytes(byte [] bits,
                                        byte [] maskBits,
                                        java.awt.image.IndexColorModel cm,
                                        Point pt)
    {
        // Convert our pixel bytes to bitmaps
        byte [] bitmap = this.sourceImage.pixels;
        byte [] mask = this.maskImage.pixels;
        int mapSize = cm.getMapSize();

        try {
            // Unpack the pixels, or just copy them straight
            // if it's a byte array
            switch (mapSize) {
                case 2: {
                    for (int i = 0 ; i < 128 ; i++) {
                        // Pixel j of byte i is bit 7 - j. For example, 0x80 unpacks to
                        // 1,0,0,0,0,0,0,0.
                        for (int j = 0 ; j < 8 ; j++) bitmap[i * 8 + j] = (byte) ((bits[i] >> (7 - j)) & 1);
                    }
                    break;
                }
                case 16: {
                    // 512 bytes at 4 bits per pixel give 1024 pixels, with the high nibble first.
                    for (int i = 0 ; i < 512 ; i++) {
                        bitmap[i * 2] = (byte) ((bits[i] >> 4) & 0xf);
                        bitmap[i * 2 + 1] = (byte) (bits[i] & 0xf);
                    }
                    break;
                }
                case 256: {
                    // Eight bits per pixel are copied directly. bits must hold 1024 bytes, or
                    // arraycopy throws and the default cursor is returned.
                    System.arraycopy(bits, 0, bitmap, 0, 1024);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Pointer colormap size " + mapSize + " invalid - should be 2, 16, or 256");
            }

            // Mask bytes always 1 bit per pixel, so easy
            for (int i = 0 ; i < 128 ; i++) {
                // A mask pixel of 1 marks a hidden pixel; the code below treats 0 as visible.
                for (int j = 0 ; j < 8 ; j++) mask[i * 8 + j] = (byte) ((maskBits[i] >> (7 - j)) & 1);
            }

            return createCursorFromBits(this.sourceImage, this.maskImage, cm, pt);
        }
        catch (Exception e) {
            // Short arrays, an unsupported map size and failures further down all end here.
            return DEFAULT_CURSOR;
        }
    }

    /************************************************************
     * Make a cursor from a source image and an optional mask
     * image. Without a mask, the source holds the mask in its
     * top half and the image in its bottom half, and is treated
     * as monochrome.
     * 
     * @param   inSourceImage the source image
     * @param   inMaskImage the mask image, or null
     * @param   bitmapColorModel the palette of the source image
     * @param   pt the cursor hotspot
     * 
     * @return  the new cursor, or the default cursor if anything
     *          goes wrong
     */
    public Cursor createCursor(Bitmap inSourceImage,
                                 Bitmap inMaskImage,
                                 ColorModel bitmapColorModel,
                                 Point pt)
    {
        try {
            int width = inSourceImage.getWidth();
            int height = inSourceImage.getHeight();
            if (inMaskImage == null) {

                // Without a mask the pointer is monochrome, with the
                // mask in the top half and the image in the bottom half
                byte [] bytePixels = ((IndexedRaster) inSourceImage).pixels;
                // The top half is the mask and the bottom half is the image. With an odd height,
                // the last row is dropped.
                int lines = height / 2;
    
                // Make up a mask from the top half
                int len = width * lines;
                IndexedRaster maskedBits = IndexedRaster.acquire(width, lines);
                IndexedRaster maskBits = IndexedRaster.acquire(width, lines);
                System.arraycopy(bytePixels, 0, maskBits.pixels, 0, len);
    
                // Do up the colour bitmap and hand it out
                System.arraycopy(bytePixels, len, maskedBits.pixels, 0, len);
                // The mask is now non-null, so this recursion goes only one level deep. The
                // two-colour model is used whatever bitmapColorModel was passed.
                Cursor value = createCursor(maskedBits, maskBits, MONO_COLOR_MODEL, pt);
                // Both rasters were acquired above, so they are returned once the cursor is built.
                maskedBits.recycle();
                maskBits.recycle();
                return value;
            }
            else if ((width != inMaskImage.getWidth()) || (height != inMaskImage.getHeight())) {
                throw new IllegalArgumentException("Image size mismatch: " + inSourceImage + " and " + inMaskImage);
            }
    
            // A colour image and a mask image
            IndexedRaster maskImage = (IndexedRaster) inMaskImage;
            // Type 0 is an int raster. Any other type is treated as indexed and needs an
            // IndexColorModel.
            if (inSourceImage.getType() == 0) {
                return createCursorFromInts((RasterBase) inSourceImage, maskImage, bitmapColorModel, pt);
            }
            return createCursorFromBits((IndexedRaster) inSourceImage, maskImage, (IndexColorModel) bitmapColorModel, pt);
        }
        catch (Exception e) {
            return DEFAULT_CURSOR;
        }
    }

    /************************************************************
     * Look for a cursor in the cache based on the offered
     * hashcode and dimensions. If we find one, return it
     * to the caller. Note that this method can return null
     * if a cursor with these characteristics is not found.
     * The caller is responsible for handling the complexities.
     * 
     * @param   width the width of the cursor
     * @param   height the height of the cursor
     * @param   hash the hashcode indicating which rendering
     *          of the image this is
     * @param   pt the cursor hotspot
     * 
     * @return  a cursor matching this key, or null if no
     *          cursor is currently stored
     */
    public Cursor createCursorFromPixels(int width,
                                 int height,
                                 int hash,
                                 Point pt)
    {
        // The hotspot is part of the key, so the same image with a different pt does not match.
        this.lookupKey.set(width, height, hash, pt);
        Cursor value = null;
        SoftReference weakCursor = (SoftReference) this.cursorCache.get(this.lookupKey);

        // If this key exists in the cache but the cursor has been
        // collected, remove it.
        if (weakCursor != null) {
            if ((value = (Cursor) weakCursor.get()) == null) {
                // Dropping a cleared entry keeps stale keys from piling up in the map.
                this.cursorCache.remove(this.lookupKey);
            }
        }

        // Return the cursor we may have found
        return value;
    }

    /************************************************************
     * Update the cursor cache with the cursor so the next
     * call to {@link #createCursorFromPixels} finds it. The
     * cursor is only softly referenced, so it may be collected
     * before it is looked up again.
     * 
     * @param   width the width of the cursor to be stored
     * @param   height the height of the cursor to be stored
     * @param   hash the hashcode of the cursor to be stored
     * @param   pt the hotspot of the cursor to be stored
     * @param   cursor the cursor to be stored against this
     *          cursor id
     */
    public void updateCursor(int width,
                         int height,
                         int hash,
                         Point pt,
                         Cursor cursor)
    {
        // Save the cursor in the cache
        this.cursorCache.put(new CursorKey(width, height, hash, pt), new SoftReference(cursor));
    }

    /************************************************************
     * Forget all previous cached pointers, keeping only the
     * hidden pointer.
     */
    public void resetCursor()
    {
        this.cursorCache.clear();
        // The hidden cursor lives under key (-1, -1, -1, null). The hiddenCursor field holds a
        // strong reference, so that soft reference is never cleared while this factory exists.
        updateCursor(-1, -1, -1, null, this.hiddenCursor);
    }

    /************************************************************
     * Make up the hidden cursor. This code is largely the same
     * as below.
     * 
     * @return  an invisible cursor which may be used to switch
     *          the system pointer off
     */
    private Cursor createHiddenCursor()
    {
        // Make up a source for the cursor image
        ImageProducer maskSource = new MemoryImageSource(1,
                                                        1,
                                                        ColorModel.getRGBdefault(),
                                                        new int [] {0x00000000},
                                                        0,
                                                        1);

        // Scale the single pixel up if the toolkit prefers bigger cursors
        Dimension bestCursorSize = this.toolkit.getBestCursorSize(1, 1);
        // Scaled only when the toolkit's preferred size exceeds 1 in both directions.
        if ((bestCursorSize.width > 1) && (bestCursorSize.height > 1)) {

            // Do the resize. This will give us a source which has an image
            // of the right size
            DimensionFilter filter = new DimensionFilter(bestCursorSize);
            maskSource = new FilteredImageSource(maskSource, filter);
        }

        // The single pixel has alpha 0, so the whole cursor is invisible. The hotspot is at (0,
        // 0).
        return this.toolkit.createCustomCursor(this.toolkit.createImage(maskSource), new Point(0, 0), "ICA hidden pointer");
    }

    /************************************************************
     * Take a bitmap, and convert it to a cursor. This implementation
     * uses the supplied colour model if the cursor can show it, and
     * otherwise reduces the image to two colours by brightness.
     * For more on mouse colours and their relationship to this
     * method, see {@link #createCursor}.
     * Note that this method bypasses the cache.
     * 
     * @param   rawCursor bytes defining the bitmap image data
     * @param   maskBits bytes defining the bitmap mask data
     * @param   colorMap a map associating palette keys with
     *          colours
     * @param   pt the cursor hotspot
     * 
     * @return  a cursor approximating the original bitmap, with
     *          the masked areas preserved
     */
    private Cursor createCursorFromBits(IndexedRaster rawCursor,
                                        IndexedRaster maskBits,
                                        IndexColorModel colorMap,
                                        Point pt)
    {
        // Find out how the image can be displayed
        BitmapMaskStats maskStats = new BitmapMaskStats(rawCursor, maskBits);

        final ColorModel bitmapColorModel;
        final IndexedRaster image;


        // The image is reduced when notMaskCount exceeds colorLimit or maskWrongToBitsVisible is
        // non-zero.
        if ((maskStats.unchangedCount > this.colorLimit) || (maskStats.invertedCount != 0)) {

            // Too many colours or visible pixels outside the mask:
            // reduce the image to two colours by brightness
            IndexedRaster bits = remapIndices(rawCursor, maskBits, colorMap);

            // Smooth over the edges which have a more common neighbour
            image = smoothMask(bits, maskBits, maskStats);

            // We don't need the intermediate image any more
            if (bits != rawCursor) bits.recycle();

            // Pixels are now 0/1/2
            bitmapColorModel = MONO_COLOR_MODEL;
        }
        else {

            // The mask can be applied directly, filling masked pixels
            // with the unused colour index
            image = applyMaskDifference(rawCursor, maskBits, maskStats);

            // Without an unused colour, keep the offered colour model.
            // Otherwise make the unused colour transparent.
            if (maskStats.rarestColor < 0) {
                bitmapColorModel = colorMap;
            }
            else {
                // The spare index that fills hidden pixels becomes transparent, so those pixels
                // vanish.
                bitmapColorModel = withTransparentPixel(colorMap, maskStats.rarestColor);
            }
        }

        final int colorImageWidth = image.getWidth();
        final int colorImageHeight = image.getHeight();

        // Obtain an image source
        ImageProducer maskSource = new MemoryImageSource(colorImageWidth,
                                                        colorImageHeight,
                                                        bitmapColorModel,
                                                        image.pixels,
                                                        0,
                                                        colorImageWidth);

        // Let the Toolkit make the cursor
        Cursor cursor = createCursorFromProducer(maskSource,
                                                       colorImageWidth,
                                                       colorImageHeight,
                                                       pt);

        // Free up the image - we've finished with it
        image.recycle();

        // Return the cursor
        return cursor;
    }

    /************************************************************
     * Make up a pointer from a {@link RasterBase RasterBase} and a
     * mask bitmap. Note that this bypasses the cache.
     * 
     * @param   rb RasterBase containing the colour image data for the
     *          new pointer
     * @param   maskBits IndexedRaster containing the bitmap mask for the
     *          new pointer
     * @param   bitmapColorModel the colour model of the image
     * @param   pt the cursor hotspot
     * 
     * @return  a cursor made from rb and maskBits
     */
    private Cursor createCursorFromInts(RasterBase rb,
                                        IndexedRaster maskBits,
                                        ColorModel bitmapColorModel,
                                        Point pt)
    {
        // Assess the two bitmaps
        BitmapMaskStats maskStats = new BitmapMaskStats(rb, maskBits);

        // If the cursor can handle enough colours and no pixels are
        // visible outside the mask, use the default RGB colour model
        if ((this.colorLimit >= 65536) && (maskStats.invertedCount <= 0)) {

            // Make all pixels outside the mask transparent
            RasterBase maskedBits = maskIntImage(rb, maskBits, maskStats);

            // Obtain an image source
            final int colorImageWidth = maskedBits.getWidth();
            final int colorImageHeight = maskedBits.getHeight();
            ImageProducer maskSource = new MemoryImageSource(colorImageWidth,
                                                            colorImageHeight,
                                                            ColorModel.getRGBdefault(),
                                                            maskedBits.pixels,
                                                            0,
                                                            colorImageWidth);


            // Create the cursor
            Cursor cursor = createCursorFromProducer(maskSource,
                                                           colorImageWidth,
                                                           colorImageHeight,
                                                           pt);

            // The masked copy is no longer needed
            maskedBits.recycle();

            return cursor;
        }

        // Otherwise reduce the image to monochrome
        IndexedRaster monochromeBits = toMonochromeBits(rb, maskBits);

        // Build the cursor from the monochrome image
        Cursor cursor = createCursor(monochromeBits, maskBits, MONO_COLOR_MODEL, pt);

        // We no longer need this
        monochromeBits.recycle();

        // Return the result
        return cursor;
    }

    /************************************************************
     * Given an image producer, scale it to the best cursor
     * size if that is larger, and make a cursor from it.
     */
    private Cursor createCursorFromProducer(ImageProducer maskSource,
                                        int colorImageWidth,
                                        int colorImageHeight,
                                        Point pt)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Find out the most suitable image size and scale as required.
        Dimension bestCursorSize = toolkit.getBestCursorSize(colorImageWidth, colorImageHeight);

        // Scaled only when the preferred size is larger in both directions. A smaller preferred
        // size leaves the image as it is.
        if ((bestCursorSize.width > colorImageWidth) &&(bestCursorSize.height > colorImageHeight)) {

            // Do the resize. This will give us a source which has an image
            // of the right size
            DimensionFilter filter = new DimensionFilter(bestCursorSize);
            maskSource = new FilteredImageSource(maskSource, filter);
        }

        return toolkit.createCustomCursor(toolkit.createImage(maskSource), pt, "ICA custom pointer");
    }

    /************************************************************
     * Take a colour bitmap and a mask, and produce a monochrome
     * bitmap. This is done by using the distribution of
     * brightness in unmasked areas to derive a threshold
     * between the two colours.
     * 
     * @param   inSourceImage the colour image
     * @param   maskBits the mask
     * 
     * @return  an image with pixels darker than the threshold
     *          as 0 and all others as 1
     */
    private IndexedRaster toMonochromeBits(RasterBase inSourceImage, IndexedRaster maskBits)
    {
        final ColorModel bitmapColorModel = ColorModel.getRGBdefault();
        int [] sourcePixels = inSourceImage.pixels;
        byte [] maskBitsPixels = maskBits.pixels;

        final int width = inSourceImage.getWidth();
        final int height = inSourceImage.getHeight();
        final int pixelCount = width * height;

        // Build a luminance histogram of the unmasked pixels
        Arrays.fill(this.histogram, 0);
        int unMaskedCount = 0;
        for (int i = 0 ; i < pixelCount ; i++) {
            if (maskBitsPixels[i] == 0) {
                // Only visible pixels (mask 0) are counted, so hidden pixels do not move the
                // threshold.
                this.histogram[getLuminance(sourcePixels[i], bitmapColorModel)]++;
                unMaskedCount++;
            }
        }

        // Define a new image
        IndexedRaster bindex = IndexedRaster.acquire(width, height);
        byte [] result = bindex.pixels;

        // Use the median of the histogram as the threshold
        int threshold = medianIndex(this.histogram, unMaskedCount);

        // Apply the threshold to every pixel
        for (int i = 0 ; i < pixelCount ; i++) {
            int luminance = getLuminance(sourcePixels[i], bitmapColorModel);
            // Every pixel is thresholded, hidden ones included; the mask hides them later.
            result[i] = (luminance < threshold) ? (byte) 0 : (byte) 1;
        }

        return bindex;
    }

    /************************************************************
     * Reduce the unmasked pixels of an indexed image to two
     * colours by brightness. Masked pixels keep their index.
     * 
     * @param   inSourceImage the bitmap image
     * @param   maskBits the image mask
     * @param   colorMap the palette of the image
     * 
     * @return  the input image if its palette is already as small
     *          as possible, else a new reduced image
     */
    private IndexedRaster remapIndices(IndexedRaster inSourceImage, IndexedRaster maskBits, IndexColorModel colorMap)
    {
        // Firstly see if we need to do anything at all. If the colour
        // model is already as small as it can get, don't bother.
        boolean transparencyRequired = colorMap.getTransparentPixel() >= 0;
        // One transparent entry plus black and white makes 3.
        int maxColors =(transparencyRequired) ? 3 : 2;
        if (colorMap.getMapSize() == maxColors) {
            // This returns the input itself, so the caller must compare before recycling.
            return inSourceImage;
        }

        byte [] sourcePixels = inSourceImage.pixels;
        byte [] maskBitsPixels = maskBits.pixels;
        final int width = inSourceImage.getWidth();
        final int height = inSourceImage.getHeight();
        final int pixelCount = width * height;

        // Build a luminance histogram of the unmasked pixels
        Arrays.fill(this.histogram, 0);
        int unMaskedCount = 0;
        for (int i = 0 ; i < pixelCount ; i++) {
            if (maskBitsPixels[i] == 0) {
                // 0x00ff turns the signed byte into a palette index from 0 to 255.
                this.histogram[getLuminance(0x00ff & sourcePixels[i], colorMap)]++;
                unMaskedCount++;
            }
        }

        // Define a new image
        IndexedRaster result = IndexedRaster.acquire(width, height);
        byte [] resultPixels = result.pixels;

        // Use the median of the histogram as the threshold
        int threshold = medianIndex(this.histogram, unMaskedCount);

        // Apply the threshold to unmasked pixels; masked pixels
        // are copied unchanged
        for (int i = 0 ; i < pixelCount ; i++) {
            if (maskBitsPixels[i] == 0) {
                int luminance = getLuminance(0x00ff & sourcePixels[i], colorMap);
                resultPixels[i] = (luminance < threshold) ? (byte) 0 : (byte) 1;
            }
            else {
                // Hidden pixels keep their original index; smoothMask later checks whether it is
                // non-zero.
                resultPixels[i] = sourcePixels[i];
            }
        }

        return result;
    }

    /************************************************************
     * Using a model, calculate the luminance value for a
     * pixel, weighting green most, then red, then blue.
     * 
     * @param   pixel a pixel value
     * @param   colorModel a model associated with that pixel
     * 
     * @return  the pixel's perceived intensity wrt the model
     *          provided
     */
    protected static int getLuminance(int pixel, ColorModel colorModel)
    {
        int blue = colorModel.getBlue(pixel);
        int green = colorModel.getGreen(pixel);
        int red = colorModel.getRed(pixel);
        // The weights sum to 1000, so the result stays within 0 to 255. Pure red 255 gives 76,
        // pure green gives 149, and white gives 255.
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }

    /************************************************************
     * Take a histogram and scan for the median: the first index
     * at which the running count reaches half the total. If the
     * next index is at least as close, it is chosen instead.
     * The sum of the counts may be given so that recounting can
     * be averted.
     * 
     * @param   histogram the histogram
     * @param   count the total sum of the amounts in histogram,
     *          or a negative value if it should be calculated
     * 
     * @return  the median index of histogram, or the middle index
     *          if the histogram is empty
     */
    private static int medianIndex(int [] histogram, int count)
    {
        if (count < 0) {
            count = 0;
            for (int i = 0 ; i < histogram.length ; i++) {
                count += histogram[i];
            }
        }

        if (count == 0) return histogram.length / 2;

        int checksum = 0;
        int previous = 0;
        int i = 0;
        for ( ; i < histogram.length ; i++) {
            // Counts are doubled, so comparing with count compares the running total with half the
            // total.
            checksum += histogram[i] * 2;
            if (checksum >= count) {

                // Return the nearer index
                if (checksum - count <= count - previous) i++;
                return i;
            }
            previous = checksum;
        }
        // Reached only when count is more than twice the histogram total.
        return histogram.length / 2;
    }

    /************************************************************
     * Make up a new colour model based on an old one, with
     * the given index as the transparent value.
     */
    private IndexColorModel withTransparentPixel(IndexColorModel colorMap, int index)
    {
        // Pull out the colour map and make up a new palette that way
        int mapSize = colorMap.getMapSize();
        byte [] red = new byte [mapSize];
        byte [] green = new byte [mapSize];
        byte [] blue = new byte [mapSize];
        colorMap.getReds(red);
        colorMap.getGreens(green);
        colorMap.getBlues(blue);
        // Only the RGB entries are copied, so any alpha or transparent index of colorMap is not
        // carried over. The model is always 8 bits.
        return new IndexColorModel(8,
                                    mapSize,
                                    red,
                                    green,
                                    blue,
                                    index);
    }

    // Copies the visible pixels and marks the masked ones as 2, then
    // resolves marked pixels to 0 or 1 from their neighbours
    private IndexedRaster smoothMask(IndexedRaster indexBits,
                                     IndexedRaster maskBits,
                                     BitmapMaskStats maskStats)
    {
        // Get quick access to the internals
        final int width = indexBits.getWidth();
        final int height = indexBits.getHeight();
        final int pixelCount = width * height;
        if ((width != maskBits.getWidth()) || (height != indexBits.getHeight())) {
            throw new IllegalArgumentException("Image size mismatch: " + indexBits + " and " + maskBits);
        }
        byte [] indexBitsPixels = indexBits.pixels;
        byte [] maskBitsPixels = maskBits.pixels;

        // Duplicate the visible part of the image, marking the rest as 2
        IndexedRaster result = IndexedRaster.acquire(width, height);
        byte [] resultPixels = result.pixels;
        // Smoothing is needed only when there are both visible colours and maskWrongToBitsVisible
        // pixels.
        boolean clearsExist = maskStats.unchangedCount > 0;
        boolean unsureExist = maskStats.invertedCount > 0;
        for (int i = 0 ; i < pixelCount ; i++) {
            if (maskBitsPixels[i] == 0) {
                resultPixels[i] = indexBitsPixels[i];
            }
            else {
                // 2 is the transparent index of MONO_COLOR_MODEL, and it also marks a pixel as
                // undecided.
                resultPixels[i] = 2;
            }
        }
        if (clearsExist && unsureExist) {

            // Check each marked pixel with a non-zero index and set it from
            // the majority of its neighbours. Repeat until a pass makes no
            // change.
            do {
                boolean updateExists = false;

                unsureExist = false;
                for (int y = 0 ; y < height ; y++) {
                    for (int x = 0 ; x < width ; x++) {
                        int element = y * width + x;
                        if (resultPixels[element] == 2) {
                            // Only hidden pixels with a non-zero source index are resolved in this
                            // loop.
                            if (indexBitsPixels[element] != 0) {

                                // Examine the visible neighbours. Top row first
                                int [] neighbours = new int [3];
                                if (y > 0) {
                                    if ((x > 0) && (maskBitsPixels[(element - width) - 1] == 0)) neighbours[resultPixels[(element - width) - 1]]++;
                                    if (maskBitsPixels[(element - width)] == 0) neighbours[resultPixels[(element - width)]]++;
                                    if ((x < width - 1) && (maskBitsPixels[(element - width) + 1] == 0)) neighbours[resultPixels[(element - width) + 1]]++;
                                }

                                // Now, left and right
                                if ((x > 0) && (maskBitsPixels[element - 1] == 0)) neighbours[resultPixels[element - 1]]++;
                                if ((x < width - 1) && (maskBitsPixels[element + 1] == 0)) neighbours[resultPixels[element + 1]]++;

                                // Bottom finally
                                if (y < height - 1) {
                                    if ((x > 0) && (maskBitsPixels[(element + width) - 1] == 0)) neighbours[resultPixels[(element + width) - 1]]++;
                                    if (maskBitsPixels[(element + width)] == 0) neighbours[resultPixels[(element + width)]]++;
                                    if ((x < width - 1) && (maskBitsPixels[(element + width) + 1] == 0)) neighbours[resultPixels[(element + width) + 1]]++;

                                }

                                if (neighbours[0] != neighbours[1]) {
                                    // The pixel takes the opposite of its visible neighbours'
                                    // majority: mostly 0 gives 1, so it contrasts with them.
                                    resultPixels[element] = (neighbours[0] > neighbours[1]) ? (byte) 1 : (byte) 0;
                                    updateExists = true;
                                    // A decision from visible neighbours alone skips the wider
                                    // vote below.
                                    continue;
                                }

                                // No majority. Add in all neighbours of the result
                                if (y > 0) {
                                    // The counts from the visible pass are kept, so visible
                                    // neighbours weigh twice. Neighbours still at 2 fall into
                                    // bucket 2 and do not vote.
                                    if (x > 0) neighbours[resultPixels[(element - width) - 1]]++;
                                    neighbours[resultPixels[(element - width)]]++;
                                    if (x < width - 1) neighbours[resultPixels[(element - width) + 1]]++;
                                }

                                // Now, left and right
                                if (x > 0) neighbours[resultPixels[element - 1]]++;
                                if (x < width - 1) neighbours[resultPixels[element + 1]]++;

                                // Bottom finally
                                if (y < height - 1) {
                                    if (x > 0) neighbours[resultPixels[(element + width) - 1]]++;
                                    neighbours[resultPixels[(element + width)]]++;
                                    if (x < width - 1) neighbours[resultPixels[(element + width) + 1]]++;

                                }

                                // Calculate the majority
                                if (neighbours[0] != neighbours[1]) {
                                    // In this wider vote the pixel follows the majority rather
                                    // than opposing it.
                                    resultPixels[element] = (neighbours[0] > neighbours[1]) ? (byte) 0 : (byte) 1;
                                    updateExists = true;
                                }
                                else {

                                    // Still undecided; handled below
                                    unsureExist = true;
                                }
                            }
                        }
                    }
                }

                // If an update was performed, do it again
                if (!updateExists) break;
            }
            while (true);
        }

        // Resolve whatever is still undecided
        if (unsureExist) {

            // Marked pixels with a non-zero index become 0
            for (int i = 0 ; i < pixelCount ; i++) {
                // Pixels that are still tied and have a non-zero index become 0.
                if ((resultPixels[i] == 2) && (indexBitsPixels[i] != 0)) {
                    resultPixels[i] = 0;
                }
            }

            // Set the remaining marked pixels from their masked,
            // non-zero neighbours
            for (int y = 0 ; y < height ; y++) {
                for (int x = 0 ; x < width ; x++) {
                    int element = y * width + x;
                    if (resultPixels[element] == 2) {
                        // Remaining marked pixels have index 0. They vote using only hidden
                        // neighbours with a non-zero index, which are all 0 or 1 by now.
                        if (indexBitsPixels[element] == 0) {

                            // Examine the neighbours. Top row first
                            int [] neighbours = new int [3];
                            if (y > 0) {
                                if (((x > 0) && (maskBitsPixels[(element - width) - 1] != 0) && (indexBitsPixels[(element - width) - 1] != 0))) neighbours[resultPixels[(element - width) - 1]]++;
                                if ((maskBitsPixels[(element - width)] != 0) && (indexBitsPixels[(element - width)] != 0)) neighbours[resultPixels[(element - width)]]++;
                                if (((x < width - 1) && (maskBitsPixels[(element - width) + 1] != 0) && (indexBitsPixels[(element - width) + 1] != 0))) neighbours[resultPixels[(element - width) + 1]]++;
                            }

                            // Now, left and right
                            if (((x > 0) && (maskBitsPixels[element - 1] != 0) && (indexBitsPixels[element - 1] != 0))) neighbours[resultPixels[element - 1]]++;
                            if (((x < width - 1) && (maskBitsPixels[element + 1] != 0) && (indexBitsPixels[element + 1] != 0))) neighbours[resultPixels[element + 1]]++;

                            // Bottom finally
                            if (y < height - 1) {
                                if (((x > 0) && (maskBitsPixels[(element + width) - 1] != 0) && (indexBitsPixels[(element + width) - 1] != 0))) neighbours[resultPixels[(element + width) - 1]]++;
                                if ((maskBitsPixels[(element + width)] != 0) && (indexBitsPixels[(element + width)] != 0)) neighbours[resultPixels[(element + width)]]++;
                                if (((x < width - 1) && (maskBitsPixels[(element + width) + 1] != 0) && (indexBitsPixels[(element + width) + 1] != 0))) neighbours[resultPixels[(element + width) + 1]]++;

                            }

                            // Choose the colour from the dominant neighbour colour,
                            // if there was one
                            if (neighbours[0] > neighbours[1]) {
                                // As above, the pixel opposes the majority. With no qualifying
                                // neighbours it stays 2 and is transparent.
                                resultPixels[element] = 1;
                            }
                            else if (neighbours[1] > 0) {
                                resultPixels[element] = 0;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /************************************************************
     * Copy the visible pixels of an image and fill the masked
     * ones with the unused colour index.
     * 
     * @param   inSourceImage the bitmap image
     * @param   maskBits the image mask
     * @param   discountStats the Stats sheet for the source/mask
     *          pair
     * 
     * @return  a new image with the mask colour applied
     */
    private IndexedRaster applyMaskDifference(IndexedRaster inSourceImage, IndexedRaster maskBits, BitmapMaskStats discountStats)
    {
        // Get quick access to the internals
        final int width = inSourceImage.getWidth();
        final int height = inSourceImage.getHeight();
        final int pixelCount = width * height;
        if ((width != maskBits.getWidth()) || (height != inSourceImage.getHeight())) {
            throw new IllegalArgumentException("Image size mismatch: " + inSourceImage + " and " + maskBits);
        }
        byte [] basePixels = inSourceImage.pixels;
        byte [] maskBitsPixels = maskBits.pixels;

        // Duplicate the existing image, filling the masked out areas
        IndexedRaster result = IndexedRaster.acquire(width, height);
        byte [] resultPixels = result.pixels;
        byte discountColorIndex = (byte) discountStats.rarestColor;
        for (int i = 0 ; i < pixelCount ; i++) {
            // Hidden pixels get the spare index, which createCursorFromBits makes transparent.
            resultPixels[i] = (maskBitsPixels[i] == 0) ? basePixels[i] : discountColorIndex;
        }
        return result;
    }

    /************************************************************
     * @param   rb a bitmap with an area to mask
     * @param   maskBits the bitmap mask
     * @param   discountStats the Stats sheet for the source/mask
     *          pair
     * 
     * @return  a copy of the image which is opaque inside the
     *          mask and transparent outside it
     */
    private RasterBase maskIntImage(RasterBase rb, IndexedRaster maskBits, BitmapMaskStats discountStats)
    {
        // Get quick access to the internals
        final int width = rb.getWidth();
        final int height = rb.getHeight();
        final int pixelCount = width * height;
        if ((width != maskBits.getWidth()) || (height != rb.getHeight())) {
            throw new IllegalArgumentException("Image size mismatch: " + rb + " and " + maskBits);
        }
        int [] basePixels = rb.pixels;
        byte [] maskBitsPixels = maskBits.pixels;

        // Duplicate the existing image, clearing the alpha of all pixels
        // not inside the mask
        RasterBase result = RasterBase.obtain(width, height);
        int [] resultPixels = result.pixels;
        for (int i = 0 ; i < pixelCount ; i++) {
            // Visible pixels are forced to alpha 0xff. Hidden pixels keep their RGB with alpha 0,
            // so they are transparent under the default ARGB model.
            resultPixels[i] = (maskBitsPixels[i] == 0) ? (basePixels[i] | 0xff000000) : (basePixels[i] & 0xffffff);
        }

        return result;
    }
}
