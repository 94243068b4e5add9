package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import com.pelvaro.client.UiResources;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.io.IOException;

public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener, MouseMotionListener,
		Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener, KeyListener {
	private int stride = 1;

	// first frame buffer row of the per-color fill rows used by drawHLine
	private int colorRowBase = 1;

	Rectangle screenBounds = new Rectangle(0, 0, 1280, 1024);

	private VirtualChannel orderStream;

	private ThinwireLineRenderer bitmapCache;

	byte[] frameBuffer;

	private byte[] paletteRed = new byte[256];
	private byte[] paletteGreen = new byte[256];
	private byte[] paletteBlue = new byte[256];

	private byte lastByte;
	private byte curByte;
	private static final int[] bitDepthOptions;

	private byte[] colorIndices = new byte[16];

	private Point lastPoint = new Point(0, 0);
	private Point startPoint = new Point(0, 0);
	private Point endPoint2 = new Point(0, 0);
	private Point[] pointArray = new Point[1];
	private Point dirtyMin = new Point(0, 0);
	private Point cursorPos = new Point(0, 0);
	private boolean dirty2 = false;

	private Rectangle cursorRect = new Rectangle();

	Point[] pointBuffer = new Point[512];
	Point[] pointBufferCopy = new Point[2];
	Point[] outputPoints = new Point[512];
	Point[] pointPool4 = new Point[4];

	private static final int[] nibbleExpansionTable;

	private int color;
	private int bitDepth;

	private int backgroundIndex = -1;
	private Color background = Color.white;

	void GlyphBltTransparent(int x, int y, int w, int h, byte[] bits, int bitsPos) {
		if (x >= screenBounds.x && y >= screenBounds.y && x + w <= screenBounds.x + screenBounds.width
				&& y + h <= screenBounds.y + screenBounds.height)
			GlyphBltTransparentNoClip(x, y, w, h, bits, bitsPos);
		else {
			final byte curByte = this.curByte;
			final byte[] frameBuffer = this.frameBuffer;
			final int bitsStride = (w - 1 >>> 3) + 1;
			final Rectangle clip = screenBounds;
			final int frameBufferStride = stride;
			final int startRow = Math.max(clip.y - y, 0);
			final int startCol = Math.max(clip.x - x, 0);
			int startIndex = (startRow + y) * stride + x;

			final int startBits = bitsPos + startRow * bitsStride;

			final int endRow = Math.min(y + h, clip.y + clip.height) - y;
			final int endCol = Math.min(x + w, clip.x + clip.width) - x;

			int bitsByte;
			int col;
			int bit;
			boolean hasCols = startCol < endCol;
			boolean hasRows = startRow < endRow;

			if (!hasCols | !hasRows)
				return;

			int frameBufferY = startRow;
			int bitsY = startBits;
			while (frameBufferY < endRow) {
				bitsByte = bits[bitsY + (startCol >>> 3)] & 0xff;
				col = startCol;
				while (col < endCol) {
					bit = col & 7;
					if (bit == 0)
						bitsByte = bits[bitsY + (col >>> 3)] & 0xff;

					if ((bitsByte & 128 >> bit) != 0)
						frameBuffer[startIndex + col] = curByte;
					col++;
				}
				frameBufferY++;
				startIndex += frameBufferStride;
				bitsY += bitsStride;
			}
		}
	}

	private static void dumpBitmap(byte[] data, int width, int len, int offset) {
		System.out.println("Dumping bitmap:");
		int x, y;
		for (y = 0; y < len; y++) {
			for (x = 0; x < (width & 7) + 1; x++)
				System.out.print(Integer.toString(0xff & data[offset + x + y * width], 2));
			System.out.println();
		}
		System.out.println("Dump complete.");
	}

	byte SetTextColor(byte curByte) {
		byte lastByte = this.lastByte;
		this.curByte = curByte;
		return lastByte;
	}

	void SelectClipRectangle(int x1, int y1, int x2, int y2) {
		screenBounds = new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Decodes {@code len} pixels from {@code src} into {@code dstP}, using the
	 * color table stored at the start of the source data.
	 */
	private void decompressBitmap(byte[] src, int srcY, int bitmapWidth, byte[] dstP, int dstY, int bpp,
			boolean compressed, int len /* pixels */) {
		int i = srcY;
		int tmp;
		int lastByte = -1; /* only valid if lastByteOdd */
		boolean lastByteOdd = false;

		int bytesPerEntry;
		if (compressed) {
			int dstI = 0;

			switch (bytesPerEntry = bitDepthOptions[bpp]) {
			case 16:
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);

			case 14:
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);

			case 4:
				tmp = src[i++];
				colorIndices[dstI++] = (byte) (tmp >> 4 & 0x0F);
				colorIndices[dstI++] = (byte) (tmp & 0x0F);

			case 2:
				lastByte = src[i++];
				colorIndices[dstI++] = (byte) (lastByte >> 4 & 0x0F);
				colorIndices[dstI] = (byte) (lastByte & 0x0F);
				break;
			}
			bitmapWidth -= bytesPerEntry >> 1;

		} else {
			System.arraycopy(src, i, colorIndices, 0, bytesPerEntry = bitDepthOptions[bpp]);
			bitmapWidth -= bytesPerEntry;
			i += bytesPerEntry;
		}

		switch (bpp) {
		case 0:
			byte b0;
			byte b1;
			if (compressed) {
				b0 = colorIndices[0];
				b1 = colorIndices[1];

				while (len >= 16) {
					expandNibbles(src[i++], dstP, dstY, b0, b1);
					expandNibbles(src[i++], dstP, dstY + 4, b0, b1);
					expandNibbles(src[i++], dstP, dstY + 8, b0, b1);
					expandNibbles(src[i++], dstP, dstY + 12, b0, b1);
					len -= 16;
					dstY += 16;
				}

				while (len >= 4) {
					expandNibbles(src[i++], dstP, dstY, b0, b1);
					len -= 4;
					dstY += 4;
				}

				if (len > 0) {
					tmp = src[i++];
					while (len >= 2) {
						dstP[dstY] = (byte) (((tmp & 0x80) != 0 ? b1 : b0) << 4 | ((tmp << 1 & 0x80) != 0 ? b1 : b0)
								& 0x0F);
						tmp <<= 2;
						len--;
						dstY++;
					}
					if (len == 1) {
						dstP[dstY] = (byte) (((tmp & 0x80) != 0 ? b1 : b0) << 4);
						len--;
					}
				}
			} else {
				b0 = colorIndices[0];
				b1 = colorIndices[1];

				while (len >= 32) {
					expandBits(src[i++], dstP, dstY, b0, b1);
					expandBits(src[i++], dstP, dstY + 8, b0, b1);
					expandBits(src[i++], dstP, dstY + 16, b0, b1);
					expandBits(src[i++], dstP, dstY + 24, b0, b1);
					len -= 32;
					dstY += 32;
				}

				while (len >= 8) {
					expandBits(src[i++], dstP, dstY, b0, b1);
					len -= 8;
					dstY += 8;
				}

				if (len > 0) {
					tmp = src[i++];
					while (len > 0) {
						dstP[dstY++] = (tmp & 0x80) != 0 ? b1 : b0;
						tmp <<= 1;
						len--;
					}
				}
			}
			break;

		case 1:
			if (compressed) {
				while (len >= 8) {
					tmp = src[i++];
					dstP[dstY++] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
					dstP[dstY++] = (byte) (colorIndices[tmp >> 2 & 0x03] << 4 | colorIndices[tmp & 0x03] & 0x0F);
					tmp = src[i++];
					dstP[dstY++] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
					dstP[dstY++] = (byte) (colorIndices[tmp >> 2 & 0x03] << 4 | colorIndices[tmp & 0x03] & 0x0F);
					tmp = src[i++];
					dstP[dstY++] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
					dstP[dstY++] = (byte) (colorIndices[tmp >> 2 & 0x03] << 4 | colorIndices[tmp & 0x03] & 0x0F);
					tmp = src[i++];
					dstP[dstY++] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
					dstP[dstY++] = (byte) (colorIndices[tmp >> 2 & 0x03] << 4 | colorIndices[tmp & 0x03] & 0x0F);
					len -= 8;
				}
				while (len >= 2) {
					tmp = src[i++];
					dstP[dstY++] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
					dstP[dstY++] = (byte) (colorIndices[tmp >> 2 & 0x03] << 4 | colorIndices[tmp & 0x03] & 0x0F);
					len -= 2;
				}
				if (len == 1) {
					tmp = src[i];
					dstP[dstY] = (byte) (colorIndices[tmp >> 6 & 0x03] << 4 | colorIndices[tmp >> 4 & 0x03] & 0x0F);
				}
			} else {
				while (len >= 16) {
					tmp = src[i++];
					dstP[dstY++] = colorIndices[tmp >> 6 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 4 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 2 & 0x03];
					dstP[dstY++] = colorIndices[tmp & 0x03];
					tmp = src[i++];
					dstP[dstY++] = colorIndices[tmp >> 6 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 4 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 2 & 0x03];
					dstP[dstY++] = colorIndices[tmp & 0x03];
					tmp = src[i++];
					dstP[dstY++] = colorIndices[tmp >> 6 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 4 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 2 & 0x03];
					dstP[dstY++] = colorIndices[tmp & 0x03];
					tmp = src[i++];
					dstP[dstY++] = colorIndices[tmp >> 6 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 4 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 2 & 0x03];
					dstP[dstY++] = colorIndices[tmp & 0x03];
					len -= 16;
				}
				while (len >= 4) {
					tmp = src[i++];
					dstP[dstY++] = colorIndices[tmp >> 6 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 4 & 0x03];
					dstP[dstY++] = colorIndices[tmp >> 2 & 0x03];
					dstP[dstY++] = colorIndices[tmp & 0x03];
					len -= 4;
				}
				if (len > 0) {
					tmp = src[i];
					while (len-- > 0) {
						dstP[dstY++] = colorIndices[(tmp & 0xC0) >> 6];
						tmp <<= 2;
					}
				}
			}
			break;

		case 2:
			while (len >= 8) {
				tmp = src[i++];
				dstP[dstY++] = colorIndices[tmp >> 4 & 0x0F];
				dstP[dstY++] = colorIndices[tmp & 0x0F];
				tmp = src[i++];
				dstP[dstY++] = colorIndices[tmp >> 4 & 0x0F];
				dstP[dstY++] = colorIndices[tmp & 0x0F];
				tmp = src[i++];
				dstP[dstY++] = colorIndices[tmp >> 4 & 0x0F];
				dstP[dstY++] = colorIndices[tmp & 0x0F];
				tmp = src[i++];
				dstP[dstY++] = colorIndices[tmp >> 4 & 0x0F];
				dstP[dstY++] = colorIndices[tmp & 0x0F];
				len -= 8;
			}
			while (len >= 2) {
				tmp = src[i++];
				dstP[dstY++] = colorIndices[tmp >> 4 & 0x0F];
				dstP[dstY++] = colorIndices[tmp & 0x0F];
				len -= 2;
			}
			if (len == 1) {
				tmp = src[i];
				dstP[dstY] = (byte) (colorIndices[tmp >> 4 & 0x0F]);
			}
			break;

		case 3:
			int num;

			outer: while (true) {
				if (bitmapWidth > 0 || lastByteOdd) {

					// lastByteOdd is the read mode flag that
					// determines that we are mid byte and
					// should pull 4 bits from last byte instead
					// of 8 bits from the stream

					if (lastByteOdd) {
						tmp = lastByte;
						lastByteOdd = false;
					} else {
						tmp = src[i++] & 0xFF;

						bitmapWidth--;
						lastByte = tmp & 0xF;
						tmp = tmp >> 4;
						lastByteOdd = true;
					}

					if (tmp < 14) {
						// just one pixel to get ...
						dstP[dstY++] = colorIndices[tmp & 0xf];
						if (--len <= 0) {
							break outer;
						}

						continue;
					}
					// values from 14 up are escape codes
					if (tmp == 14) {
						// we expect an uncompressed pixel for sure now
						if (!lastByteOdd)
							dstP[dstY++] = src[i++];
						else {
							dstP[dstY++] = (byte) (lastByte << 4 | (src[i] & 0xFF) >> 4);
							lastByte = src[i++] & 0xF;
						}

						bitmapWidth--;

						if (--len <= 0) {
							break outer;
						}
						continue;
					}
				} else {
					break;
				}

				if (lastByteOdd) {
					tmp = lastByte;
					lastByteOdd = false;
				} else {
					tmp = src[i++] & 0xFF;
					bitmapWidth--;

					lastByte = tmp & 0xF;
					tmp = tmp >> 4;
					lastByteOdd = true;
				}

				if (tmp < 8)
					num = tmp + 1;
				else {
					if (!lastByteOdd)
						num = src[i++] & 0xFF;
					else {
						num = lastByte << 4 | (src[i] & 0xFF) >> 4;
						lastByte = src[i++] & 0xF;
					}
					bitmapWidth--;

					num += 9;
				}

				bitmapWidth -= num;
				len -= num;

				if (lastByteOdd) {
					while (num > 0) {
						dstP[dstY++] = (byte) (lastByte << 4 | (src[i] & 0xFF) >> 4);
						lastByte = src[i++] & 0xF;

						num--;
					}

				} else {

					System.arraycopy(src, i, dstP, dstY, num);
					i += num;
					dstY += num;
				}

				if (len <= 0) {
					break outer;
				}
			}
			break;
		}
	}

	private final void resetDirtyRect() {
		Point dmin, dmax;
		dmax = cursorPos;
		dmin = dirtyMin;
		dmin.y = Integer.MAX_VALUE;
		dmin.x = Integer.MAX_VALUE;
		dmax.y = -1;
		dmax.x = -1;
		dirty2 = false;
	}

	private final void finishOrder() {
		if (dirty2) {
			Point dmin, dmax;
			dmax = cursorPos;
			dmin = dirtyMin;
			cursorRect.x = dmin.x;
			cursorRect.y = dmin.y;
			cursorRect.width = dmax.x - dmin.x + 1;
			cursorRect.height = dmax.y - dmin.y + 1;
			markDirty(cursorRect);
		}
	}

	/**
	 * Reads a line order from the network and launches its drawing.
	 * 
	 * @throws IOException
	 */
	private void handleLineOrder() throws IOException {
		InputChannel data = orderStream;
		Point start = startPoint;
		Point end = endPoint2;
		Point[] singlePointArray = pointArray;
		singlePointArray[0] = end;

		resetDirtyRect();

		int header = data.readUnsignedShort();
		int cmd = (header >> 1) & 3;

		int nextData;
		if ((header & 0x1) != 0) {
			start.x = lastPoint.x;
			start.y = lastPoint.y;
		} else {
			start.x = ((header >> 3 & 0x07FF)) << 4;
			nextData = (header >> 14 & 3) | (data.readByte() & 0xFF) << 2;
			start.y = nextData << 4;
			nextData = data.readUnsignedShort();
			header = nextData;
		}

		switch (cmd) {
		case 1: // horizontal line
			end.y = start.y;
			end.x = ((header >> 3) & 0x1FFF) << 4;

			drawHLine(start.x >> 4, start.y >> 4, end.x >> 4);
			break;
		case 2: // vertical line
			end.x = start.x;
			end.y = ((header >> 3) & 0x1FFF) << 4;

			drawVLine(start.x >> 4, start.y >> 4, end.y >> 4);
			break;
		case 3: // arbitrary line
			nextData = header | data.readByte() << 16;
			end.x = ((nextData >> 3 & 0x07FF)) << 4;
			end.y = ((nextData >> 14 & 0x03FF)) << 4;
			bitmapCache.drawLine(start, singlePointArray, 0, null, 0, 1, null, 0);
		}
		lastPoint.x = end.x;
		lastPoint.y = end.y;
		finishOrder();
	}

	/**
	 * Reads the next point in a polypoints/polylines order from the network.
	 * 
	 * @param point
	 *            location to store read data
	 * @return true if coordinates provided are deltas, false if absolute
	 * @throws IOException
	 */
	private boolean readEncodedPoint(Point point) throws IOException {
		InputChannel data = orderStream;
		int buffer;
		boolean relative;

		point.x = 0;
		point.y = 0;

		buffer = data.readUnsignedInt();
		relative = (buffer & 4) == 0;
		switch (buffer & 3) {
		case 0:
			buffer |= (data.readByte() << 24);
			point.x = buffer >> 3 & 0x7FFF;
			point.y = buffer >> 18 & 0x3FFF;
			break;
		case 1:
			point.x = (buffer >> 8 & 0xFFFF) | ((data.readUnsignedShort()) << 16);
			point.y = data.readChar();
			break;
		case 2:
			point.x = (buffer << 1) & 0x7FF0;
			point.y = (buffer >> 10) & 0x3FF0;
			break;
		case 3:
			buffer |= (data.readByte() << 24);
			point.x = (buffer << 1) & 0x7FFF0;
			point.y = (buffer >> 14) & 0x3FFF0;
			if ((point.x & (1 << 18)) != 0)
				point.x |= 0xFFF80000;
			if ((point.y & (1 << 17)) != 0)
				point.y |= 0xFFFC0000;
		}

		return relative;
	}

	/**
	 * Sets the cache to draw dashed lines instead of solid lines.
	 * 
	 * @param pattern
	 *            length of successive dashed/gap segments
	 * @param count
	 *            number of pattern elements
	 * @param evenIsDash
	 *            true if even segments are dashes, odd segments are gaps
	 * @param phase
	 *            distance into pattern to begin rendering (for dash offset)
	 */
	private void drawPattern(int[] pattern, int count, boolean evenIsDash, int phase) {
		int i;
		bitmapCache.patternCount = count;
		bitmapCache.halfPattern = 0;

		for (i = 0; i < count; i++)
			bitmapCache.halfPattern += pattern[i];
		if (evenIsDash)
			bitmapCache.startLevel = -1;
		else
			bitmapCache.startLevel = 0;
		for (i = 0; i < count; i++) {
			bitmapCache.evenPattern[i] = pattern[i];
			bitmapCache.oddPattern[i] = pattern[count - i - 1];
		}
		bitmapCache.patternPeriod = bitmapCache.halfPattern << 1;
		bitmapCache.lineMode = 3;

		bitmapCache.dashPhase = phase & 255;
	}

	private void initPointPools() {
		int i;
		for (i = 0; i < pointBuffer.length; i++)
			pointBuffer[i] = new Point(0, 0);
		for (i = 0; i < pointBufferCopy.length; i++)
			pointBufferCopy[i] = new Point(0, 0);

		for (i = 0; i < outputPoints.length; i++)
			outputPoints[i] = new Point(0, 0);
		for (i = 0; i < pointPool4.length; i++)
			pointPool4[i] = new Point(0, 0);
	}

	private void setColorIndex(int value) {
		color = value & 0xFF;
		if (color != backgroundIndex) {
			backgroundIndex = color;
			background = new Color(paletteRed[backgroundIndex] & 255, paletteGreen[backgroundIndex] & 255,
					paletteBlue[backgroundIndex] & 255);
		}
	}

	private void setBackground(int leftEdge) {
		bitDepth = nibbleExpansionTable[leftEdge & 0x0F];
	}

	void drawHLine(int init, int posYi, int fin) {
		int posYStart, posYFin;
		int d;
		final int rgb = bitDepth;
		final byte rgbi = (byte) color;
		final byte[] frameBuffer = this.frameBuffer;
		if (init <= fin) {
			posYStart = init;
			posYFin = fin - 1;
		} else {
			posYFin = init;
			posYStart = fin + 1;
		}
		if (posYi < 0 || posYi >= frameBuffer.length / stride)
			return;
		posYStart = Math.max(posYStart, 0);
		posYFin = Math.min(posYFin, stride - 1);
		d = posYFin - posYStart + 1;
		int pos = stride * posYi + posYStart;

		if (d <= 0)
			return;

		if (rgb != 0xF0) {
			for (int i = 0; i < d; i++)
				frameBuffer[pos + i] = (byte) blendPixel(0, rgbi, frameBuffer[pos + i], rgb);
		} else {
			System.arraycopy(frameBuffer, (color + colorRowBase) * stride, frameBuffer, stride * posYi + posYStart,
					d);
		}
		dirtyMin.x = min(dirtyMin.x, posYStart);
		dirtyMin.y = min(dirtyMin.y, posYi);
		cursorPos.x = max(cursorPos.x, posYFin);
		cursorPos.y = max(cursorPos.y, posYi);
		dirty2 = true;

	}

	void drawVLine(final int init, int posYInit, int posYFin) {
		int posYi, posYFini;
		int pixelInit;

		final int rgb = bitDepth;
		final byte rgbi = (byte) color;
		final byte[] frameBuffer = this.frameBuffer;
		final int stride = this.stride;

		if (posYInit <= posYFin) {
			posYi = posYInit;
			posYFini = posYFin - 1;
		} else {
			posYFini = posYInit;
			posYi = posYFin + 1;
		}
		if (init < 0 || init >= stride)
			return;
		posYi = Math.max(posYi, 0);
		posYFini = Math.min(posYFini, frameBuffer.length / stride - 1);
		pixelInit = init;
		pixelInit += stride * posYi;
		int posYLen = posYFini - posYi + 1;
		if (posYLen <= 0)
			return;
		if (rgb == 0xF0) {
			for (int i = 0; i < posYLen; i++) {
				frameBuffer[pixelInit] = rgbi;
				pixelInit += stride;
			}
		} else {
			for (int i = 0; i < posYLen; i++) {
				frameBuffer[pixelInit] = (byte) blendPixel(0, rgbi, frameBuffer[pixelInit], rgb);
				pixelInit += stride;
			}
		}

		dirtyMin.x = min(dirtyMin.x, init);
		dirtyMin.y = min(dirtyMin.y, posYi);
		cursorPos.x = max(cursorPos.x, init);
		cursorPos.y = max(cursorPos.y, posYFini);
		dirty2 = true;
	}
}
