/*
 * Decodes a stream of drawing commands and paints packed bitmaps and filled rectangles onto a
 * BitmapContext. decodeFrame reads a frame header (colours, step size, a clip rectangle or list of
 * rectangles, an optional background fill) and then calls decodeCommand until a command marks the
 * end of the frame. Each command either only moves the draw position or supplies a bitmap that
 * comes inline from the BitReader, from a BitmapCache node, or from a fixed-size slot in the
 * cache's index buffer; loadRecord fetches or reads bitmap bodies and writeHeader stores them
 * back. decodeRunList separately reads a chain of rectangles and fills them in the foreground
 * colour. Position, clip and history state lives in fields and carries over between commands and
 * frames, so calls must follow stream order.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

final class ThinwireDecoder {

	/**
	 * Source of every opcode, header and bitmap byte; reads happen strictly in stream order.
	 */
	private BitReader input;
	private BitmapCache cache;
	/**
	 * Cache data buffer that readNode and writeNode return offsets into.
	 */
	private byte workBuffer[];
	/**
	 * Cache index buffer used as 32-byte slots for motion mode 3, each holding a 7-byte header
	 * followed by bitmap bytes.
	 */
	private byte frameBuffer[];
	private BitmapContext surface;
	private boolean clipEnabled;
	private boolean patternMode;
	private boolean deltaMode;
	private boolean hasOffset;
	private boolean lastFlag;
	private boolean hasBase;
	private boolean pending;
	private byte colorMode;
	private int stepSize;
	private boolean firstPass;
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	private boolean copyMode;
	private boolean solidFill;
	private boolean multiRect;
	/**
	 * Seven-byte bitmap header holding width (11 bits), height (10 bits), baseX, signed 12-bit
	 * deltaX and an 11-bit stride, packed across byte boundaries.
	 */
	private byte header[];
	private boolean endOfFrame;
	private boolean hasMotion;
	private boolean keepBuffer;
	private boolean flagX;
	private int motionX;
	private int motionMode;
	private int width;
	private int height;
	private int baseX;
	private int deltaX;
	private int stride;
	private byte srcBuffer[];
	private int srcOffset;
	/**
	 * Bitmap bytes already present at srcBuffer/srcOffset; zero means the next chunk must still be
	 * read or fetched.
	 */
	private int remaining;
	private int pixelRuns[];
	private int rectCount;
	private int rectLeft[];
	private int rectTop[];
	private int rectRight[];
	private int rectBottom[];
	private byte bodyBuffer[];
	private byte currentBuffer[];
	private int bufferPos;
	/**
	 * History tables indexed by a 7-bit id, letting later commands refer to a cache key set
	 * earlier.
	 */
	private int motionXHistory[];
	private int motionModeHistory[];
	/**
	 * Scratch rectangle handed to fillIntersection, reused to avoid an allocation per fill.
	 */
	private Rectangle dirtyRect;
	private Rectangle tmpRect;
	/**
	 * Current clip for clipped drawing, stored as x, y, width, height.
	 */
	private Rectangle clipBounds;
	private Point origin;
	private boolean negative;
	private int yPos;
	private int yFrac;
	private boolean lastNegative;
	private int savedY;
	private int savedFrac;
	private int yDelta;
	private int destY;
	private int lastStride;
	private int baseDestY;
	private int cursorY;
	private int savedCursor;
	private boolean resetPending;
	/**
	 * One-element array passed to readNode; loadRecord computes remaining from tmp[0] after that
	 * call.
	 */
	private int tmp[];
	private int width0;
	private int height0;

	/**
	 * Keeps the cache's two buffers as fields so that slots and nodes can be addressed by offset;
	 * bufferPos starts at 7, leaving room for a header in front of inline bitmap data.
	 */
	ThinwireDecoder(BitReader bitreader, BitmapCache bitmapcache, BitmapContext bitmappainter) {
		
		stepSize = 8;
		header = new byte[7];
		pixelRuns = new int[128];
		rectLeft = new int[255];
		rectTop = new int[255];
		rectRight = new int[255];
		rectBottom = new int[255];
		bodyBuffer = new byte[8192];
		currentBuffer = bodyBuffer;
		bufferPos = 7;
		motionXHistory = new int[128];
		motionModeHistory = new int[128];
		dirtyRect = new Rectangle();
		tmpRect = new Rectangle();
		clipBounds = new Rectangle(0, 0, 1280, 1024);
		origin = new Point();
		lastNegative = false;
		resetPending = false;
		tmp = new int[1];
		width0 = 275;
		height0 = 16;
		input = bitreader;
		cache = bitmapcache;
		workBuffer = bitmapcache.getDataBuffer();
		frameBuffer = bitmapcache.getIndexBuffer();
		surface = bitmappainter;
	}

	/**
	 * Stores the current header plus i - 7 body bytes as a cache node keyed by motionX and
	 * motionMode; i counts the 7 header bytes.
	 */
	private void writeHeader(int i) {
		int j = cache.writeNode(motionX, motionMode, i, motionX);
		System.arraycopy(header, 0, workBuffer, j, 7);
		// Data read straight into the node's own body area is already in place, so the copy is
		// skipped only when the source is exactly the workBuffer position just after the header.
		if (srcBuffer != workBuffer || j + 7 != srcOffset)
			System.arraycopy(srcBuffer, srcOffset, workBuffer, j + 7, i - 7);
		cache.commitNode(i);
	}

	/**
	 * Decodes one command and, unless it only moves the position, draws its bitmap; returns false
	 * once the command sets endOfFrame.
	 */
	private boolean decodeCommand() throws IOException {
		int type = 0;
		int j = -1;
		int slotOffset = 0;
		byte opcode = 0;
		byte historyIndex = 0;
		if (firstPass)
			resetPending = true;
		srcBuffer = currentBuffer;
		srcOffset = bufferPos;
		remaining = 0;
		boolean followOn;
		// A follow-on command reuses the previous position instead of reading one, which the first
		// command of a frame never does.
		if (resetPending || !deltaMode && !hasOffset)
			followOn = false;
		else
			followOn = true;
		opcode = input.readByte();
		// Odd opcode: a history reference whose id is in the upper seven bits, treated as a cached
		// bitmap reuse with no stride change.
		if ((opcode & 1) != 0) {
			historyIndex = (byte)(opcode >> 1 & 127);
			endOfFrame = false;
			hasMotion = true;
			keepBuffer = false;
			flagX = false;
		} else {
			type = opcode >> 1 & 3;
			// Type 3, or type 0 or 1 with bit 3 set, is a control command; type 2 always carries a
			// bitmap.
			if (type == 3 || type != 2 && (opcode >> 3 & 1) == 1) {
				if (type == 3) {
					endOfFrame = false;
					// Skips rows: bits 3 to 7 count steps, so opcode 0x1E gives three steps and
					// moves destY by 3 * stepSize.
					destY += stepSize * (opcode >> 3 & 31);
				} else {
					endOfFrame = (opcode >> 4 & 1) == 1;
				}
				// these commands carry no bitmap
				return !endOfFrame;
			} else {
				byte second = input.readByte();
				if (type == 0) {
					byte third = input.readByte();
					endOfFrame = (opcode & 16) != 0;
					hasMotion = (opcode & 64) != 0;
					keepBuffer = (opcode & 128) != 0;
					flagX = (second & 1) != 0;
					// Key is 12 bits, the low 7 taken from the second byte above its flag bit and
					// the high 5 from the third byte.
					motionX = second >> 1 & 127 | third << 7 & 3968;
					motionMode = third >> 5 & 3;
					// Bit 5 asks to record this key under a history id for later type 1 or
					// odd-opcode commands.
					if ((opcode & 32) != 0) {
						historyIndex = (byte)(input.readByte() & 127);
						motionXHistory[historyIndex] = motionX;
						motionModeHistory[historyIndex] = motionMode;
					}
				} else
				if (type == 1) {
					historyIndex = (byte)(second >> 1 & 127);
					endOfFrame = (opcode & 16) != 0;
					hasMotion = (opcode & 64) != 0;
					keepBuffer = (opcode & 128) != 0;
					flagX = (second & 1) != 0;
				} else
				if (type == 2) {
					endOfFrame = false;
					hasMotion = true;
					keepBuffer = false;
					flagX = false;
					// Type 2 packs a 12-bit key as 5 bits of the opcode and 7 of the second byte;
					// the second byte's top bit selects motion mode 3 over 2.
					motionX = opcode >> 3 & 31 | second << 5 & 4064;
					motionMode = (second & 128) == 128 ? 3 : 2;
				}
			}
		}
		// Odd opcodes and type 1 both resolve their key from the history tables.
		if ((opcode & 1) != 0 || type == 1) {
			motionMode = motionModeHistory[historyIndex];
			motionX = motionXHistory[historyIndex];
		}
		if (!followOn) {
			int previousY = yPos;
			// colorMode chooses how the position is coded: read in full, reuse the saved one,
			// shift y by a signed byte, or advance the second coordinate by yDelta.
			switch (colorMode) {
			case 0: // '\0'
				byte positionByte = input.readByte();
				negative = (positionByte & 1) != 0;
				if (negative) {
					// Relative form: the new y follows the previous y plus the current width plus
					// the signed remainder of the byte.
					yPos = previousY + width + (positionByte >> 1);
				} else {
					int positionWord = input.readShort();
					// Absolute form: a signed 12-bit y from 7 bits of the byte and 5 of the short,
					// with the short's upper bits as yFrac.
					yPos = positionByte >> 1 & 127 | positionWord << 7 & 3968;
					if ((yPos & 2048) != 0)
						yPos |= 0xfffff000;
					yFrac = positionWord >> 5;
					if (resetPending)
						yDelta = yFrac - savedFrac;
				}
				// The first command of a frame saves its position as the base that modes 1 to 3
				// start from.
				if (resetPending) {
					lastNegative = negative;
					savedY = yPos;
					savedFrac = yFrac;
				}
				break;

			case 1: // '\001'
				negative = lastNegative;
				yPos = savedY;
				yFrac = savedFrac;
				break;

			case 2: // '\002'
				negative = lastNegative;
				yPos = savedY;
				yFrac = savedFrac;
				yPos += input.readByte();
				lastNegative = negative;
				savedY = yPos;
				savedFrac = yFrac;
				break;

			case 3: // '\003'
				negative = lastNegative;
				yPos = savedY;
				yFrac = savedFrac;
				yFrac += yDelta;
				lastNegative = negative;
				savedY = yPos;
				savedFrac = yFrac;
				break;
			}
		}
		if (resetPending) {
			resetPending = false;
			// colorMode from the frame flags applies only to the first command; later ones read
			// full positions.
			colorMode = 0;
		}
		if ((hasMotion || keepBuffer) && motionMode == 3) {
			// Mode 3 slots are 32 bytes, so key 4 starts at offset 128 with its body at 135.
			slotOffset = motionX << 5;
			srcBuffer = frameBuffer;
			srcOffset = slotOffset + 7;
		}
		int bytesPerRow;
		int totalBytes;
		int bytesLeft;
		if (hasMotion) {
			if (motionMode == 3) {
				System.arraycopy(frameBuffer, slotOffset, header, 0, 7);
				width = header[0] & 255 | header[1] << 8 & 1792;
				height = header[1] >> 3 & 31 | header[2] << 5 & 992;
				baseX = header[2] >> 5 & 7 | header[3] << 3;
				deltaX = header[4] >> 1 & 127 | header[5] << 7 & 3968;
				if ((deltaX & 2048) != 0)
					deltaX |= 0xfffff000;
			} else {
				loadRecord(true);
			}
			// flagX replaces the stored stride with one from the stream and writes it back to the
			// slot or the cache node, so later reuses see it.
			if (flagX) {
				stride = input.readShort();
				header[5] &= 31;
				header[5] |= stride << 5;
				header[6] = (byte)(stride >> 3);
				if (motionMode == 3) {
					frameBuffer[slotOffset + 5] &= 31;
					frameBuffer[slotOffset + 5] |= stride << 5;
					frameBuffer[slotOffset + 6] = (byte)(stride >> 3);
				} else {
					writeHeader(remaining + 7);
				}
			} else {
				stride = header[5] >> 5 & 7 | header[6] << 3 & 2040;
			}
			// Rows are padded to whole bytes: width 20 gives (19 / 8) + 1 = 3 bytes per row.
			bytesPerRow = (width - 1) / 8 + 1;
			totalBytes = bytesPerRow * height;
			// Bytes fetched from the cache by loadRecord count as already read.
			bytesLeft = totalBytes - remaining;
		} else {
			input.readBytes(header, 0, flagX ? 7 : 6);
			width = header[0] & 255 | header[1] << 8 & 1792;
			height = header[1] >> 3 & 31 | header[2] << 5 & 992;
			baseX = header[2] >> 5 & 7 | header[3] << 3;
			deltaX = header[4] >> 1 & 127 | header[5] << 7 & 3968;
			if ((deltaX & 2048) != 0)
				deltaX |= 0xfffff000;
			// With hasBase the stride is derived from width, plus one when bit 0 of header[4] is
			// set, and patched into the header.
			if (hasBase) {
				stride = width;
				if ((header[4] & 1) == 1)
					stride++;
				header[5] &= 31;
				header[5] |= stride << 5;
				header[6] = (byte)(stride >> 3);
			} else {
				stride = header[5] >> 5 & 7 | header[6] << 3 & 2040;
			}
			bytesPerRow = (width - 1) / 8 + 1;
			totalBytes = bytesPerRow * height;
			bytesLeft = totalBytes;
			// Mode 3 with keepBuffer keeps the header in the slot; loadRecord then reads the body
			// straight into the slot after it, since srcBuffer points there.
			if (motionMode == 3 && keepBuffer)
				System.arraycopy(header, 0, frameBuffer, slotOffset, 7);
		}
		// Follow-on commands step down from the previous bitmap, by stepSize in delta mode or by
		// the previous stride otherwise.
		if (followOn) {
			if (deltaMode)
				destY += stepSize;
			else
				baseDestY += lastStride;
			cursorY = savedCursor;
		} else {
			destY = yPos;
			cursorY = yFrac;
			savedCursor = cursorY;
			baseDestY = destY;
		}
		// Outside delta mode the first draw coordinate is the base plus this bitmap's signed
		// deltaX.
		if (!deltaMode) {
			lastStride = stride;
			destY = baseDestY + deltaX;
		}
		cursorY += baseX;
		int rows;
		do
		{
			if (remaining == 0) {
				// transfer whole rows in chunks of at most 2041 bytes
				int chunk;
				// bytesLeft is always a whole number of rows here, so chunks hold whole rows; with
				// 3 bytes per row a chunk is 2041 - 1 = 2040 bytes, 680 rows.
				if (bytesLeft < 2041)
					chunk = bytesLeft - bytesLeft % bytesPerRow;
				else
					chunk = 2041 - 2041 % bytesPerRow;
				remaining = chunk;
				bytesLeft -= remaining;
				loadRecord(false);
				rows = remaining / bytesPerRow;
			} else {
				bytesLeft = 0;
				rows = height;
			}
			if (solidFill)
				surface.drawPixelBytes(destY, cursorY, width, rows, srcBuffer, srcOffset);
			else
			if (multiRect) {
				for (int r = 0; r < rectCount; r++) {
					setClip(rectLeft[r], rectTop[r], rectRight[r], rectBottom[r]);
					surface.drawPixelBytesClipped(destY, cursorY, width, rows, srcBuffer, srcOffset, clipBounds);
				}

			} else {
				surface.drawPixelBytesClipped(destY, cursorY, width, rows, srcBuffer, srcOffset, clipBounds);
			}
			// The next chunk starts below the rows just drawn.
			cursorY += rows;
			remaining = 0;
		} while (bytesLeft > 0);
		// Reports every clip rectangle, or the single frame clip, as changed.
		if (multiRect) {
			for (int r = 0; r < rectCount; r++) {
				surface.markDirty(rectLeft[r], rectTop[r], rectRight[r] - rectLeft[r], rectBottom[r] - rectTop[r]);
			}

		} else {
			surface.markDirty(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		}
		return !endOfFrame;
	}

	/**
	 * mode 0 draws unclipped, mode 1 sets copyMode, mode 2 clips against a list of rectangles; any
	 * other value draws against the single clip.
	 */
	void decodeFrame(byte mode) throws IOException {
		firstPass = true;
		multiRect = mode == 2;
		byte flags = input.readByte();
		deltaMode = (flags & 4) != 0;
		hasOffset = (flags & 8) != 0;
		lastFlag = hasOffset;
		hasBase = (flags & 16) != 0;
		colorMode = (byte)(flags >> 6 & 3);
		if ((flags & 1) == 0) {
			surface.setForegroundColor(input.readByte());
			surface.setBackgroundColor(input.readByte());
		}
		// A step size is read only in delta mode without bit 3.
		if (deltaMode && !lastFlag)
			stepSize = 0xffff & input.readShort();
		// Bit 5 widens the previous clip to the right by a signed byte; otherwise a full rectangle
		// is read, with inclusive edges made exclusive.
		if ((flags & 32) != 0) {
			clipRight += input.readByte();
		} else {
			int packed = input.readPackedInt24();
			int operand = readOperand(packed);
			applyHeader(packed, operand);
			clipRight++;
			clipBottom++;
		}
		if (multiRect) {
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			int word = 0;
			rectCount = input.readByte() & 0xff;
			for (int r = 0; r < rectCount; r++) {
				int extra = 0;
				word = input.readShort();
				int chained = 0;
				// The low two bits of each word pick the encoding: small deltas, medium deltas
				// with an extra byte, a horizontal run with zero vertical change, or large values
				// with a varint.
				switch (word & 3) {
				default:
					break;

				case 0: // '\0'
					left = word >> 2 & 15;
					if ((left & 8) != 0)
						left |= 0xfffffff0;
					top = word >> 6 & 7;
					if ((top & 4) != 0)
						top |= 0xfffffff8;
					right = word >> 9 & 15;
					if ((right & 8) != 0)
						right |= 0xfffffff0;
					bottom = word >> 13 & 7;
					if ((bottom & 4) != 0)
						bottom |= 0xfffffff8;
					break;

				case 1: // '\001'
					extra = input.readByte();
					left = word >> 2 & 63;
					if ((left & 32) != 0)
						left |= 0xffffffc0;
					top = word >> 8 & 31;
					if ((top & 16) != 0)
						top |= 0xffffffe0;
					right = (word >> 13 & 7 | extra << 3 & 56);
					if ((right & 32) != 0)
						right |= 0xffffffc0;
					bottom = extra >> 3 & 31;
					if ((bottom & 16) != 0)
						bottom |= 0xffffffe0;
					break;

				case 2: // '\002'
					extra = input.readByte();
					left = word >> 2 & 2047;
					if ((left & 1024) != 0)
						left |= 0xfffff800;
					top = 0;
					right = word >> 13 & 7 | extra << 3 & 2040;
					if ((right & 1024) != 0)
						right |= 0xfffff800;
					bottom = 0;
					chained = 1;
					break;

				case 3: // '\003'
					extra = input.readVarInt();
					left = word >> 2 & 4095;
					if ((left & 2048) != 0)
						left |= 0xfffff000;
					top = (word >> 14 & 3 | extra << 2 & 2044);
					if ((top & 1024) != 0)
						top |= 0xfffff800;
					right = extra >> 9 & 4095;
					if ((right & 2048) != 0)
						right |= 0xfffff000;
					bottom = extra >> 21 & 2047;
					if ((bottom & 1024) != 0)
						bottom |= 0xfffff800;
					break;
				}
				// The first rectangle is absolute; later ones add their values to the previous
				// rectangle's edges.
				if (r == 0) {
					rectLeft[r] = left;
					rectTop[r] = top;
					rectRight[r] = right;
					rectBottom[r] = bottom;
				} else {
					// Chained form places the rectangle after the previous one: left 5 and right
					// 10 after a right edge of 100 give edges 105 and 115.
					if (chained != 0) {
						rectLeft[r] = rectRight[r - 1] + left;
						rectRight[r] = rectLeft[r] + right;
					} else {
						rectLeft[r] = rectLeft[r - 1] + left;
						rectRight[r] = rectRight[r - 1] + right;
					}
					rectTop[r] = rectTop[r - 1] + top;
					rectBottom[r] = rectBottom[r - 1] + bottom;
				}
			}

		}
		copyMode = mode == 1;
		solidFill = mode == 0;
		// Bit 1 pre-fills the clip area with the pen background, clipped to each listed rectangle
		// in multi-rectangle mode.
		if ((flags & 2) != 0) {
			surface.usePenBackground();
			if (multiRect) {
				for (int r = 0; r < rectCount; r++) {
					setClip(rectLeft[r], rectTop[r], rectRight[r], rectBottom[r]);
					dirtyRect.setBounds(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
					fillIntersection(dirtyRect);
				}

			} else {
				surface.fillArea(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
			}
		}
		if (!solidFill && !multiRect)
			setClip(clipLeft, clipTop, clipRight, clipBottom);
		boolean more;
		do {
			more = decodeCommand();
			firstPass = false;
		} while (more);
	}

	/**
	 * Fetches a bitmap body: for cache reuse it locates the node or slot and sets remaining;
	 * otherwise it reads remaining bytes from the stream and may cache them.
	 */
	public void loadRecord(boolean flag)
		throws IOException {
		int i = 0;
		if (hasMotion) {
			// Mode 3 bodies are addressed directly in a slot, so only the other modes go through
			// readNode.
			if (motionMode != 3) {
				switch (motionMode) {
				case 0: // '\0'
					tmp[0] = 2048;
					break;

				case 1: // '\001'
					tmp[0] = 512;
					break;

				case 2: // '\002'
					tmp[0] = 128;
					break;
				}
				int offset = cache.readNode(motionX, motionMode, tmp, 0);
				srcBuffer = workBuffer;
				srcOffset = offset + 7;
				System.arraycopy(workBuffer, offset, header, 0, 7);
			}
			// flag is true only on the reuse path in decodeCommand, which needs the cached
			// header's geometry.
			if (flag) {
				width = header[0] & 255 | header[1] << 8 & 1792;
				height = header[1] >> 3 & 31 | header[2] << 5 & 992;
				baseX = header[2] >> 5 & 7 | header[3] << 3;
				deltaX = (header[4] >> 1 & 127 | header[5] << 7 & 3968);
				if ((deltaX & 2048) != 0)
					deltaX |= 0xfffff000;
			}
			switch (motionMode) {
			case 0: // '\0'
			case 1: // '\001'
				// Modes 0 and 1 take the body length from tmp[0] less the 7-byte header; modes 2
				// and 3 use the full bitmap size.
				remaining = tmp[0] - 7;
				break;

			case 2: // '\002'
			case 3: // '\003'
				remaining = ((width - 1 >> 3) + 1) * height;
				break;
			}

		} else {
			input.readBytes(srcBuffer, srcOffset, remaining);
			// Record size includes the header slot in front of the body, as writeHeader expects.
			tmp[0] = remaining + 7;
			if (keepBuffer && motionMode != 3)
				writeHeader(tmp[0]);
		}
	}

	/**
	 * Reads rectangles until one has bit 0 clear, filling each non-empty one in the foreground
	 * colour.
	 */
	void decodeRunList() throws IOException {
		int more;
		do {
			int packed = input.readPackedInt24();
			if ((packed & 1) != 1)
				more = 0;
			else
				more = 1;
			// Drops the continuation bit and moves bits 1 to 2 down to form a kind from 0 to 3:
			// 0x0D becomes 8 | 2 = 10, kind 2 with clipLeft 1.
			int rect = (packed & 0xfffff8) | (packed & 6) >>> 1;
			int operand = readOperand(rect);
			applyHeader(rect, operand);
			clipRight++;
			clipBottom++;
			if (clipLeft < clipRight && clipTop < clipBottom) {
				surface.usePenForeground();
				if (multiRect) {
					for (int r = 0; r < rectCount; r++) {
						setClip(rectLeft[r], rectTop[r], rectRight[r], rectBottom[r]);
						dirtyRect.setBounds(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
						fillIntersection(dirtyRect);
					}

				} else {
					surface.fillArea(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
				}
			}
		} while (more != 0);
	}

	/**
	 * The low three bits of i decide how many operand bytes follow: none, a byte, a short, 24
	 * bits, or a short for kinds 4 to 7.
	 */
	private int readOperand(int i) throws IOException {
		switch (i & 7) {
		case 0: // '\0'
			return 0;

		case 1: // '\001'
			return input.readByte();

		case 2: // '\002'
			return input.readShort();

		case 3: // '\003'
			return input.readPackedInt24();

		default:
			return input.readShort();
		}
	}

	/**
	 * Splits the operand into width and height per kind, keeping earlier values for fields a kind
	 * omits; kind 0 reuses both.
	 */
	private void applyHeader(int i, int j) {
		switch (i & 7) {
		case 0: // '\0'
		default:
			break;

		case 1: // '\001'
			width0 = j & 255;
			break;

		case 2: // '\002'
			width0 = j & 2047;
			height0 = j >> 11 & 31;
			break;

		case 3: // '\003'
			width0 = j & 2047;
			height0 = j >> 11 & 1023;
			break;

		case 4: // '\004'
			width0 = j & 65535;
			break;

		case 5: // '\005'
			width0 = j & 1023;
			height0 = j >> 10 & 63;
			break;

		case 6: // '\006'
			width0 = j & 511;
			height0 = j >> 9 & 127;
			break;

		case 7: // '\007'
			width0 = j & 255;
			height0 = j >> 8 & 255;
			break;
		}
		// Position comes from i itself: i = (5 << 14) | (20 << 3) | 1 with operand 10 gives left
		// 20, top 5, right 30 and the previous height.
		clipLeft = i >> 3 & 2047;
		clipTop = i >> 14 & 1023;
		clipRight = clipLeft + width0;
		clipBottom = clipTop + height0;
	}

	/**
	 * Takes edges (left, top, right, bottom) and stores them as origin plus size.
	 */
	void setClip(int i, int j, int k, int l) {
		clipBounds.setBounds(i, j, k - i, l - j);
	}

	/**
	 * Fills the overlap of the rectangle with clipBounds; the width and height passed are the
	 * plain differences of the overlapping edges.
	 */
	void fillIntersection(Rectangle rectangle) {
		int i = Math.max(clipBounds.x, rectangle.x);
		int j = Math.min(clipBounds.x + clipBounds.width, rectangle.x + rectangle.width);
		int k = Math.max(clipBounds.y, rectangle.y);
		int l = Math.min(clipBounds.y + clipBounds.height, rectangle.y + rectangle.height);
		surface.fillArea(i, k, j - i, l - k);
	}
}
