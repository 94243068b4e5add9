/*
 * Hosts one editable line of text inside a remote window. It decodes command packets that set
 * bounds, colours, tab stops, content, attribute runs, blank cells and a caret bitmap, and it
 * echoes keystrokes and clicks locally by measuring and repainting the line. Two TextLine buffers
 * are kept: while the inherited pending flag is set, commands write to pendingBuffer and
 * commitPending later copies it into currentBuffer. While pending is clear, each edit is mirrored
 * into pendingBuffer. Buffer changes run while synchronized on this object. Local editing
 * continues only while active2 is true, and many paths clear it to hand control back.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.util.PacketWriter;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Most of its geometry comes from the superclass fields. In this class imageY acts as the left x
 * of the text area and imageX as its top y, and measurement and drawing are laid out on that
 * basis.
 */
class TextHost extends ZLRenderer {
    /**
     * The first byte of each packet is a command code that dispatchCommand switches on; each
     * handler reads its payload from the byte after it.
     */
    private static final int CMD_SET_WINDOW = 1;
    private static final int CMD_RESET = 2;
    private static final int CMD_CLIP = 3;
    private static final int CMD_MAPPING = 4;
    private static final int CMD_CURSOR = 5;
    private static final int CMD_INSERT = 6;
    private static final int CMD_SCROLL = 7;
    private static final int CMD_TABS = 8;
    private static final int CMD_CELLS = 9;
    private static final int CMD_GLYPHS = 10;
    private static final int CMD_CLEAR = 11;
    private static final int CMD_IDLE = 12;
    private static final int CMD_BITMAP = 13;

    /**
     * These bit masks are tested against different words: the cursor-packet flags kept in
     * spanLength (1 reload content, 2 Enter splits the line, 4 centred, 8 right-aligned, 16 set
     * the fill char) and the key modifiers in sendChar (1 shift, 2 extend, 4 read-only).
     */
    private static final int FLAG_1 = 0x01;

    private static final int FLAG_2 = 0x02;

    private static final int FLAG_4 = 0x04;

    private static final int FLAG_8 = 0x08;

    private static final int FLAG_16 = 0x10;

    private static final int FLAG_32 = 0x20;

    private static final int FLAG_64 = 0x40;

    static final int FLAG_128 = 0x80;

    static final int FLAG_256 = 0x100;

    static final int FLAG_512 = 0x200;

    /**
     * MODE_1 and MODE_0 are values passed to switchBuffer: MODE_0 splits through split(), and any
     * other value goes through splitAtWrap().
     */
    private static final int MODE_1 = 0x01;

    private static final int MODE_0 = 0x00;

    private static final int MODE_A = 0x01;

    /**
     * When displayMode equals this value, drawCaret paints the bitmap images from
     * buildCursorImages and getCaretX shifts by half the bitmap width.
     */
    private static final int MODE_B = 0x02;

    /**
     * Set by setWindow and compared only against MODE_B.
     */
    private int displayMode = MODE_0;

    private int originX2;

    private int originY2;

    /**
     * Read in readBounds; a value of 1 makes bindFont rebind the style font even after one is set.
     */
    int selectMode;

    /**
     * Set by readTabStops; CURSOR_FLAG_1 and CURSOR_FLAG_4 decide whether the Tab key is handled
     * locally.
     */
    private byte cursorFlags;
    private static final byte CURSOR_FLAG_1 = 1;
    private static final byte CURSOR_FLAG_2 = 2;
    private static final byte CURSOR_FLAG_4 = 4;

    /**
     * The line shown and edited locally. It is created in readBounds, so methods that touch it
     * need that call first.
     */
    private TextLine currentBuffer;

    /**
     * Receives command updates while pending is set and becomes the source for commitPending.
     */
    private TextLine pendingBuffer;

    /**
     * Offsets from tabOffset. nextTabStop scans them in order and takes the first one greater than
     * x, which needs them to be ascending.
     */
    private int[] tabStops = new int[0];

    /**
     * Spacing used beyond the last explicit stop. If it is zero, nextTabStop throws
     * ArithmeticException once x passes the explicit stops.
     */
    private int tabInterval;

    private int tabOffset;

    /**
     * The caret image with set bits in the text colour; cursorImageOff draws the same shape in the
     * background colour.
     */
    Image cursorImageOn;

    Image cursorImageOff;

    /**
     * The number of columns between the leftmost and rightmost set bits of the caret bitmap.
     */
    int bitmapWidth;

    /**
     * A font bound while pending is set; commitPending applies it to currentBuffer and then clears
     * it.
     */
    private TextRun pendingFont;

    boolean shiftDown = false;

    boolean extendSelect = false;

    boolean readOnly = false;

    /**
     * The horizontal centre of a centred line, fixed by computeEdge.
     */
    private int anchorX;

    /**
     * The right bound and leftEdge the left bound of the editable span; computeEdge sets both, and
     * canFit and lineStartX read them.
     */
    private int rightEdge;

    private int leftEdge;

    /**
     * bindFont fills fontWidth with the ascent and fontHeight with the descent.
     */
    private int fontWidth;

    private int fontHeight;

    TextHost(ZLVirtualDriver session, int zlHandle) {
        super(session, zlHandle);
    }

    /**
     * After the superclass record come two ints, a clip rectangle given as four corner ints and a
     * short selectMode. For example, corners (10,20) and (110,40) give an image area 100 wide and
     * 20 high.
     */
    int readBounds(byte[] data, int offset) {
        offset = super.readBounds(data, offset);
        originX2 = PacketWriter.readInt(data, offset);
        offset += 4;
        originY2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
        selectMode = PacketWriter.readShort(data, offset);
        offset += 2;
        // The origin is taken from the driver's window rectangle only when the driver knows the
        // window; otherwise the existing origin is kept.
        Rectangle rect = driver.getWindowRect(windowId);
        if (rect != null) {
            setOrigin(rect.x, rect.y);
        }
        // Both buffers are replaced, so any earlier content is dropped each time bounds are read.
        currentBuffer = new TextLine("Current", this, true);
        pendingBuffer = new TextLine("Pending", this, false);
        return offset;
    }

    /**
     * The command byte is consumed here, so each handler starts on its payload. Unknown codes
     * return false; every known code returns true.
     */
    boolean dispatchCommand(byte[] data, int offset) {
        switch (data[offset++]) {
            case CMD_SET_WINDOW:
                setWindow(data, offset);
                break;

            case CMD_RESET:
                hideCaret();
                break;

            case CMD_CLIP:
                setClipRect(data, offset);
                break;

            case CMD_MAPPING:
                drawMapping(data, offset);
                break;

            case CMD_CURSOR:
                updateCursor(data, offset);
                break;

            case CMD_INSERT:
                insertChar(data, offset);
                break;

            case CMD_SCROLL:
                scrollLines(data, offset);
                break;

            case CMD_TABS:
                readTabStops(data, offset);
                break;

            case CMD_CELLS:
                addCells(data, offset);
                break;

            case CMD_GLYPHS:
                addGlyphRuns(data, offset);
                break;

            case CMD_CLEAR:
                clearFocus();
                break;

            case CMD_IDLE:
                startTimers();
                break;

            case CMD_BITMAP:
                buildCursorImages(data, offset);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * The payload is four corner ints and then a display-mode int; the corners become x, y, width
     * and height for the pending bounds.
     */
    private void setWindow(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        displayMode = PacketWriter.readInt(data, offset);
        offset += 4;
        setPendingBounds(x1, y1, x2 - x1, y2 - y1, true);
    }

    /**
     * The payload is four corner ints, converted to width and height the same way readBounds does.
     */
    private void setClipRect(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * The four ints are colours, not coordinates. The first sets text, the second background, the
     * third cursor and the fourth highlight. The last two ints are skipped.
     */
    private void drawMapping(byte[] data, int offset) {
        int x1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y1 = PacketWriter.readInt(data, offset);
        offset += 4;
        int x2 = PacketWriter.readInt(data, offset);
        offset += 4;
        int y2 = PacketWriter.readInt(data, offset);
        offset += 4;
        PacketWriter.readInt(data, offset);
        offset += 4;
        PacketWriter.readInt(data, offset);
        offset += 4;
        setTextColor(toColor(x1));
        setCursorColor(toColor(x2));
        setBackColor(toColor(y1));
        setHighlightColor(toColor(y2));
    }

    /**
     * The fields are an int of flags, then unsigned shorts: glyph count, one skipped, selection
     * start and end, fill char, three skipped, and the byte offset of the UTF-16 text.
     */
    private void updateCursor(byte[] data, int offset) {
        int flags = PacketWriter.readInt(data, offset);
        offset += 4;
        int glyphCount = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int startChar = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int endChar = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        char quoteChar = (char) PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int glyphOffset = PacketWriter.readUnsignedShort(data, offset);

        synchronized (this) {
            TextLine buffer = activeBuffer();
            // The whole flag word is stored, so the alignment and Enter bits checked later by
            // sendChar, computeEdge and lineStartX come from this packet.
            buffer.spanLength = flags;
            // The fill char goes into both buffers at once, whichever one is active.
            if ((flags & FLAG_16) != 0x00) {
                currentBuffer.fillChar = quoteChar;
                pendingBuffer.fillChar = quoteChar;
            }
            // Content is replaced only when bit 1 is set. The byte length is glyphCount * 2
            // because each char is two bytes, and a count of zero empties the line.
            if ((flags & FLAG_1) != 0x00) {
                if (glyphCount > 0) {
                    buffer.load(data, glyphOffset, glyphCount * 2, style);
                } else {
                    buffer.clear();
                }
            }
            buffer.setCursorFromHit(startChar, endChar, flags, currentBuffer);

            // Outside a pending phase the pending buffer is overwritten with the current one, so a
            // later commitPending starts from the same text.
            if (!pending) {
                pendingBuffer.copyFrom(currentBuffer);
            }
        }
    }

    private void addGlyphRuns(byte[] data, int offset) {
        // The header is a count byte, one skipped byte and an unsigned-short offset to the run
        // records.
        int count = PacketWriter.readByte(data, offset);
        offset++;
        offset++;
        int runOffset = PacketWriter.readUnsignedShort(data, offset);
        synchronized (this) {
            TextLine buffer = activeBuffer();
            for (int i = 0; i < count; i++) {
                // Each record is a font record of getFontRecordSize() bytes followed by 16 bytes:
                // foreground int, background int, a skipped short, start and end shorts, and two
                // padding bytes.
                TextRun font = driver.readFont(right, data, runOffset);
                runOffset += driver.getFontRecordSize();
                int x1 = PacketWriter.readInt(data, runOffset);
                runOffset += 4;
                int x2 = PacketWriter.readInt(data, runOffset);
                runOffset += 4;
                PacketWriter.readShort(data, runOffset);
                runOffset += 2;
                short startChar = PacketWriter.readShort(data, runOffset);
                runOffset += 2;
                short endChar = PacketWriter.readShort(data, runOffset);
                runOffset += 2;
                runOffset += 2;
                TextAttribute entry = new TextAttribute(style);
                entry.foreground = toColor(x1);
                entry.background = toColor(x2);
                entry.font = font;
                int glyphCount = buffer.length();
                // Indices are clamped to the buffer. For example, start -3 and end 100 on a 5-cell
                // line colour cells 0 to 4, and a run with start greater than end changes nothing.
                int firstIndex = Math.max(startChar, 0);
                int lastIndex = Math.min(endChar, glyphCount - 1);
                for (int j = firstIndex; j <= lastIndex; j++) {
                    buffer.cells[j].setAttribute(entry);
                    // The same indices are written into pendingBuffer, which needs it to have at
                    // least as many cells as the current one, as the mirroring elsewhere keeps it.
                    if (!pending) {
                        pendingBuffer.cells[j].setAttribute(entry);
                    }
                }
            }
            // Recomputed once after all runs rather than per cell.
            buffer.recomputeWithSelection();
        }
    }

    private void clearFocus() {
        // With active2 false, prepareEdit returns false, so keys and clicks are no longer echoed
        // locally.
        active2 = false;
    }

    /**
     * The header is count, offset of the stop list, interval and tab offset as unsigned shorts,
     * then one byte of cursorFlags.
     */
    void readTabStops(byte[] data, int offset) {
        int count = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int stopsOffset = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        tabInterval = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        tabOffset = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        cursorFlags = data[offset++];
        // The stops live at their own absolute offset rather than after the header.
        offset = stopsOffset;

        // The old array is replaced outright; a count of zero leaves only the interval rule.
        tabStops = new int[count];
        for (int i = 0; i < count; i++) {
            tabStops[i] = PacketWriter.readShort(data, offset);
            offset += 2;
        }
    }

    /**
     * The header is a count byte, one skipped byte and a signed-short offset to 9-byte records:
     * int index, width, size and a flag byte.
     */
    private void addCells(byte[] data, int offset) {
        int count = PacketWriter.readByte(data, offset);
        offset++;
        offset++;
        int cellOffset = PacketWriter.readShort(data, offset);
        synchronized (this) {
            TextLine buffer = activeBuffer();
            for (int i = 0; i < count; i++) {
                int index = PacketWriter.readInt(data, cellOffset);
                cellOffset += 4;
                int width = PacketWriter.readUnsignedShort(data, cellOffset);
                cellOffset += 2;
                int size = PacketWriter.readUnsignedShort(data, cellOffset);
                cellOffset += 2;
                // Bit 0 clear in the flag byte sets reversed, and bit 0 set clears it.
                boolean reversed = (data[cellOffset++] & 1) == 0;
                BlankCell blank = new BlankCell(width, size, reversed);
                // Cells go only into the active buffer and are not mirrored to pendingBuffer here.
                buffer.insertAt(index, blank, true);
            }
        }
    }

    /**
     * The payload is char, cursor position, 14 skipped bytes and an overwrite byte, where any
     * non-zero value means overwrite.
     */
    private void insertChar(byte[] data, int offset) {
        char keyChar = (char) PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int cursor = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readInt(data, offset);
        offset += 4;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readShort(data, offset);
        offset += 2;
        PacketWriter.readShort(data, offset);
        offset += 2;
        boolean overwrite = data[offset++] != 0;
        synchronized (this) {
            TextLine buffer = activeBuffer();
            // The cursor is placed first so the insertion takes the attribute in effect at that
            // position.
            buffer.setCursor(cursor);
            TextAttribute attribute = buffer.currentAttribute();
            buffer.insert(new CharCell(keyChar, attribute), overwrite);
            if (!pending) {
                pendingBuffer.copyFrom(currentBuffer);
            }
        }
    }

    /**
     * Only the unsigned short after the leading int is used; the other fields are skipped.
     */
    private void scrollLines(byte[] data, int offset) {
        PacketWriter.readInt(data, offset);
        offset += 4;
        int startChar = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        synchronized (this) {
            TextLine buffer = activeBuffer();
            // The cursor goes one past startChar and deleteWordBack runs from there without
            // extending the selection. For example, startChar 4 deletes backwards from position 5.
            buffer.setCursor(startChar + 1);
            buffer.deleteWordBack(false);
            if (!pending) {
                pendingBuffer.copyFrom(currentBuffer);
            }
        }
    }

    /**
     * The header is width, height and a skipped short. Then come height rows of one 32-bit int
     * each, so a row holds at most 32 pixels.
     */
    private void buildCursorImages(byte[] data, int offset) {
        int width = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        int height = PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        PacketWriter.readUnsignedShort(data, offset);
        offset += 2;
        byte[] pixels = new byte[width * height];
        int minX = width;
        int maxX = 0;
        // Rows arrive bottom-first, so the first int fills row height - 1.
        for (int y = height - 1; y >= 0; y--) {
            int row = PacketWriter.readInt(data, offset);
            offset += 4;
            int position = 32 - width;
            for (int x = 0; x < width; x++) {
                // Integer.MIN_VALUE >>> position selects bit width-1-x, so pixel x reads the low
                // width bits from the high end. With width 8, x 0 reads 0x80 and x 7 reads 0x01.
                int value = row & (Integer.MIN_VALUE >>> position);
                if (value != 0) {
                    pixels[y * width + x] = 0;
                    // The tracked value 32 - position equals width - x. For width 8 with columns 2
                    // to 5 set, the values run 6 to 3, so bitmapWidth is 6 + 1 - 3 = 4. With no
                    // set bits, bitmapWidth comes out as 1 - width.
                    minX = Math.min(minX, 32 - position);
                    maxX = Math.max(maxX, 32 - position);
                } else {
                    // Index 1 is the transparent index of both colour models, so clear bits leave
                    // the surface underneath unchanged.
                    pixels[y * width + x] = 1;
                }
                position++;
            }
        }
        bitmapWidth = maxX + 1 - minX;
        byte[] reds = new byte[2];
        byte[] greens = new byte[2];
        byte[] blues = new byte[2];
        Color onColor = getTextColor();
        Color offColor = getBackColor();
        reds[0] = (byte) onColor.getRed();
        greens[0] = (byte) onColor.getGreen();
        blues[0] = (byte) onColor.getBlue();
        // Entry 1 only needs to exist because it is transparent; it is set one step away from
        // entry 0 in each channel.
        reds[1] = (byte) (reds[0] + 1);
        greens[1] = (byte) (greens[0] + 1);
        blues[1] = (byte) (blues[0] + 1);
        IndexColorModel colorModel = new IndexColorModel(8, 2, reds, greens, blues, 1);
        // Both images share the same pixel array and differ only in the colour of index 0: text
        // colour for on, background colour for off.
        MemoryImageSource source = new MemoryImageSource(width, height, colorModel, pixels, 0, width);
        cursorImageOn = Toolkit.getDefaultToolkit().createImage(source);

        reds[0] = (byte) offColor.getRed();
        greens[0] = (byte) offColor.getGreen();
        blues[0] = (byte) offColor.getBlue();
        reds[1] = (byte) (reds[0] + 1);
        greens[1] = (byte) (greens[0] + 1);
        blues[1] = (byte) (blues[0] + 1);
        colorModel = new IndexColorModel(8, 2, reds, greens, blues, 1);
        source = new MemoryImageSource(width, height, colorModel, pixels, 0, width);
        cursorImageOff = Toolkit.getDefaultToolkit().createImage(source);
    }

    protected synchronized void drawCaret(boolean show) {
        // Nothing is drawn while clipped.
        if (clipped) {
            return;
        }
        if (displayMode != MODE_B) {
            super.drawCaret(show);
        } else {
            Surface g = uiWindow.getSurface();
            // The image's top-left is the caret position offset by the window origin, and the
            // flush pushes it out right away.
            g.drawImage(show ? cursorImageOn : cursorImageOff, this.originX + caretX, originY + caretY);
            g.flush();
        }
    }

    protected int getCaretX() {
        // In bitmap mode the x is moved to the bitmap's middle. For example, caretX 40 with
        // bitmapWidth 4 gives 42.
        return (displayMode != MODE_B) ? caretX : caretX + (bitmapWidth / 2);
    }

    private TextLine activeBuffer() {
        return pending ? pendingBuffer : currentBuffer;
    }

    void commitPending() {
        // The superclass runs first. The pending text then replaces the current text, a deferred
        // font is applied, and the layout is recomputed.
        super.commitPending();
        currentBuffer.copyFrom(pendingBuffer);
        if (pendingFont != null) {
            currentBuffer.setFont(pendingFont);
            pendingFont = null;
        }
        currentBuffer.recomputeWithSelection();
    }

    int getSessionId() {
        return 0;
    }

    synchronized void sendChar(int modifiers, int vkey, char keyChar, int flags) {
        // The three low modifier bits are kept in fields so the cursor-movement calls below and
        // prepareEdit can read them.
        this.shiftDown = (modifiers & FLAG_1) != 0;
        this.extendSelect = (modifiers & FLAG_2) != 0;
        this.readOnly = (modifiers & FLAG_4) != 0;
        // prepareEdit runs before the key is passed to super.sendChar, so it is forwarded whether
        // or not a local echo follows.
        boolean fontChanged = prepareEdit();

        super.sendChar(modifiers, vkey, keyChar, flags);

        if (!fontChanged) {
            return;
        }
        TextLine buffer = currentBuffer;
        switch (vkey) {
            case KeyEvent.VK_TAB:
                // Either cursor flag can hand Tab back by clearing active2: CURSOR_FLAG_1 always
                // does, and CURSOR_FLAG_4 does unless extendSelect is set.
                if ((cursorFlags & CURSOR_FLAG_1) != 0) {
                    active2 = false;
                    break;
                }
                if ((cursorFlags & CURSOR_FLAG_4) != 0 && !extendSelect) {
                    active2 = false;
                    break;
                }
                // The target stop is taken from the caret before the tab cell is inserted, and the
                // caret then jumps straight to it.
                int tabCaretX = this.nextTabStop(caretX);
                TextAttribute attribute = buffer.currentAttribute();
                buffer.insert(new CharCell('\t', attribute), false);
                measureLine(buffer);
                setCaretBounds(tabCaretX, caretY, caretWidth, caretHeight, true);
                drawLine(buffer);
                break;

            case KeyEvent.VK_ENTER:
                // Bit 2 of the cursor flags allows a local line split; without it, Enter ends
                // local editing.
                if ((buffer.spanLength & FLAG_2) != 0x00) {
                    switchBuffer(MODE_0);
                } else {
                    active2 = false;
                }
                break;

            case KeyEvent.VK_BACK_SPACE:
                // Backspace at position 0 has nothing to delete locally, so editing is handed
                // back.
                if (buffer.getCursor() == 0) {
                    active2 = false;
                    break;
                }
                buffer.deleteWordBack(extendSelect);
                placeCursor(buffer);
                break;

            case KeyEvent.VK_LEFT:
                // The movement result is assigned to active2, so a move that fails also ends local
                // editing.
                if (active2 = buffer.moveBackWord(shiftDown, extendSelect)) {
                    placeCursor(buffer);
                }
                break;

            case KeyEvent.VK_RIGHT:
                if (active2 = buffer.moveForwardWord(shiftDown, extendSelect)) {
                    placeCursor(buffer);
                }
                break;

            case KeyEvent.VK_END:
                if (active2 = buffer.moveEnd(shiftDown, extendSelect)) {
                    placeCursor(buffer);
                }
                break;

            case KeyEvent.VK_HOME:
                if (active2 = buffer.moveStart(shiftDown, extendSelect)) {
                    placeCursor(buffer);
                }
                break;

            // Vertical and paging keys cannot be handled on a single line, so editing is handed
            // back.
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                active2 = false;
                break;

            // Lock and modifier keys change nothing and leave editing active.
            case KeyEvent.VK_CAPS_LOCK:
            case KeyEvent.VK_SHIFT:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_NUM_LOCK:
                break;

            // Delete at the end of the line has nothing to remove, so editing is handed back.
            case KeyEvent.VK_DELETE:
                if (buffer.getCursor() == buffer.length()) {
                    active2 = false;
                    break;
                }
                buffer.deleteWordForward(extendSelect);
                placeCursor(buffer);
                break;

            default:
                // NUL, the maximum char and control chars end local editing. Printable chars leave
                // it active; onKeyEvent inserts them.
                if (PlatformInfo.isNullOrMaxChar(keyChar) || Character.isISOControl(keyChar)) {
                    active2 = false;
                }
        }
    }

    synchronized void onKeyEvent(int vKey, char keyChar, int modifiers) {
        if (!prepareEdit()) {
            return;
        }
        TextLine buffer = currentBuffer;

        // Control chars are ignored here; sendChar decides their effect.
        if (!Character.isISOControl(keyChar)) {
            TextAttribute attribute = buffer.currentAttribute();
            CharCell cell = new CharCell(keyChar, attribute);
            // If the char fits, it is inserted, the line is re-measured, redrawn, and the caret is
            // moved to the new cursor x.
            if (canFit(buffer, cell)) {
                buffer.insert(cell, false);
                this.measureLine(buffer);
                if ((buffer.spanLength & (FLAG_4 | FLAG_8)) == 0x00) {
                    drawLine(buffer);
                    setCaretBounds(this.lineEndX(buffer), caretY, caretWidth, caretHeight, false);
                } else {
                    this.drawLine(buffer);
                    setCaretBounds(this.lineEndX(buffer), caretY, caretWidth, caretHeight, false);
                }
            } else if (buffer.getCursor() == buffer.length()) {
                // At the end of a full line the char is appended and the line wraps with
                // splitAtWrap. In the middle of a full line, editing is handed back instead.
                buffer.insert(cell, false);
                switchBuffer(MODE_1);
            } else {
                active2 = false;
            }
        }
    }

    private synchronized boolean prepareEdit() {
        // A read-only modifier switches local editing off, and the next check then refuses.
        if (readOnly) {
            active2 = false;
        }
        if (!active2) {
            return false;
        }
        TextLine buffer = currentBuffer;
        // This is the validity of currentBuffer, which gates all local editing.
        boolean fontChanged = this.isFontChanged();
        if (!fontChanged) {
            return false;
        }
        // Outside a pending phase the edges are rebuilt from where the caret sits now, so
        // alignment follows the server's caret.
        if (!pending) {
            this.computeEdge(buffer);
            updateMetrics(true);
        }
        // The window's monitor is held for the duration of the notifyActivity call.
        synchronized (uiWindow) {
            uiWindow.notifyActivity();
        }
        return true;
    }

    // Draws the line split off the current one and scrolls the area below it to make room.
    private void switchBuffer(int type) {
        // Metrics are saved first, because getAscent and getDescent read currentBuffer, which is
        // about to be swapped.
        int oldAscent = this.getAscent();
        int oldDescent = this.getDescent();
        int oldBaseline = baselineY;
        TextLine newBuffer = (type == MODE_0) ? currentBuffer.split() : currentBuffer.splitAtWrap();
        TextLine oldBuffer = currentBuffer;
        currentBuffer = newBuffer;
        int newAscent = newBuffer.getAscent();
        int newDescent = newBuffer.getDescent();
        // The baseline is moved so the line's top stays put. For example, baseline 30, old ascent
        // 12 and new ascent 10 give 28, keeping the top at 18.
        int newBaseline = oldBaseline - (oldAscent - newAscent);
        setBaseline(newBaseline, newAscent + newDescent);
        measureLine(newBuffer);
        drawLine(newBuffer);
        currentBuffer = oldBuffer;
        // The next baseline sits below the split line's descent plus the continuing line's ascent.
        // For example, 28 + 3 + 12 = 43.
        newBaseline += newDescent + currentBuffer.getAscent();
        TextAttribute attribute = currentBuffer.currentAttribute();
        int caretHeight = attribute.font.getAscent() + attribute.font.getDescent();
        int caretY = newBaseline - attribute.font.getAscent();
        // If the caret would extend below the text area, editing is handed back and nothing is
        // scrolled.
        if (caretY + caretHeight > imageX + imageHeight) {
            active2 = false;
        } else {
            setBaseline(newBaseline, getAscent() + getDescent());
            measureLine(currentBuffer);
            setCaretBounds(this.lineEndX(currentBuffer), caretY, caretWidth, caretHeight, true);

            // This is how far the continuing line moved down, and so how far the content below it
            // is shifted.
            int topDisplacement = baselineY - oldBaseline;
            int bottomDisplacement = imageHeight - (baselineY + getDescent());
            Surface surface = uiWindow.getSurface();
            int startX = originX + imageY;
            int startY = originY + oldBaseline + oldDescent;
            int endY = originY + imageX + imageHeight;
            // The clip limits the copy to the text area. The block starting just below the old
            // line is copied down by the displacement, and the continuing line is drawn into the
            // gap.
            surface.setClip(startX, originY + imageX, imageWidth, imageHeight);
            surface.copyArea(startX, startY, imageWidth, endY - startY, 0, topDisplacement);
            drawLine(currentBuffer);
            surface.flush();
        }
    }

    private boolean canFit(TextLine buffer, CharCell cell) {
        // lineCount holds the line's pixel width after measureLine, and the test is strict. For
        // example, with a span of 100 and a width of 90, a 10-pixel cell does not fit.
        return cell.getWidth() + buffer.lineCount < rightEdge - leftEdge;
    }

    private void placeCursor(TextLine buffer) {
        this.measureLine(buffer);
        TextAttribute attribute = buffer.currentAttribute();
        int left = lineEndX(buffer);
        // A caret outside the area's horizontal range cannot be shown, so editing is handed back
        // instead of drawing.
        if (left > imageY + imageWidth || left < imageY) {
            active2 = false;
            return;
        }
        // The caret height and top come from the font at the cursor, not from the line's tallest
        // font.
        setCaretBounds(left, baselineY - attribute.font.getAscent(), caretWidth,
                attribute.font.getAscent() + attribute.font.getDescent(), true);
        updateMetrics(true);
        this.drawLine(buffer);
    }

    private void computeEdge(TextLine buffer) {
        // totalWidth is the line width and the local caretWidth is the cursor offset; both come
        // from measureLine.
        this.measureLine(buffer);
        int totalWidth = buffer.lineCount;
        int caretWidth = buffer.wrapCount;
        int caretX = getCaretX();
        // Both edges start at the full area, and only the one opposite the alignment is then
        // replaced.
        rightEdge = imageY + imageWidth;
        leftEdge = imageY;
        if ((buffer.spanLength & FLAG_4) != 0x00) {
            // This centre keeps the caret fixed. For example, width 60, offset 20 and caretX 100
            // give anchor 110, a start of 80 and the caret at 100 again.
            anchorX = caretX - (caretWidth - (totalWidth / 2));
        } else if ((buffer.spanLength & FLAG_8) != 0x00) {
            // For a right-aligned line the right edge is the caret x plus the text that follows
            // the cursor.
            rightEdge = caretX + (totalWidth - caretWidth);
        } else {
            // For a left-aligned line the left edge is the caret x minus the text that precedes
            // the cursor.
            leftEdge = caretX - caretWidth;
        }
    }

    private int lineStartX(TextLine buffer) {
        // The start x follows the alignment bits: centred, right-aligned, or left at leftEdge.
        if ((buffer.spanLength & FLAG_4) != 0x00) {
            return anchorX - buffer.lineCount / 2;
        } else if ((buffer.spanLength & FLAG_8) != 0x00) {
            return rightEdge - buffer.lineCount;
        } else {
            return leftEdge;
        }
    }

    private int lineEndX(TextLine buffer) {
        // The result is the cursor's x (start plus cursor offset), which only equals the line end
        // when the cursor is at the end.
        return this.lineStartX(buffer) + buffer.wrapCount;
    }

    private void measureLine(TextLine buffer) {
        // Measuring starts at imageY regardless of alignment, so tab stops are taken from the
        // area's left edge.
        int x = imageY;
        int cursorX = -1;
        int cursorIndex = buffer.getCursor();
        for (int i = 0; i < buffer.cellCount; i++) {
            // The cursor x is the x before the cell at the cursor index.
            if (i == cursorIndex) {
                cursorX = x;
            }
            TextCell cell = buffer.cells[i];
            if (cell.getChar() == '\t') {
                x = this.nextTabStop(x);
            } else {
                x += cell.getWidth();
            }
        }
        // A cursor at or past the last cell gets the end x.
        if (cursorX == -1) {
            cursorX = x;
        }
        // Both results are stored as offsets from imageY: lineCount is the width and wrapCount the
        // cursor offset.
        buffer.lineCount = x - imageY;
        buffer.wrapCount = cursorX - imageY;
    }

    private int nextTabStop(int x) {
        // x is made relative to the tab origin for the search and shifted back on return.
        x -= (tabOffset + imageY);
        int nStops = tabStops.length;
        int tabStop;
        // Explicit stops apply only while x is before the last one. The loop takes the first stop
        // strictly greater than x, so a caret exactly on a stop moves on to the next one.
        if (nStops > 0 && x < tabStops[nStops - 1]) {
            int i = 0;
            while (i < nStops && tabStops[i] <= x) {
                i++;
            }
            tabStop = tabStops[i];
        } else {
            // Past the stops, x goes to the next multiple of the interval. For example, relative x
            // 90 with interval 32 gives (2 + 1) * 32 = 96.
            tabStop = ((x / tabInterval) + 1) * tabInterval;
        }
        return tabStop + tabOffset + imageY;
    }

    private void drawLine(TextLine buffer) {
        // An empty area is skipped before any back buffer is created.
        if (lineHeight <= 0 || imageWidth <= 0) {
            return;
        }
        int x = lineStartX(buffer);
        TextCell prevCell = null;
        Image image = createBackBuffer();

        for (int i = 0; i < buffer.cellCount; i++) {
            TextCell cell = buffer.cells[i];
            if (cell.getChar() == '\t') {
                x = nextTabStop(x);
                // The cell after a tab is painted with no preceding cell.
                prevCell = null;
            } else {
                x += paintCharStyled(image, cell, x, prevCell);
                prevCell = cell;
            }
        }

        // The whole line is composed off screen and shown in one drawImage call.
        drawImage(image);
    }

    @Override
    public void onPointerClick(Point pt) {
        // Clicks are ignored unless local editing is on and the buffer is valid.
        if (!active2 || !isFontChanged()) {
            return;
        }
        int clickX = pt.x - originX;
        int clickY = pt.y - originY;
        // Only clicks strictly inside the line's vertical band move the cursor.
        if (clickY <= baselineY - getAscent() || clickY >= baselineY + getDescent()) {
            return;
        }
        int x = lineStartX(currentBuffer);
        int i;
        for (i = 0; i < currentBuffer.cellCount; i++) {
            int glyphWidth;
            if (currentBuffer.cells[i].getChar() == '\t') {
                glyphWidth = nextTabStop(x) - x;
            } else {
                glyphWidth = currentBuffer.cells[i].getWidth();
            }
            // The cursor goes before the clicked cell, or after it when the click is past the
            // cell's midpoint. For example, a cell at 50 of width 10 clicked at 56 gives the
            // position after it. A click past the last cell leaves i at cellCount.
            if (clickX < x + glyphWidth) {
                if (clickX > x + glyphWidth / 2) {
                    i++;
                }
                break;
            }
            x += glyphWidth;
        }
        currentBuffer.setCursor(i);
        TextAttribute attribute = currentBuffer.currentAttribute();
        int caretHeight = attribute.font.getAscent() + attribute.font.getDescent();
        int caretY = baselineY - attribute.font.getAscent();
        // The caret is set from the new cursor, and placeCursor then checks the bounds and
        // redraws.
        setCaretBounds(this.lineEndX(currentBuffer), caretY, caretWidth, caretHeight, true);
        placeCursor(currentBuffer);
    }

    public void setFont(TextRun font) {
        super.setFont(font);
        currentBuffer.setFont(font);
    }

    synchronized void bindFont(TextRun font) {
        // The style adopts this font only when it has none or selectMode is 1; the buffer still
        // receives it below.
        if (style.font == null || selectMode == 1) {
            fontWidth = font.getAscent();
            fontHeight = font.getDescent();
            super.bindFont(font);
        }
        // While pending, the font is held back until commitPending so the shown line keeps its
        // current metrics.
        if (pending) {
            pendingFont = font;
        } else {
            currentBuffer.setFont(font);
            pendingFont = null;
        }
    }

    protected boolean isFontChanged() {
        return currentBuffer.isValid();
    }

    boolean isActive() {
        // Readiness is decided by the style font, not by either buffer.
        return style.font.isReady(this);
    }

    void refresh() {
        updateMetrics(true);
    }

    protected int getAscent() {
        // Line metrics come from currentBuffer, so they change when switchBuffer swaps it.
        return currentBuffer.getAscent();
    }

    protected int getDescent() {
        return currentBuffer.getDescent();
    }

    protected TextRun getFont() {
        // This is the font of the attribute at the cursor, which can differ from the style font.
        return currentBuffer.currentAttribute().font;
    }
}
