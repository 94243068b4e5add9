/*
 * Parses an icon resource held in a byte array and serves it as an AWT ImageProducer with 1, 2, 4
 * or 8 bits per pixel and a 1-bit transparency mask. The constructor reads the header offsets,
 * rejects unsupported shapes and checks that the index, mask and palette regions lie inside the
 * array, so the decoding methods do no bounds checks of their own. On the first getImage call,
 * prepareBits unpacks the indices to one value per pixel, marks masked pixels with a transparent
 * index and builds an IndexColorModel. startProduction then pushes the whole frame to a consumer
 * in one setPixels call.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.PacketWriter;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.net.ProtocolException;

/**
 * Creates an ImageProducer for an Icon resource.
 */
public class IconImageProducer implements ImageProducer {

	private static final int OFFSET_RESERVED = 0x00;

	private static final int OFFSET_TYPE = 0x04;

	private static final int OFFSET_COUNT = 0x08;

	private static final int OFFSET_ENTRY = 0x0c;

	private static final int OFFSET_ENTRY_SIZE = 0x0e;

	private static final int OFFSET_WIDTH = 0x10;

	private static final int OFFSET_HEIGHT = 0x14;

	private static final int OFFSET_PLANES = 0x18;

	private static final int OFFSET_BPP = 0x1c;

	private static final int OFFSET_IMAGE_SIZE = 0x20;

	private static final int OFFSET_IMAGE_DATA = 0x24;

	private static final int OFFSET_PALETTE = 0x28;

	private static final int ROW_ALIGN = 4;

	private int resourceType;

	private int entryCount;

	private int headerSize;

	private int maskHeaderOffset;

	private int imageOffset;

	private int colorHeaderOffset;

	private int paletteOffset;

	private int bitDepth;

	private int imageWidth;

	private int imageHeight;

	private byte[] data;

	private Image image;

	private byte[] maskBits;

	private int[] pixels;

	private ColorModel colorModel;

	/**
	 * Tells consumers the image arrives once, top-down, in complete scanlines, as startProduction
	 * sends it.
	 */
	private static int renderHints = ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
			| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;

	/**
	 * Creates an ImageProducer for an Icon resource.
	 */
	public IconImageProducer(final byte[] icoData) throws ProtocolException {

		this.data = icoData;

		// 24 bytes covers the two shorts at 0 and 2 and the five ints at 4 through 20 read next.
		checkRange(icoData, 0, 24);

		this.resourceType = PacketWriter.readShort(icoData, OFFSET_RESERVED);
		this.entryCount = PacketWriter.readShort(icoData, 2);
		this.headerSize = PacketWriter.readInt(icoData, 4);

		this.maskHeaderOffset = PacketWriter.readInt(icoData, 8);
		this.imageOffset = PacketWriter.readInt(icoData, 12);
		this.colorHeaderOffset = PacketWriter.readInt(icoData, 16);
		this.paletteOffset = PacketWriter.readInt(icoData, 20);

		// Each header holds the width at +4, the height at +8 and the bit count at +14
		checkRange(icoData, this.maskHeaderOffset, 16);
		checkRange(icoData, this.colorHeaderOffset, 16);
		final int maskBpp = PacketWriter.readShort(icoData, this.maskHeaderOffset + 14);
		this.bitDepth = PacketWriter.readShort(icoData, this.colorHeaderOffset + 14);

		this.imageWidth = PacketWriter.readInt(icoData, this.colorHeaderOffset + 4);
		this.imageHeight = PacketWriter.readInt(icoData, this.colorHeaderOffset + 8);

		final int maskWidth = PacketWriter.readInt(icoData, this.maskHeaderOffset + 4);
		final int maskHeight = PacketWriter.readInt(icoData, this.maskHeaderOffset + 8);

		if (maskBpp != 1) {
			throw new ProtocolException("Icons with >1bpp masks cannot be created");
		}
		if ((this.imageWidth != maskWidth) || (this.imageHeight != maskHeight)) {
			throw new ProtocolException("Cannot create an icon with differently sized image and masks");
		}
		if (this.bitDepth > 8) {
			throw new ProtocolException("Cannot create an icon with >8bpp colour depth");
		}
		if ((this.bitDepth != 1) && (this.bitDepth != 2) && (this.bitDepth != 4) && (this.bitDepth != 8)) {
			throw new ProtocolException("Unsupported icon colour depth");
		}
		// The product is checked as a long so that later w * h array sizes cannot overflow an int.
		if ((this.imageWidth <= 0) || (this.imageHeight <= 0)
				|| ((long) this.imageWidth * this.imageHeight > Integer.MAX_VALUE)) {
			throw new ProtocolException("Invalid icon dimensions");
		}

		// Colour indices
		final long pixelBytes;
		if (this.bitDepth == 8) {
			pixelBytes = (long) this.imageWidth * this.imageHeight;
		}
		else {
			// Sub-byte rows pack 8 / bitDepth pixels per byte with no row padding; for example,
			// 4bpp at width 16 gives 8 bytes per row.
			pixelBytes = (long) (this.imageWidth / (8 / this.bitDepth)) * this.imageHeight;
		}
		checkRange(icoData, this.paletteOffset, pixelBytes);

		// Mask rows
		final int maskStride = ((this.imageWidth / 8) + ROW_ALIGN - 1) & -ROW_ALIGN;
		// The last row only needs bytes up to its final pixel; for example, width 32 and height 32
		// give stride 4 and 31 * 4 + 3 + 1 = 128 bytes.
		final long maskBytes = (long) (this.imageHeight - 1) * maskStride + ((this.imageWidth - 1) / 8) + 1;
		checkRange(icoData, this.imageOffset, maskBytes);

		// Palette entries
		checkRange(icoData, (long) this.colorHeaderOffset + OFFSET_PALETTE, 4L << this.bitDepth);
	}

	private static void checkRange(final byte[] bytes, final long offset, final long length)
			throws ProtocolException {
		// Offsets and lengths are longs so offset + length cannot wrap, and negative offsets read
		// from the header are rejected.
		if ((offset < 0) || (length < 0) || (offset + length > bytes.length)) {
			throw new ProtocolException("Icon data is truncated");
		}
	}

	/**
	 * @return Returns the data.
	 */
	public byte[] getData() {
		return this.data;
	}

	private void prepareBits() {
		// Runs only once, because decodeIcon always returns a non-null array that is stored in
		// maskBits.
		if ((this.maskBits == null) && (this.pixels == null) && (this.bitDepth <= 8)) {
			// Create the palletized 8 bit per pixel array
			int paletteOffset = this.colorHeaderOffset + OFFSET_PALETTE;
			// Colour indices are read from this.paletteOffset, mask rows from this.imageOffset,
			// and palette entries from 40 bytes past the colour header; decodeIcon also sets
			// colorModel and, for 8bpp, pixels.
			this.maskBits = decodeIcon(this.data, paletteOffset, this.paletteOffset, this.imageOffset, this.imageWidth,
					this.imageHeight, this.bitDepth);
		}
	}

	/**
	 * Returns the icon as an image, creating it on first use.
	 */
	public synchronized Image getImage(final Toolkit toolkit) {
		// Both overloads share the cached image, and synchronization keeps prepareBits from
		// running twice.
		if (this.image == null) {
			prepareBits();
			this.image = toolkit.createImage(this);
		}
		return this.image;
	}

	public synchronized Image getImage(final Component component) {
		if (this.image == null) {
			prepareBits();
			this.image = component.createImage(this);
		}
		return this.image;
	}

	private byte[] decodeIcon(final byte[] data, final int paletteOffset, final int entryOffset,
			final int imageOffset, final int imageWidth, final int imageHeight, final int bitDepth) {
		byte[] maskBits;

		// The transparent index is one past the last palette colour. For example, 4bpp gives 16,
		// and 8bpp gives 256.
		int bpp = 1 << this.bitDepth;
		// Set invisibles to highest index

		maskBits = unpackBits(data, entryOffset, imageWidth, imageHeight, bitDepth);
		// bpp holds the palette size, which is also the transparent index; only 8bpp yields 256,
		// which cannot fit in a byte.
		if (bpp > 0xff) {
			// An 8bpp palette uses every byte value, so the transparent index needs int pixels.
			byte[] masked = new byte[maskBits.length];
			// In 8bpp every byte value is a real colour, so masked pixels are marked with 1 in a
			// separate zeroed array.
			expandMaskRows(data, imageOffset, masked, 0, imageWidth, imageHeight, (byte) 1);
			this.pixels = new int[maskBits.length];
			for (int i = 0; i < maskBits.length; i++) {
				// For example, index 0x80 becomes 128 where the mask is clear, and 256 where it is
				// set.
				this.pixels[i] = (masked[i] != 0) ? bpp : (maskBits[i] & 0xff);
			}
		}
		else {
			byte transparent = (byte) bpp;
			// Below 8bpp, indices stop at bpp - 1, so writing bpp itself (16 for 4bpp) into the
			// index bytes cannot clash with a colour.
			expandMaskRows(data, imageOffset, maskBits, 0, imageWidth, imageHeight, transparent);
		}

		int offset = paletteOffset;
		int mapLength = 1 << this.bitDepth;
		// 257 entries, so the transparent index of an 8bpp icon has its own slot; slots past
		// mapLength stay zero.
		byte[] red = new byte[257];
		byte[] green = new byte[257];
		byte[] blue = new byte[257];
		// Each entry is 4 bytes (blue, green, red, padding), so 1 << bitDepth entries need 4 <<
		// bitDepth bytes, the amount the constructor checked.
		for (int i = 0; i < mapLength; i++) {
			blue[i] = data[offset++];
			green[i] = data[offset++];
			red[i] = data[offset++];
			offset++; // padding
		}

		if (bpp > 0xff) {
			// Nine bits are needed to address index 256, and the last argument makes that index
			// fully transparent.
			this.colorModel = new IndexColorModel(9, 257, red, green, blue, bpp);
		}
		else {
			this.colorModel = new IndexColorModel(8, 256, red, green, blue, bpp);
		}

		return maskBits;
	}

	/**
	 * Unpacks 1, 2, 4 or 8bpp data into an 8bpp image one byte per pixel.
	 */
	private static byte[] unpackBits(final byte[] bits, final int imageOffset, final int w, final int h,
			final int bpp) {
		byte[] result = null;
		int size = w * h;

		if (bpp == 8) {
			result = new byte[size];
			for (int i = 0; i < h; i++) {
				// Copying source row h - i - 1 into output row i flips the bottom-up storage into
				// top-down order.
				System.arraycopy(bits, imageOffset + ((h - i - 1) * w), result, i * w, w);
			}
			return result;
		}

		if ((bpp == 1) || (bpp == 2) || (bpp == 4)) {
			result = new byte[size];

			int mask = (1 << bpp) - 1;
			int octetsPerRow = w / (8 / bpp);

			for (int i = 0; i < h; i++) {
				// Rows are stored bottom up
				int resultIndex = w * (h - i - 1);
				int shift = 8 - bpp;
				for (int j = 0, k = imageOffset + (i * octetsPerRow); j < octetsPerRow; j++) {
					int oct = bits[k++];
					// The cases fall through, so 1bpp emits 4 + 2 + 2 = 8 pixels per byte, 2bpp
					// emits 2 + 2 = 4 and 4bpp emits 2, always taking the top bits first.
					switch (bpp) {
						case 1:
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							// fall through
						case 2:
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							oct <<= bpp;
							// fall through
						case 4:
							result[resultIndex++] = (byte) ((oct >> shift) & mask);
							// For example, at 4bpp the byte 0xA3 yields 0xA here and 0x3 from the
							// shifted copy, since masking with 0xF drops the sign extension.
							result[resultIndex++] = (byte) (((oct << bpp) >> shift) & mask);
							break;
					}
				}
			}
		}

		// result stays null only for depths other than 1, 2, 4 or 8, which the constructor already
		// rejects.
		return result;
	}

	/**
	 * Sets the pixels of one row to cmax wherever the matching mask bit is set.
	 */
	private static void expandMaskRow(final byte[] bits, final int bitCtr, final byte[] image, final int imgCtr,
			final int width, final byte cmax) {
		int sampleShift = 7;
		byte i = 0;

		for (int j = 0; j < width; j++) {
			// A new mask byte is loaded every 8 pixels, and the width need not be a multiple of 8.
			if ((j & 7) == 0) {
				i = bits[bitCtr + (j / 8)];
			}
			// The top bit is tested and the byte is shifted left after each pixel, so bits are
			// read most significant first; a set bit marks the pixel transparent.
			if ((i & (1 << sampleShift)) == (1 << sampleShift)) {
				image[imgCtr + j] = cmax;
			}
			i <<= 1;
		}
	}

	private static void expandMaskRows(final byte[] bits, final int bitOffset, final byte[] image,
			final int imageOffset, final int width, final int height, final byte cmax) {
		// Mask rows are padded to a multiple of 4 bytes; for example, width 16 needs 2 bytes and
		// gets a stride of 4.
		int srcStride = ((width / 8) + ROW_ALIGN - 1) & -ROW_ALIGN;
		for (int i = 0; i < height; i++) {
			// Source rows are taken from the bottom up, matching the flip done for the colour
			// indices.
			int bitCtr = bitOffset + ((height - i - 1) * srcStride);
			int imgCtr = imageOffset + (i * width);
			expandMaskRow(bits, bitCtr, image, imgCtr, width, cmax);
		}
	}

	/**
	 * Add a consumer
	 * 
	 * @see java.awt.image.ImageProducer#addConsumer(java.awt.image.ImageConsumer)
	 */
	public void addConsumer(final ImageConsumer consumer) {
	}

	/**
	 * True if an ImageConsumer is registered
	 * 
	 * @see java.awt.image.ImageProducer#isConsumer(java.awt.image.ImageConsumer)
	 */
	public boolean isConsumer(final ImageConsumer consumer) {
		return true;
	}

	/**
	 * Remove a consumer
	 * 
	 * @see java.awt.image.ImageProducer#removeConsumer(java.awt.image.ImageConsumer)
	 */
	public void removeConsumer(final ImageConsumer consumer) {
	}

	/**
	 * Tell the producer we want to redraw.
	 * 
	 * @see java.awt.image.ImageProducer#requestTopDownLeftRightResend(java.awt.image.ImageConsumer)
	 */
	public void requestTopDownLeftRightResend(final ImageConsumer consumer) {
		// A resend simply repeats the full production, which the stored arrays allow.
		startProduction(consumer);
	}

	/**
	 * Initiate transfer of pixels from this producer to the given consumer
	 * 
	 * @see java.awt.image.ImageProducer#startProduction(java.awt.image.ImageConsumer)
	 */
	public void startProduction(final ImageConsumer consumer) {
		consumer.setDimensions(this.imageWidth, this.imageHeight);
		consumer.setColorModel(this.colorModel);
		consumer.setHints(renderHints);
		// pixels is set only for 8bpp icons; every other depth sends the byte indices with the
		// transparent value written in.
		if (this.pixels != null) {
			consumer.setPixels(0, 0, this.imageWidth, this.imageHeight, this.colorModel, this.pixels, 0, this.imageWidth);
		}
		else {
			consumer.setPixels(0, 0, this.imageWidth, this.imageHeight, this.colorModel, this.maskBits, 0, this.imageWidth);
		}
		// STATICIMAGEDONE tells the consumer the single frame is finished and no more will follow.
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

}
