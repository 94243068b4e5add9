package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;

/** Decoder for bitmap formats with a number of pixels packed into
 * each byte, namely the 1 and 4 bit formats.  This decoder must
 * consider treat the pixels inside each byte individually if
 * alignment isn't right for the operation, which makes it somewhat
 * slower than other decoders. */
class PackedBitmapDecoder extends BitmapDecoder {
	/** Buffer for decoded pixel data west and north of current run */
	protected byte[] rowBuffer = new byte[0];
	/** Target buffer */
	protected byte[] pixels;
	/** Buffer length updated by {@link #resetRowBuffer(int)}, to ensure
	 * that {@link #fillRun(int)} has the correct value even when bitmap
	 * sizes vary, and {@link #rowBuffer} contains stale elements beyond
	 * the current bitmap size. */
	private int bufferLength;
	
	/** Bit mask for pixel extraction, 1 for one bit and 15 for four
	 * bit pixels */
	protected int mask;
	
	
	protected void configure(final int width, final int height,
		final int rowBytes, final int bitsPerPixel,
		final ThinwireStreamReader stream, final byte[] pixels) {
		initDecoder(width, height, rowBytes, bitsPerPixel, stream);
		this.pixels = pixels;
		// The buffer is sized in whole bytes of pixels: a four bit width of 13 has 7 row bytes,
		// which gives 14 buffer pixels including one pad pixel.
		resetRowBuffer(rowBytes * 8 / bitsPerPixel);
		switch (bitsPerPixel) {
			case 1:
				this.mask = 1;
				break;
			case 4:
				this.mask = 0xf;
				break;
		}
	}
	
	
	/** Clear or resize {@link #rowBuffer} to make it fit for a bitmap
	 * with the specified length.  Reallocate it only if there is no
	 * old buffer large enough for the new width.  Clear the buffer to
	 * avoid displaying pixels from a possibly wider row. */
	protected void resetRowBuffer(final int width) {
		// The buffer only grows. Clearing the first width entries keeps pixels of an earlier,
		// wider bitmap from showing.
		if (rowBuffer.length < width) {
			rowBuffer = new byte[width];
		}
		for (int i = 0; i < width; i++) {
			rowBuffer[i] = 0;
		}
		bufferLength = width;
	}
	
	
	/** Copy the previous row's pixels into the row buffer, preceded
	 * by the pixels already decoded in the current row.  This method
	 * may not be called before the row stride {@link #width} has been
	 * initialised with {@link #initDecoder}. */
	protected final void loadPrevRow() {
		final int pixelsPerByte = 8 / bitsPerPixel;
		int rowPos = pixelPos % width;
		int basePos = pixelPos - rowPos;
		// First the pixels already decoded in this row, then the previous row from this column
		// onward. The first row has no previous row.
		System.arraycopy(pixels, basePos, rowBuffer, 0, rowPos);
		if (basePos > 0) {
			System.arraycopy(
				pixels, pixelPos - width, rowBuffer, rowPos, width - rowPos);
		}
	}
	
	
	/** Read the pixels in this group.
	 * @param groupSize number of bytes to read */
	protected void readRawPixels(final int groupSize) throws IOException {
		// This is the start of the next row: with width 10 and pixelPos 23 it is 30.
		int rowEnd = pixelPos + width - pixelPos % width;
		final int pixelsPerByte = 8 / bitsPerPixel;

		try {
			for (int i = 0; i < groupSize; i++) {
				final int blockData = stream.readUnsignedByte();
				int bufPos = pixelPos % width;
				// Decode all pixels from each byte, but store only those
				// that lie before the end of the current row
				for (int offset = 8 - bitsPerPixel; offset >= 0;
					 offset -= bitsPerPixel) {
					final byte pixel = (byte)
						(mask & (blockData >> offset));
					// Pad pixels in a row's last byte go to the row buffer but not to the output,
					// so output rows stay exactly width pixels long.
					if (pixelPos < rowEnd) {
						pixels[pixelPos++] = pixel;
					}
					
					rowBuffer[bufPos++] = pixel;
				}
				
				if (pixelPos >= rowEnd) {
					rowEnd += width;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// Malformed data can run past the buffers; decoding stops here
		}
	}


	/** Fill a run by repeating the preceding byte's pixels.
	 * @param runLength run length in bytes */
	protected void fillRun(final int runLength) {
		int rowEnd = pixelPos + width - pixelPos % width;
		final int pixelsPerByte = 8 / bitsPerPixel;
		// This is the buffer position of the previous byte's pixels, wrapping to the buffer end at
		// a row start: mono, buffer length 16, row position 0 gives (0 + 16 - 8) % 16 = 8.
		int basePos = (pixelPos % width + bufferLength - pixelsPerByte) % bufferLength;
		try {
			// Extract the correct previous group from buffer.
			int bufPos = basePos;
			// This local pixelPos is the write index into rowBuffer; this.pixelPos stays the
			// output index.
			int pixelPos = (basePos + pixelsPerByte) % bufferLength;

			for (int row = 0, offset = 0; row < runLength; row++) {
				for (int count = pixelsPerByte; count > 0; count--) {
					final byte pixel = rowBuffer[bufPos++];
					if (this.pixelPos < rowEnd) {
						pixels[this.pixelPos++] = pixel;
					}
	
					// Keep updating buffer to reflect current pixel offset
					rowBuffer[pixelPos++] = pixel;
					// After one byte's worth of pixels the read index returns to basePos, so the
					// same byte repeats.
					if (++offset >= pixelsPerByte) {
						offset = 0;
						bufPos = basePos;
					}
				}
				if (this.pixelPos >= rowEnd) {
					rowEnd += width;
					pixelPos %= bufferLength;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// Malformed data can run past the buffers; decoding stops here
		}
	}


	/** Copy a run.  This method copies pixels from the row buffer
	 * starting at the position {@link #pixelPos}, up to the requested
	 * length, which may cross row boundaries.  The copy is clamped to
	 * the end of the bitmap.
	 * @param runLength run length in bytes */
	protected void copyRun(final int runLength) {
		final int pixelsPerByte = 8 / bitsPerPixel;
		final int rowPos = pixelPos % width;
		final int leftWidth = width - rowPos;
		final int endPos = rowPos + runLength * pixelsPerByte;
		// These are the full rows between the partial first and last rows. For example, four bit
		// width 13 has a stride of 14 pixels; at row position 10 a run of 20 bytes gives endPos
		// 50, midCount 50 / 14 - 1 = 2 and rightWidth 50 % 14 = 8.
		final int midCount = endPos / (rowBytes * pixelsPerByte) - 1;
		
		final int rightWidth = endPos % (rowBytes * pixelsPerByte);
		try { 
			if (midCount < 1) {
				// The run ends in the current or the next row
				if (leftWidth < runLength * pixelsPerByte) {
					System.arraycopy(
						rowBuffer, rowPos, pixels, pixelPos, leftWidth);
					pixelPos += leftWidth;
					
					// Clamp the remainder to the end of the bitmap
					final int lastWidth = Math.min(rightWidth, pixelCount - pixelPos);
					System.arraycopy(rowBuffer, 0, pixels, pixelPos, lastWidth);
					pixelPos += lastWidth;
				} else {
					System.arraycopy(
						rowBuffer, rowPos, pixels, pixelPos, runLength * pixelsPerByte);
					pixelPos += runLength * pixelsPerByte;
				}
			} else {
				if (pixelPos + leftWidth > pixelCount) {
					System.arraycopy(
						rowBuffer, rowPos, pixels, pixelPos, pixelCount - pixelPos);
					pixelPos = pixelCount;
				} 
				else {
					// Left edge
					System.arraycopy(
						rowBuffer, rowPos, pixels, pixelPos, leftWidth);
					pixelPos += leftWidth;
					
					// Full rows
					for (int i = 0; i < midCount; i++) {
						System.arraycopy(rowBuffer, 0, pixels, pixelPos, width);
						pixelPos += width;
					}
					
					// Right edge
					if (pixelPos + rightWidth > pixelCount) {
						System.arraycopy(
							rowBuffer, 0, pixels, pixelPos, pixelCount - pixelPos);
						pixelPos = pixelCount;
					} else {
						System.arraycopy(
							rowBuffer, 0, pixels, pixelPos, rightWidth);
						pixelPos += rightWidth;
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// Malformed data can run past the buffers; decoding stops here
		}
	}


	protected void readHeader() throws IOException {
		final int code = stream.readUnsignedByte();		
		// Bit 7 clear means a fill run, bits 4-6 hold the raw byte count and the low nibble holds
		// the run length. A count of 7 or a run of 15 escapes to variable length. For example 0x23
		// is a fill with 2 raw bytes and a run of 4.
		runLength = code & 0xf;
		codeCount = (code >> 4) & 0x7;
		fillMode = (code & HIGH_BIT) == 0;
		if (codeCount == FORMAT_EXTEND_RAW) {
			codeCount = readVariableLength();
		}
		if (runLength == 0xf) {
			runLength = readVariableLength();
		}
		runLength++;
	}
}
