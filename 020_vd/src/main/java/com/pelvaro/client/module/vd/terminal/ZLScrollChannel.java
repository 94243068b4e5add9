/*
 * Reads a scroll channel's text geometry, caret, colours and input flags from byte update buffers,
 * and echoes typed keys onto the display. applyUpdate reads left, top and a two-corner text
 * rectangle after the superclass's fields, then positions the channel and starts the timers.
 * dispatchOp routes the payload after one opcode byte to a handler, and keyReleased draws
 * printable keys at the caret until started is cleared.
 */
package com.pelvaro.client.module.vd.terminal;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

class ZLScrollChannel extends CaretChannel
{
    /**
     * Opcode bytes read by dispatchOp; no handler exists for 5, so that value returns false.
     */
    private static final int OP_CLIP = 1;
    private static final int OP_RESET = 2;
    private static final int OP_RECT = 3;
    private static final int OP_COPY = 4;
    private static final int OP_FLAGS = 6;
    int left, top, lineIndex;
    boolean wrapEnabled = true;

    ZLScrollChannel(ZLVirtualDriver virtualDriver, int bitmapHandle)
    {
        super(virtualDriver, bitmapHandle);
    }

    int applyUpdate(byte[] updates, int index)
    {
        int x, y;
        index = super.applyUpdate(updates, index);
        this.left = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        this.top = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        x = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        y = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        // The rectangle arrives as corners, so x 10 and a right edge of 110 give width 100; both
        // corners are consumed by the single index += 8 below.
        setTextBounds(x, y,
            com.pelvaro.client.ByteUtil.readInt(updates, index) - x, // width
            com.pelvaro.client.ByteUtil.readInt(updates, index + 4) - y); // height
        index += 8;
        Rectangle r = driver.getRect(handle);
        if (r != null)
        {
            setOffset(r.x, r.y);
        }
        super.startTimers();
        return index;
    }

    boolean dispatchOp(byte[] updates, int index)
    {
        // Handlers get the index just after the opcode byte, and dispatchOp does not report how
        // many bytes they used.
        switch (updates[index++])
        {
            case OP_CLIP:
                applyClip(updates, index);
                break;
            case OP_RESET:
                stopCaret();
                break;
            case OP_RECT:
                applyRect(updates, index);
                break;
            case OP_COPY:
                applyCopy(updates, index);
                break;
            case OP_FLAGS:
                setFlags(updates, index);
                break;
            default:
                return false;
        }
        return true;
    }

    void applyClip(byte[] updates, int index)
    {
        int x1, x2, y1, y2;
        x1 = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        y1 = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        x2 = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        y2 = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
        // A negative x1 or y1 leaves the caret where it is.
        if (x1 >= 0 && y1 >= 0)
        {
            moveCaret(x1, y1, x2 - x1, y2 - y1, this.wrapEnabled);
            // While closing, the move still happens but started is cleared afterwards, so
            // keyReleased ignores later keys.
            if (super.closing)
            {
                super.started = false;
            }
        }
        com.pelvaro.client.ByteUtil.readInt(updates, index); // line index is ignored
        index += 4;
    }

    void applyRect(byte[] updates, int index)
    {
        int x1, x2, y1, y2;
        x1 = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        y1 = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        x2 = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        y2 = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        setTextBounds(x1, y1, x2 - x1, y2 - y1);
    }

    void applyCopy(byte[] updates, int index)
    {
        int foreground, background;

        foreground = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        background = com.pelvaro.client.ByteUtil.readInt(updates, index);  index += 4;
        // The foreground colour also colours the cursor, and the background colour also colours
        // the selection.
        setForeground(colorFromRgb(foreground));
        setCursorColor(colorFromRgb(foreground));
        setBackground(colorFromRgb(background));
        setSelectionColor(colorFromRgb(background));
    }

    synchronized void setFlags(byte[] updates, int index)
    {
        // Bit 0 of these flags makes keyReleased echo '*'.
        this.inputFlags = com.pelvaro.client.ByteUtil.readInt(updates, index); index += 4;
    }

    protected void resetState()
    {
        super.resetState();
        updateCaret(false);
    }

    int getPingId()
    {
        return 2;
    }

    synchronized void keyReleased(KeyEvent e)
    {
        boolean canEdit = isEditable();
        if (!super.started || !canEdit)
        {
            return;
        }

        StyledCell repeat;
        char displayChar;
        synchronized (this.display)
        {
            this.display.getCaretX();
        }
        displayChar = e.getKeyChar();
        // Echo '*' instead of the typed character when flag bit 0 is set
        if ((this.inputFlags & 0x01) != 0)
            displayChar = '*';
        // The test uses the real key character, not the '*' shown, so a control key ends echo even
        // when masked.
        if (com.pelvaro.client.CharUtil.isNonPrinting(e.getKeyChar()) ||
             Character.isISOControl(e.getKeyChar()))
        {
            super.started = false;
            return;
        }
        repeat = new StyledCell(displayChar, super.style);
        if (hasRoom(repeat))
        {
            drawCell(repeat, null);
        }
        else
        {
            // A cell that would not fit ends echo instead of wrapping.
            super.started = false;
        }
    }

    private boolean hasRoom(StyledCell repeat)
    {
        // The cell must end strictly before the right edge: textX 0, imageWidth 100, caretX 92 and
        // width 8 give 100, which is not less than 100, so there is no room.
        return (super.caretX + repeat.charWidth()
        < super.textX + super.imageWidth);
    }
}
