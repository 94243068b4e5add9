package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;

/** Decoder for all formats with two and three byte decoded pixels. */  
final class TrueColorDecoder extends BitmapDecoder {
	/** Previous colour pixel value */
	private int previousPixel;
	/** Current colour pixel value */
	private int currentPixel;
	/** Cache flag of the current code */
	private boolean cacheEnabled;
	/** Decoding target buffer */
	private int[] pixelBuf;
	/** Decoded pixels west and north of current run */
	private int[] rowPixels = new int[0];  
	
	
	protected final void configureTrueColor(
		final int width, final int height,
		final int rowBytes, final int bitsPerPixel,
		final ThinwireStreamReader stream, final int[] pixelBuf) {
		// Reset for each bitmap: the current pixel is opaque black and the previous one opaque
		// white. The row buffer starts as black, so copy runs in the first row produce black.
		cacheEnabled = true;
		currentPixel = 0xff000000;
		previousPixel = 0xffffffff;
		initDecoder(width, height, rowBytes, bitsPerPixel, stream);
		this.pixelBuf = pixelBuf;
		// The buffer only grows; only its first width entries are used.
		if (rowPixels.length < width) {
			rowPixels = new int[width];
		}
		for (int i = 0; i < width; i++) {
			rowPixels[i] = currentPixel;
		}
	}	  
	

	/** Load the row buffer with the pixels already decoded in the
	 * current row, followed by the pixels of the previous row from
	 * the current position onward. */
	protected final void loadPrevRowPixels() {
		final int rowPos = pixelPos % width;
		final int basePos = pixelPos - rowPos;
		System.arraycopy(pixelBuf, basePos, rowPixels, 0, rowPos);
		if (basePos > 0) {
			System.arraycopy(
				pixelBuf, pixelPos - width, rowPixels, rowPos, width - rowPos);
		}
	}
	
	
	/** Read raw pixels and keep track of the current and previous pixel */
	protected void readRawPixels(final int groupSize) throws IOException {
		try {
			// Without the cache flag no input is read, and the output alternates the two held
			// pixels: with current A and previous B it writes B, A, B, and so on.
			if (cacheEnabled) {
				for (int i = 0; i < groupSize; i++) {
					final int pixel = readPixel();
					pixelBuf[pixelPos++] = pixel;
					previousPixel = currentPixel;
					currentPixel = pixel;
				}
			} else {
				// Without the cache flag, the previous pixel is repeated
				for (int i = 0; i < groupSize; i++) {
					final int pixel = previousPixel;
					pixelBuf[pixelPos++] = pixel;
					previousPixel = currentPixel;
					currentPixel = pixel;
				}
			}
			// The row buffer is reloaded after each step so that a following copy run sees the
			// latest pixels.
			loadPrevRowPixels();
		} catch (IndexOutOfBoundsException e) {
			// Malformed data can run past the buffers; decoding stops here
		}
	}

	
	/** Decode a single pixel from input.
	 * @throws IOException */
	private int readPixel() throws IOException {
		switch (bitsPerPixel) {
			case 16:
				return stream.readColor15();
			case 24:
				// Bytes arrive low, middle, high and get full alpha: 0x10 0x20 0x30 becomes
				// 0xff302010.
				return 0xff000000 | stream.readUnsignedByte()
					| (stream.readUnsignedByte() << 8)
					| (stream.readUnsignedByte() << 16);
			default:
				return 0;
		}
	}


	/** Fill a run by copying the current pixel value.  This method
	 * updates the graphic {@link #pixelBuf} and then reloads the row
	 * cache {@link #rowPixels}.
	 * @param runLength run length */
	protected final void fillRun(final int runLength) {
		// The run is clamped to the end of the bitmap.
		for (int i = 0; i < runLength && pixelPos < pixelCount; i++) {
			pixelBuf[pixelPos++] = currentPixel;
		}
		// Without the cache flag, the previous pixel is swapped in
		// and written once after the run.
		if (!cacheEnabled && pixelPos < pixelCount) {
			final int pixel = previousPixel;
			previousPixel = currentPixel;
			currentPixel = pixel;
			pixelBuf[pixelPos++] = pixel;
		}
		loadPrevRowPixels();
	}
	
	
	/** Copy a run.  This method copies pixels from the row buffer
	 * starting at the position {@link #pixelPos}, up to the requested
	 * length, which may cross row boundaries.  The copy is clamped to
	 * the end of the bitmap.
	 * @param runLength run length */
	protected final void copyRun(final int runLength) {
		final int rowPos = pixelPos % width;
		final int newPos = rowPos + runLength;
		final int leftWidth = width - rowPos;
		// For example width 10, row position 7 and a run of 18 give newPos 25, leftWidth 3,
		// midCount 1 and rightWidth 5.
		final int midCount = newPos / width - 1;
		final int rightWidth = newPos % width;

		if (midCount < 1) {
			// The run ends in the current or the next row
			if (leftWidth < runLength) {
				System.arraycopy(
					rowPixels, rowPos, pixelBuf, pixelPos, leftWidth);
				pixelPos += leftWidth;
				
				// Clamp the remainder to the end of the bitmap
				final int lastWidth = Math.min(rightWidth, pixelCount - pixelPos);
				System.arraycopy(rowPixels, 0, pixelBuf, pixelPos, lastWidth);
				pixelPos += lastWidth;
			} else {
				System.arraycopy(
					rowPixels, rowPos, pixelBuf, pixelPos, runLength);
				pixelPos += runLength;
			}
		} else {
			if (pixelPos + leftWidth > pixelCount) {
				if (pixelPos < pixelCount) {
					System.arraycopy(
						rowPixels, rowPos, pixelBuf, pixelPos,
						width - rowPos);
					pixelPos = pixelCount;
				}
			} 
			else {
				// Left edge
				System.arraycopy(
					rowPixels, rowPos, pixelBuf, pixelPos, leftWidth);
				pixelPos += leftWidth;
				
				// Full rows
				for (int i = 0; i < midCount && pixelPos < pixelCount; i++) {
					System.arraycopy(rowPixels, 0, pixelBuf, pixelPos, width);
					pixelPos += width;
				}
				
				// Right edge
				if (pixelPos < pixelCount) {
					System.arraycopy(
						rowPixels, 0, pixelBuf, pixelPos, rightWidth);
					pixelPos += rightWidth;
				}
			}
		}
		
		// Last copied pixel value becomes current value.  If
		// cache bit is not set, pixel values are swapped as with
		// fill runs.
		if (this.cacheEnabled) {
			final int pixel = pixelBuf[pixelPos - 1];
			if (pixel != this.currentPixel) {
				this.previousPixel = this.currentPixel;
				this.currentPixel = pixel;
			}
		} else {
			// Without the cache flag, the pixel after the run is chosen by the buffer column where
			// the run ends. If that column holds the previous pixel, the current one is used;
			// otherwise the two are swapped.
			final int i = newPos % width;
			final int pixel;
			if (rowPixels[i] == previousPixel) {
				pixel = this.currentPixel;
			} else {
				pixel = previousPixel;			
				previousPixel = currentPixel;
				currentPixel = pixel;
			}
			rowPixels[i] = pixel;
			if (pixelPos < pixelCount) {
				pixelBuf[pixelPos++] = pixel;
			}
		}
	}


	protected void readHeader() throws IOException {
		final int code = stream.readUnsignedByte();
		// Bit 6 is the cache flag, a clear bit 7 selects fill mode, and the low six bits are the
		// run code.
		cacheEnabled = (code & 0x40) != 0;
		fillMode = (code & HIGH_BIT) == 0;
		decodeRunCodes(code & 0x3f);
	}
}
