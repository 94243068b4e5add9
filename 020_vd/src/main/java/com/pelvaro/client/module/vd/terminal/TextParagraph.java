/*
 * Keeps an editable run of TerminalCell objects with a cursor, an optional selection, and a
 * pending style for the next insert. It also tracks the largest ascent and descent among the fonts
 * in use. Cursor moves take shift, which extends a selection from an anchor, and control, which
 * jumps by boundaries whose rules depend on owner.headerFlags values 1 to 4. The non-raster insert
 * path and the delete paths first remove any selection, and selectRange and unselectRange set cell
 * highlights to match. Metrics are recomputed lazily while layoutValid is false; a font that is
 * not ready gets this object as its Cancellable, whose callbacks re-run the pass. The split
 * methods cut at the cursor or at an earlier space and return the leading part as a new paragraph.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.module.vd.zlfont.Cancellable;
import com.pelvaro.client.module.vd.zlfont.ZLFont;

/**
 * The text display value type
 */
class TextParagraph implements Cancellable
{
    /**
     * Initial capacity of the cell array; ensureCapacity grows it GROW_STEP cells at a time.
     */
    private static final int NO_INDEX_MARK = 80;
    private static final int GROW_STEP = 20;
    /**
     * Only indexes below count hold live cells; later slots may still reference cells that were
     * deleted or shifted.
     */
    TerminalCell[] elements = new TerminalCell[NO_INDEX_MARK];
    int count = 0;
    int markIndex = 0;
    int visibleCount = 0;
    /**
     * Insertion point in the range 0..count; elements[cursor - 1] is the cell to its left.
     */
    private int cursor;
    private static final int NONE = -1;
    /**
     * Other end of the selection, which runs from the anchor to the cursor in either order. NONE
     * and NO_INDEX are both -1 and mean nothing is selected.
     */
    private int selectionAnchor = NONE;
    /**
     * Style for the next inserted character, taking priority over neighbouring cells in
     * getAttribute; null means the style is derived from the cells or the owner.
     */
    private TextAttribute cachedAttribute;
    private int maxAscent = 0;
    private int maxDescent = 0;
    /**
     * True only when the last metric pass found every font ready; getMaxAscent and getMaxDescent
     * recompute while it is false.
     */
    boolean layoutValid = false;
    private ZLBitmapChannel owner;
    /**
     * When true, metric changes call owner.refresh(); paragraphs made by splitting set it to
     * false.
     */
    private boolean notifyOnChange;
    int flags;
    /**
     * When not '\0', replaces the character of every inserted cell and of every cell built by
     * load.
     */
    char fillChar;

    private static final int NO_INDEX = -1;

    /**
     * Passed to splitAt to put the cursor at the start (0) or at the end (1) of the part left
     * behind.
     */
    static final int FLAG_START = 0;
    static final int FLAG_END   = 1;

    /**
     * Constructor
     */
    TextParagraph(String name, ZLBitmapChannel controller,
        boolean notifyOnChange)
    {
        this.owner = controller;
        this.notifyOnChange = notifyOnChange;
    }

    /**
     * Copy the contents of another paragraph
     */
    void copyFrom(TextParagraph other)
    {
        // The array is replaced only when it is too short. The cell references are then copied, so
        // both paragraphs share the same cell objects.
        if (this.elements.length < other.elements.length)
        {
            this.elements = new TerminalCell[other.elements.length];
        }
        System.arraycopy(other.elements, 0, this.elements, 0, other.count);
        this.count = other.count;
        this.flags = other.flags;
        if (other.selectionAnchor == NONE)
        {
            // The source has no selection but this one had one. Setting anchor 0 and cursor to
            // count makes unselectRange clear every cell, for example cells 0 to 4 when count is
            // 5.
            if (this.selectionAnchor != NONE)
            {
                this.selectionAnchor = 0;
                this.cursor = this.count;
                unselectRange();
            }
        }
        else
        {
            // Clamps the source's own cursor, so other changes too, before its range is
            // highlighted on the copied cells.
            if (other.cursor > count)
            {
                other.cursor = count;
            }
            selectRange(other.cursor, other.selectionAnchor);
        }
        this.cursor = other.cursor;
        this.selectionAnchor = other.selectionAnchor;
    }

    /**
     * Set the cursor position and reset its anchor point
     */
    void setCursor(int index)
    {
        // Drops the anchor and the pending style, so the next insert takes its style from the cell
        // left of the new position.
        this.cursor = index;
        this.selectionAnchor = NONE;
        this.cachedAttribute = null;
    }

    /**
     * Retrieve the cursor position
     */
    int getCursor()
    {
        return this.cursor;
    }

    /**
     * Retrieve the object count
     */
    int getCount()
    {
        return this.count;
    }

    /**
     * Move cursor to start of paragraph
     */
    boolean moveToStart(boolean isShiftDown, boolean isCntlDown)
    {
        int oldCursor = this.cursor;
        this.cursor = 0;
        // With control held the cursor still goes to 0, but the selection is left untouched and
        // false is returned.
        if (isCntlDown)
        {
            return false;
        }
        // Without an anchor, shift starts a selection at the old cursor. With an anchor, releasing
        // shift clears the selection and holding shift extends it. For example, cursor 7 with
        // shift gives anchor 7 and highlights cells 0 to 6.
        if (this.selectionAnchor == NONE)
        {
            if (isShiftDown)
            {
                this.selectionAnchor = oldCursor;
                selectRange(oldCursor, this.cursor);
            }
        }
        else if (!isShiftDown)
        {
            unselectRange();
        }
        else
        {
            selectRange(this.selectionAnchor, this.cursor);
        }
        return true;
    }

    /**
     * Move cursor to end of paragraph
     */
    boolean moveToEnd(boolean isShiftDown, boolean isCntlDown)
    {
        int oldCursor = cursor;
        // Same selection rules as moveToStart, with the cursor going to count.
        this.cursor = this.count;
        if (isCntlDown)
        {
            return false;
        }
        if (this.selectionAnchor == NONE)
        {
            if (isShiftDown)
            {
                this.selectionAnchor = oldCursor;
                selectRange(oldCursor, this.cursor);
            }
        }
        else if (!isShiftDown)
        {
            unselectRange();
        }
        else
        {
            selectRange(this.selectionAnchor, this.cursor);
        }
        return true;
    }

    /**
     * Move forward one position
     */
    boolean moveForward(boolean isShiftDown, boolean isCntlDown)
    {
        // At the end nothing moves and the selection is kept; the false result tells the caller.
        if (cursor == count)
        {
            return false;
        }
        int oldCursor = this.cursor;
        if (this.selectionAnchor == NONE)
        {
            moveForwardBoundary(isCntlDown);
            if (isShiftDown)
            {
                this.selectionAnchor = oldCursor;
                selectRange(oldCursor, this.cursor);
            }
        }
        else if (!isShiftDown)
        {
            // Saved first, because unselectRange resets the anchor to NONE.
            int anchor = this.selectionAnchor;
            unselectRange();
            // In mode 1, or with control held, the cursor steps one boundary from where it is.
            // Otherwise it collapses to the right end of the old selection, so anchor 8 and cursor
            // 3 give cursor 8.
            if (isCntlDown || this.owner.headerFlags == 1)
            {
                moveForwardBoundary(isCntlDown);
            }
            else
            {
                this.cursor = Math.max(this.cursor, anchor);
            }
        }
        else
        {
            moveForwardBoundary(isCntlDown);
            selectRange(this.selectionAnchor, this.cursor);
        }
        return true;
    }

    /**
     * Move backwards one position
     */
    boolean moveBackward(boolean isShiftDown, boolean isCntlDown)
    {
        if (cursor == 0)
        {
            return false;
        }
        int oldCursor = this.cursor;

        if (this.selectionAnchor == NONE)
        {
            moveBackwardBoundary(isCntlDown);
            if (isShiftDown)
            {
                this.selectionAnchor = oldCursor;
                selectRange(oldCursor, this.cursor);
            }
        }
        else if (!isShiftDown)
        {
            int anchor = this.selectionAnchor;
            unselectRange();
            if (isCntlDown || owner.headerFlags == 1)
            {
                moveBackwardBoundary(isCntlDown);
            }
            else
            {
                // Collapses to the left end of the old selection, so anchor 2 and cursor 6 give
                // cursor 2.
                this.cursor = Math.min(this.cursor, anchor);
            }
        }
        else
        {
            moveBackwardBoundary(isCntlDown);
            selectRange(this.selectionAnchor, this.cursor);
        }
        return true;
    }

    /**
     * Retrieve the element closest before the cursor
     */
    TerminalCell previousElement()
    {
        if (cursor == 0)
        {
            return null;
        }
        return elements[cursor - 1];
    }

    /**
     * Increase buffer size
     */
    private void ensureCapacity(int minCapacity)
    {
        // Grows once by GROW_STEP, so a length of 80 becomes 100, and keeps every existing
        // reference.
        if (minCapacity > elements.length)
        {
            int newSize = elements.length + GROW_STEP;
            TerminalCell[] greaterCells = new TerminalCell[newSize];
            System.arraycopy(elements, 0,
                greaterCells, 0, elements.length);
            this.elements = greaterCells;
        }
    }

    /**
     * Insert a character at the cursor position
     */
    TerminalCell insert(TerminalCell displayObject, boolean overwrite)
    {
        TerminalCell result;
        // The cell goes in at the cursor, which then moves past it. Clearing the pending style
        // makes the next insert follow this cell's style.
        result = insertInternal(NO_INDEX, displayObject, overwrite);
        this.cursor++;
        this.cachedAttribute = null;
        return result;
    }

    /**
     * Insert a character at a specified position
     */
    TerminalCell insertAt(int index, TerminalCell character,
        boolean isRaster)
    {
        // Out-of-range positions are clamped to 0..count; unlike insert, the cursor does not move.
        if(index < 0) index = 0;
        else if(index > this.count) index = this.count;

        return insertInternal(index, character, isRaster);
    }

    /**
     * Insert a character at the specified position or in raster mode at
     * the cursor position
     */
    private TerminalCell insertInternal(int position, TerminalCell cellToInsert, boolean isRaster)
    {
        int index = position;

        // Changes the character of the passed cell itself.
        if (this.fillChar != '\0')
        {
            cellToInsert.ch = this.fillChar;
        }

        // Raster mode overwrites the cell in place with no shift; at the end it adds the cell.
        if (isRaster)
        {
            // Raster mode keeps the selected cells and only removes their highlight.
            unselectRange();
            if (index == NO_INDEX)
            {
                index = this.cursor;
            }
            ensureCapacity(index + 1);
            elements[index] = cellToInsert;
            // Count grows only when writing just past the last cell. With count 5, index 2
            // replaces a cell and count stays 5, while index 5 makes count 6.
            if (index == this.count)
            {
                this.count++;
            }
        }
        else
        {
            // Deleting the selection may move the cursor to the selection's start, so the cursor
            // is read as the index only afterwards.
            deleteSelection();
            if (index == NO_INDEX)
            {
                index = this.cursor;
            }
            else if (index > this.count)
            {
                index = this.count;
            }
            ensureCapacity(this.count + 1);
            if (index < this.count)
            {
                // Opens a gap by shifting the tail one place right; with count 4 and index 1,
                // cells 1 to 3 move to 2 to 4.
                System.arraycopy(elements, index,
                    elements, index + 1, this.count - index);
            }
            this.elements[index] = cellToInsert;
            this.count++;
        }

        TerminalCell result = null;
        // Returns the cell left of the new one, or null when the cell went in at index 0.
        if (index > 0)
        {
            result = elements[index-1];
        }
        return result;
    }

    /**
     * Delete the character to the left of the cursor
     */
    void deleteBackward(boolean isCntlDown)
    {
        // If there is a selection, it is deleted and nothing else is removed.
        if (deleteSelection())
        {
            return;
        }
        if (this.count > 0)
        {
            int old = cursor;
            moveBackwardBoundary(isCntlDown);
            // Style of the first removed cell, read before the shift below overwrites that slot.
            // At cursor 0 nothing moves and elements[0] is read.
            TextAttribute a = elements[cursor].getAttributes();

            // Closes the gap. For example, count 6, old 4 and new cursor 2 move cells 4 and 5 to 2
            // and 3 and leave count 4.
            System.arraycopy(elements, old, elements, cursor, count - old);
            count -= old - cursor;

            // The removed style becomes the pending one when the cursor is at the start, or when
            // the cell now left of the cursor has the same style.
            if (cursor == 0 || a.equals(elements[cursor - 1].getAttributes()))
            {
                cachedAttribute = new TextAttribute(a);
            }
        }
    }

    /**
     * Delete the character to the right of the cursor
     */
    void deleteForward(boolean isCntlDown)
    {
        if (deleteSelection())
        {
            return;
        }
        if (this.cursor < this.count)
        {
            int old = cursor;
            // Finds the end of the cell or word to remove, then puts the cursor back. Count 6, old
            // 2 and boundary 5 move cell 5 to 2, leaving count 3 and cursor 2.
            moveForwardBoundary(isCntlDown);
            System.arraycopy(elements, cursor, elements, old, count - cursor);
            count -= cursor - old;
            cursor = old;
            cachedAttribute = null;
        }
    }

    /**
     * Fill the display object from a buffer
     */
    void load(byte[] updates, int index, int length, TextAttribute style)
    {
        // A bad index or a negative length loads nothing; a length past the buffer is cut to the
        // bytes available.
        if (index < 0 || index > updates.length || length < 0)
        {
            length = 0;
        }
        else if (length > updates.length - index)
        {
            length = updates.length - index;
        }
        // Each character takes two bytes, so an odd trailing byte is dropped.
        length &= ~1;
        this.count = length / 2;
        if (elements.length < count)
        {
            // A new array is taken without copying, because every live slot is rewritten below.
            this.elements = new TerminalCell[count + GROW_STEP];
        }
        if (fillChar == '\0')
        {
            for (int loop = 0; loop < length; loop += 2)
            {
                // Low byte first: bytes 0x41 then 0x01 give the char 0x0141.
                char chr = (char)((updates[loop + index]&0x00ff) +
                    ((updates[loop + index + 1]&0x00ff)<<8));
                this.elements[loop/2] = new StyledCell(chr, style);
            }
        }
        else
        {
            // With fillChar set the bytes are not read; only their number decides how many cells
            // are made.
            for (int loop = 0; loop < count; loop++)
            {
                elements[loop] = new StyledCell(fillChar, style);
            }
        }
    }

    /**
     * Clear the display object prior to re-using
     */
    void clear()
    {
        // Keeps the array and the cells in it; only the counters, the selection and the pending
        // style are reset.
        count = 0;
        cursor = 0;
        selectionAnchor = NO_INDEX;
        cachedAttribute = null;
        // Seeds the maxima with the owner's default font metrics, without changing layoutValid.
        if (owner != null && owner.style != null && owner.style.font != null)
        {
            maxAscent = owner.style.font.getAscent();
            maxDescent = owner.style.font.getDescent();
        }
    }

    /**
     * Split off and return the part of this element before the cursor
     */
    TextParagraph splitHere()
    {
        // This paragraph keeps the part from the cursor on, with the cursor at its start.
        return splitAt(FLAG_START);
    }

    /**
     * Split off and return the part of this element before the cursor
     */
    private TextParagraph splitAt(int flag)
    {
        // The selection is deleted first, so the cursor marks the final cut point.
        deleteSelection();
        // The new paragraph shares the owner but never notifies it.
        TextParagraph clone = new TextParagraph("Split", owner, false);

        if (clone.elements.length < cursor)
        {
            clone.elements = new TerminalCell[cursor];
        }
        // The first cursor cells go to the new paragraph, and both arrays then share these cell
        // objects.
        System.arraycopy(elements, 0, clone.elements, 0, cursor);
        clone.count = cursor;
        clone.recomputeMetrics(false);
        if (cursor < count)
        {
            // The remaining cells move to the front.
            System.arraycopy(elements, cursor, elements, 0, count - cursor);
            count -= cursor;
            // In modes 3 and 4, a pending style that differs from the new first cell's style is
            // replaced by a copy of that cell's style.
            if((owner.headerFlags == 3 || owner.headerFlags == 4) &&
                (cachedAttribute!=null) &&
                (!cachedAttribute.equals(elements[0].getAttributes())))
                cachedAttribute = new TextAttribute(elements[0].getAttributes());
        }
        else
        {
            if (cachedAttribute == null)
            {
                // Read before count is zeroed, because getAttribute would then fall back to the
                // owner's style. A style other than the owner's default is kept as pending so
                // later inserts keep it.
                TextAttribute attribute = getAttribute();
                if (!attribute.equals(owner.style))
                {
                    cachedAttribute = new TextAttribute(attribute);
                }
            }
            count = 0;
        }
        recomputeMetrics(false);
        // The owner is refreshed whether or not the metrics changed.
        owner.refresh();
        selectionAnchor = NO_INDEX;
        if (flag == FLAG_START)
        {
            cursor = 0;
        }
        else
        {
            cursor = count;
        }
        return clone;
    }

    /**
     * Split at the previous break suggestion and return the part before it
     */
    TextParagraph splitAtBreak()
    {
        // At the end, the cursor steps back so that elements[cursor] is a real cell.
        if(cursor==count)
            cursor--;

        switch(owner.headerFlags)
        {
        // Mode 1 cuts at a space under the cursor, else just after the nearest earlier space, else
        // at the original cursor. In "ab cd" with the cursor at 5, the cursor goes to 4 and the
        // scan stops at 3. The returned part is "ab ", and this paragraph keeps "cd" with the
        // cursor at its end.
        case 1:
            {
                int dummy = cursor;

                if(elements[cursor].isSpace())
                {
                    return splitAt(FLAG_END);
                }

                while(cursor > 0)
                {
                    if(elements[cursor-1].isSpace())
                    {
                        return splitAt(FLAG_END);
                    }
                    cursor--;
                }

                cursor = dummy;
                return splitAt(FLAG_END);
            }

        // A tab under the cursor cuts one cell before it, and a space under the cursor becomes the
        // first cell kept. Scanning back, a space cuts just after it, and a tab cuts just before
        // it, or at 2 when the tab is the first cell. With no space found, the cut falls at 0 and
        // the returned part is empty.
        case 2:
        case 3:
        case 4:
            {
                if(elements[cursor].isTab())
                {
                    cursor--;
                    return splitAt(FLAG_END);
                }

                if(elements[cursor].isSpace())
                {
                    return splitAt(FLAG_END);
                }

                while(cursor > 0)
                {
                    if (elements[cursor-1].isSpace())
                    {
                        if(elements[cursor-1].isTab())
                        {
                            if (cursor == 1)
                            {
                                cursor++;
                                return splitAt(FLAG_END);
                            }
                            else
                            {

                                cursor--;
                            }
                        }
                        return splitAt(FLAG_END);
                    }
                    else
                    {
                        cursor--;
                    }
                }

                return splitAt(FLAG_END);
            }

        // Other modes return this paragraph unsplit, though the cursor may have moved back one
        // cell.
        default:
            return this;
        }
    }

    /**
     * Set the cursor and selection anchor from a start and an end index
     */
    void setCursorFrom(int start, int end, int mode, TextParagraph paragraph)
    {
        // 0xFFFF as the end means the end of this paragraph; both ends are then clamped to
        // 0..count.
        if (end == 0xFFFF)
        {
            end = this.count;
        }
        start = Math.max(0, Math.min(start, this.count));
        end = Math.max(0, Math.min(end, this.count));
        // Equal ends leave no selection. Bit 0x80 puts the cursor at start and takes priority over
        // bit 0x100, which puts it at end. Otherwise the cursor goes to the end nearer the given
        // paragraph's cursor, with ties going to end: start 2, end 10 and a cursor at 4 give
        // cursor 2 and anchor 10. Highlights are not touched.
        if (start == end)
        {
            this.cursor = start;
            this.selectionAnchor = NO_INDEX;
        }
        else if ((mode & 0x80) != 0)
        {
            this.cursor = start;
            this.selectionAnchor = end;
        }
        else if ((mode & 0x100) != 0)
        {
            this.cursor = end;
            this.selectionAnchor = start;
        }
        else if (Math.abs(start - paragraph.cursor) <
            Math.abs(end - paragraph.cursor))
        {
            this.cursor = start;
            this.selectionAnchor = end;
        }
        else
        {
            this.cursor = end;
            this.selectionAnchor = start;
        }
    }

    /**
     * Set the selection from two character indexes
     */
    private void selectRange(int selectionStart, int selectionEnd)
    {
        int start;
        int end;
        int index;

        // Equal ends clear the anchor but leave existing highlights as they are.
        if (selectionStart == selectionEnd)
        {
            this.selectionAnchor = NO_INDEX;
            return;
        }
        if (selectionStart < selectionEnd)
        {
            start = selectionStart;
            end = selectionEnd;
        }
        else
        {
            start = selectionEnd;
            end = selectionStart;
        }
        // Only the upper end is clipped to count.
        if (end > count)
        {
            end = count;
        }

        // Rewrites the highlight of every live cell so that only start..end-1 is on; count 6 and
        // range 4 to 1 light cells 1 to 3.
        for (index = 0; index < start; index++)
        {
            elements[index].setHighlighted(false);
        }
        for (; index < end; index++)
        {
            elements[index].setHighlighted(true);
        }
        for (; index < count; index++)
        {
            elements[index].setHighlighted(false);
        }
    }

    /**
     * Delete the selected characters
     */
    private boolean deleteSelection()
    {
        // False lets callers go on with their own delete; true is returned even for an empty
        // range.
        if (this.selectionAnchor == NO_INDEX)
        {
            return false;
        }
        int start, end;
        if (this.cursor > this.selectionAnchor)
        {
            start = this.selectionAnchor;
            end = this.cursor;
        }
        else
        {
            start = this.cursor;
            end = this.selectionAnchor;
        }
        int size = end - start;
        if (size > 0)
        {
            // The tail closes over the range and the cursor goes to its lower end. Anchor 5,
            // cursor 2 and count 8 move cells 5 to 7 to 2 to 4, leaving count 5 and cursor 2.
            System.arraycopy(elements, end, elements, start, count - end);
            count -= size;
            this.cursor = Math.min(this.cursor, this.selectionAnchor);
        }
        this.selectionAnchor = NO_INDEX;
        return true;
    }

    /**
     * Remove the existing selection range
     */
    private void unselectRange()
    {
        if (this.selectionAnchor == NO_INDEX)
        {
            return;
        }
        int start, end;
        if (cursor > selectionAnchor)
        {
            start = this.selectionAnchor;
            end = this.cursor;
        }
        else
        {
            start = this.cursor;
            end = this.selectionAnchor;
        }
        // Only cells between the two ends are cleared, while selectRange rewrites all cells.
        for (int i = start; i < end; i++)
        {
            elements[i].setHighlighted(false);
        }
        this.selectionAnchor = NO_INDEX;
    }

    /**
     * Set the font
     */
    synchronized void setFont(ZLFont font)
    {
        // The font applies to the pending style for the next insert. Whether it is already set is
        // decided by equals, not isSameFont.
        TextAttribute attribute = getAttribute();
        if (font.equals(attribute.font))
        {
            return;
        }
        // getAttribute may return a cell's or the owner's own object; copying first keeps the font
        // change off that shared style.
        if (this.cachedAttribute != attribute)
        {
            this.cachedAttribute = new TextAttribute(attribute);
        }
        this.cachedAttribute.font = font;
        int oldMaxAscent = maxAscent;
        int oldMaxDescent = maxDescent;
        // The maxima only grow here. layoutValid stays true only if it was already true and the
        // font is ready, and a font still loading gets this paragraph as its listener.
        layoutValid = accumulateMetrics(font, this) && layoutValid;
        if (this.notifyOnChange && layoutValid &&
            (maxAscent > oldMaxAscent || maxDescent > oldMaxDescent))
        {
            owner.refresh();
        }
    }

    /**
     * From Cancellable, notifies that this text paragraph needs to recalculate
     * ascent and descent
     */
    public void recalculate()
    {
        // Passing true registers this paragraph with each font that is not yet ready.
        recomputeMetrics(true);
    }

    /**
     * From Cancellable, notifies that font is ready and does recomputation of
     * ascent and descent
     */
    public synchronized void fontReady(ZLFont font)
    {
        // Passing false measures again without registering this paragraph once more.
        recomputeMetrics(false);
    }

    /**
     * Recompute the largest ascent and descent of the paragraph's fonts
     */
    private synchronized void recomputeMetrics(boolean mustSucceed)
    {
        this.maxAscent = 0;
        this.maxDescent = 0;
        ZLFont lastFont = null;
        ZLFont elementFont = null;
        ZLFont attributeFont = null;
        boolean success = true;
        // Fonts get this paragraph as their listener only when mustSucceed is true; otherwise an
        // unready font just makes the pass fail.
        Cancellable cancel = mustSucceed ? this : null;
        if (owner != null)
        {
            // The owner's default font and the pending font are counted first, so cells using them
            // are not measured again.
            elementFont = owner.style.font;
            success = accumulateMetrics(elementFont, cancel) && success;
        }
        if (cachedAttribute != null)
        {
            attributeFont = cachedAttribute.font;
            success = accumulateMetrics(attributeFont, cancel) && success;
        }
        for (int loop = 0; loop < count; loop++)
        {
            ZLFont font = elements[loop].getFont();
            // A cell font matching the previous cell's font, the owner's font or the pending font
            // is skipped, so a run of cells in one font is measured once.
            if (!(font.isSameFont(lastFont) ||
                  font.isSameFont(elementFont) ||
                  font.isSameFont(attributeFont)))
            {
                success = accumulateMetrics(font, cancel) && success;
            }
            lastFont = font;
        }
        this.layoutValid = success;
        // A refresh needs every font ready, notification on and a positive ascent.
        if (success && this.notifyOnChange && this.maxAscent > 0 &&
            owner != null)
        {
            owner.refresh();
        }
    }

    /**
     * Compare a particular font's metrics with the existing
     * max values
     */
    private boolean accumulateMetrics(ZLFont font, Cancellable listener)
    {
        // An unready font leaves the maxima alone. Since the maxima only grow, recomputeMetrics
        // zeroes them before a full pass.
        if (!font.isReady(listener))
        {
            return false;
        }
        int ascent = font.getAscent();
        maxAscent = Math.max(maxAscent, ascent);
        int descent = font.getDescent();
        maxDescent = Math.max(maxDescent, descent);
        return true;
    }

    /**
     * Retrieve the largest ascent in the paragraph
     */
    int getMaxAscent()
    {
        // Stale metrics are recomputed with this paragraph registered for fonts still loading.
        if (!layoutValid)
        {
            recomputeMetrics(true);
        }
        return this.maxAscent;
    }

    /**
     * Retrieve the largest descent in the paragraph
     */
    int getMaxDescent()
    {
        if (!layoutValid)
        {
            recomputeMetrics(true);
        }
        return this.maxDescent;
    }

    /**
     * Retrieve the attribute of the current character
     */
    TextAttribute getAttribute()
    {
        // Clamps the stored cursor itself. It then picks the pending style, the cell left of the
        // cursor, the first cell, or the owner's style, in that order; cursor 0 with count 3 gives
        // the style of elements[0].
        if (cursor > count)
        {
            cursor = count;
        }
        if (cachedAttribute != null)
        {
            return cachedAttribute;
        }
        if (cursor > 0)
        {
            return elements[cursor - 1].getAttributes();
        }
        if (count > 0)
        {
            return elements[0].getAttributes();
        }
        return owner.style;
    }

    /**
     * Retrieve the attribute of the character at the index
     */
    TextAttribute getAttributeAt(int index)
    {
        // Past the end there is no cell, so null is returned.
        if (index >= count)
        {
            return null;
        }
        return elements[index].getAttributes();
    }

    /**
     * Return true if the layout information is valid.
     */
    boolean isLayoutValid()
    {
        return layoutValid;
    }

    /**
     * Move the cursor back one boundary position
     */
    private void moveBackwardBoundary(boolean useBoundary)
    {
        if (cursor == 0)
        {
            return;
        }

        // Without boundaries the move is exactly one cell.
        cursor--;

        if(!useBoundary)
        {
            return;
        }

        // Skips spaces left of the word; mode 1 skips every space, while other modes stop at a
        // tab.
        while (cursor > 0)
        {
            if(owner.headerFlags != 1)
            {
                if(elements[cursor].isSpace() &&
                    !elements[cursor].isTab())
                {
                    cursor--;
                }
                else
                {
                    break;
                }
            }
            else
            {
                if(elements[cursor].isSpace())
                {
                    cursor--;
                }
                else
                {
                    break;
                }
            }
        }

        if(cursor == 0)
        {
            return;
        }

        // In modes 3 and 4 a tab costs one extra step, and in mode 2 the whole run of tabs is
        // skipped; either way the move ends there.
        if(elements[cursor].isTab())
        {
            if(owner.headerFlags == 3 ||
                owner.headerFlags == 4)
                cursor--;
            else if(owner.headerFlags == 2)
            {
                while((cursor > 0) && elements[cursor].isTab())
                {
                    cursor--;
                }
            }
            return;
        }

        // Mode 1 scans back to a space and lands just after it, or stops at 0. In "ab cd" from 5,
        // the cursor goes to 4 and stops at 3, before "cd".
        if(owner.headerFlags == 1)
        {
            while(cursor > 0)
            {
                if (elements[cursor].isSpace())
                {
                    cursor++;
                    return;
                }
                cursor--;
            }
            return;
        }

        // Inside a word of letters, digits and quotes, the cursor goes to the word's first cell;
        // in "x foo" from 5 it stops at 2. Before other characters, it goes back until it meets a
        // letter, digit or space and stops on that cell.
        if (elements[cursor].isLetterOrDigit())
        {
            while (cursor > 0)
            {
                if (elements[cursor].isLetterOrDigit() ||
                    elements[cursor].isQuote())
                {
                    cursor--;
                }
                else
                {
                    cursor++;
                    return;
                }
            }
        }
        else
        {
            while (cursor > 0)
            {
                if (elements[cursor].isLetterOrDigit() ||
                    elements[cursor].isSpace())
                {
                    return;
                }
                cursor--;
            }
        }
    }

    /**
     * Move the cursor forward one boundary position
     */
    private void moveForwardBoundary(boolean useBoundary)
    {
        // Callers use this only with the cursor below count, because with boundaries
        // elements[cursor] is read at once. Without boundaries the move is one cell, capped at
        // count.
        if (!useBoundary)
        {
            cursor = Math.min(cursor + 1, count);
            return;
        }

        // In mode 1, starting from a space skips the spaces, the next word and the spaces after
        // it. Starting inside a word goes to the word's end and past the following spaces. " ab
        // cd" from 0 ends at 4.
        if(owner.headerFlags == 1)
        {
            if(elements[cursor].isSpace())
            {
                while (cursor < count && elements[cursor].isSpace())
                {
                    cursor++;
                }
                if (cursor == count)
                {
                    return;
                }
                while (cursor < count && !elements[cursor].isSpace())
                {
                    cursor++;
                }
                if (cursor == count)
                {
                    return;
                }
                while (cursor < count && elements[cursor].isSpace())
                {
                    cursor++;
                }
                return;
            }
            else
            {
                while (cursor < count && !elements[cursor].isSpace())
                {
                    cursor++;
                }

                if (cursor == count)
                {
                    return;
                }

                while (cursor < count && elements[cursor].isSpace())
                {
                    cursor++;
                }
                return;
            }
        }

        // Other modes skip a run of non-tab spaces and stop at a tab.
        if (elements[cursor].isSpace() &&
            !elements[cursor].isTab())
        {
            while (cursor < count)
            {
                if (!elements[cursor].isSpace() ||
                    elements[cursor].isTab())
                {
                    break;
                }
                cursor++;
            }
        }
        else if(elements[cursor].isTab())
        {
            // A tab is one step in modes 3 and 4; otherwise every following space is passed.
            if(owner.headerFlags == 3 ||
                owner.headerFlags == 4)
                cursor++;
            else
                while((cursor < count) && elements[cursor].isSpace())
                {
                    cursor++;
                }
        }
        else if (elements[cursor].isLetterOrDigit())
        {
            // A word of letters, digits and quotes is passed along with the non-tab spaces after
            // it; "ab, cd" from 0 stops at 2, before the comma.
            while (cursor < count &&
                (elements[cursor].isLetterOrDigit() ||
                    elements[cursor].isQuote()))
            {
                cursor++;
            }
            if (cursor == count)
            {
                return;
            }
            while (cursor < count)
            {
                if (!elements[cursor].isSpace() ||
                    elements[cursor].isTab())
                {
                    break;
                }
                cursor++;
            }
        }
        else
        {
            // Other characters are passed until a letter, digit or space. The cursor stops before
            // a tab or a letter or digit; otherwise it also passes the non-tab spaces that follow.
            while (cursor < count &&
                !(elements[cursor].isLetterOrDigit() ||
                    elements[cursor].isSpace()))
            {
                cursor++;
            }
            if (cursor == count)
            {
                return;
            }
            if (elements[cursor].isTab() ||
                elements[cursor].isLetterOrDigit())
            {
                return;
            }
            while (cursor < count)
            {
                if (!elements[cursor].isSpace() ||
                    elements[cursor].isTab())
                {
                    break;
                }
                cursor++;
            }
        }
    }
 }
