/*
 * Decodes one bitmap-drawing command from the byte stream onto a BitmapSurface, storing and
 * reusing bitmap bytes through a BitmapCache. decodeHeader reads the flags, optional colours, the
 * bounds and, for header byte 2, a list of clip rectangles, and may clear the area. It then calls
 * decodeBlock repeatedly: each block is read inline or fetched from the cache by a 7-byte row
 * header, then positioned and drawn in chunks. decodeRuns is a separate entry that unpacks
 * rectangles and fills them. Every step works through shared fields (position, saved position,
 * current header, source buffer and offset), so each block depends on the values earlier blocks
 * left behind.
 */
package com.pelvaro.client.module.vd.thinwire.one;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapSurface;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

final class ThinwireDecoder {
    /**
     * The surface to render onto.
     */
    private BitmapSurface surface;

    /**
     * Creates a thinwire decoder object.
     * 
     * @param surface
     *            The surface to render onto.
     */
    ThinwireDecoder(ThinWireDecoder reader, BitmapCache cache,
            BitmapSurface surface) {
        this.reader = reader;
        this.cache = cache;
        // BitmapCache allocates these arrays only in its constructor, so holding them here keeps
        // them in step with the offsets the cache hands out.
        this.cachePixels = cache.getPixelData();
        this.cacheIndex = cache.getIndexTable();
        this.surface = surface;
    }

    /**
     * Stores the current 7-byte row header plus newRowLength - 7 data bytes in the cache entry
     * chosen by baseX and baseMode; encodeRun returns the entry's byte position in the pixel array
     * and endRun then records the final length.
     */
    private void flushRow(int newRowLength) {

        int pos = cache.encodeRun(baseX, baseMode, newRowLength, baseX);

        // Add pixel header
        System.arraycopy(rowBuffer, 0, cachePixels, pos, 7);

        // The data copy is skipped when the bytes were already read into the pixel array right
        // behind the header, because source and destination are then the same bytes.
        if (!(sourceBuffer == cachePixels && pos + 7 == sourceOffset)) {
            System.arraycopy(sourceBuffer, sourceOffset, cachePixels,
                pos + 7, newRowLength - 7);
        }
        
        cache.endRun(newRowLength);
    }

    /**
     * Decodes and draws one block: a control byte selects a cache reference, a skip, or a header
     * with a cache key, followed by the position, the 7-byte row header and the pixel rows.
     * Returns the inverse of the block's continuation bit; decodeHeader calls again while the
     * result is true.
     */
    private boolean decodeBlock() throws IOException {

        int cacheOffset = 0;
        int cacheSlot = 0;
        int bitmapMode = 0;

        // Only the first block of a command uses the position mode from decodeHeader and resets
        // the saved position; resetPending carries that through the position step below.
        if (firstPass) {

            resetPending = true;
        }

        // Inline data is read at bufferPos (7) so that a 7-byte header can sit in front of it;
        // cache references later point these fields at the cache arrays.
        sourceBuffer = this.bufferB;
        sourceOffset = bufferPos;

        chunkOffset = 0;

        // After the first block, stride and delta commands place each block relative to the
        // previous one and read no position bytes.
        boolean imagePending = !resetPending && (hasStride || hasDelta);

        // Decode control code
        byte control = reader.readByte();

        // Bit 0 set: bits 1-7 select one of the 128 remembered cache keys, no header byte follows
        // and the block flags no continuation.
        if ((control & 1) != 0) {

            // Cache ref
            cacheSlot = control >> 1 & 0x7f;
            hasMore = false;
            isReference = true;
            hasFill = false;
            hasExtra = false;

        } else {

            bitmapMode = control >> 1 & 3;
            byte firstHdr;

            // Mode 3, or mode 0 or 1 with bit 3 set, is a skip that draws nothing. For mode 3,
            // bits 3-7 count strides to advance the column; for the others, bit 4 only supplies
            // the continuation flag.
            if (bitmapMode == 3
                    || (bitmapMode != 2 && (control >> 3 & 1) == 1)) {

                if (bitmapMode == 3) {
                    hasMore = false;
                    bitPos += stride * (control >> 3 & 0x1f);
                } else {
                    hasMore = (control >> 4 & 1) == 1;
                }
                return !hasMore;
            }

            firstHdr = reader.readByte();

            switch (bitmapMode) {
            case 1:
                cacheSlot = firstHdr >> 1 & 0x7f;
                hasMore = (control & 0x10) != 0;
                isReference = (control & 0x40) != 0;
                hasFill = (control & 0x80) != 0;
                hasExtra = (firstHdr & 1) != 0;
                break;
            case 2:
                hasMore = false;
                isReference = true;
                hasFill = false;
                hasExtra = false;
                // The 12-bit key takes control bits 3-7 as its low five bits and header bits 0-6
                // as bits 5-11. Example: control 0x2C (bits 3-7 = 5) with header 0x03 gives 5 |
                // 0x60 = 101, in mode 2 because header bit 7 is clear.
                baseX = control >> 3 & 0x1f | firstHdr << 5 & 0xfe0;
                baseMode = (firstHdr & 0x80) != 0 ? 3 : 2;
                break;
            case 0:
                byte secondHdr = reader.readByte();
                hasMore = (control & 0x10) != 0;
                isReference = (control & 0x40) != 0;
                hasFill = (control & 0x80) != 0;
                hasExtra = (firstHdr & 1) != 0;

                // The key comes from header bits 1-7 and second-header bits 0-4; the mode comes
                // from second-header bits 5-6.
                baseX = firstHdr >> 1 & 0x7f | secondHdr << 7 & 0xf80;
                baseMode = secondHdr >> 5 & 3;

                // With bit 5 set, the key and mode are stored in a 7-bit slot, so later bit-0
                // references and mode-1 blocks can reuse them.
                if ((control & 0x20) != 0) {
                    cacheSlot = reader.readByte() & 0x7f;
                    cacheOffsets[cacheSlot] = baseX;
                    cacheModes[cacheSlot] = baseMode;
                }
                break;
            }
        }

        // References and mode-1 blocks take their key and mode from the slot table that earlier
        // mode-0 blocks filled.
        if ((control & 1) != 0 || bitmapMode == 1) {
            baseMode = cacheModes[cacheSlot];
            baseX = cacheOffsets[cacheSlot];
        }

        // Apply bitmap offset

        if (imagePending == false) {

            int r = pixelPos;

            // The position mode comes from flag bits 6-7 for the first block of a command and is
            // forced to 0 after it.
            switch (mode) {

            case 0: {

                byte parm1 = reader.readByte();
                this.pixelFlag = (parm1 & 0x1) != 0;

                // Bit 0 set: the column steps past the previous block's width plus a 7-bit gap,
                // and the row is unchanged.
                if (this.pixelFlag) {
                    this.pixelPos = (r + this.width) + (parm1 >> 1);
                } else {
                    // Otherwise a 12-bit signed column and the row come from the byte and the
                    // short. Example: byte 0x04 then short 0x0021 give column 2 | 0x080 = 130 and
                    // row 1.
                    int parm2 = reader.readShort();
                    this.pixelPos = parm1 >> 1 & 0x7f | parm2 << 7 & 0xf80;
                    if ((this.pixelPos & 0x800) != 0) {
                        this.pixelPos |= 0xfffff000;
                    }
                    pixelRow = parm2 >> 5;
                    // On the first block, the row step from the saved row is kept for position
                    // mode 3, which adds it each time.
                    if (resetPending) {
                        rowDelta = pixelRow - savedRow;
                    }
                }

                if (resetPending) {
                    this.savedFlag = this.pixelFlag;
                    this.savedPos = this.pixelPos;
                    this.savedRow = pixelRow;
                }

                break;
            }

            case 1: {
                this.pixelFlag = this.savedFlag;
                this.pixelPos = this.savedPos;
                pixelRow = this.savedRow;
                break;
            }

            // Mode 2 moves the saved column by a signed byte and mode 3 moves the saved row by
            // rowDelta. Both store the result back, so the steps accumulate across commands.
            case 2: {
                this.pixelFlag = this.savedFlag;
                this.pixelPos = this.savedPos;
                pixelRow = this.savedRow;
                this.pixelPos += reader.readByte();
                this.savedFlag = this.pixelFlag;
                this.savedPos = this.pixelPos;
                this.savedRow = pixelRow;
                break;
            }

            case 3: {
                this.pixelFlag = this.savedFlag;
                this.pixelPos = this.savedPos;
                pixelRow = this.savedRow;
                pixelRow += rowDelta;
                this.savedFlag = this.pixelFlag;
                this.savedPos = this.pixelPos;
                this.savedRow = pixelRow;
                break;
            }
            }
        }

        if (resetPending) {

            resetPending = false;
            mode = 0;
        }

        int headerLength;
        int nextLength;
        int rowLength;

        // Mode-3 entries live in the index table at 32 bytes per key, header first and data after
        // it. Example: key 4 puts the header at 128 and the data at 135.
        if ((isReference || hasFill) && (baseMode == 3)) {

            cacheOffset = (baseX << 5);

            sourceBuffer = cacheIndex;
            sourceOffset = cacheOffset + 7;
        }

        if (isReference) {

            if (baseMode == 3) {

                System.arraycopy(cacheIndex, cacheOffset, rowBuffer, 0, 7);

                // Header layout: width is 11 bits, rows 10 bits, gapX comes from byte 2 bits 5-7
                // and byte 3, and deltaY is a 12-bit signed value. The inline branch and loadRow
                // parse the same layout.
                width = rowBuffer[0] & 0xff | (rowBuffer[1] << 8) & 0x700;
                rows = (rowBuffer[1] >> 3) & 0x1f | rowBuffer[2] << 5 & 0x3e0;
                gapX = (rowBuffer[2] >> 5) & 7 | rowBuffer[3] << 3;
                deltaY = (rowBuffer[4] >> 1) & 0x7f | rowBuffer[5] << 7 & 0xf80;
                if ((deltaY & 0x800) != 0) {
                    deltaY |= 0xfffff000;
                }

            } else {

                loadRow(true);
            }

            // An explicit rowRef replaces the one in header bytes 5-6. The cached copy is updated
            // too: directly in the index table for mode 3, or by rewriting the entry through
            // flushRow otherwise.
            if (hasExtra) {
                rowRef = reader.readShort();
                rowBuffer[5] &= 0x1f;
                rowBuffer[5] |= rowRef << 5;
                rowBuffer[6] = (byte) (rowRef >> 3);

                if (baseMode == 3) {
                    cacheIndex[cacheOffset + 5] &= 0x1f;
                    cacheIndex[cacheOffset + 5] |= rowRef << 5;
                    cacheIndex[cacheOffset + 6] = (byte) (rowRef >> 3);

                } else {
                    flushRow(chunkOffset + 7);
                }
            } else {
                rowRef = (((rowBuffer[5] >> 5) & 7) | (rowBuffer[6] << 3) & 0x7f8);
            }

            // Bytes per row round the width up to whole bytes: width 10 gives 2, so 5 rows need 10
            // bytes. rowLength leaves out any bytes loadRow already made available.
            headerLength = (width - 1) / 8 + 1;
            nextLength = (headerLength * rows);
            rowLength = nextLength - chunkOffset;

        } else {

            // Six header bytes are read, or seven when hasExtra is set.
            reader.readBytes(rowBuffer, 0, (hasExtra ? 7 : 6));

            width = rowBuffer[0] & 0xff | rowBuffer[1] << 8 & 0x700;
            rows = (rowBuffer[1] >> 3) & 0x1f | rowBuffer[2] << 5 & 0x3e0;
            gapX = (rowBuffer[2] >> 5) & 7 | rowBuffer[3] << 3;
            deltaY = (rowBuffer[4] >> 1) & 0x7f | rowBuffer[5] << 7 & 0xf80;
            if ((deltaY & 0x800) != 0) {
                deltaY |= 0xfffff000;
            }

            // With fixedWidth, rowRef is the width, plus one when bit 0 of header byte 4 is set.
            // It is written into the header so that a cached copy carries it.
            if (fixedWidth) {

                rowRef = width;

                if ((rowBuffer[4] & 1) == 1) {
                    rowRef = rowRef + 1;
                }

                rowBuffer[5] &= 0x1f;
                rowBuffer[5] |= rowRef << 5;
                rowBuffer[6] = (byte) (rowRef >> 3);

            } else {
                rowRef = (((rowBuffer[5] >> 5) & 7) | (rowBuffer[6] << 3) & 0x7f8);
            }

            headerLength = (width - 1) / 8 + 1;
            nextLength = (headerLength * rows);

            rowLength = nextLength;

            // A mode-3 fill stores its header in the index entry now; its data lands right after
            // the header because sourceBuffer already points there.
            if (baseMode == 3 && hasFill) {

                System.arraycopy(rowBuffer, 0, cacheIndex, cacheOffset, 7);
            }
        }

        // A continuing block starts from the previous one: the column advances by stride when
        // stride is set, otherwise the base column advances by the previous rowRef. The row
        // restarts at the row the first block saved.
        if (imagePending) {
            // Offset previous end of block
            if (hasStride) {
                bitPos += stride;
            } else {
                basePos += lastRowRef;
            }
            this.outRow = outRowSaved;
        } else {
            // Start new plane position
            bitPos = this.pixelPos;
            this.outRow = pixelRow;

            outRowSaved = this.outRow;
            basePos = bitPos;
        }

        // In delta mode the column is the base plus this block's signed deltaY; for example, base
        // 100 and deltaY -4 give 96.
        if (hasStride == false) {

            lastRowRef = rowRef;
            bitPos = (basePos + deltaY);
        }

        // gapX shifts the starting row of each block.
        this.outRow += gapX;

        int curRowPos = this.outRow;

        if (isReference || hasFill) {

            int cachedLength = nextLength + 7;
        }

        int h;
        int bytesToRead;

        while (true) {

            // When no data is in place yet, as many whole rows as fit in 2041 bytes are read.
            // Example: 5000 bytes at 3 bytes per row reads 2040 bytes (680 rows) first, and the
            // loop fetches the rest.
            if (chunkOffset == 0) {

                // Read at most one cache slot (2048 bytes less the 7 byte header) of whole rows
                if (rowLength < 2041) {
                    chunkOffset = rowLength - (rowLength % (headerLength));
                } else {
                    chunkOffset = 2041 - (2041 % (headerLength));
                }

                bytesToRead = chunkOffset;
                rowLength -= bytesToRead;

                loadRow(false);
                h = chunkOffset / headerLength;

            } else {

                // The data is already in place from the cache, so all rows are drawn at once and
                // the loop ends.
                rowLength = 0;
                h = rows;
            }

            // Header byte 0 draws unclipped, header byte 2 draws once per rectangle with that
            // rectangle as the clip, and other values clip to the bounds set in decodeHeader.
            if (isMode0) {

                surface.drawBitmap(bitPos, this.outRow, width, h, sourceBuffer,
                    sourceOffset);

            } else if (isMode2) {

                for (int wp = 0; wp < rectCount; wp++) {
                    setClip(rectLeft[wp], rectTop[wp], rectRight[wp],
                        rectBottom[wp]);
                    surface.drawBitmapClipped(bitPos, this.outRow, width, h,
                        sourceBuffer, sourceOffset, clipRect);
                }

            } else {

                surface.drawBitmapClipped(bitPos, this.outRow, width, h, sourceBuffer,
                    sourceOffset, clipRect);
            }

            // The next chunk starts below the rows just drawn; zeroing chunkOffset makes the next
            // pass read again.
            this.outRow += h;
            chunkOffset = 0;

            if (rowLength <= 0) {
                break;
            }
        }

        // The changed area is marked on the surface only after all chunks have been drawn.
        if (isMode2) {
            for (int c = 0; c < rectCount; c++) {
                surface.invalidate(rectLeft[c], rectTop[c], rectRight[c]
                        - rectLeft[c], rectBottom[c] - rectTop[c]);
            }
        } else {
            surface.invalidate(left, top, right - left, bottom - top);
        }

        return !hasMore;
    }

    /**
     * Reads one command: headerByte selects the drawing mode (2 means a clip list), followed by
     * the flags byte, optional colours and stride, the bounds, the clip rectangles, an optional
     * clear and finally the blocks.
     */
    void decodeHeader(byte headerByte) throws IOException {

        firstPass = true;

        this.isMode2 = (headerByte == 2);

        byte flags = reader.readByte();

        // Flag bits: bit 0 clear means two colour bytes follow, 1 clears the bounds first, 2 is
        // stride, 3 is delta, 4 is fixed width, 5 is short bounds, and 6-7 give the position mode.
        hasStride = (flags & 0x04) != 0;
        this.hasMask = this.hasDelta = ((flags & 0x08) != 0);
        fixedWidth = (flags & 0x10) != 0;
        this.mode = (byte) ((flags >> 6) & 3);

        if ((flags & 0x01) == 0) {
            surface.setForeground(reader.readByte());
            surface.setBackground(reader.readByte());
        }

        // Stride is read only when delta is off; otherwise it keeps its last value, which starts
        // at 8.
        if (hasStride && hasMask == false) {

            stride = reader.readShort() & 0xffff;
        }

        // With bit 5 set, only a byte added to the previous right edge is read, and the other
        // edges keep their previous values.
        if ((flags & 0x20) != 0) {

            right += reader.readByte();

        } else {

            // Full bounds: applyMode unpacks the position and size, and adding 1 makes a coded
            // size of 0 span one pixel.
            int count = reader.readInt();
            int value = readValue(count);

            applyMode(count, value);
            right += 1;
            bottom += 1;
        }

        if (isMode2) {

            int cx = 0;
            int cy = 0;
            int right = 0;
            int bottom = 0;
            boolean delta = false;

            // Up to 255 rectangles are read, matching the array sizes. The low 2 bits of each
            // leading short pick a format: 0 packs four small signed fields into the short, 1 and
            // 2 add a byte, and 3 adds a 32-bit value.
            rectCount = reader.readByte() & 0xff;

            for (int wp = 0; wp < rectCount; wp++) {

                int value = reader.readShort();

                switch (value & 0x03) {

                case 0: {

                    // A field is sign-extended by setting its high bits when its top bit is set;
                    // for example, value 0x003C gives cx = 15, which becomes -1.
                    cx = (value >> 2) & 0xf;
                    if ((cx & 0x8) != 0) {
                        cx |= 0xfffffff0;
                    }

                    cy = (value >> 6) & 0x7;
                    if ((cy & 0x4) != 0) {
                        cy |= 0xfffffff8;
                    }

                    right = (value >> 9) & 0xf;
                    if ((right & 0x8) != 0) {
                        right |= 0xfffffff0;
                    }
                    bottom = (value >> 13) & 0x7;
                    if ((bottom & 0x4) != 0) {
                        bottom |= 0xfffffff8;
                    }
                    delta = false;
                    break;
                }

                case 1: {

                    int cx2 = reader.readByte();
                    cx = (value >> 2) & 0x3f;
                    if ((cx & 0x20) != 0) {
                        cx |= 0xffffffc0;
                    }

                    cy = (value >> 8) & 0x1f;
                    if ((cy & 0x10) != 0) {
                        cy |= 0xffffffe0;
                    }

                    right = ((value >> 13) & 0x7) | ((cx2 << 3) & 0x38);
                    if ((right & 0x20) != 0) {
                        right |= 0xffffffc0;
                    }
                    bottom = ((cx2 >> 3) & 0x1f);
                    if ((bottom & 0x10) != 0) {
                        bottom |= 0xffffffe0;
                    }
                    delta = false;
                    break;
                }

                // Format 2 moves only horizontally: cx is the gap after the previous rectangle's
                // right edge, and right is the width.
                case 2: {

                    int cx2 = reader.readByte();
                    cx = (value >> 2) & 0x7ff;
                    if ((cx & 0x400) != 0) {
                        cx |= 0xfffff800;
                    }

                    cy = 0;

                    right = ((value >> 13) & 0x7) | ((cx2 << 3) & 0x7f8);
                    if ((right & 0x400) != 0) {
                        right |= 0xfffff800;
                    }

                    bottom = 0;
                    delta = true;
                    break;
                }

                case 3: {

                    int bl = reader.readInt32();
                    cx = (value >> 2) & 0xfff;
                    if ((cx & 0x800) != 0) {
                        cx |= 0xfffff000;
                    }

                    cy = ((value >> 14) & 3) | (bl << 2) & 0x7fc;
                    if ((cy & 0x400) != 0) {
                        cy |= 0xfffff800;
                    }

                    right = (bl >> 9) & 0xfff;
                    if ((right & 0x800) != 0) {
                        right |= 0xfffff000;
                    }
                    bottom = (bl >> 21) & 0x7ff;
                    if ((bottom & 0x400) != 0) {
                        bottom |= 0xfffff800;
                    }
                    delta = false;
                    break;

                }
                }

                // The first rectangle is absolute; each later one is given as offsets from the
                // previous rectangle's edges.
                if (wp == 0) {

                    rectLeft[wp] = cx;
                    rectTop[wp] = cy;

                    rectRight[wp] = right;
                    rectBottom[wp] = bottom;

                } else {

                    if (delta) {
                        rectLeft[wp] = rectRight[wp - 1] + cx;
                        rectRight[wp] = rectLeft[wp] + right;
                    } else {
                        rectLeft[wp] = rectLeft[wp - 1] + cx;
                        rectRight[wp] = rectRight[wp - 1] + right;
                    }

                    rectTop[wp] = rectTop[wp - 1] + cy;
                    rectBottom[wp] = rectBottom[wp - 1] + bottom;
                }
            }
        }

        isMode1 = (headerByte == 1);
        isMode0 = (headerByte == 0);

        // In mode 2, the clear fills the intersection of the bounds with each clip rectangle.
        if (((flags & 0x2) != 0))
        {
            surface.beginClear();
            if (isMode2) {
                for (int wp = 0; wp < rectCount; wp++) {
                    setClip(rectLeft[wp], rectTop[wp], rectRight[wp],
                        rectBottom[wp]);
                    dirtyRect
                            .setBounds(left, top, right - left, bottom - top);
                    drawClipped(dirtyRect);
                }
            } else {
                surface.fillRect(left, top, right - left, bottom
                        - top);
            }
        }

        // Mode 1 clips to the command bounds, and clipRect keeps that clip for the blocks below.
        if (!isMode0 && !isMode2) {
            setClip(left, top, right, bottom);
        }

        // firstPass is true only for the first decodeBlock call, which makes that block read the
        // position mode and reset the saved position.
        boolean repeat;
        do {
            repeat = decodeBlock();
            firstPass = false;
        } while (repeat);
    }

    /**
     * Makes the block's bytes available at sourceBuffer and sourceOffset and sets chunkOffset to
     * their count. A reference looks up the cached entry, unless in mode 3, which decodeBlock has
     * already pointed at, and may parse its header. Otherwise chunkOffset bytes are read inline
     * and, for fills, stored in the cache.
     */
    public void loadRow(boolean parse) throws IOException {
        int cs = 0;
        // Is cache reference?

        if (isReference) {

            if (baseMode != 3) {

                switch (baseMode) {

                case 0: {
                    // Upper length limit for each mode, matching the 2048-, 512- and 128-byte
                    // spacing of cache positions. lookupRun overwrites it with the stored length
                    // for modes 0 and 1 and leaves it unchanged for mode 2.
                    chunkLength[0] = 2048;
                    break;
                }

                case 1: {
                    chunkLength[0] = 512;
                    break;
                }

                case 2: {
                    chunkLength[0] = 128;
                    break;
                }
                }

                cs = cache.lookupRun(baseX, baseMode, chunkLength, 0);
                sourceBuffer = cachePixels;
                sourceOffset = cs + 7;

                // Load row header (position for data is after header)
                System.arraycopy(cachePixels, cs, rowBuffer, 0, 7);
            }

            if (parse) {

                width = rowBuffer[0] & 0xff | rowBuffer[1] << 8 & 0x700;
                rows = (rowBuffer[1] >> 3) & 0x1f | rowBuffer[2] << 5 & 0x3e0;
                gapX = (rowBuffer[2] >> 5) & 7 | rowBuffer[3] << 3;
                deltaY = (rowBuffer[4] >> 1 & 0x7f) | rowBuffer[5] << 7 & 0xf80;
                if ((deltaY & 0x800) != 0) {
                    deltaY |= 0xfffff000;
                }
            }

            switch (baseMode) {
            case 0:
            case 1:

                // Modes 0 and 1 use the stored length less the 7-byte header. Modes 2 and 3
                // recompute the length from width and rows, with the same rounding as decodeBlock.
                chunkOffset = (chunkLength[0] - 7);
                break;

            case 2:
            case 3:

                int headerLength = (((width - 1) & ~7) >> 3) + 1;
                chunkOffset = (headerLength * rows);
                break;
            }

        } else {
            // Read immediate
            reader.readBytes(sourceBuffer, sourceOffset, chunkOffset);

            // The entry size counts the 7-byte header that flushRow writes in front of the data.
            chunkLength[0] = chunkOffset + 7;

            if (hasFill && baseMode != 3) {
                flushRow(chunkLength[0]);
            }
        }
    }

    /**
     * Fills a series of rectangles until an int arrives with bit 0 clear; each int packs a
     * position and a precision code that says how many bytes of size follow.
     */
    void decodeRuns() throws IOException {

        boolean moreBlocks;

        do {

            int count = reader.readInt();
            moreBlocks = (count & 0x01) == 1;

            // Bits 1-2 hold the value precision, bit 0 the continuation flag
            int code = count & 0xfffff8 | (count & 6) >>> 1;

            // Example: count 0x0D continues because bit 0 is set. Bits 1-2 (value 2) move down to
            // bits 0-1 and bits 3 and up stay, giving code 10, so a short is read, applyMode case
            // 2 applies and left = 1.
            int value = readValue(code);

            applyMode(code, value);
            right += 1;
            bottom += 1;

            // Rectangles with zero width or height are skipped.
            if (left < right && top < bottom) {
                surface.beginFill();
                if (isMode2) {
                    for (int wp = 0; wp < rectCount; wp++) {
                        setClip(rectLeft[wp], rectTop[wp], rectRight[wp],
                            rectBottom[wp]);
                        dirtyRect.setBounds(left, top, right - left,
                            bottom
                                                                     - top);
                        drawClipped(dirtyRect);
                    }
                } else {
                    surface.fillRect(left, top, right - left, bottom - top);
                }
            }
        } while (moreBlocks);
    }

    /**
     * Reads the size value in 0, 1, 2 or 4 bytes according to the low three bits of count; codes
     * 4-7 read a short.
     */
    private int readValue(int count) throws IOException {
        switch (count & 7) {
        case 1: // Parameter precision 1

            return reader.readByte();

        case 2: // Parameter precision 2

            return reader.readShort();

        case 3: // Parameter precision 3

            return reader.readInt();

        case 0: // Parameter precision 0

            return 0;

        default:

            return reader.readShort();
        }
    }

    /**
     * The low three bits choose how value splits into width and height. Codes 1 and 4 set only the
     * width and code 0 sets neither, so the other fields keep their values from the previous call.
     * Left is count bits 3-13 and top is bits 14-23.
     */
    private void applyMode(int count, int value) {
        switch (count & 7) {
        case 1:

            codeWidth = (value & 0xff);
            break;

        case 2:

            codeWidth = (value & 0x7ff);
            codeHeight = ((value >> 11) & 0x1f);
            break;

        case 3:

            codeWidth = (value & 0x7ff);
            codeHeight = ((value >> 11) & 0x3ff);
            break;

        case 4:

            this.codeWidth = (value & 0xffff);
            break;

        case 5:

            codeWidth = value & 0x03ff;
            codeHeight = (value >> 10) & 0x3f;
            break;

        case 6:

            this.codeWidth = value & 0x1ff;
            this.codeHeight = value >> 9 & 0x7f;
            break;

        case 7:

            this.codeWidth = value & 0xff;
            this.codeHeight = value >> 8 & 0xff;
            break;
        }

        left = (count >> 3) & (2048 - 1);
        top = (count >> 14 & (1024 - 1));
        right = left + codeWidth;
        bottom = top + codeHeight;
    }

    void setClip(int left, int top, int right, int bottom) {
        clipRect.setBounds(left, top, right - left, bottom - top);
    }

    /**
     * Fills the intersection of blit with clipRect.
     */
    void drawClipped(Rectangle blit) {
        int x1 = Math.max(clipRect.x, blit.x);
        int x2 = Math.min(clipRect.x + clipRect.width, blit.x + blit.width);
        int y1 = Math.max(clipRect.y, blit.y);
        int y2 = Math.min(clipRect.y + clipRect.height, blit.y
                + blit.height);
        surface.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    private ThinWireDecoder reader;
    private BitmapCache cache;
    private byte[] cachePixels;
    private byte[] cacheIndex;

    private boolean isRaw;
    private boolean isLast;

    private boolean hasStride;
    private boolean hasDelta;
    private boolean hasMask;
    private boolean fixedWidth;
    private boolean prevFlag;

    private byte mode;
    private int stride = 8;

    private boolean firstPass;

    private int left;
    private int top;
    private int right;
    private int bottom;

    private boolean isMode1;
    private boolean isMode0;
    private boolean isMode2;

    /**
     * The current 7-byte row header, holding width, rows, gapX, deltaY and rowRef packed in the
     * layout parsed by decodeBlock.
     */
    private byte[] rowBuffer = new byte[7];

    private boolean hasMore;
    private boolean isReference;
    private boolean hasFill;
    private boolean hasExtra;

    private int baseX;
    private int baseMode;
    private int width;
    private int rows;

    private int gapX;
    private int deltaY;
    private int rowRef;

    private byte[] sourceBuffer;
    private int sourceOffset;
    private int chunkOffset;

    private int[] recentOffsets = new int[128];

    private int rectCount;
    private int[] rectLeft = new int[255];
    private int[] rectTop = new int[255];
    private int[] rectRight = new int[255];
    private int[] rectBottom = new int[255];

    /**
     * bufferB is the same array as bufferA; inline data starts at offset 7 so that a header fits
     * in front of it.
     */
    private byte[] bufferA = new byte[8192];
    private byte[] bufferB = bufferA;
    private int bufferPos = 7;

    /**
     * Key and mode for each 7-bit slot, written by mode-0 blocks that have control bit 5 set.
     */
    private int[] cacheOffsets = new int[128];
    private int[] cacheModes = new int[128];

    private Rectangle dirtyRect = new Rectangle();
    private Rectangle tempRect = new Rectangle();
    private Rectangle clipRect = new Rectangle(0, 0, 1280, 1024);

    private Point origin = new Point();

    private boolean pixelFlag;
    private int pixelPos;
    private int pixelRow;

    /**
     * Position saved by the first block of a command and reused by later commands through position
     * modes 1-3.
     */
    private boolean savedFlag = false;
    private int savedPos = 0;
    private int savedRow = 0;
    private int rowDelta = 0;
    /**
     * bitPos and outRow are the column and row of the block being drawn; basePos, lastRowRef and
     * outRowSaved let stride and delta blocks continue from the previous block.
     */
    private int bitPos = 0;
    private int lastRowRef = 0;
    private int basePos = 0;
    private int outRow = 0;
    private int outRowSaved = 0;

    private boolean resetPending = false;
    /**
     * A one-element array, so that lookupRun can hand back a length as an out parameter.
     */
    private int[] chunkLength = new int[1];

    private int codeWidth = 275;
    private int codeHeight = 16;
}
