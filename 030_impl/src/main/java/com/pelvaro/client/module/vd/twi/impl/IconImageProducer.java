/*
 * Parses a packed icon blob made of a directory of offsets, a 1-bit mask header and an indexed
 * image header, and serves the decoded image to AWT consumers. The constructor only reads the
 * headers and checks that every region they point to lies inside the byte array. Decoding waits
 * until createImage first calls buildPixels, which fills pixels or intPixels and colorModel.
 * startProduction then hands the whole frame to a consumer in one call. Mask bits set to 1 replace
 * a pixel with a transparent index, one past the last palette entry.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.net.ProtocolException;

import com.pelvaro.client.util.ByteUtil;

public class IconImageProducer implements ImageProducer {
	/**
	 * Byte offsets into the blob directory and into each image or mask header. Several are reused
	 * in both places: typeOffset also locates a header's width, entryOffset its height, and
	 * entryHeightOffset its bit count.
	 */
	private static final int reservedOffset = 0x00;
	private static final int typeOffset = 0x04;
	private static final int entryOffset = 0x08;
	private static final int entryDataOffset = 0x0C;
	private static final int entryHeightOffset = 0x0E;
	private static final int entryPlaneOffset = 0x10;
	private static final int entryFlagsOffset = 0x14;
	private static final int entryBitsOffset = 0x18;
	private static final int entrySizeOffset = 0x1C;
	private static final int entryCountOffset = 0x20;
	private static final int entryExtraOffset = 0x24;
	/**
	 * The palette starts 0x28 bytes after the image header and holds 4 bytes per entry.
	 */
	private static final int paletteOffset = 0x28;
	private static final int maskStride = 4;

	private int reserved;
	private int resourceType;
	private int dirEntryOffset;
	private int maskHeaderOffset;
	private int maskDataOffset;
	private int imageHeaderOffset;
	private int pixelDataOffset;

	private int bitsPerPixel;
	private int width;
	private int height;
	private byte[] data;
	/**
	 * Built once by the first createImage call and returned by every later call of either
	 * overload.
	 */
	private java.awt.Image cachedImage;
	/**
	 * One byte per pixel after the mask is applied; at 8bpp it holds the unmasked indices, because
	 * the transparent index 256 does not fit in a byte.
	 */
	private byte[] pixels;
	/**
	 * Set only at 8bpp; when present, startProduction sends it in place of pixels.
	 */
	private int[] intPixels;
	private ColorModel colorModel;

	/**
	 * These hints tell consumers the image arrives once, top to bottom, in complete rows.
	 */
	private static int imageHints = ImageConsumer.TOPDOWNLEFTRIGHT
		| ImageConsumer.COMPLETESCANLINES
		| ImageConsumer.SINGLEPASS
		| ImageConsumer.SINGLEFRAME;

	public IconImageProducer(byte[] data)throws ProtocolException {
		this.data = data;

		// The directory must reach through the word at entryFlagsOffset, which is 0x18 bytes,
		// before any field is read.
		if (!isInRange(data, reservedOffset, entryFlagsOffset + 4))
			throw new ProtocolException("Icon data is too short");

		this.reserved = ByteUtil.readShort(data, reservedOffset);
		this.resourceType = ByteUtil.readShort(data, reservedOffset + 2);
		this.dirEntryOffset = ByteUtil.readInt(data, typeOffset);
		this.maskHeaderOffset = ByteUtil.readInt(data, entryOffset);
		this.maskDataOffset = ByteUtil.readInt(data, entryDataOffset);
		this.imageHeaderOffset = ByteUtil.readInt(data, entryPlaneOffset);
		this.pixelDataOffset = ByteUtil.readInt(data, entryFlagsOffset);

		// Each header needs 0x10 bytes in range, which covers the width at +4, the height at +8
		// and the bit count at +0x0E.
		if (!isInRange(data, maskHeaderOffset, entryPlaneOffset)
			|| !isInRange(data, imageHeaderOffset, entryPlaneOffset))
			throw new ProtocolException("Icon header lies outside the icon data");

		int msBitsPerPixel = ByteUtil.readShort(data, maskHeaderOffset + entryHeightOffset);
		this.bitsPerPixel = ByteUtil.readShort(data, imageHeaderOffset + entryHeightOffset);
		width = ByteUtil.readInt(data, imageHeaderOffset + typeOffset);
		height = ByteUtil.readInt(data, imageHeaderOffset + entryOffset);

		int msWidth = ByteUtil.readInt(data, maskHeaderOffset + typeOffset);
		int msHeight = ByteUtil.readInt(data, maskHeaderOffset + entryOffset);

		if (msBitsPerPixel != 1)
			throw new ProtocolException("Icons with >1bpp masks cannot be created");

		if (width != msWidth || height != msHeight)
			throw new ProtocolException("Cannot create an icon with differently sized image and masks");

		// only palette based images are supported
		if (bitsPerPixel > 8)
			throw new ProtocolException("Cannot create an icon with >8bpp colour depth");

		if (bitsPerPixel != 1 && bitsPerPixel != 2 && bitsPerPixel != 4 && bitsPerPixel != 8)
			throw new ProtocolException("Cannot create an icon with " + bitsPerPixel + "bpp colour depth");

		// The product is taken in long so that it cannot wrap before the comparison. For example,
		// 65536 x 65536 = 2^32 exceeds Integer.MAX_VALUE and is rejected.
		if (width < 0 || height < 0 || (long)width * height > Integer.MAX_VALUE)
			throw new ProtocolException("Invalid icon dimensions");

		// The palette has 2^bpp entries of 4 bytes each, so at 4bpp it needs 4 << 4 = 64 bytes.
		if (!isInRange(data, (long)imageHeaderOffset + paletteOffset, 4L << bitsPerPixel))
			throw new ProtocolException("Icon palette lies outside the icon data");

		// Packed bytes per row: at 4bpp a width of 32 needs 32 / 2 = 16 bytes, and at 8bpp one
		// byte per pixel.
		long rowBytes = (bitsPerPixel == 8) ? width : width / (8 / bitsPerPixel);
		if (!isInRange(data, pixelDataOffset, rowBytes * height))
			throw new ProtocolException("Icon pixels lie outside the icon data");

		// When either dimension is zero no mask byte is read, so no mask check is needed.
		if (width > 0 && height > 0) {
			// Mask rows are rounded up to a multiple of four bytes: width 32 gives (4 + 3) & ~3 =
			// 4, and width 40 gives (5 + 3) & ~3 = 8. The last row starts at (height - 1) * stride
			// and needs (width - 1) / 8 + 1 bytes.
			long stride = ((width / 8) + 3) & ~3;
			if (!isInRange(data, maskDataOffset, (height - 1) * stride + (width - 1) / 8 + 1))
				throw new ProtocolException("Icon mask lies outside the icon data");
		}
	}

	/**
	 * The sum is taken in long, so an int offset near Integer.MAX_VALUE cannot wrap around to a
	 * small value. A negative offset or length fails the check.
	 */
	private static boolean isInRange(byte[] buf, long offset, long length) {
		return offset >= 0 && length >= 0 && offset + length <= buf.length;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Runs only while neither pixel array exists, so repeated image creation decodes the blob at
	 * most once.
	 */
	private void buildPixels() {
		if (pixels == null && intPixels == null && bitsPerPixel <= 8) {
			int paletteStart = imageHeaderOffset + paletteOffset;
			pixels = decodeIcon(data, paletteStart, pixelDataOffset, maskDataOffset, width, height, bitsPerPixel);
		}
	}

	/**
	 * Synchronized so that concurrent callers share one decode and one Image. Both overloads fill
	 * the same cachedImage, so whichever overload runs first decides which factory creates it.
	 */
	synchronized public java.awt.Image createImage(Toolkit toolkit) {
		if (cachedImage == null) {
			buildPixels();
			cachedImage = toolkit.createImage(this);
		}
		return cachedImage;
	}

	synchronized public java.awt.Image createImage(Component source) {
		if (cachedImage == null) {
			buildPixels();
			cachedImage = source.createImage(this);
		}
		return cachedImage;
	}

	/**
	 * The transparent index is 2^bpp, one past the last palette entry: at 4bpp the entries are
	 * 0..15 and the transparent index is 16. At 8bpp it becomes 256, so the image switches to int
	 * pixels and a 9-bit, 257-entry IndexColorModel.
	 */
	private byte[] decodeIcon(byte[] icon, int paletteStart, int pixelOffset, int maskOffset, int w, int h, int bpp) {
		int transparency = 1 << this.bitsPerPixel;

		byte[] bitmap = IconImageProducer.expandBitmap(icon, pixelOffset, w, h, bpp);
		if (transparency > 0xff) {
			// an 8bpp palette uses every byte value, so the transparent index needs int pixels
			byte[] maskBits = new byte[bitmap.length];
			// The mask is marked with 1 in a separate zeroed array, then merged, so masked pixels
			// become 256 and all other pixels keep their unsigned index.
			IconImageProducer.applyMask(icon, maskOffset, maskBits, 0, w, h, (byte)1);
			intPixels = new int[bitmap.length];
			for (int i = 0; i < bitmap.length; i++)
				intPixels[i] = (maskBits[i] != 0) ? transparency : (bitmap[i] & 0xff);
		}
		else
			IconImageProducer.applyMask(icon, maskOffset, bitmap, 0, w, h, (byte)transparency);

		int paletteEntries = 1 << bitsPerPixel;
		// Sized 257 so that index 256 exists at 8bpp; entries past 2^bpp stay zero.
		byte[] bluePallete = new byte[257];
		byte[] greenPallete = new byte[257];
		byte[] redPallete = new byte[257];

		// Bytes are read in file order into arrays that IndexColorModel receives as red, green and
		// blue in the order bluePallete, greenPallete, redPallete. The first byte of each entry
		// therefore becomes blue, the second green and the third red.
		for (int i = 0; i < paletteEntries; i++) {
			redPallete[i] = icon[paletteStart++];
			greenPallete[i] = icon[paletteStart++];
			bluePallete[i] = icon[paletteStart++];
			paletteStart++; // skip the reserved byte of the palette entry
		}
		if (transparency > 0xff)
			colorModel = new IndexColorModel(9, 257, bluePallete, greenPallete, redPallete, transparency);
		else
			colorModel = new IndexColorModel(8, 256, bluePallete, greenPallete, redPallete, transparency);

		return bitmap;
	}

	/**
	 * Produces one byte per pixel, turning the bottom-up stored rows into top-down order. The
	 * method returns null for any bpp other than 1, 2, 4 or 8, which the constructor already
	 * rejects.
	 */
	private static byte[] expandBitmap(byte[] packed, int packedOffset, int byteWidth, int rows, int bpp) {
		byte[] unpacked = null;
		int unpackedSize = byteWidth * rows;
		int y;

		if (bpp == 8) {
			unpacked = new byte[unpackedSize];
			// rows are stored bottom-up
			for (y = 0; y < rows; y++)
				System.arraycopy(packed,
						 packedOffset + (rows - y - 1) * byteWidth,
						 unpacked,
						 y * byteWidth,
						 byteWidth);
		}
		else if (bpp == 1 || bpp == 2 || bpp == 4) {
			unpacked = new byte[unpackedSize];
			int byteMask = (1 << bpp) - 1;
			int pixelsPerByte = 8 / bpp;
			// Packed rows are read back to back with no padding: row y starts at packedOffset + y
			// * packedWidth.
			int packedWidth = byteWidth / pixelsPerByte;

			for (y = 0; y < rows; y++) {
				// Packed row y is written to output row rows - y - 1, which flips the image
				// vertically.
				int unpackedHead = byteWidth * (rows - y - 1);
				int unpackedOffset = unpackedHead;

				int nPixels = packedWidth;
				int packedPtr = packedOffset + y * packedWidth;
				while (nPixels-- > 0) {
					int i = 8 - bpp;

					// The byte is sign-extended, but each pixel is masked with byteMask after
					// shifting, so the high bits never reach the output.
					int p = packed[packedPtr++];

					// each case falls through to unpack the remaining pixels of the byte
					switch (bpp) {
					// Falling through emits 8 pixels for case 1, 4 for case 2 and 2 for case 4,
					// high bits first. For example, at 4bpp the byte 0xAB yields 10 and then 11.
					case 1:
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
					case 2:
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
					case 4:
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
						p <<= bpp;
						unpacked[unpackedOffset++] = (byte)((p >> i) & byteMask);
					}
				}
			}
		}

		return unpacked;
	}

	/**
	 * A new mask byte is loaded every 8 pixels and its top bit tested before a left shift. For
	 * example, the byte 0x80 makes only the first pixel of its group of eight transparent.
	 */
	private static void applyMaskRow(byte[] mask, int maskOffset, byte[] pixels, int pixelOffset, int width, byte transparency) {
		int x;
		byte r = 0;
		for (x = 0; x < width; x++) {
			if ((x & 7) == 0)
				r = mask[maskOffset + x / 8];
			if ((r & 0x80) == 0x80)
				pixels[x + pixelOffset] = transparency;
			r <<= 1;
		}
	}

	private static void applyMask(byte[] mask, int maskOffset, byte[] pixels, int pixelOffset, int width, int height, byte transparency) {
		int y;
		// mask rows are padded to four bytes and stored bottom-up
		int stride = ((width / 8) + 3) & ~3;
		// Output row y takes mask row height - y - 1, which matches the flip done by expandBitmap.
		for (y = 0; y < height; y++)
			IconImageProducer.applyMaskRow(mask,
					(height - y - 1) * stride + maskOffset,
					pixels,
					y * width + pixelOffset,
					width,
					transparency);
	}

	/**
	 * Consumers are not recorded; startProduction delivers directly to whichever consumer it is
	 * given.
	 */
	public void addConsumer(ImageConsumer consumer) {
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return true;
	}

	public void removeConsumer(ImageConsumer consumer) {
	}

	/**
	 * Production already runs top-down and left-right, so a resend simply repeats it.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		startProduction(consumer);
	}

	/**
	 * Steps follow the ImageConsumer protocol: dimensions, colour model, hints, then all pixels in
	 * one call, then STATICIMAGEDONE. colorModel is only set once createImage has decoded the
	 * icon.
	 */
	public void startProduction(ImageConsumer consumer) {
		consumer.setDimensions(width, height);
		consumer.setColorModel(colorModel);
		consumer.setHints(imageHints);

		if (intPixels != null)
			consumer.setPixels(0, 0, width, height, colorModel, intPixels, 0, width);
		else
			consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
}
