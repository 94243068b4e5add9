/*
 * Runs a single-line text editing channel that the remote driver fills through binary commands and
 * the local user edits with keyboard and mouse. readHeader must run first, because it reads the
 * window geometry and creates the two paragraphs that every other method uses. dispatchCommand
 * sends each opcode byte to a parser that updates colours, bounds, tab stops, text, styled runs or
 * a bitmap caret. Each parser writes to the current paragraph, or to the pending one while closing
 * is set; resetState later copies the pending paragraph back. Key and mouse handlers edit the
 * current paragraph only while started is set, and measureLine, computeLimits and lineStartX keep
 * pixel positions consistent with the alignment flags before drawLine repaints the line and the
 * caret moves.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.ByteReader;
import com.pelvaro.client.KeyChars;
import com.pelvaro.client.module.vd.zlfont.ZLFont;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Remote command handlers and the key handlers lock this object while they change the paragraphs,
 * so updates from the driver and local edits do not interleave inside one step.
 */
class ZLBitmapChannel extends CaretChannel
{
    /**
     * Opcode values read from the first byte of each command by dispatchCommand; any other value
     * makes it return false.
     */
    private static final int OP_CLIP        = 1;
    private static final int OP_RESET       = 2;
    private static final int OP_SET_BOUNDS  = 3;
    private static final int OP_MOVE        = 4;
    private static final int OP_UPDATE_LINE = 5;
    private static final int OP_INSERT_RUN  = 6;
    private static final int OP_DELETE_RANGE = 7;
    private static final int OP_TAB_STOPS   = 8;
    private static final int OP_SEGMENTS    = 9;
    private static final int OP_RUNS        = 10;
    private static final int OP_CLEAR       = 11;
    private static final int OP_REDRAW      = 12;
    private static final int OP_BITMAP      = 13;

    /**
     * Bits tested against a paragraph's flags: FLAG_SELECT selects centred layout and
     * FLAG_ALIGN_RIGHT right-aligned layout, and a line with neither is anchored on the left;
     * FLAG_APPEND lets Enter split the line.
     */
    private static final int FLAG_REPLACE      = 1;
    private static final int FLAG_APPEND       = 2;
    private static final int FLAG_SELECT       = 4;
    private static final int FLAG_ALIGN_RIGHT  = 8;
    private static final int FLAG_ALIGN_CENTER = 0x10;
    private static final int FLAG_FOCUS        = 0x20;
    private static final int FLAG_DIRTY        = 0x40;

    /**
     * Package-visible flag bits; none of them is tested within this class.
     */
    static final int FLAG_HIDDEN    = 0x80;
    static final int FLAG_LOCKED    = 0x100;
    static final int FLAG_MULTILINE = 0x200;
    /**
     * displayMode is replaced by the last int32 of an OP_CLIP command; only MODE_BITMAP changes
     * behaviour, switching drawCaret and getCaretX to the bitmap caret.
     */
    private static final int MODE_SINGLE = 1;
    private static final int MODE_NONE   = 0;
    private static final int MODE_EDIT   = 1;
    private static final int MODE_BITMAP = 2;

    private int displayMode = MODE_NONE;
    private int originX;
    private int originY;

    /**
     * Flag word from the header; attachFont treats the exact value 0x1 as leave to replace the
     * channel font even when one is already set.
     */
    int headerFlags;
    /**
     * Set from the byte after the tab parameters in OP_TAB_STOPS; only the Tab key reads
     * CURSOR_HIDDEN and CURSOR_FIXED.
     */
    private byte cursorFlags;
    private static final byte CURSOR_HIDDEN = 1;
    private static final byte CURSOR_BLINK  = 2;
    private static final byte CURSOR_FIXED  = 4;

    /**
     * currentLine is the line shown and edited now; pendingLine takes remote updates while closing
     * is set. Outside closing, each remote edit copies currentLine into pendingLine so the two
     * stay equal, and resetState copies pendingLine back.
     */
    private TextParagraph currentLine;
    private TextParagraph pendingLine;

    /**
     * Explicit tab positions in pixels, measured from textX plus tabOffset; nextTabStop expects
     * them in ascending order and falls back to multiples of tabInterval past the last one.
     */
    private int[] tabStops = new int[0];
    private int tabInterval;
    private int tabOffset;

    /**
     * Caret glyph images built by readBitmap: normalImage paints the set bits in the foreground
     * colour, selectedImage in the background colour, and textWidth is the horizontal span of the
     * set bits.
     */
    Image normalImage;
    Image selectedImage;
    int textWidth;

    /**
     * Font delivered by attachFont while closing; resetState applies it after copying the pending
     * line and then clears it, so only the latest one is kept.
     */
    private ZLFont pendingFont;

    /**
     * Modifier state sampled in keyPressed and reused by keyReleased and prepareEdit; a meta press
     * turns local editing off.
     */
    boolean shiftDown = false;
    boolean ctrlDown = false;
    boolean metaDown = false;

    /**
     * Horizontal frame recomputed by computeLimits from the caret position: leftLimit and
     * rightLimit bound the line for fits, and anchorX is the centre point of a centred line.
     */
    private int anchorX;
    private int rightLimit;
    private int leftLimit;

    /**
     * Metrics of the last font accepted by attachFont.
     */
    private int fontAscent;
    private int fontDescent;

    ZLBitmapChannel( ZLVirtualDriver driver, int channelNo )
    {
        super( driver, channelNo );
    }

    /**
     * After the base header it reads two int32 origin values, four int32 edges that become a width
     * and a height, and an int16 flag word, 26 bytes in all, and returns the offset just past
     * them. It must run before any other method here, because it creates the paragraphs those
     * methods dereference.
     */
    int readHeader( byte[] msg, int offset )
    {
        int offs = super.readHeader( msg, offset );

        originX = ByteReader.readInt32( msg, offs );
        offs += 4;

        originY = ByteReader.readInt32( msg, offs );
        offs += 4;

        int left = ByteReader.readInt32( msg, offs );
        offs += 4;

        int top = ByteReader.readInt32( msg, offs );
        offs += 4;

        int right = ByteReader.readInt32( msg, offs );
        offs += 4;

        int bottom = ByteReader.readInt32( msg, offs );
        offs += 4;

        // Edges arrive as left, top, right and bottom, so left 10 and right 90 give a width of 80.
        setTextBounds( left, top, right - left, bottom - top );

        headerFlags = ByteReader.readInt16( msg, offs );
        offs += 2;

        Rectangle bounds = driver.getRect( channelNo );

        if ( bounds != null )
        {
            // Use the configured window position, if any.
            setOffset( bounds.x, bounds.y );
        }

        // Both paragraphs are created afresh for every header, so text from an earlier header is
        // discarded.
        currentLine = new TextParagraph( "Current", this, true );
        pendingLine = new TextParagraph( "Pending", this, false );

        return offs;
    }

    /**
     * The first byte is the opcode, and each parser receives the offset just after it. Unknown
     * opcodes return false and leave all state untouched; each known opcode returns true.
     */
    boolean dispatchCommand( byte[] msg, int offset )
    {
        switch ( msg[ offset++ ] )
        {
            default:
                return false;

            case OP_CLIP:
                applyBounds( msg, offset );
                break;

            // OP_RESET stops the caret, OP_CLEAR only clears started so local keys stop editing,
            // and OP_REDRAW starts the base class timers.
            case OP_RESET:
                stopCaret();
                break;

            case OP_SET_BOUNDS:
                applyRect( msg, offset );
                break;

            case OP_MOVE:
                applyTransform( msg, offset );
                break;

            case OP_UPDATE_LINE:
                updateLine( msg, offset );
                break;

            case OP_INSERT_RUN:
                insertChar( msg, offset );
                break;

            case OP_DELETE_RANGE:
                deleteRange( msg, offset );
                break;

            case OP_TAB_STOPS:
                readTabStops( msg, offset );
                break;

            case OP_SEGMENTS:
                readSegments( msg, offset );
                break;

            case OP_RUNS:
                insertRuns( msg, offset );
                break;

            case OP_CLEAR:
                clearPending();
                break;

            case OP_REDRAW:
                startTimers();
                break;

            case OP_BITMAP:
                readBitmap( msg, offset );
                break;
        }

        return true;
    }

    /**
     * Reads four int32 edges and then the display mode. The caret is moved to the rectangle, and
     * the mode decides whether drawCaret draws it as the bitmap from readBitmap.
     */
    private void applyBounds( byte[] msg, int offset )
    {
        int left = ByteReader.readInt32( msg, offset );
        offset += 4;

        int top = ByteReader.readInt32( msg, offset );
        offset += 4;

        int right = ByteReader.readInt32( msg, offset );
        offset += 4;

        int bottom = ByteReader.readInt32( msg, offset );
        offset += 4;

        displayMode = ByteReader.readInt32( msg, offset );
        offset += 4;

        moveCaret( left, top, right - left, bottom - top, true );
    }

    /**
     * Uses the same four-edge layout as the header and applies it to the text area only, without
     * moving the caret.
     */
    private void applyRect( byte[] msg, int offset )
    {
        int left = ByteReader.readInt32( msg, offset );
        offset += 4;

        int top = ByteReader.readInt32( msg, offset );
        offset += 4;

        int right = ByteReader.readInt32( msg, offset );
        offset += 4;

        int bottom = ByteReader.readInt32( msg, offset );
        offset += 4;

        setTextBounds( left, top, right - left, bottom - top );
    }

    /**
     * The payload is six int32 values, starting with the foreground, background, caret and
     * selection colours. Each colour passes through colorFromRgb before it reaches the base class
     * setters.
     */
    private void applyTransform( byte[] msg, int offset )
    {
        int foreground = ByteReader.readInt32( msg, offset );
        offset += 4;

        int background = ByteReader.readInt32( msg, offset );
        offset += 4;

        int cursor = ByteReader.readInt32( msg, offset );
        offset += 4;

        int selection = ByteReader.readInt32( msg, offset );
        offset += 4;

        int textX = ByteReader.readInt32( msg, offset );
        offset += 4;

        int textY = ByteReader.readInt32( msg, offset );
        offset += 4;

        setForeground( colorFromRgb( foreground ) );
        setCursorColor( colorFromRgb( cursor ) );
        setBackground( colorFromRgb( background ) );
        setSelectionColor( colorFromRgb( selection ) );
    }

    /**
     * Layout is an int32 flag word followed by ten uint16 fields; the last field, textOffset,
     * points at UTF-16 text elsewhere in the message instead of inline data.
     */
    private void updateLine( byte[] msg, int offset )
    {
        int flags = ByteReader.readInt32( msg, offset );
        offset += 4;

        int count = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int margin = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int cursorX = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int cursorY = ByteReader.readUInt16( msg, offset );
        offset += 2;

        char fill = (char) ByteReader.readUInt16( msg, offset );
        offset += 2;

        int limitL = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int limitT = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int limitR = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int textOffset = ByteReader.readUInt16( msg, offset );

        synchronized ( this )
        {
            TextParagraph line = activeLine();

            // The flag word replaces the line's flags wholesale, so alignment and the Enter
            // behaviour follow the latest update.
            line.flags = flags;

            // Bit 0x10 sets the fill character on both paragraphs, whichever one is active.
            if ( ( flags & 0x10 ) != 0 )
            {
                currentLine.fillChar = fill;
                pendingLine.fillChar = fill;
            }

            // Bit 0x1 attaches new text. count is in characters, so a count of 5 loads 10 bytes,
            // and a count of 0 empties the line instead.
            if ( ( flags & 0x1 ) != 0 )
            {
                if ( count > 0 )
                {
                    line.load( msg, textOffset, count * 2, style );
                }
                else
                {
                    line.clear();
                }
            }

            line.setCursorFrom( cursorX, cursorY, flags, currentLine );

            // Keeping the pending copy in step after each update gives resetState the latest text
            // to restore.
            if ( !closing )
                pendingLine.copyFrom( currentLine );
        }
    }

    /**
     * The header is a count byte, a padding byte and a uint16 offset to the run records. Each
     * record is a font descriptor of driver.getFontCount() bytes followed by 16 bytes: foreground,
     * background, a width, inclusive start and end cell indexes, and two padding bytes.
     */
    private void insertRuns( byte[] msg, int offset )
    {
        int count = ByteReader.readUInt8( msg, offset++ );
        offset++;  // skip

        int dataOffset = ByteReader.readUInt16( msg, offset );

        synchronized ( this )
        {
            TextParagraph line = activeLine();

            for ( int i = 0; i < count; i++ )
            {
                ZLFont font = driver.getFont( right, msg, dataOffset );
                dataOffset += driver.getFontCount();

                int foreground = ByteReader.readInt32( msg, dataOffset );
                dataOffset += 4;

                int background = ByteReader.readInt32( msg, dataOffset );
                dataOffset += 4;

                int width = ByteReader.readInt16( msg, dataOffset );
                dataOffset += 2;

                short start = ByteReader.readInt16( msg, dataOffset );
                dataOffset += 2;

                short end = ByteReader.readInt16( msg, dataOffset );
                dataOffset += 2;

                dataOffset += 2; // skip
             
                TextAttribute attrib = new TextAttribute( style );

                attrib.foreground = colorFromRgb( foreground );
                attrib.background = colorFromRgb( background );
                attrib.font = font;

                // The range is clamped to the existing cells, so start -3 and end 10 on a 4-cell
                // line style cells 0 to 3, and a start greater than the end styles nothing.
                // Outside closing, the matching cells of pendingLine are restyled as well.
                for ( int pos = Math.max( start, 0 ); pos <= Math.min( end, line.getCount() - 1 ); pos++ )
                {
                    line.elements[ pos ].setAttributes( attrib );
                    if ( !closing )
                        pendingLine.elements[ pos ].setAttributes( attrib );
                }
            }

            // The line is relaid out once, after all runs, so its widths reflect the new fonts.
            line.relayout();
        }
    }

    /**
     * Clearing started turns off local key and mouse editing; prepareEdit and onMouse return early
     * until started is set again.
     */
    private void clearPending()
    {
        started = false;
    }

    /**
     * Layout is a uint16 count, a uint16 offset of the stop array, a uint16 interval, a uint16 tab
     * offset and the cursor flag byte; the stops are int16 values starting at the array offset.
     */
    void readTabStops( byte[] msg, int offset )
    {
        int count = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int arrayOffset = ByteReader.readUInt16( msg, offset );
        offset += 2;

        tabInterval = ByteReader.readUInt16( msg, offset );
        offset += 2;

        tabOffset = ByteReader.readUInt16( msg, offset );
        offset += 2;

        cursorFlags = msg[ offset++ ];

        int index = arrayOffset;

        // The count is clamped to the 16-bit values that fit between arrayOffset and the end of
        // the message: a length of 100, an offset of 90 and a count of 10 keep 5 stops, and an
        // offset past the end keeps none.
        count = Math.min( count, Math.max( 0, ( msg.length - arrayOffset ) / 2 ) );

        tabStops = new int[ count ];

        for ( int i = 0; i < count; i++ )
        {
            tabStops[ i ] = ByteReader.readInt16( msg, index );
            index += 2;
        }
    }

    /**
     * The header is as in insertRuns. Each 9-byte record is an int32 cell index, a uint16 width
     * and height, and a flag byte whose clear bit 0 marks a trailing space. The local currentLine
     * is the active paragraph, which is pendingLine while closing.
     */
    private void readSegments( byte[] msg, int offset )
    {
        int count = ByteReader.readUInt8( msg, offset++ );
        offset++;
        int segmentOffset = ByteReader.readInt16( msg, offset );

        synchronized ( this )
        {
            TextParagraph currentLine = activeLine();

            for ( int i = 0; i < count; i++ )
            {
                int charIndex = ByteReader.readInt32( msg, segmentOffset );
                segmentOffset += 4;

                int width = ByteReader.readUInt16( msg, segmentOffset );
                segmentOffset += 2;

                int height = ByteReader.readUInt16( msg, segmentOffset );
                segmentOffset += 2;

                boolean trailingSpace = ( msg[ segmentOffset++ ] & 1 ) == 0;

                BlankCell segmentCell = new BlankCell( width, height, trailingSpace );

                currentLine.insertAt( charIndex, segmentCell, true );
            }
        }
    }

    /**
     * The 17-byte payload starts with a character and a uint16 position, followed by size and join
     * fields and a final byte passed to insert as a boolean. The new cell takes the attribute
     * found at the cursor once it has moved to that position.
     */
    private void insertChar( byte[] msg, int offset )
    {
        char ch = (char) ByteReader.readUInt16( msg, offset );
        offset += 2;

        int bitPos = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int nominalCellSize = ByteReader.readInt32( msg, offset );
        offset += 4;

        int baseLine = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int margin = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int joinFlags = ByteReader.readInt16( msg, offset );
        offset += 2;

        int joinMask = ByteReader.readInt16( msg, offset );
        offset += 2;

        boolean currentIsMainLine = ( msg[ offset++ ] != 0 );

        synchronized ( this )
        {
            TextParagraph line = activeLine();
            
            line.setCursor( bitPos );
            TextAttribute attribute = line.getAttribute();
            line.insert( new StyledCell( ch, attribute ), currentIsMainLine );
            if ( !closing )
                pendingLine.copyFrom( currentLine );
        }
    }

    /**
     * Placing the cursor one past bitPos and then deleting backward without the word modifier aims
     * the deletion at position bitPos.
     */
    private void deleteRange( byte[] msg, int offset )
    {
        int flags = ByteReader.readInt32( msg, offset );
        offset += 4;

        int bitPos = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int dummyBits = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int prevLineOffset = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int nextCellOffset = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int cellOffset = ByteReader.readUInt16( msg, offset );
        offset += 2;

        synchronized ( this )
        {
            TextParagraph line = activeLine();

            line.setCursor( bitPos + 1 );
            line.deleteBackward( false );

            if ( !closing )
                pendingLine.copyFrom( currentLine );
        }
    }

    /**
     * The payload is a width, a height and a bit count, then one 32-bit word per row for height
     * rows. A glyph wider than 32 pixels or a truncated message is ignored, and the previous
     * images are kept.
     */
    private void readBitmap( byte[] msg, int offset )
    {
        int width = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int height = ByteReader.readUInt16( msg, offset );
        offset += 2;

        int bitCount = ByteReader.readUInt16( msg, offset );
        offset += 2;

        // Each row is a single 32-bit word, so a row holds at most 32 pixels.
        if ( width > 32 || offset + height * 4 > msg.length )
        {
            return;
        }

        int bitLength = height * width;
        byte[] pixels = new byte[ bitLength ];

        int col;
        int leftSpace = width;
        int rightSpace = 0;

        // Rows are stored bottom-up, one 32-bit word per row.
        for ( int row = height - 1; row >= 0; row-- )
        {
            int rowData = ByteReader.readInt32( msg, offset );
            offset += 4;

            // Column 0 tests bit width-1 of the row word and each later column the next lower bit,
            // so an 8-wide row uses bits 7 down to 0.
            int mask = 32 - width;
                
            for ( col = 0; col < width; col++ )
            {
                // x runs from width down to 1 across the row, and the span of x over set bits
                // becomes textWidth: set columns 2 and 5 of an 8-wide row give x values 6 and 3
                // and a width of 4.
                int x = 32 - mask;
                if ( ( rowData & Integer.MIN_VALUE >>> mask ) != 0 )
                {
                    // Set bits use palette index 0, the opaque colour; clear bits use index 1,
                    // which the colour model makes transparent.
                    pixels[ ( row * width ) + col ] = 0;
                    leftSpace = Math.min( leftSpace, x );
                    rightSpace = Math.max( rightSpace, x );
                }
                else
                {
                    pixels[ ( row * width ) + col ] = 1;
                }
                mask++;
            }
        }

        textWidth = ( rightSpace + 1 ) - leftSpace;

        byte[] reds = new byte[ 2 ];
        byte[] greens = new byte[ 2 ];
        byte[] blues = new byte[ 2 ];

        Color text = getForeground();
        Color back = getBackground();

        reds[ 0 ] = (byte) text.getRed();
        greens[ 0 ] = (byte) text.getGreen();
        blues[ 0 ] = (byte) text.getBlue();

        // Entry 1 is the transparent index passed last to IndexColorModel, so its colour is never
        // drawn.
        reds[ 1 ] = (byte) ( reds[ 0 ] + 1 );
        greens[ 1 ] = (byte) ( greens[ 0 ] + 1 );
        blues[ 1 ] = (byte) ( blues[ 0 ] + 1 );

        IndexColorModel cmodel = new IndexColorModel( 8, 2, reds, greens, blues, 1 );
        MemoryImageSource ms = new MemoryImageSource( width, height, cmodel, pixels, 0, width );
        normalImage = Toolkit.getDefaultToolkit().createImage( ms );

        // Both images share the pixel array. Only the palette differs: foreground for normalImage
        // and background for selectedImage.
        reds[ 0 ] = (byte) back.getRed();
        greens[ 0 ] = (byte) back.getGreen();
        blues[ 0 ] = (byte) back.getBlue();

        reds[ 1 ] = (byte) ( reds[ 0 ] + 1 );
        greens[ 1 ] = (byte) ( greens[ 0 ] + 1 );
        blues[ 1 ] = (byte) ( blues[ 0 ] + 1 );

        cmodel = new IndexColorModel( 8, 2, reds, greens, blues, 1 );
        ms = new MemoryImageSource( width, height, cmodel, pixels, 0, width );

        selectedImage = Toolkit.getDefaultToolkit().createImage( ms );
    }

    /**
     * Nothing is drawn while clipped is set. In bitmap mode, a true state paints the glyph in the
     * foreground colour and false repaints it in the background colour, which hides it; other
     * modes use the base caret.
     */
    protected synchronized void drawCaret( boolean state )
    {
        if ( clipped )
        {
            return;
        }

        if ( displayMode != MODE_BITMAP )
        {
            super.drawCaret( state );
        }
        else
        {
            Graphics g = display.getGraphics();

            if ( state )
            {
                g.drawImage( normalImage, offsetX + caretX, offsetY + caretY, null );
            }
            else
            {
                g.drawImage( selectedImage, offsetX + caretX, offsetY + caretY, null );
            }

            g.dispose();
        }
    }

    /**
     * In bitmap mode the reported x is the glyph's centre, so caretX 100 with textWidth 5 gives
     * 102.
     */
    protected int getCaretX()
    {
        if ( displayMode != MODE_BITMAP )
        {
            return caretX;
        }

        return caretX + ( textWidth / 2 );
    }

    /**
     * Remote edits go to pendingLine while closing, so the visible line stays unchanged until
     * resetState.
     */
    private TextParagraph activeLine()
    {
        return closing ? pendingLine : currentLine;
    }

    /**
     * Runs the base reset, restores the line saved during closing, applies any font that
     * attachFont deferred, and relays out so the metrics match the restored text.
     */
    void resetState()
    {
        super.resetState();
        currentLine.copyFrom( pendingLine );

        if ( pendingFont != null )
        {
            currentLine.setFont( pendingFont );
            pendingFont = null;
        }

        currentLine.relayout();    
    }

    /**
     * Always 0 for this channel.
     */
    int getPingId()
    {
        return 0;
    }

    /**
     * Modifiers are sampled first because prepareEdit reads metaDown. The base handler always
     * runs, but local editing below happens only when prepareEdit allowed it; keys that cannot be
     * handled locally clear started, which stops local editing for later keys.
     */
    synchronized void keyPressed( KeyEvent e )
    {
        shiftDown = e.isShiftDown();
        ctrlDown = e.isControlDown();
        metaDown = e.isMetaDown();

        boolean editable = prepareEdit();

        super.keyPressed( e );

        if ( !editable )
            return;

        TextParagraph currentLine = this.currentLine;

        switch ( e.getKeyCode() )
        {
            // A movement keeps started only if the paragraph reports that it moved, and the caret
            // is then redrawn at the new position.
            case KeyEvent.VK_LEFT:
                started = currentLine.moveBackward( shiftDown, ctrlDown );

                if ( started )
                    showCursor( currentLine );

                break;
            case KeyEvent.VK_RIGHT:
                started = currentLine.moveForward( shiftDown, ctrlDown );

                if ( started )
                    showCursor( currentLine );

                break;
            case KeyEvent.VK_HOME:
                started = currentLine.moveToStart( shiftDown, ctrlDown );

                if ( started )
                    showCursor( currentLine );

                break;
            case KeyEvent.VK_END:
                started = currentLine.moveToEnd( shiftDown, ctrlDown );

                if ( started )
                    showCursor( currentLine );

                break;

            case KeyEvent.VK_BACK_SPACE:
                // Backspace at cursor 0 has nothing to delete; holding Ctrl passes true to
                // deleteBackward.
                if ( currentLine.getCursor() == 0 )
                {
                    started = false;
                }
                else
                {
                    currentLine.deleteBackward( ctrlDown );
                    showCursor( currentLine );
                }

                break;

            case KeyEvent.VK_TAB:
                // Tab is refused entirely when CURSOR_HIDDEN is set in the flags from
                // OP_TAB_STOPS.
                if ( ( cursorFlags & CURSOR_HIDDEN ) != 0 )
                    started = false;

                else if ( ( cursorFlags & CURSOR_FIXED ) != 0 && 
                          !ctrlDown )
                {
                    // only CTRL-TAB is allowed here
                    started = false;
                }
                else
                {
                    // The target x is taken from the caret before the insertion: with no explicit
                    // stops, interval 8, tab offset 0 and textX 0, a caret at 17 moves to 24.
                    int nextx = nextTabStop( caretX );

                    TextAttribute attributes = currentLine.getAttribute();
                    currentLine.insert( new StyledCell( '\t', attributes ), false );

                    measureLine( currentLine );
                    setCaretBounds( nextx, 
                                    caretY, caretWidth, caretHeight, true );

                    drawLine( currentLine );
                }

                break;

            case KeyEvent.VK_ENTER:
                // Enter splits the line at the cursor only when the line carries FLAG_APPEND.
                if ( ( currentLine.flags & FLAG_APPEND ) == 0 )
                    started = false;
                else
                    switchLine( 0 );
                break;

            case KeyEvent.VK_DELETE:
                // Delete at the end of the line has nothing after the cursor to remove.
                if ( currentLine.getCursor() == currentLine.getCount() )
                {
                    started = false;
                    break;
                }

                currentLine.deleteForward( ctrlDown );
                showCursor( currentLine );
                break;

            case KeyEvent.VK_SHIFT:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_CAPS_LOCK:
            case KeyEvent.VK_NUM_LOCK:
                // modifier and lock keys are ignored
                break;

            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
                started = false;
                break;

            default:
                char keyChar = e.getKeyChar();

                // Printable keys do nothing here because keyReleased inserts them; only
                // unsupported or control characters turn local editing off.
                if ( KeyChars.isUnsupported( keyChar ) || Character.isISOControl( keyChar ) )
                {
                    started = false;
                }
                break;
        }
    }

    /**
     * Printable characters are inserted on release. A character that fits is added and the line
     * redrawn with the caret after it. One that does not fit wraps to a new line through
     * switchLine(1) when the cursor is at the end; in mid-line it is dropped and local editing
     * stops.
     */
    synchronized void keyReleased( KeyEvent e )
    {
        if ( !prepareEdit() )
            return;

        TextParagraph currentLine = this.currentLine;

        char keyChar = e.getKeyChar();

        if ( !Character.isISOControl( keyChar ) )
        {
            TextAttribute attributes = currentLine.getAttribute();
            StyledCell cell = new StyledCell( keyChar, attributes );

            if ( fits( currentLine, cell ) )
            {
                currentLine.insert( cell, false );

                measureLine( currentLine );

                if ( ( currentLine.flags &
                       ( FLAG_SELECT | FLAG_ALIGN_RIGHT ) ) == 0 )
                {
                    drawLine( currentLine );
                    setCaretBounds( cursorX( currentLine ), caretY, 
                                    caretWidth, caretHeight, false );
                }
                else
                {
                    drawLine( currentLine );
                    setCaretBounds( cursorX( currentLine ), caretY, 
                                    caretWidth, caretHeight, false );
                }
            }
            else
            {
                if ( currentLine.getCursor() == currentLine.getCount() )
                {
                    currentLine.insert( cell, false );
                    switchLine( 1 );
                }
                else
                {
                    started = false;
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when local editing may go ahead: started is set, no meta key is down, and
     * the layout is valid. Outside closing it also recomputes the alignment limits and redraws the
     * caret, then flushes the display while holding its lock.
     */
    private synchronized boolean prepareEdit()
    {
        if ( metaDown )
            // meta key presses are not handled
            started = false;

        if ( !started )
            return false;

        TextParagraph currentLine = this.currentLine;

        // If the current paragraph is an invalid paragraph we
        // disallow any editing.
        if ( !isEditable() )
            return false;

        if ( !closing )
        {
            computeLimits( currentLine );
            updateCaret( true );
        }

        synchronized ( display )
        {
            display.flush();
        }

        return true;
    }

    /**
     * kind 0 splits at the cursor and any other value at the paragraph's break point. The
     * paragraph returned by the split is drawn on the present line, its baseline moved by the
     * ascent difference, while the original stays current and moves down a line. Example: baseline
     * 40, old ascent 12 and new ascent 10 give a line baseline of 38; new descent 3 and current
     * ascent 12 then give a next baseline of 53.
     */
    private void switchLine( int kind )
    {
        int oldAscent = getFontAscent();
        int oldDescent = getFontDescent();
        int oldBaseline = textBaselineY;

        TextParagraph newLine = ( kind == 0 ?
                                  currentLine.splitHere() :
                                  currentLine.splitAtBreak() );

        TextParagraph oldLine = currentLine;
        // currentLine points at newLine only while that line is measured and drawn, and it is
        // restored right after.
        currentLine = newLine;

        int newAscent = newLine.getMaxAscent();
        int newDescent = newLine.getMaxDescent();

        int dy = oldAscent - newAscent;

        int lineBaseline = oldBaseline - dy;
        setTextOrigin( lineBaseline, newAscent + newDescent );

        measureLine( newLine );
        drawLine( newLine );
        currentLine = oldLine;

        int newBaseline = lineBaseline + newDescent +
            currentLine.getMaxAscent();

        int caretHeight;
        int caretY;

        TextAttribute attributes = currentLine.getAttribute();
        caretHeight = attributes.font.getAscent() +
            attributes.font.getDescent();
        caretY = newBaseline - attributes.font.getAscent();

        // If the caret would end below imageX plus imageHeight, editing stops, although the upper
        // line has already been drawn.
        if ( caretY + caretHeight > ( imageX + imageHeight ) )
        {
            started = false;
            return;
        }

        setTextOrigin( newBaseline, getFontAscent() + getFontDescent() );
        measureLine( currentLine );

        setCaretBounds( cursorX( currentLine ), caretY,
                        caretWidth, caretHeight, true );

        // Everything from the old line's bottom down to the image bottom is copied down by the
        // baseline change, clipped to the image area, before the current line is redrawn in its
        // new place.
        int baselineDy = textBaselineY - oldBaseline;
        int remainingHeight = imageHeight - ( textBaselineY +
                getFontDescent() );

        Graphics g = display.getGraphics();

        int left = offsetX + textX;
        int top = offsetY + oldBaseline + oldDescent;
        int bottom = offsetY + imageX + imageHeight;

        g.setClip( left, offsetY + imageX, imageWidth, imageHeight );

        display.copyArea( g, left, top,
                    left, top + baselineDy, imageWidth, bottom - top );
        drawLine( currentLine );

        g.dispose();
    }

    /**
     * A cell fits when the line width plus its own width stays strictly below the limit span:
     * limits 10 and 110, a line of 95 and a 6-pixel character give 101, which does not fit.
     * markIndex is read as measureLine last left it.
     */
    private boolean fits( TextParagraph paragraph, StyledCell cell )
    {
        int w = cell.charWidth();
        return w + paragraph.markIndex < rightLimit - leftLimit;
    }

    /**
     * Recomputes the widths and places the caret at the cursor, using the height of the cursor
     * attribute's font; a cursor outside textX to textX+imageWidth stops editing and nothing is
     * redrawn.
     */
    private void showCursor( TextParagraph paragraph )
    {
        measureLine( paragraph );
        TextAttribute attributes = paragraph.getAttribute();
        int x = cursorX( paragraph );

        // The cursor must stay inside the text area.
        if ( x > textX + imageWidth || x < textX )
        {
            started = false;
            return;
        }

        setCaretBounds( x, textBaselineY - attributes.font.getAscent(),
                        caretWidth, attributes.font.getAscent() +
                        attributes.font.getDescent(), true ); 

        updateCaret( true );
        drawLine( paragraph );
    }

    /**
     * Derives the line frame from where the caret is now, so the line keeps its place on screen as
     * it grows. Left-aligned: caret 150 and a cursor offset of 40 put leftLimit at 110.
     * Right-aligned: caret 150 with 60 pixels after the cursor put rightLimit at 210. Centred:
     * caret 150, offset 40 and width 100 give anchorX 160.
     */
    private void computeLimits( TextParagraph paragraph )
    {
        measureLine( paragraph );

        int lineWidth = paragraph.markIndex;
        int lineCursorPos = paragraph.visibleCount;
        int fld_x = getCaretX();

        rightLimit = textX + imageWidth;
        leftLimit = textX;

        if ( ( paragraph.flags & FLAG_SELECT ) != 0 )        // center-aligned
        {
            anchorX = fld_x - ( lineCursorPos - lineWidth / 2 );
        }
        else
            if ( ( paragraph.flags & FLAG_ALIGN_RIGHT ) != 0 )
            {
                rightLimit = fld_x + ( lineWidth - lineCursorPos );
            }
            else
            {
                leftLimit = fld_x - lineCursorPos;
            }
    }

    /**
     * Inverts computeLimits to find where the first cell is drawn for each alignment; anchorX 160
     * and width 100 start a centred line at 110.
     */
    private int lineStartX( TextParagraph paragraph )
    {
        if ( ( paragraph.flags & FLAG_SELECT ) != 0 )     // center-aligned
            return anchorX - paragraph.markIndex / 2;
        else
            if ( ( paragraph.flags & FLAG_ALIGN_RIGHT ) != 0 )
                return rightLimit - paragraph.markIndex;
            else
                return leftLimit;
    }

    /**
     * The cursor's pixel x is the line start plus the cursor offset found by measureLine.
     */
    private int cursorX( TextParagraph paragraph )
    {
        return lineStartX( paragraph ) + paragraph.visibleCount;
    }

    /**
     * Starts at textX, the origin that nextTabStop subtracts, and stores the total width in
     * markIndex and the cursor offset in visibleCount, both relative to textX. Example: cells 'a'
     * of 6 px, a tab and 'b' of 6 px, with interval 8, no stops, tabOffset and textX 0 and the
     * cursor at 2, give a width of 14 and a cursor offset of 8.
     */
    private void measureLine( TextParagraph paragraph )
    {
        int x = textX;

        int cursorX = -1;
        int cursorCellIndex = paragraph.getCursor();

        for ( int i = 0; i < paragraph.count; i++ )
        {
            if ( i == cursorCellIndex )
                cursorX = x;

            TerminalCell cell = paragraph.elements[ i ];

            if ( cell.getChar() == '\t' )
                x = nextTabStop( x );
            else
                x += cell.charWidth();
        }

        // A cursor at or past the last cell sits at the line end.
        if ( cursorX == -1 )
            cursorX = x;

        paragraph.markIndex = x - textX;
        paragraph.visibleCount = cursorX - textX;
    }

    /**
     * Works in tab-relative coordinates s, whose origin is tabOffset plus textX. Before the last
     * explicit stop it returns the first stop greater than s, and the scan always ends inside the
     * array because s is below the last stop. Otherwise it rounds up to the next multiple of
     * tabInterval, which must then be non-zero.
     */
    private int nextTabStop( int x )
    {
        int s = x - ( tabOffset + textX );

        int count = tabStops.length;
        int i, pos;

        if ( count > 0 && s < tabStops[ count - 1 ] )
        {
            for ( i = 0; i < count && tabStops[ i ] <= s; i++ )
                ;

            pos = tabStops[ i ];
        }
        else
            pos = ( s / tabInterval + 1 ) * tabInterval;

        return pos + tabOffset + textX;
    }

    /**
     * Renders each cell into a fresh buffer from the aligned line start and passes the buffer to
     * drawImage; nothing is drawn when the text area has no height or width. Each cell is rendered
     * with the cell before it, except that a tab resets that neighbour to null.
     */
    private void drawLine( TextParagraph currentLine )
    {
        if ( textHeight <= 0 || imageWidth <= 0 )
            return;

        int x = lineStartX( currentLine );
        Image buffer = createBuffer();

        TerminalCell previousCell = null;

        for ( int i = 0; i < currentLine.count; i++ )
        {
            TerminalCell cell = currentLine.elements[ i ];

            if ( cell.getChar() == '\t' )
            {
                x = nextTabStop( x );
                previousCell = null;
            }
            else
            {
                x += renderCell( buffer, cell, x, previousCell );
                previousCell = cell;
            }
        }

        drawImage( buffer );
    }

    /**
     * A click only moves the cursor, and only inside the line's band between the ascent and
     * descent around the baseline. The scan finds the first cell whose right edge lies past the
     * click; a click beyond its midpoint puts the cursor after it, so a cell from 100 to 110
     * clicked at 106 gives the next index. A click past the last cell puts the cursor at the end.
     */
    public void onMouse( MouseEvent e )
    {
        if ( !started || !isEditable() )
            return;

        int mouseX = e.getX() - offsetX;
        int mouseY = e.getY() - offsetY;

        if ( mouseY > textBaselineY - getFontAscent() &&
             mouseY < textBaselineY + getFontDescent() )
        {
            int x = lineStartX( currentLine );

            int i = 0;
            int cellX = 0;

            for ( ; i < currentLine.count; i++ )
            {
                cellX = x;

                int w;
                if ( currentLine.elements[ i ].getChar() == '\t' )
                {
                    x = nextTabStop( x );
                    w = x - cellX;
                }
                else
                    w = currentLine.elements[ i ].charWidth();

                x = cellX + w;

                if ( mouseX >= x )
                    continue;

                if ( mouseX > cellX + w / 2 )
                    i++;

                break;
            }

            currentLine.setCursor( i );

            TextAttribute attributes = currentLine.getAttribute();
            setCaretBounds( cursorX( currentLine ), textBaselineY -
                            attributes.font.getAscent(),
                            caretWidth, attributes.font.getAscent() +
                            attributes.font.getDescent(), true );

            showCursor( currentLine );
        }
    }

    /**
     * Falls back to the channel's base style when the paragraph has no attribute at that index.
     */
    private TextAttribute attributeAt( TextParagraph paragraph, int index )
    {
        TextAttribute attribute = paragraph.getAttributeAt( index );

        return attribute != null ? attribute : style;
    }

    /**
     * Keeps the current paragraph's font in step with the base class font.
     */
    public void setFont( ZLFont font )
    {
        super.setFont( font );
        currentLine.updateFont( font );
    }

    /**
     * The base font and the ascent and descent fields change only when there is no style font yet
     * or headerFlags equals exactly 0x1. The paragraph font changes in every case, but is deferred
     * through pendingFont while closing.
     */
    synchronized void attachFont( ZLFont font )
    {
        if ( style.font == null ||
                 headerFlags == 0x1 )
        {
            fontAscent = font.getAscent();
            fontDescent = font.getDescent();

            super.attachFont( font );
        }

        if ( closing )
            pendingFont = font;
        else
        {
            currentLine.setFont( font );
            pendingFont = null;
        }
    }

    /**
     * Both editing and placing the cursor by mouse require the current paragraph's layout to be
     * valid.
     */
    protected boolean isEditable()
    {
        return currentLine.isLayoutValid();
    }

    /**
     * Requires style.font to be set.
     */
    boolean isFontReady()
    {
        return style.font.isReady( this );
    }

    void refresh()
    {
        updateCaret( true );
    }

    /**
     * Line metrics come from the current paragraph's maximum across its cells rather than from one
     * font, so a larger run makes the line taller.
     */
    protected int getFontAscent()
    {
        return currentLine.getMaxAscent();
    }

    protected int getFontDescent()
    {
        return currentLine.getMaxDescent();
    }

    /**
     * Returns the font of the current paragraph's active attribute.
     */
    protected ZLFont getFont()
    {
        TextAttribute attribute = currentLine.getAttribute();
        return attribute.font;
    }
}
