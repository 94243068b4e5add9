package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.session.ui.SurfaceGraphics;
import com.pelvaro.client.util.ByteUtil;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

class ZLEdit extends ZLBaseSurface
{
    private int drawMode = DM_NORMAL;
    private int originX2;
    private int originY2;
    
    private static final int DM_NORMAL = 0;
    private static final int DM_MOVE = 2;
    
    int displayMode;
    private byte styleFlags;

    private TextModel currentLine;
    private TextModel pendingLine;

    private boolean dirty = false;
    
    private int[] tabStops = new int[0];
    private int tabWidth;
    private int tabOffset;

    Image normalImage;
    Image invertedImage;
    int glyphHeight;

    private FontRenderer pendingFont;
    
    boolean shiftDown = false;
    boolean ctrlDown = false;
    boolean altDown = false;
    
    private int rightAnchorX;
    private int rightLimit;
    private int leftLimit;
    
    private int fontWidth;
    private int fontHeight;
    private boolean fontChanged2 = false;

    ZLEdit(ZLVirtualDriver surface, int id)
    {
        super(surface, id);
    }

    int readHeader(byte[] buffer, int offset)
    {
        int offset2 = super.readHeader(buffer, offset);
        this.originX2 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        this.originY2 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        int x1 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        int y1 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        int x2 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        int y2 = ByteUtil.readInt(buffer, offset2);
        offset2 += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
        this.displayMode = ByteUtil.readShort(buffer, offset2);
        offset2 += 2;
        
        Rectangle clip = DragListener.getBounds(this.region);
        if (clip != null)
            setOffset(clip.x, clip.y);
        
        this.currentLine = new TextModel("Current", this, true);
        this.pendingLine = new TextModel("Pending", this, false);
        return offset2;
    }

    boolean handleData(byte[] buffer, int offset)
    {
        switch (buffer[offset++])
        {
            case 0x01 :
                handleWindow(buffer, offset);
                break;

            case 0x02 :         //      Flush Edit
                scheduleRedraw();
                break;

            case 0x03 :         //      Set Invalid Rectangle
                handleRectangle(buffer, offset);
                break;

            case 0x04 :         //      Set Colors
                handleColors(buffer, offset);
                break;

            case 0x05 :         //      Set Text Style
                handleTextStyle(buffer, offset);
                break;

            case 0x06 :         //      Insert Character
                handleInsert(buffer, offset);
                break;

            case 0x07 :         //      Set Cursor
                handleCursorMove(buffer, offset);
                break;

            case 0x08 :         //      Set Tab Controls
                handleTabs(buffer, offset);
                break;

            case 0x09 :         //      Set Blanks
                handleSpans(buffer, offset);
                break;

            case 0x0a :         //      Set Font Characteristics
                handleGlyphs(buffer, offset);
                break;

            case 0x0b :         //      Close
                handleReset();
                break;

            case 0x0c :         //      Flush Blink Text
                startTimers();
                break;

            case 0x0d :         //      Set Cursor Bitmap
                handleBitmap(buffer, offset);
                break;
            
            default:
                return false;
        }
        return true;
    }

    private void handleWindow(byte[] buffer, int offset)
    {
        int x1 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int y1 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int x2 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int y2 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        this.drawMode = ByteUtil.readInt(buffer, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1, true);
    }

    private void handleRectangle(byte[] buffer, int offset)
    {
        int x1 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int y1 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int x2 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int y2 = ByteUtil.readInt(buffer, offset);
        offset += 4;
        setImageBounds(x1, y1, x2 - x1, y2 - y1);
    }

    private void handleColors(byte[] buffer, int offset)
    {
        int backColor = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int foreColor = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int borderColor = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int shadowColor = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int shadowX = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int shadowY = ByteUtil.readInt(buffer, offset);
        offset += 4;
        setFillColor(toColor(backColor));
        setBorderColor(toColor(borderColor));
        setTextColor(toColor(foreColor));
        setShadowColor(toColor(shadowColor));
    }

    private void handleTextStyle(byte[] buffer, int offset)
    {
        int flags = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int lineLen = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int maxLen = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int cursor = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int mark = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        char fill = (char)ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int numStyles = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int numFonts = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int numFontChars = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int dataOffset = ByteUtil.readUnsignedShort(buffer, offset);

        synchronized (this)
        {
            TextModel line = activeLine();
            line.flags = flags;

            if ((flags & 0x10) != 0)
                currentLine.maskChar = pendingLine.maskChar = fill;

            if ((flags & 0x01) != 0)
            {
                if (lineLen > 0)
                    line.loadFromBytes(buffer, dataOffset, 2 * lineLen, style);
                else
                    line.reset();
            }
    
            line.setCursorSelection(cursor, mark, flags, currentLine);
            if (! updating)
                pendingLine.copyFrom(currentLine);
            this.dirty = true;
        }
    }
    private void handleGlyphs(byte[] buffer, int offset)
    {
        int count = ByteUtil.readUnsignedByte(buffer, offset++);
        ++offset;
        int dataOffset = ByteUtil.readUnsignedShort(buffer, offset);

        synchronized (this)
        {
            TextModel line = activeLine();
            
            int i = 0;
            offset = dataOffset;
            for (int run = 0; run < count; ++run)
            {
                FontRenderer font = DragListener.readFont(this.fontTable, buffer, offset);
                offset += DragListener.fontRecordSize();
                int backColor = ByteUtil.readInt(buffer, offset);
                offset += 4;
                int foreColor = ByteUtil.readInt(buffer, offset);
                offset += 4;
                int vOffset = ByteUtil.readShort(buffer, offset);
                offset += 2;
                short first = ByteUtil.readShort(buffer, offset);
                offset += 2;
                short last = ByteUtil.readShort(buffer, offset);
                offset += 2;
                offset += 2;
    
                TextAttribute style = new TextAttribute(this.style);
                style.fillColor = toColor(backColor);
                style.textColor = toColor(foreColor);
                style.font = font;
                int lastIndex = Math.min(last, line.getLength() - 1);
                for (i = Math.max(first, 0); i <= lastIndex; ++i)
                {
                    line.cells[i].setStyle(style);
                    if (! updating)
                        pendingLine.cells[i].setStyle(style);
                }
            }
            
            if (i == line.length - 1 && i > 0)
            {
                if (line.cells[i - 1] != null)
                    line.cells[i].setStyle(line.cells[i - 1].getStyle());
            }
            
            line.refreshAll();
        }
    }

    private void handleReset()
    {
        this.active = false;
    }

    void handleTabs(byte[] buffer, int offset)
    {
        int tabCount = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int ofsTabData = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int tabWidth = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        this.tabOffset= ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        this.styleFlags = buffer[offset++];
        int dataOffset = ofsTabData;
        this.tabWidth = tabWidth;
        tabStops = new int[tabCount];
        int i = 0;
        offset = dataOffset;
        while (i < tabCount)
        {
            tabStops[i] = ByteUtil.readShort(buffer, offset);
            offset += 2;
            ++i;
        }
    }

    private void handleSpans(byte[] buffer, int offset)
    {
        int spanCount = ByteUtil.readUnsignedByte(buffer, offset++);
        ++offset;
        int dataOffset = ByteUtil.readShort(buffer, offset);
        synchronized (this)
        {
            TextModel line = activeLine();
            for (int i = 0, cursor = dataOffset; i < spanCount; ++i)
            {
                int fillColor = ByteUtil.readInt(buffer, cursor);
                cursor += 4;
                int start = ByteUtil.readUnsignedShort(buffer, cursor);
                cursor += 2;
                int width = ByteUtil.readUnsignedShort(buffer, cursor);
                cursor += 2;
                byte flags = buffer[cursor++];
                boolean blank = (flags & 1) == 0;
                line.insertAt(fillColor, new BlankCell(start, width, blank), true);
            }
        }
    }

    private void handleInsert(byte[] buffer, int offset)
    {
        char ch = (char)ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int sx = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int color = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int width = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int y = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        short font = ByteUtil.readShort(buffer, offset);
        offset += 2;
        short vOffset = ByteUtil.readShort(buffer, offset);
        offset += 2;
        boolean forceAdd = (buffer[offset++]) != 0;

        synchronized (this)
        {
            TextModel line = activeLine();
            line.setCursor(sx);
            TextAttribute attr = line.currentStyle();
            line.insertCell(new CharCell(ch, attr), forceAdd);
            if (! this.updating)
                this.pendingLine.copyFrom(this.currentLine);
        }
    }

    private void handleCursorMove(byte[] buffer, int offset)
    {
        int y = ByteUtil.readInt(buffer, offset);
        offset += 4;
        int cursor = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int start = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int width = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int vOffset = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int bottomOffset = ByteUtil.readUnsignedShort(buffer, offset);
        synchronized (this)
        {
            TextModel line = activeLine();
            if (this.displayMode == 1)
                line.setCursor(cursor+1);
            else
            {
                line.setSelection(start, width);
                line.setCursor(width+1);
            }
            line.deleteBackward(false);
            if (!updating)
                pendingLine.copyFrom(currentLine);
            this.dirty = true;
        }
    }

    private void handleBitmap(byte[] buffer, int offset)
    {
        int xHotSpot = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int yHotSpot = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;
        int bgColor = ByteUtil.readUnsignedShort(buffer, offset);
        offset += 2;

        //      Uncompress the Bitmap
        int width = xHotSpot;
        int height = yHotSpot;
        if (width > 32 || height > (buffer.length - offset) / 4)
            return;
        byte[] rawBits = new byte[width * height];
        int minX = width;
        int maxX = 0;
        for (int iy = height - 1; iy >= 0; iy--)
        {
            int map = ByteUtil.readInt(buffer, offset);
            offset += 4;
            int k = 32 - width;
            for (int ix = 0; ix < width; ix++)
            {
                if ((map & (0x80000000 >>> k)) != 0)
                {
                    rawBits[iy * width + ix] = 0;
                    minX = Math.min(minX, (32 - k));
                    maxX = Math.max(maxX, (32 - k));
                }
                else
                    rawBits[iy * width + ix] = 1;
                k++;
            }
        }
        this.glyphHeight = maxX + 1 - minX;

        //      Create Conventional Cursor
        byte[] r = new byte[2];
        byte[] g = new byte[2];
        byte[] b = new byte[2];

        Color background = this.fillColor();
        Color foreground = this.textColor();

        r[0] = (byte)background.getRed();
        g[0] = (byte)background.getGreen();
        b[0] = (byte)background.getBlue();
        r[1] = (byte)(r[0] + 1);
        g[1] = (byte)(g[0] + 1);
        b[1] = (byte)(b[0] + 1);
        IndexColorModel icm = new IndexColorModel(8, 2, r, g, b, 1);
        MemoryImageSource mis = new MemoryImageSource(width, height, icm, rawBits, 0, width);

        this.normalImage = Toolkit.getDefaultToolkit().createImage(mis);

        r[0] = (byte)foreground.getRed();
        g[0] = (byte)foreground.getGreen();
        b[0] = (byte)foreground.getBlue();
        r[1] = (byte)(r[0] + 1);
        g[1] = (byte)(g[0] + 1);
        b[1] = (byte)(b[0] + 1);
        icm = new IndexColorModel(8, 2, r, g, b, 1);
        mis = new MemoryImageSource(width, height, icm, rawBits, 0, width);

        this.invertedImage = Toolkit.getDefaultToolkit().createImage(mis);
    }
    
    protected synchronized void drawCaret(boolean drawOn)
    {
        if (this.occluded)
            return;

        if (this.drawMode != DM_MOVE)
            super.drawCaret(drawOn);
        else
        {
            SurfaceGraphics graphics = DragListener.graphicsProvider.getGraphics();
            Image face = drawOn ? this.normalImage : this.invertedImage;
            graphics.drawImage(face, this.offsetX + this.caretX, this.offsetY + this.caretY);
            graphics.flush();
        }
    }

    protected int getCaretX()
    {
        if (this.drawMode != DM_MOVE)
            return this.caretX;
        return this.caretX + this.glyphHeight / 2;
    }

    private TextModel activeLine()
    {
        return updating ? pendingLine : currentLine;
    }

    void resumeSurface()
    {
        super.resumeSurface();
        this.currentLine.copyFrom(this.pendingLine);
        if (this.pendingFont != null)
        {
            this.currentLine.setFont(this.pendingFont);
            this.pendingFont = null;
        }
        this.currentLine.refreshAll();
    }
    
    int getLineCount() { return 0; }
    
    private boolean isWordChar(int vk)
    {
        if ((vk >= 0x30 && vk <= 0x5a) || vk == 0xc0)
            return true;
        return false;
    }
    
    synchronized void handleKey(int modifiers, int vk, char ch, int location)
    {
        this.shiftDown = (modifiers & 0x01) != 0;
        this.ctrlDown = (modifiers & 0x02) != 0;
        this.altDown = (modifiers & 0x04) != 0;

        boolean move = prepareEdit();
        super.handleKey(modifiers, vk, ch, location);
        if (! move)
            return;

        if (isWordChar(vk))
            return;

        TextModel line = this.currentLine;
        switch (vk)
        {
            case KeyEvent.VK_BACK_SPACE :
            {
                int cursor = line.getCursor();
                if (cursor == 0 || line.getLength() == 0)
                {
                    this.dirty = false;
                    synchronized (this.surface)
                    {
                        this.surface.endEdit();
                    }
                    this.active = false;
                    return;
                }

                line.deleteBackward(this.ctrlDown);
                if (this.dirty)
                    updateCaretRight(line);
                else
                    updateCaretLeft(line);
                break;
            }
            
            case KeyEvent.VK_TAB :
                if ((this.styleFlags & 0x01) != 0)
                {
                    this.active = false;
                    return;
                }
                if ((this.styleFlags & 0x04) != 0 && ! this.ctrlDown)
                {
                    this.active = false;
                    return;
                }
                int nextX = nextTabStop(this.caretX);
                TextAttribute style2 = line.currentStyle();
                line.insertCell(new CharCell('\t', style2), false);
                measureLine(line);
                moveCaret(nextX, this.caretY, this.caretWidth, this.caretHeight, true);
                drawLine(line);
                return;
            
            case KeyEvent.VK_ENTER :
                if ((line.flags & 0x02) == 0)
                {
                    this.active = false;
                    return;
                }
                moveVertical(0);
                break;
            
            case KeyEvent.VK_PAGE_UP :
            case KeyEvent.VK_PAGE_DOWN :
            case KeyEvent.VK_UP :
            case KeyEvent.VK_DOWN :
                this.dirty = false;
                this.active = false;
                break;
            
            case KeyEvent.VK_HOME :
                if ((this.active = line.moveToStart(this.shiftDown, this.ctrlDown)))
                    updateCaretRight(line);
                break;
            
            case KeyEvent.VK_END :
                if ((this.active = line.moveToEnd(this.shiftDown, this.ctrlDown)))
                    updateCaretRight(line);
                break;
                
            case KeyEvent.VK_LEFT :
                this.active = line.moveWordBackward(this.shiftDown, this.ctrlDown);
                if (this.active)
                {
                    if (this.dirty)
                        updateCaretRight(line);
                    else
                        updateCaretLeft(line);
                }
                else
                {
                    this.dirty = false;
                    synchronized (this.surface)
                    {
                        this.surface.endEdit();
                    }
                }
                break;
                
            case KeyEvent.VK_RIGHT :
                this.active = line.moveWordForward(this.shiftDown, this.ctrlDown);
                if (this.active)
                {
                    if (this.dirty)
                        updateCaretRight(line);
                    else
                        updateCaretLeft(line);
                }
                else
                {
                    this.dirty = false;
                    synchronized (this.surface)
                    {
                        this.surface.endEdit();
                    }
                }
                break;
                
            case KeyEvent.VK_DELETE :
                if (line.getCursor() == line.getLength())
                {
                    synchronized (this.surface)
                    {
                        this.surface.endEdit();
                    }
                    this.dirty = false;
                    this.active = false;
                    return;
                }
                
                line.deleteForward(this.ctrlDown);
                if (this.dirty)
                    updateCaretRight(line);
                else
                    updateCaretLeft(line);
                break;
            
            case KeyEvent.VK_SHIFT :
            case KeyEvent.VK_CONTROL :
            case KeyEvent.VK_CAPS_LOCK :
            case KeyEvent.VK_NUM_LOCK :
            case KeyEvent.VK_ALT_GRAPH :
                break;
                
            case KeyEvent.VK_ALT :
                if (location == KeyEvent.KEY_LOCATION_LEFT)
                    break;
                // fall through
                
            default:
                char code = ch;
                if (ClientConfig.isReservedChar(code) || Character.isISOControl(code))
                    this.active = false;
                break;
        }
    }

    synchronized void handleChar(int modifiers, char ch, int location)
    {
        if (! prepareEdit())
            return;
        
        TextModel line = this.currentLine;

        char code = ch;
        if (Character.isISOControl(code))
            return;
        
        TextAttribute style = line.currentStyle();
        CharCell cell = new CharCell(code, style);
        if (! canFit(line, cell))
        {
            if (line.getCursor() != line.getLength() || (line.flags & 0x20) == 0)
            {
                this.active = false;
                return;
            }
            line.insertCell(cell, false);
            moveVertical(1);
            return;
        }
        line.insertCell(cell, false);

        measureLine(line);
        if ((line.flags & 0x0c) != 0)
        {
            drawLine(line);
            moveCaret(getLineEnd(line), this.caretY, this.caretWidth, this.caretHeight, false);
        }
        else
        {
            drawLine(line);
            moveCaret(getLineEnd(line), this.caretY, this.caretWidth, this.caretHeight, false);
        }
    }
    
    private synchronized boolean prepareEdit()
    {
        if (this.altDown)
            this.active = false;
        
        if (! this.active)
            return false;

        TextModel line = this.currentLine;
        if (! isFontChanged())
            return false;

        if (! this.updating)
        {
            computeAnchor(line);
            updateMetrics(true);
        }

        synchronized(this.surface)
        {
            this.surface.beginEdit();
        }
        return true;
    }
    
    private void moveVertical(int mode)
    {
        //      Measure Rectangle of Old Line
        int ascent = getFontAscent();
        int descent = getFontDescent();
        int vOffset = this.baseline;
        TextModel line = (mode == 0) ?  this.currentLine.splitAtCursor() : this.currentLine.wrapAtBreak();

        TextModel tmp = this.currentLine;
        this.currentLine = line;

        int ascent2 = line.getAscent();
        int descent2 = line.getDescent();
        int lineOffset = vOffset - (ascent - ascent2);
        setBaseline(lineOffset, ascent2 + descent2);
        measureLine(line);
        drawLine(line);
        int baseline2 = lineOffset;
        
        this.currentLine = tmp;

        int nextBaseline = baseline2 + descent2 + this.currentLine.getAscent();

        TextAttribute style = this.currentLine.currentStyle();
        int caretHeight = style.font.getAscent() + style.font.getDescent();
        int caretY = nextBaseline - style.font.getAscent();

        if (caretY + caretHeight > this.imageY + this.imageHeight)
        {
            this.active = false;
            return;
        }
        setBaseline(nextBaseline, getFontAscent() + getFontDescent());
        measureLine(this.currentLine);
        moveCaret(getLineEnd(this.currentLine), caretY, this.caretWidth, caretHeight, true);

        int shiftY = this.baseline - vOffset;
        int belowLine = this.imageHeight - (this.baseline + getFontDescent());
        SurfaceGraphics graphics = DragListener.graphicsProvider.getGraphics();
        int x1 = this.offsetX + this.imageX;
        int y1 = this.offsetY + vOffset + descent;
        
        int y2 = (this.offsetY + this.imageY + this.imageHeight);
        
        graphics.setClip(x1, this.offsetY + this.imageY, this.imageWidth, this.imageHeight);
        graphics.copyArea(x1, y1, x1, y1 + shiftY, this.imageWidth, y2 - y1);
        drawLine(this.currentLine);
        graphics.flush();
    }

    private boolean canFit(TextModel line, CharCell cell)
    {
        return (cell.getWidth() + line.wrapStart) < (this.rightLimit - this.leftLimit);
    }
    
    private void updateCaretRight(TextModel line)
    {
        measureLine(line);
        int cursor = this.currentLine.getCursor();
        TextAttribute style;
        if (cursor > 0 && cursor <= this.currentLine.length)
            style = this.currentLine.styleAt(cursor - 1);
        else if (cursor == 0 && this.currentLine.length > 0)
            style = this.currentLine.styleAt(cursor);
        else
            style = line.currentStyle();

        int x = getLineEnd(line);
        if (x > this.imageWidth || x < this.imageX)
        {
            this.active = false;
            return;
        }
        int y = this.baseline - style.font.getAscent();
        moveCaret(x, y, this.caretWidth, style.font.getAscent() + style.font.getDescent(), true);
        updateMetrics(true);
        drawLine(line);
    }

    private void updateCaretLeft(TextModel line)
    {
        measureLine(line);
        int cursor = this.currentLine.getCursor();
        TextAttribute style;
        if (cursor > 0 && cursor <= this.currentLine.length)
            style = this.currentLine.styleAt(cursor - 1);
        else if (cursor == 0 && this.currentLine.length > 0)
            style = this.currentLine.styleAt(cursor);
        else
            style = line.currentStyle();

        int x = getLineEnd(line);
        if (x > this.imageWidth || x < this.imageX)
        {
            this.active = false;
            return;
        }
        int y = this.baseline - style.font.getAscent();
        moveCaret(x, y, this.caretWidth, style.font.getAscent() + style.font.getDescent(), true);
        updateMetrics(true);
    }

    private void computeAnchor(TextModel line)
    {
        measureLine(line);
        int offset = line.wrapStart;
        int caret = line.breakCount;
        int caretX0 = getCaretX();
        int caretX1 = this.imageX + this.imageWidth;
        this.rightLimit = caretX1;
        this.leftLimit = this.imageX;
        if ((line.flags & 0x04) != 0)
        {
            this.rightAnchorX = caretX0 - (caret - offset/2);
        }
        else if ((line.flags & 0x08) != 0)
        {
            this.rightLimit = caretX0 + (offset - caret);
        }
        else
        {
            this.leftLimit = caretX0 - caret;
        }
    }

    private int getLineX(TextModel line)
    {
        if ((line.flags & 0x04)!= 0)
            return this.rightAnchorX - line.wrapStart/2;
        if ((line.flags & 0x08)!= 0)
            return this.rightLimit - line.wrapStart;
        return leftLimit;
    }

    private int getLineEnd(TextModel line)
    {
        return getLineX(line) + line.breakCount;
    }

    private void measureLine(TextModel line)
    {
        int x = this.imageX;
        int caretX = -1;
        int caret = line.getCursor();
        int i = 0;
        while (i < line.length)
        {
            if (i == caret)
                caretX = x;
            TerminalCell entry = line.cells[i];
            if (entry.getChar() == '\t')
                x = nextTabStop(x);
            else
                x += entry.getWidth();
            ++i;
        }
        if (caretX == -1)
            caretX = x;
        line.wrapStart = x - this.imageX;
        line.breakCount = caretX - this.imageX;
    }

    private int nextTabStop(int x)
    {
        int offset = x - (this.tabOffset + this.imageX);
        int count = this.tabStops.length;
        if (count > 0 && offset < this.tabStops[count - 1])
        {
            int i = 0;
            while (i < count && this.tabStops[i] <= offset)
                ++i;
            return this.tabStops[i] + this.tabOffset + this.imageX;
        }
        int nextPosn = ((offset / this.tabWidth) + 1) * this.tabWidth;
        return nextPosn + this.tabOffset + this.imageX;
    }

    private void drawLine(TextModel line)
    {
        if (this.lineHeight <= 0 || this.imageWidth <= 0)
            return;
        
        int x = getLineX(line);
        Image pick = createBackBuffer();
        
        int i = 0;
        TerminalCell lastCell = null;
        while (i < line.length)
        {
            TerminalCell cell = line.cells[i];
            if (cell.getChar() == '\t')
            {
                x = nextTabStop(x);
                lastCell = null;
            }
            else
            {
                x += drawCharacterTo(pick, cell, x, lastCell);
                lastCell = cell;
            }
            ++i;
        }
        drawImage(pick);
    }

    public void onPointer(Point p)
    {
        int newX;
        if (!active || !isFontChanged())
        {
            active = false;
            return;
        }
        
        int x2 = p.x - offsetX;
        int y2 = p.y - offsetY;

        if (y2 <= baseline - getFontAscent() || y2 >= baseline + getFontDescent())
            return;

        newX = getLineX(this.currentLine);
        int newPos = 0;
        while (newPos < this.currentLine.length)
        {
            int charWidth;
            if (this.currentLine.cells[newPos].getChar() == '\t')
            {
                int nextTab = nextTabStop(newX);
                charWidth = nextTab - newX;
            }
            else
            {
                charWidth = this.currentLine.cells[newPos].getWidth();
            }

            if (x2 >= newX + charWidth)
            {
                newX += charWidth;
                ++newPos;
            }
            else
            {
                if (x2 > newX + (charWidth / 2))
                    ++newPos;
                break;
            }
        }

        this.currentLine.setCursor(newPos);
        updateCaretLeft(this.currentLine);
    }

    public void applyFont(FontRenderer font)
    {
        super.applyFont(font);
        this.currentLine.applyFont(font);
    }

    synchronized void setFont(FontRenderer font)
    {
        if (style.font == null || displayMode == 1)
        {
            fontWidth = font.getAscent();
            fontHeight = font.getDescent();
            super.setFont(font);
        }
        if (updating)
            this.pendingFont = font;
        else
        {
            this.fontChanged2 = true;
            this.currentLine.setFont(font);
            this.pendingFont = null;
        }
    }
    
    protected boolean isFontChanged() { return this.currentLine.isValid(); }
    void refreshCaret() { updateMetrics(true); }
    
    protected int getFontAscent() { return this.currentLine.getAscent(); }
    protected int getFontDescent() { return this.currentLine.getDescent(); }
    protected FontRenderer getFont() { return this.currentLine.currentStyle().font; }

    protected void updateMetrics(boolean ignored)
    {
        if (ignored || isFontChanged())
        {
            this.lineHeight = getFontAscent() + getFontDescent();
            int caret = this.currentLine.getCursor();
            FontRenderer font;
            if (this.fontChanged2)
            {
                font = getFont();
                this.fontChanged2 = false;
            }
            else if (caret > 0 && caret <= this.currentLine.length)
                font = this.currentLine.styleAt(caret - 1).font;
            else if (caret == 0 && this.currentLine.length > 0)
                font = this.currentLine.styleAt(caret).font;
            else
                font = getFont();

            this.baseline = this.caretY + font.getAscent();
        }
    }
}
