package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.module.vd.zlfont.TextRunVisitor;

/*
    Stores the contents of one line of text
*/
class TextLine implements TextRunVisitor {

    private final static int INITIAL_CELLS = 80, CELL_GROWTH = 20; //initial capacity and growth step of the cell array
    TextCell[] cells;
    int cellCount, lineCount, wrapCount;
    private int cursor;
    private static final int NO_ANCHOR = -1;
    private int anchor; //selection anchor
    private TextAttribute cachedAttribute; //attribute to use when cellCount is zero
    private int maxAscent;
    private int maxDescent;
    boolean valid;

    private TextHost host;
    private boolean autoRefresh;

    int spanLength;
    char fillChar;  //replace characters to be inserted with this character


    private static final int NO_CURSOR = -1;
    static final int CURSOR_START = 0, CURSOR_END = 1;

    TextLine(String name, TextHost h, boolean rec) {
        cells = new TextCell[INITIAL_CELLS];
        cellCount = 0; anchor = NO_ANCHOR;
        maxAscent = maxDescent = 0;
        valid = false;
        host = h;
        autoRefresh = rec;
    }

    void copyFrom(TextLine other) {
        if(cells.length < other.cells.length)
            cells = new TextCell[other.cells.length];

        // Only the counted cells are copied, and the TextCell objects are shared with p rather
        // than duplicated.
        System.arraycopy(other.cells, 0, cells, 0, other.cellCount);
        cellCount = other.cellCount;
        spanLength = other.spanLength;
        if(other.anchor == NO_ANCHOR) {
            if(anchor != NO_ANCHOR) { //clear the form's selection
                anchor = 0;
                cursor = cellCount;
                clearSelection();
            }
        }
        else {
            //this will set cursor in the right place
            if(other.cursor > cellCount) { //selection was at eol, now the new line is shorter
                //selection extends to eol
                other.cursor = cellCount;
            }
            updateSelection(other.cursor, other.anchor);
        }
        cursor = other.cursor;
        anchor = other.anchor;
    }

    void setCursor(int c) {
        cursor = c;
        cachedAttribute = null;
        anchor = NO_ANCHOR;
    }

    int getCursor() {
        return cursor;
    }

    int length() { return cellCount; }

    boolean moveStart(boolean shiftState, boolean trackEnd) {
        int lastCursor = cursor;
        // With trackEnd set, the cursor still moves, but selection handling is skipped and false
        // is returned.
        cursor = CURSOR_START;
        if(trackEnd)
            return false;

        if(anchor == NO_ANCHOR) { //no selection
            if(shiftState) { //extend selection
                anchor = lastCursor;
                updateSelection(lastCursor, cursor);
            }
        }
        else {
            if(!shiftState) { //remove selection
                clearSelection();
            }
            else {
                updateSelection(anchor, cursor);
            }
        }
        return true;
    }

    boolean moveEnd(boolean shiftState, boolean trackEnd) {
        int lastCursor = cursor;
        cursor = cellCount;

        if(trackEnd)
            return false;

        if(anchor == NO_ANCHOR) {
            if(shiftState) { //extend selection
                anchor = lastCursor;
                updateSelection(lastCursor, cursor);
            }
        }
        else {
            if(!shiftState) { //remove selection
                clearSelection();
            }
            else {
                updateSelection(anchor, cursor);
            }
        }
        return true;
    }

    boolean moveForwardWord(boolean shiftState, boolean wordMode) { //wordMode = word or char
        if(cursor == cellCount) //cursor at edge, can't be moving
            return false;

        int lastCursor = cursor;
        if(anchor == NO_ANCHOR) {
            //move cursor
            moveForwardCursor(wordMode);
            if(shiftState) {//extend selection
                anchor = lastCursor;
                updateSelection(lastCursor, cursor);
            }
        }
        else {
            if(!shiftState) { //remove selection
                int oldAnchor = anchor;
                clearSelection();

                /*
                    If we are in char mode and the selection was left to right then don't move the cursor
                    Otherwise move the cursor like we are not in word mode.
                */
                if(wordMode || host.selectMode == 1)
                    moveForwardCursor(wordMode);
                else
                    cursor = Math.max(cursor, oldAnchor);
            }
            else {
                moveForwardCursor(wordMode);
                updateSelection(anchor, cursor);
            }
        }
        return true;
    }

    boolean moveBackWord(boolean shiftState, boolean wordMode) {
        if(cursor == 0) //cursor at start, no question of moving
            return false;

        int lastCursor = cursor;
        if(anchor == NO_ANCHOR) {
            //move cursor
            moveBackCursor(wordMode);
            if(shiftState) {//extend selection
                anchor = lastCursor;
                updateSelection(lastCursor, cursor);
            }
        }
        else { //remove selection
            if(!shiftState) {
                int oldAnchor = anchor;
                clearSelection();
                //If we are in select by char mode and the selection was left to right
                //then don't move the cursor. Otherwise continue with a regular backword
                //operation
                if(wordMode || host.selectMode == 1)
                    moveBackCursor(wordMode);
                else
                    cursor = Math.min(cursor, oldAnchor);
            }
            else {
                moveBackCursor(wordMode);
                updateSelection(anchor, cursor);
            }
        }
        return true;
    }

    /**
     * Returns 'backward' cell
     *
     * @return The current cell (cursor mode set to backward) or null if cursor is at left edge of the line
     */
    TextCell currentCell() {
        if(cursor == 0)
            return null;

        return cells[cursor-1];
    }

    private void ensureCapacity(int capacity) {
        if(capacity > cells.length) {
            // Growth is a single fixed step of 20, so a capacity request larger than the length
            // plus 20 is not met. Callers ask for at most one cell past the count.
            TextCell[] temp = new TextCell[cells.length + CELL_GROWTH];
            System.arraycopy(cells, 0, temp, 0, cells.length);
            cells = temp;
        }
    }

    TextCell insert(TextCell cell, boolean disableOverType) {
        TextCell retval = insertCell(NO_CURSOR, cell, disableOverType);
        cursor++;
        cachedAttribute = null;
        return retval;
    }

    TextCell insertAt(int index, TextCell cell, boolean disableOverType) {
        if(index < 0)
            index = 0;
        else if(index > cellCount)
            index = cellCount;
        return insertCell(index, cell, disableOverType);
    }

    private TextCell insertCell(int position, TextCell cell, boolean disableOverType) {
        TextCell retval = null;
        if(fillChar != 0)
            cell.ch = fillChar;

        if(disableOverType) {
            clearSelection();
            if(position == NO_CURSOR)
                position = cursor; //if 'current' position, we don't use the position variable
            ensureCapacity(position+1);
            // Overtype replaces the cell at the position. Writing at the end appends the cell and
            // grows cellCount by one.
            cells[position] = cell;
            if(position == cellCount)
                cellCount++;
        }
        else {
            removeSelection();
            if(position == NO_CURSOR)
                position = cursor;
            else if(position > cellCount)
                position = cellCount;
            ensureCapacity(cellCount+1);
            if(position < cellCount)
                System.arraycopy(cells, position, cells, position+1,
                                 cellCount-position);
            cells[position] = cell;
            cellCount++;
        }

        if(position > 0)
            retval = cells[position-1]; //return the cell to the left of the insert position

        return retval;
    }


    void deleteWordForward(boolean wordMode) {
        if(removeSelection())
            return;
        if(cellCount > 0) {
            int oldCursor = cursor;
            // The cursor moves back, yet the cells from the old cursor are copied down over it, so
            // the span to the left of the cursor is deleted. If the cursor was already at 0,
            // cells[0] is read, which needs at least one cell.
            moveBackCursor(wordMode);
            TextAttribute attr = cells[cursor].getAttribute(); //capture current cell so we can copy its
                                                   //attribute after deleting cells
            System.arraycopy(cells, oldCursor, cells, cursor, cellCount-oldCursor);
            cellCount -= oldCursor - cursor;
            // The attribute of the removed text is kept for typing only at line start, or where it
            // matches the cell now to the left.
            if(cursor == 0 || attr.equals(cells[cursor-1].getAttribute()))
                cachedAttribute = new TextAttribute(attr);
        }
    }

    void deleteWordBack(boolean wordMode) {
        if(removeSelection())
            return;

        if(cursor < cellCount) {
            int oldCursor = cursor;
            moveForwardCursor(wordMode);
            // The cursor moves forward, and the cells after the new cursor are shifted back to the
            // old cursor, so the span to the right is deleted. The cursor is then restored.
            System.arraycopy(cells, cursor, cells, oldCursor, cellCount-cursor);
            cellCount -= (cursor - oldCursor);
            cursor = oldCursor;
            cachedAttribute = null;
        }
    }

    void load(byte[] streamData, int offsetInStream, int streamLength, TextAttribute a) {
        // The stream holds two bytes per character, low byte first, so for example bytes 0x41 0x00
        // give 'A'. An odd trailing byte is dropped from the count.
        cellCount = streamLength/2;

        if(cells.length < cellCount)
            cells = new TextCell[cellCount + CELL_GROWTH];

        if(fillChar == 0) {
            int pos = 0;
            while(pos + 1 < streamLength) {
                // With an odd streamLength, the last byte is not read.
                char s = (char)((streamData[pos + offsetInStream] & 0xff) + ((streamData[pos + offsetInStream + 1] & 0xff) << 8));
                cells[pos/2] = new CharCell(s, a);
                pos += 2;
            }
        }
        else {//the text contents is ignored, use fillChar
            for(int i = 0; i < cellCount; i++)
                cells[i] = new CharCell(fillChar, a);
        }
    }

    void clear() {
        cellCount = 0; cursor = 0; anchor = NO_ANCHOR; cachedAttribute = null;
        if(host != null && host.style != null && host.style.font != null) {
            maxAscent = host.style.font.getAscent();
            maxDescent = host.style.font.getDescent();
        }
    }

    TextLine split() {
        return splitAt(CURSOR_START);
    }

    /*
        Splits the line at the cursor, returns the left part and updates the top
    */
    private TextLine splitAt(int finalCursorMode) {  //final cursorMode can be START or END
        removeSelection();
        TextLine retval = new TextLine("Split", host, false);
        //retval will have the chars up to cursor
        if(retval.cells.length < cursor)
            retval.cells = new TextCell[cursor];

        System.arraycopy(cells, 0, retval.cells, 0, cursor);
        retval.cellCount = cursor;
        retval.computeMetrics(false); //validate
        //remove the left part that has been copied into retval
        if(cursor < cellCount) {
            System.arraycopy(cells, cursor, cells, 0, cellCount-cursor);
            cellCount -= cursor;
            if(host.selectMode == 3 ||
                    host.selectMode == 4) {
                /*
                    Set cached attribute if the character following the split point has a
                    different attribute.
                */
                if(cachedAttribute != null && !cachedAttribute.equals(cells[0].getAttribute()))
                    cachedAttribute = new TextAttribute(cells[0].getAttribute());
            }
        }
        else {
            // When the split is at end of line, the attribute at the split is cached unless it is
            // the default, so text typed on the new empty line keeps it.
            if(cachedAttribute == null) {
                TextAttribute curAttr = currentAttribute();
                if(!curAttr.equals(host.style))
                    cachedAttribute = new TextAttribute(curAttr);
            }
            cellCount = 0;
        }

        computeMetrics(false); //validate
        host.refresh();
        anchor = NO_ANCHOR;

        if(finalCursorMode == CURSOR_START)
            cursor = CURSOR_START;
        else
            cursor = cellCount;

        return retval;
    }

    TextLine splitAtWrap() {
        // Splitting past the last cell starts the search from the last character. An empty line
        // would make the cursor -1.
        if(cursor == cellCount) //i.e, have to split beyond the last character
            cursor--; //we want to consider the last character for
                        //determining splitpoint

        switch(host.selectMode) {
            case 1: //check for whitespace
                {
                    int savedCursor = cursor; //save the cursor, we search the entire line

                    /*
                        If we meet multiple wrap points going left, the
                        rightmost is taken as the wrap point.
                    */
                    if(cells[cursor].isWhitespace()) //wrap point is right here
                        return splitAt(CURSOR_END);

                    while(cursor > 0) {
                        if(cells[cursor-1].isWhitespace()) {
                            return splitAt(CURSOR_END);
                        }
                        cursor--;
                    }
                    //reset cursor position before we fail
                    cursor = savedCursor;
                    return splitAt(CURSOR_END);
                }
            case 2:
            case 3:
            case 4:
                // In modes 2 to 4, a cheap space under the cursor moves the break one cell left. A
                // cheap space just left of the break is also stepped over, except at column 1,
                // where the break moves right instead.
                if(cells[cursor].isCheapSpace()) { //wrap point is the cheap space here, so select first cheap space
                    cursor--;
                    return splitAt(CURSOR_END);
                }
                else if(cells[cursor].isWhitespace()) { //wrap point is the end of a word
                    return splitAt(CURSOR_END);
                }
                else { //search for first expensive whitespace point
                    while(cursor > 0) {
                        if(cells[cursor-1].isWhitespace()) {  //found expensive whitespace
                            /*
                                shift to the left by one cell if the whitespace to the left is a cheap space
                            */
                            if(cells[cursor-1].isCheapSpace()) {
                                if(cursor == 1) { //we are at beginning, shift right by one instead
                                    cursor++;
                                    return splitAt(CURSOR_END);
                                }
                                cursor--;
                            }
                            return splitAt(CURSOR_END);
                        }
                        cursor--;
                    }
                    //no whitespace found, split at the start of the line
                    return splitAt(CURSOR_END);
                }

            // Any other mode does not split, and returns this line itself.
            default:
                return this;
        }
    }

    void setCursorFromHit(int first, int last, int subCellInfo, TextLine pivot) {
        // A last value of 0xFFFF means the hit lies past the end of the text, and it is mapped to
        // the whole line.
        if(last == 0xFFFF)
            last = cellCount; //matches the drawn behaviour where any
                                  //x beyond end of map returns full string
        if(first == last) //hit nothing, or mapped to 0 extent
            cursor = first;
        else if((subCellInfo & 0x80) != 0) {
            cursor = first;
            anchor = last;
        }
        else if((subCellInfo & 0x100) != 0) {
            cursor = last;
            anchor = first;
        }
         //find the end closest to the cursor position in previous selection
        else if(Math.abs(first - pivot.cursor) < Math.abs(last - pivot.cursor)) {
            cursor = first;
            anchor = last;
        }
        else {
            cursor = last;
            anchor = first;
        }
    }


    private void updateSelection(int start, int end){
        if(start == end) { //no selection
            anchor = NO_ANCHOR;
            return;
        }

        int cellStart, cellEnd, index;
        if(start < end) {
            cellStart = start; cellEnd = end;
        }
        else {
            cellStart = end; cellEnd = start;
        }

        //adjust cellEnd down to remove trailing eol char
        if(cellEnd > cellCount)
            cellEnd = cellCount;

        for(index=0; index<cellStart; index++)
            cells[index].setSelected(false);

        for(; index<cellEnd; index++)
            cells[index].setSelected(true);
        for(; index<cellCount; index++)
            cells[index].setSelected(false);
    }

    private boolean removeSelection() {
        if(anchor == NO_ANCHOR)
            return false;
        //process selection
        int start, end;
        if(cursor > anchor) {
            start = anchor; end = cursor;
        }
        else {
            start = cursor; end = anchor;
        }
        //delete the selected cells
        int count = end - start;
        if(count > 0) {
            // The selected range between cursor and anchor is deleted. Returns true whenever a
            // selection existed, even an empty one, so callers can treat the keystroke as used.
            System.arraycopy(cells, end, cells, start, cellCount-end);
            cellCount -= count;
            cursor = Math.min(cursor, anchor);
        }
        anchor = NO_ANCHOR;
        return true;
    }

    private void clearSelection() {
        if(anchor == NO_ANCHOR)
            return;
        int cellStart, cellEnd;
        if(cursor > anchor) {
            cellStart = anchor; cellEnd = cursor;
        }
        else {
            cellStart = cursor; cellEnd = anchor;
        }

        for(int index=cellStart; index<cellEnd; index++)
            cells[index].setSelected(false);
        anchor = NO_ANCHOR;
    }

    synchronized void setFont(TextRun font) {
        /*
            If the new font is the same as the old, directly return.
        */
        TextAttribute attr = currentAttribute();
        if(font.equals(attr.font))
            return;

        //if there is no cached attribute, then create one from current attribute
        if(cachedAttribute != attr) {
            cachedAttribute = new TextAttribute(attr);
        }
        //override the font metrics
        cachedAttribute.font = font;
        int oldMaxAscent = maxAscent;
        int oldMaxDescent = maxDescent;
        // When the font cannot join, the line becomes invalid. Once invalid, it stays invalid
        // until computeMetrics runs.
        valid = updateMetrics(font, this) && valid;

        // A refresh is requested only when the line grew taller, since a shorter font cannot
        // shrink the current maxima.
        if(autoRefresh && valid && (maxAscent > oldMaxAscent || maxDescent > oldMaxDescent))
            host.refresh(); //we have to include height of this run in the linerect
    }

    public void recomputeWithSelection() {
        computeMetrics(true);
    }

    public synchronized void recompute(TextRun fontAttribute) {
        computeMetrics(false);
    }

    private synchronized void computeMetrics(boolean useSelection) {
        maxAscent = maxDescent = 0;

        TextRun prevAttribute = null;
        {
        TextRun defaultFont = null;
        TextRun cachedFont = null;
        boolean curValid = true;

        // Passing this as the visitor lets a font call back recompute on this line. A null visitor
        // is passed when recompute is already running, which avoids recursion.
        TextRunVisitor hook = useSelection ? this : null;
        if(host != null) {
            // host.style must be non-null whenever host is.
            defaultFont = host.style.font;
            curValid = updateMetrics(defaultFont, hook) && curValid;
        }
        if(cachedAttribute != null) {
            cachedFont = cachedAttribute.font;
            curValid = updateMetrics(cachedFont, hook) && curValid;
        }

        for(int i = 0; i < cellCount; ++i) {
            TextRun attr = cells[i].getFont();
            // A font is skipped if it equals the previous cell's font, the default font, or the
            // cached font, because those were already measured.
            if(!attr.isSameFont(prevAttribute) && !attr.isSameFont(defaultFont) && !attr.isSameFont(cachedFont))
                curValid = updateMetrics(attr, hook) && curValid;
            prevAttribute = attr;
        }

        valid = curValid;
        }

        if(valid && autoRefresh && maxAscent > 0 && host != null)
            host.refresh();
    }

    private boolean updateMetrics(TextRun font, TextRunVisitor hook) {
        if(!font.isReady(hook)) {
            return false;
        }
        int ascent = font.getAscent();
        maxAscent = Math.max(maxAscent, ascent);
        int descent = font.getDescent();
        maxDescent = Math.max(maxDescent, descent);
        return true;
    }

    int getAscent() {
        if(!valid)
            computeMetrics(true);
        return maxAscent;
    }

    int getDescent() {
        if(!valid)
            computeMetrics(true);
        return maxDescent;
    }

    TextAttribute currentAttribute() {
        // The cursor is clamped, because deletions elsewhere can leave it past the end.
        if(cursor > cellCount) //sanity check
            cursor = cellCount;

        //use cached attribute, if any
        if(cachedAttribute != null)
            return cachedAttribute;

        // The precedence is the cached attribute, then the cell left of the cursor, then the first
        // cell, then the host default.
        if(cursor > 0)
            return cells[cursor-1].getAttribute(); //use cell to the left
        if(cellCount > 0)
            return cells[0].getAttribute(); //use the first cell
        return host.style;
    }

    TextAttribute attributeAt(int at) {
        if(at >= cellCount)
            return null;
        return cells[at].getAttribute();
    }

    boolean isValid() { return valid; }

    private void moveBackCursor(boolean wordMode) {
        if(cursor == 0)
            return;

        --cursor;
        if(!wordMode)
            return;
        // In word mode the cursor first skips whitespace leftward. Outside mode 1, it stops on a
        // cheap space rather than skipping it.
        while(cursor > 0) {
            if(host.selectMode != 1) {
                if(!cells[cursor].isWhitespace() || cells[cursor].isCheapSpace()) //if not whitespace or cheap space
                    break;
            }
            else {
                if(!cells[cursor].isWhitespace())
                    break;
            }
            cursor--;
        }

        if(cursor == 0)
            return;

        //if we are on cheap space, continue to left while it is a cheap space
        if(cells[cursor].isCheapSpace()) {
            if(host.selectMode == 3 ||
                    host.selectMode == 4) {
                // In modes 3 and 4, a cheap space steps only one more cell. Mode 2 skips the whole
                // run of cheap spaces.
                cursor--; //position on first cheap space before an expensive space
                return;
            }
            else if(host.selectMode == 2) {
                //for single-skip, position at beginning of cheap space
                while(cursor > 0 && cells[cursor].isCheapSpace()) {
                     cursor--;
                }
                return;
            }
        }
        else {
            if(host.selectMode == 1) {
                while(cursor > 0) {
                    if(cells[cursor].isWhitespace()) {
                        // In mode 1 the cursor stops just after the whitespace that precedes the
                        // word, or at 0.
                        cursor++;
                        return;
                    }
                    cursor--;
                }
                //on start character
                return;
            }
            else {
                if(cells[cursor].isPunctuation()) { //on punctuation, position before
                    while(cursor > 0) {
                        // When starting on punctuation, the cursor moves left across punctuation
                        // and connectors, then stops just after them.
                        if(!cells[cursor].isPunctuation() && !cells[cursor].isConnector()) {
                            cursor++;
                            return;
                        }
                        cursor--;
                    }
                    return;
                }
                //move left, stopping at punctuation or whitespace
                while(cursor > 0) {
                    if(cells[cursor].isPunctuation() || cells[cursor].isWhitespace())
                        return;
                    cursor--;
                }
                return;
            }
        }
    }

    private void moveForwardCursor(boolean wordMode) {
        // In char mode the cursor advances one cell, never past cellCount.
        if(!wordMode)  {//move ahead incrementing to cell past the
            cursor = Math.min(cursor + 1, cellCount); //last cell.
            return;
        }

        if(host.selectMode == 1) {
            //skip ahead to the first occurrence of a whitespace char
            //then head in until the start of the next word
            if(cells[cursor].isWhitespace()) { //if initially sitting on visible whitespace
                //skip ahead to the last occurrence of contiguous visible whitespace
                while(cursor < cellCount && cells[cursor].isWhitespace()) //or eol
                    cursor++;
                if(cursor == cellCount)
                    return;

                while(cursor < cellCount && !cells[cursor].isWhitespace()) //or eol
                    cursor++;
                //if we didn't find another word
                if(cursor == cellCount)
                    return;
                //skip ahead to the last occurrence of contiguous visible whitespace
                while(cursor < cellCount && cells[cursor].isWhitespace())
                    cursor++;
            }
            else {
                //skip ahead to the first visible whitespace
                while(cursor < cellCount && !cells[cursor].isWhitespace())
                    cursor++;

                if(cursor == cellCount)
                    return;

                //skip ahead to the last occurrence of contiguous visible whitespace
                while(cursor < cellCount && cells[cursor].isWhitespace())
                    cursor++;
            }
            return;
        }
        else {
            // Outside mode 1, reading cells[cursor] requires the cursor to be below cellCount,
            // which the callers check first.
            if(cells[cursor].isWhitespace() && !cells[cursor].isCheapSpace()) {
                //cursor on an expensive whitespace, skip right to the first glyph or punctuation
                while(cursor < cellCount) {
                    if(!cells[cursor].isWhitespace() || cells[cursor].isCheapSpace())
                        return;
                    cursor++;
                }
            }
            else if(cells[cursor].isCheapSpace()) {
                //cursor on cheap space, skip right to first glyph or punctuation
                if(host.selectMode == 3 || host.selectMode == 4)
                    cursor++;
                else {
                    while(cursor < cellCount)
                    {
                        if(!cells[cursor].isWhitespace())
                            return;
                        cursor++;
                    }
                }
            }
            else if(cells[cursor].isPunctuation()) { //on punctuation character
                //skip ahead while such punctuation
                while(cursor < cellCount && (cells[cursor].isPunctuation() || cells[cursor].isConnector()))
                    cursor++;
                if(cursor == cellCount)
                    return;

                //skip ahead while whitespace
                while(cursor < cellCount) {
                    if(cells[cursor].isWhitespace() && !cells[cursor].isCheapSpace()) {
                        cursor++;
                    }
                    else
                        return;
                }
            }
            else {
                //skip right until next punctuation or whitespace, for stopping.
                //jump right to end if there is none.
                while(cursor < cellCount) {
                    if(cells[cursor].isPunctuation() || cells[cursor].isWhitespace())
                        return;
                    cursor++;
                }
                if(cursor == cellCount)
                    return; //handled in callers
                // The cursor stops on a cheap space or punctuation. Only expensive whitespace
                // after a word is skipped.
                if(cells[cursor].isCheapSpace() || cells[cursor].isPunctuation())
                    return;
                while(cursor < cellCount) {
                    if(cells[cursor].isWhitespace() && !cells[cursor].isCheapSpace()) {
                        cursor++;
                    }
                    else
                        return;
                }
            }
        }
    }
}
