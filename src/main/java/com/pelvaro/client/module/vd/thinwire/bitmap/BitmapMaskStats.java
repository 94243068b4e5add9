/*
 * Tallies how the pixels of two same-sized images fall under a mask. Where the mask byte is zero,
 * the image value, or for an int-pixel image its luminance, goes into a 256-bin histogram. Where
 * the mask is nonzero and the image pixel is nonzero, the pixel counts as inverted. Both
 * constructors then derive the number of occupied bins and the least frequent bin.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.image.ColorModel;

final class BitmapMaskStats
{
    final int unchangedCount;
    final int invertedCount;
    final int distinctCount;
    final int rarestColor;
    /**
     * One bin per value 0..255; only pixels whose mask byte is zero are added, so the bins sum to
     * unchangedCount.
     */
    final int[] histogram = new int[256];
    
    /**
     * Mask constructor
     * @param first the image whose pixels are counted
     * @param second the mask image
     */
    BitmapMaskStats(final IndexedRaster first, final IndexedRaster second) {
        int inverted = 0;
        int unchanged = 0;
        int distinct = 0;
        
        final int width = first.getWidth();
        final int height = first.getHeight();
        final int totalPixels = width * height;
    	
    	if (second.getWidth() != width || second.getHeight() != height) {
    		throw new IllegalArgumentException("Image size mismatch: " + first + " and " + second);
    	}
        
        final byte[] pixs1 = first.pixels;
        final byte[] pixs2 = second.pixels;
        
        for (int n = 0; n < totalPixels; n++) {
            // Pixels with a nonzero mask byte and a zero image byte fall into neither count, so
            // unchanged plus inverted can be less than totalPixels.
            if (pixs2[n] == 0) {
                int color = pixs1[n] & 0xFF;
                this.histogram[color]++;
                unchanged++;
            }
            else if (pixs1[n] != 0) {
                inverted++;
            }
        }
        
        int rarest = 0;
        
        // Finds the lowest index with the smallest count; empty bins count as 0, so rarest names
        // an absent value whenever any bin is empty. Example: bins 0 and 5 hold 3 and 1, others 0,
        // giving rarest 1 and distinctCount 2.
        for (int i = 0; i < this.histogram.length; i++) {
            if (this.histogram[i] > 0) {
                distinct++;
            }
            if (this.histogram[i] < this.histogram[rarest]) {
                rarest = i;
            }
        }
        
        this.unchangedCount = unchanged;
        this.invertedCount = inverted;
        this.distinctCount = distinct;
        this.rarestColor = rarest;
    }

    /**
     * Same tally as the indexed constructor, but each unmasked int pixel is binned by the
     * luminance CachingCursorFactory returns for it under the default RGB ColorModel.
     */
    BitmapMaskStats(final RasterBase first, final IndexedRaster second) {
        final ColorModel model = ColorModel.getRGBdefault();
        
        int inverted = 0;
        int unchanged = 0;
        int distinct = 0;
        
        final int width = first.getWidth();
        final int height = first.getHeight();
        final int totalPixels = width * height;
        
        if (second.getWidth() != width || second.getHeight() != height) {
            throw new IllegalArgumentException("Image size mismatch: " + first + " and " + second);
        }
        
        final int[] pixs = first.pixels;
        final byte[] pixs2 = second.pixels;
        
        for (int n = 0; n < totalPixels; n++) {
            if (pixs2[n] == 0) {
                final int luminance = CachingCursorFactory.getLuminance(pixs[n], model);
                this.histogram[luminance]++;
                unchanged++;
            }
            else if (pixs[n] != 0) {
                inverted++;
            }
        }
        
        int rarest = 0;
        
        for (int i = 0; i < this.histogram.length; i++) {
            if (this.histogram[i] > 0) {
                distinct++;
            }
            if (this.histogram[i] < this.histogram[rarest]) {
                rarest = i;
            }
        }
        
        this.unchangedCount = unchanged;
        this.invertedCount = inverted;
        this.distinctCount = distinct;
        this.rarestColor = rarest;
    }
    
    public String toString() {
        return new StringBuffer().append(this.unchangedCount)
        	.append("(").append(this.distinctCount).append(" distinct), ")
        	.append(this.invertedCount).append(" inverted").toString();
    }
}
