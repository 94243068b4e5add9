/*
 * Holds an 8-bit-per-pixel raster as a byte array of indexes plus an optional palette whose type
 * code records its form: 2 for none, 3 for a byte array, 1 for an int array. Instances come from a
 * static pool through acquire and the of* factories and go back through recycle. beginPooling and
 * endPooling keep a nesting count that endPooling uses to trim the pool, so the two must be
 * paired. decode fills a pooled raster from the protocol stream.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.OrderReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

public class IndexedRaster extends Bitmap {
	private static final Vector pool = new Vector<>();
	protected byte[] pixels;
	protected Object pixelData; // int[] or byte[] palette entries
	protected int transparentIndex;
	private static final int bitDepth = 8;
	private int pixelCapacity;
	private static int poolDepth;

	protected IndexedRaster(int width, int height) {
		super(width, height);
		this.transparentIndex = -1;
		this.pixelCapacity = width * height;
		this.setType(2); // 8bpp without palette
	}

	protected byte[] allocPixels(int width, int height) {
		return new byte[width * height];
	}

	protected IndexedRaster(int width, int height, byte[] palette) {
		this(width, height);

		if (null != palette) {
			this.setByteData(palette);
		}
	}

	protected IndexedRaster(int width, int height, int[] palette) {
		this(width, height);

		if (null != palette) {
			this.setIntData(palette);
		}
	}

	/**
	 * A new raster gets its pixel array here, since the constructors allocate none.
	 */
	public static IndexedRaster acquire(int width, int height) {
		IndexedRaster r = (IndexedRaster)acquireFromPool(width, height, bitDepth, pool);

		if (r == null) {
			r = new IndexedRaster(width, height);
			r.pixels = r.allocPixels(width, height);
		}

		return r;
	}

	public static IndexedRaster ofBytes(int width, int height, byte[] palette) {
		IndexedRaster r = IndexedRaster.acquire(width, height);
		r.setByteData(palette);

		return r;
	}

	public static IndexedRaster ofInts(int width, int height, int[] palette) {
		IndexedRaster r = IndexedRaster.acquire(width, height);
		r.setIntData(palette);

		return r;
	}

	public static IndexedRaster ofBytesAt(int width, int height, byte[] pixels, int offset) {
		IndexedRaster r = IndexedRaster.acquire(width, height);
		System.arraycopy(pixels, offset, r.pixels, 0, width * height);

		return r;
	}

	public static IndexedRaster ofBytesWithPalette(
		int width,
		int height,
		byte[] pixels,
		int pixelsOffset,
		byte[] palette
	) {
		IndexedRaster r = IndexedRaster.ofBytesAt(width, height, pixels, pixelsOffset);
		r.setByteData(palette);

		return r;
	}

	/**
	 * Adopts the given pixel array instead of copying it, so the caller and the raster share it.
	 */
	public static IndexedRaster ofBytesWithInts(int width, int height, byte[] pixels, int[] palette) {
		IndexedRaster r = IndexedRaster.acquire(width, height);
		r.pixels = pixels;
		r.setIntData(palette);

		return r; 
	}

	/**
	 * Decodes a raster of the given size from the stream using the given codec.
	 */
	static final IndexedRaster decode(
		int w,
		int h,
		OrderReader src,
		int len,
		int codec
	) throws IOException {
		IndexedRaster r = IndexedRaster.acquire(w, h);

		// Codec 0 unpacks raw bytes and codec 1 goes through BitmapDecoder.decodeBytes; any other
		// value throws ProtocolException.
		switch (codec) {
			case 0 :
				BitmapDecoder.unpackRawBytes(len, w, h, src, r.pixels);

				break;

			case 1 :
				BitmapDecoder.decodeBytes(len, w, h, src, r.pixels);

				break;

			default :
				throw new ProtocolException("TW2 protocol error - invalid codec type: " + codec);
		}

		IndexedRaster.markDecoded(r, codec);

		return r;
	}

	private static void markDecoded(IndexedRaster b, int codec) {
	}

	/**
	 * Drops the palette and resets the type to 2, so the next user of this pooled raster starts
	 * without one.
	 */
	public void recycle() {
		this.releaseToPool(pixels.length, bitDepth, pool, poolDepth);
		this.pixelData = null;
		this.setType(2);
	}

	public static void beginPooling() {
		poolDepth++;
	}

	public static void endPooling() {
		poolDepth--;
		IndexedRaster.trimPool(pool, poolDepth);
	}

	public void setByteData(byte[] palette) {
		this.pixelData = palette;
		this.setType((palette == null) ? 2 : 3);
	}

	public void setIntData(int[] palette) {
		this.pixelData = palette;
		this.setType((palette == null) ? 2 : 1);
	}

	/**
	 * Writes only into a byte palette; for other types the call is ignored.
	 */
	protected void setByteAt(int index, byte val) {
		if (this.getType() == 3) {
			((byte[])this.pixelData)[index] = val;
		}
	}

	/**
	 * Int palettes take bits whole, byte palettes keep its low eight bits, and a raster without a
	 * palette ignores the call.
	 */
	protected void markDirtyRange(int addr, int bits) {
		switch (getType()) {
			case 1 : // int palette
				((int[])pixelData)[addr] = bits;

				break;

			case 3 : // byte palette
				((byte[])pixelData)[addr] = (byte)bits;

				break;
		}
	}

	public void setTransparentIndex(int index) {
		this.transparentIndex = index;
	}

	protected void setDimensions(int width, int height) {
		super.setDimensions(width, height);

		int capacity = width * height;

		// Grows only: e.g. a 100 by 100 raster resized to 50 by 50 keeps its 10000-byte buffer,
		// while a larger size allocates a new one.
		if (pixelCapacity < capacity) {
			this.pixels = null;
			this.pixels = this.allocPixels(width, height);
			this.pixelCapacity = capacity;
		}
	}

	protected byte[] getBytes() {
		return (this.getType() == 3) ? (byte[])this.pixelData : null;
	}

	protected int[] getInts() {
		return (this.getType() == 1) ? (int[])this.pixelData : null;
	}

	/**
	 * The copy's rows are packed r.width apart, and the new raster shares this one's palette array
	 * rather than copying it.
	 */
	public Bitmap subBitmap(Rectangle r) {
		Bitmap b;

		switch (this.getType()) {
			case 1 :
				b = IndexedRaster.ofInts(r.width, r.height, (int[])pixelData);

				break;

			case 3 :
				b = IndexedRaster.ofBytes(r.width, r.height, (byte[])pixelData);

				break;

			default :
				b = IndexedRaster.acquire(r.width, r.height);

				break;
		}

		int softStride = getStride();
		int src = r.x + r.y * softStride;

		for (int y = 0, dest = 0; y < r.height; y++) {
			System.arraycopy(this.pixels, src, ((IndexedRaster)b).pixels, dest, r.width);
			src += softStride;
			dest += r.width;
		}

		return b;
	}
}
