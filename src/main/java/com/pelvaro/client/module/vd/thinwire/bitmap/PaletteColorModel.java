package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.image.ColorModel;
import java.util.Stack;

/**
 * Custom palette color model implementation, inherits ability to alpha-blend
 * images and provides ability to quickly swap palettes for indexed images
 * where dirty palette updates are required.
 */
public final class PaletteColorModel extends ColorModel {
	/**
	 * This pool is shared by every instance and holds 256-entry palettes returned by models that
	 * borrowed one. All access is synchronized on POOL.
	 */
	private static final Stack POOL = new Stack();
	private int[] basePalette;		// master palette array (for building new sub palettes )
	private int[] palette;			// in use palette array (same as base when possible)
	private int transparentIndex;
	private boolean transparent = false;
	private boolean hasAlpha = false;
	private boolean pending = false;
	private boolean borrowed = false;

	/**
	 * Construct a palette color model with the specified basePalette already initialised.
	 * The new instance is tied to the color data in the specified basePalette and note that
	 * in prctice where dirty palette updates (indexed bitmap frames) are required the
	 * basePalette should always be the master palette and the required changes effected
	 * by calling applyIndexMap() and providng the mapping info.
	 */
	PaletteColorModel(int[] basePalette) {
		// Eight bits per pixel, so pixel values 0..255 index straight into the palette.
		super(8);
		this.basePalette = this.palette = basePalette;
	}

	PaletteColorModel(int[] basePalette, byte[] indexMap) {
		super(8);
		if (indexMap == null) {
			this.basePalette = this.palette = basePalette;
		} else {
			this.basePalette = basePalette;
			// Borrow before mapping so the mapped entries go into a pooled buffer and the shared
			// base palette is never overwritten.
			borrowPalette();
			mapPalette(basePalette, indexMap);
		}
	}

	PaletteColorModel(int[] basePalette, byte[] indexMap, int transparentIndex) {
		this(basePalette, indexMap);
		setTransparentIndex(transparentIndex);
	}

	/**
	 * Called to apply a deep palette to the model. The palette data must replace
	 * any existing data already in the model. Any borrowed palette is returned to the pool.
	 */
	void setPalette(int[] palette) {
		// Only a borrowed array goes back to the pool. The array passed in here is used directly
		// and is never pooled later.
		if (this.borrowed) {
			synchronized (POOL) {
				POOL.push(this.palette);	
			}
			this.borrowed = false;
		}
		this.palette = palette;
	}
	
	/**
	 * Called to apply a deep palette to the model along with the supplied
	 * transparent index. A -ve index value means no transparency.
	 */
	void setPaletteWithTransparency(int[] palette, int transparentIndex) {
		setPalette(palette);
		setTransparentIndex(transparentIndex);
	}

	/**
	 * Applies an index map (an array of bytes) to the base palette used to initialise
	 * this model. This effectively creates a sub-palette of the base palette handling the
	 * case where individually updated palette frames need to be applied.
	 * Passing null resets the palette and removes any existing transparency from the model.
	 */
	void applyIndexMap(byte[] indexMap) {
		if (indexMap == null) {
			resetPalette();
		} else {
			// Repeated calls reuse the buffer already borrowed instead of taking another one from
			// the pool.
			if (!this.borrowed) {
				borrowPalette();
			}
			mapPalette(this.basePalette, indexMap);
		}
	}
	
	/**
	 * Apply and index map to the palette used to initialise this model along with the
	 * supplied transparent index. A -ve index value means no transparency.
	 */
	void applyIndexMapWithTransparency(byte[] indexMap, int transparentIndex) {
		applyIndexMap(indexMap);
		setTransparentIndex(transparentIndex);
	}
	
	/**
	 * Called if the palette needs to be reset back to the original.
	 */
	void resetPalette() {
		if (borrowed) {
			synchronized (POOL) {
				POOL.push(this.palette);	
			}
			this.borrowed = false;
		}
		this.palette = this.basePalette;
		// Resetting also turns transparency off, although the stored index is kept.
		this.transparent = false;
	}

	/**
	 * Sets the transparent index to the specified index. Automatically sets the index
	 * to be enabled if the index is not negative (disabled).
	 */
	void setTransparentIndex(int index) {
		// A negative index turns transparency off; any index from 0 up turns it on.
		this.transparent = index >= 0;
		this.transparentIndex = index;
	}

	/**
	 * Clears any palette transparent index. Transparency disabled.
	 */
	void clearTransparency() {
		// The index is kept, and only setTransparentIndex turns transparency on again.
		this.transparent = false;
	}

	private void borrowPalette() {
		synchronized (POOL) {
			if (POOL.empty()) {
				// The new buffer is 256 entries long to match the 8-bit pixel range.
				this.palette = new int[256];
			} else {
				this.palette = (int[])POOL.pop();
			}
		}
		this.borrowed = true;
	}
	
	private void mapPalette(int[] basePalette, byte[] indexMap) {
		// Only the first min(indexMap, palette) entries are written; later entries keep whatever
		// the buffer held before.
		for (int i = 0, c = Math.min(indexMap.length, this.palette.length); i < c; i++) {
			// The mask reads the byte as unsigned, so a byte of -1 selects base entry 255.
			this.palette[i] = basePalette[indexMap[i] & 0xFF];		
		}
	}

	/**
	 * Enables alpha blending (disabled by default).
	 */
	void enableAlpha() {
		this.hasAlpha = true;
	}

	int[] copyPalette(int[] palette) {
		// The whole current palette is copied, so the destination must be at least as long.
		System.arraycopy(this.palette, 0, palette, 0, this.palette.length);
		return palette;
	}
	
	// Standard ColorModel Implementation
	public int getRed(int pixel) {
		// The transparent index reads as 0 in every component, giving fully transparent black.
		return (this.transparent && pixel == this.transparentIndex) ? 0 : (this.palette[pixel] & 0x00FF0000) >> 16;
	}

	public int getGreen(int pixel) {
		return (this.transparent && pixel == this.transparentIndex) ? 0 : (this.palette[pixel] & 0x0000FF00) >> 8;
	}

	public int getBlue(int pixel) {
		return (this.transparent && pixel == this.transparentIndex) ? 0 : (this.palette[pixel] & 0x000000FF);
	}

	public int getAlpha(int pixel) {
		// The unsigned shift keeps alpha in 0..255; for example, 0x80FF0000 yields 128. Without
		// alpha enabled, every pixel is opaque (0xFF).
		return (this.transparent && pixel == this.transparentIndex) ? 0 : this.hasAlpha ? (this.palette[pixel] & 0xFF000000) >>> 24 : 0xFF;
	}

	public int getRGB(int pixel) {
		// Forcing the top byte to 0xFF makes the colour opaque when alpha is disabled.
		return (this.transparent && pixel == this.transparentIndex) ? 0 : this.hasAlpha ? this.palette[pixel] : this.palette[pixel] | 0xFF000000;		
	}

}
