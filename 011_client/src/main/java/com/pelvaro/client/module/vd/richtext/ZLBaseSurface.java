package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.session.ui.GraphicsCanvas;
import com.pelvaro.client.session.ui.ScreenCanvas;
import com.pelvaro.client.util.PeriodicTimer;
import com.pelvaro.client.util.TimerListener;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Defines basic capabilities needed to display text surface.
 */
abstract class ZLBaseSurface extends ChannelHandler implements TimerListener
{

    protected volatile boolean updating = false;
    protected volatile boolean active = false;
    protected volatile boolean redrawPending;
    protected volatile boolean suspended;
    private PeriodicTimer pingTimer = null, caretTimer = null, pingTimeoutTimer = null;
    protected TextAttribute style = new TextAttribute();
    protected int dirtyLeft = Integer.MAX_VALUE;
    protected int dirtyTop = Integer.MAX_VALUE;
    protected int dirtyRight = Integer.MIN_VALUE;
    protected int dirtyBottom = Integer.MIN_VALUE;
    protected int offsetX, offsetY, caretX, caretY, caretWidth, caretHeight;
    protected int pendingX, pendingY, pendingWidth, pendingHeight;
    protected int baseline, lineHeight, imageX, imageY, imageWidth, imageHeight;
    boolean fontChanged;

    Integer savedId = null;
    boolean savedActive = false;
    boolean occluded = false;
    public boolean selected = false;

    int pingCount = 0;
    private int lastPingCount = -1;

    /**
     * Horizontal caret movement applied by the last call to saveCaretState.
     */
    protected int scrollDeltaX;


    /**
     * Initializes surface with channel id.
     * 
     * @param channelID
     *            Channel identifier.
     */
    ZLBaseSurface(ZLVirtualDriver driver, int channelID)
    {
        super(driver, channelID);
    }

    void stop()
    {
        synchronized (this)
        {
            if (pingTimeoutTimer != null)
            {
                pingTimeoutTimer.cancel();
                pingTimeoutTimer = null;
            }
            if (pingTimer != null)
            {
                pingTimer.cancel();
                pingTimer = null;
            }
            if (caretTimer != null)
            {
                caretTimer.cancel();
                caretTimer = null;
            }
        }

        // Updating is cleared before the flush so any later setCaretBounds would schedule a
        // redraw; active is cleared last so the flush still sees the surface as live.
        updating = false;
        flushDirtyRegion();
        redrawPending = false;
        active = false;

        super.stop();
    }

    synchronized void startTimers()
    {
        // Guarded by active so repeated calls do not create duplicate caret and ping timeout
        // timers.
        if (!active)
        {
            active = true;
            caretTimer = new PeriodicTimer(this, 400, "ZL CaretTimer");
            caretTimer.start();

            pingTimeoutTimer = new PeriodicTimer(this, 10000, "ZL PingTimeoutTimer");
            pingTimeoutTimer.start();
        }
    }

    public void onTimer(PeriodicTimer timer)
    {
        if (timer == caretTimer)
        {
            if (redrawPending)
            {
                EventQueue.invokeLater(new BlinkTask(this));
            }
        }
        else if (timer == pingTimer)
        {
            // The ping timer is one-shot: it is cancelled on first expiry and onPingTimeout nulls
            // the field.
            timer.cancel();
            onPingTimeout();
        }
        else if (timer == pingTimeoutTimer)
        {
            flushPing();
        }
    }


    // ----- Style management methods -----------------------------------------

    void setFillColor(Color colour)
    {
        style.fillColor = colour;
    }

    Color getFillColor()
    {
        // A debug colour, when set, overrides the fill colour for every caller.
        if (driver.debugColour != null)
            return driver.debugColour;
        return style.fillColor;
    }

    void setTextColor(Color textColor)
    {
        style.textColor = textColor;
    }

    Color getTextColor()
    {
        return style.textColor;
    }

    void setBorderColor(Color colour)
    {
        style.borderColor = colour;
    }

    void setShadowColor(Color colour)
    {
        style.highlightColor = colour;
    }

    /**
     * Converts integer color to color value
     * 
     * @param color
     *            Color id in integer format
     * @return Color object representing supplied color identifier
     */
    protected Color toColor(int color)
    {
        // The top byte is masked off so the colour is always opaque regardless of any alpha bits
        // in the value.
        return new Color(color & 0x00FFFFFF);
    }


    /**
     * Sets new painting font and registers this surface with it.
     * 
     * @param font
     *            Font to paint with
     */
    void setFont(FontRenderer font)
    {
        style.font = font;
        font.addListener(this);
    }

    public void setFont2(FontRenderer font)
    {
        // The font is only replaced when it matches the current one, and metrics are then
        // recomputed at once.
        if (font.isSameFont(style.font))
        {
            fontChanged = true;
            style.font = font;
            this.updateMetrics(true);
        }
    }

    protected boolean isFontChanged()
    {
        return this.fontChanged;
    }

    void scheduleRedraw()
    {
        redrawPending = false;
        EventQueue.invokeLater(new HideCaretTask(this));
    }

    synchronized void setCaretBounds(int x, int y, int width, int height, boolean clear)
    {
        // Caret bounds are dropped while inactive, including while covered by another anchor.
        if (!active)
            return;

        pendingX = x;
        pendingY = y;
        pendingWidth = width;
        pendingHeight = height;

        boolean clearPrev = clear;

        // If the surface is being updated then don't redraw the caret
        // immediately.
        if (!updating)
        {
            redrawPending = true;
            EventQueue.invokeLater(new RedrawTask(this, clearPrev));
        }
    }


    protected void updateMetrics(boolean forced)
    {
        if (forced || this.isFontChanged())
        {
            lineHeight = getFontAscent() + getFontDescent();

            FontRenderer font = getFont();

            // Baseline is the caret top plus font ascent, e.g. caretY 20 with ascent 12 gives
            // baseline 32.
            baseline = this.caretY + font.getAscent();
        }
    }

    protected void setBaseline(int baseline, int height)
    {
        this.baseline = baseline;
        lineHeight = height;
    }

    protected FontRenderer getFont()
    {
        return style.font;
    }

    protected int getFontAscent()
    {
        return style.font.getAscent();
    }

    protected int getFontDescent()
    {
        return style.font.getDescent();
    }

    protected synchronized void moveCaret(int x, int y, int width, int height, boolean undraw)
    {
        if (!active)
            return;

        // Erase at the old bounds and redraw at the new ones; redrawPending is off meanwhile so a
        // blink task queued by the caret timer does not toggle the caret mid-move.
        if (undraw)
        {
            redrawPending = false;
            drawCaret(false);
        }
        caretX = x;
        caretY = y;
        caretWidth = width;
        caretHeight = height;
        if (undraw)
        {
            drawCaret(true);
            redrawPending = true;
        }
    }

    protected int getCaretX()
    {
        return caretX;
    }

    protected synchronized Image createBackBuffer()
    {
        Image offscreen = surface.createImage(imageWidth, lineHeight);
        Graphics g = offscreen.getGraphics();
        g.setColor(getTextColor());
        g.fillRect(0, 0, imageWidth, lineHeight);
        g.dispose();
        return offscreen;
    }

    /**
     * Drawing the caret uses the fill colour and erasing uses the text colour, so the two colours
     * act as caret and background.
     */
    protected synchronized void drawCaret(boolean draw)
    {
        if (occluded)
            return;

        ScreenCanvas canvas = driver.displayHandler.getCanvas();
        if (draw)
        {
            canvas.setColor(getFillColor());
        }
        else
        {
            canvas.setColor(getTextColor());
        }
        canvas.fillRect(offsetX + caretX, offsetY + caretY, caretWidth, caretHeight);
        canvas.dispose();
    }

    /**
     * Sets display bounds of the image to draw.
     */
    protected void setImageBounds(int x, int y, int width, int height)
    {
        imageX = x;
        imageY = y;
        imageWidth = width;
        imageHeight = height;
    }

    void onMouseEvent(int anchor, int x, int y, int mask, int buttons)
    {
        if (anchor == originY)
        {
            offsetX = x;
            offsetY = y;
        }
        else if (savedId != null && anchor == savedId.intValue())
        {
            // The anchor that was covering this surface has been resumed;
            // take its fill colour.
            setFillColor(driver.getRegion(anchor));
        }
    }

    void onDrawEvent(int anchor, int aPre, int x, int y, int width, int height)
    {
        if (aPre == originY)
        {
            Rectangle clip = new Rectangle(x, y, width, height);
            // We save the parent anchor id and the active state of the surface,
            // and set the active state to false so that no drawing is done.
            savedId = new Integer(anchor);
            // Active is saved and then cleared so no caret drawing happens while the covering
            // shape is present; onFocus for the same anchor restores it.
            savedActive = active;
            active = false;
            // Check whether the shape/image drawn here covers the caret.
            markOccluded(clip);
        }
    }

    private void markOccluded(Rectangle clip)
    {
        Rectangle caretBounds = new Rectangle(offsetX + caretX, offsetY + caretY, caretWidth, caretHeight);
        // Occlusion is only ever set here and cleared in onFocus; while set, drawCaret paints
        // nothing.
        if (clip.intersects(caretBounds))
            occluded = true;
    }

    void onFocus(int anchor)
    {
        if (anchor == originY)
        {
            stop();
        }
        else if (savedId != null && anchor == savedId.intValue())
        {
            savedId = null;
            active = savedActive;
            occluded = false;
        }
    }

    void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    synchronized void drawCharacter(TerminalCell cell, TerminalCell cellNext)
    {
        char next = cellNext == null ? 0 : cellNext.getChar();
        drawGlyph(cell.getChar(), cell.getFont(), cell.getForeground(), cell.getBackground(), next, cell.isSelected());
    }

    synchronized void drawGlyph(char ch, FontRenderer font, Color fg, Color bg, char next, boolean selected)
    {
        ScreenCanvas canvas = driver.displayHandler.getCanvas();

        // Debug colour overrides the foreground
        if (driver.debugColour != null)
            fg = driver.debugColour;

        drawCaret(false);
        int advance = font.drawString(canvas, fg, bg, offsetX + getCaretX(), offsetY + this.baseline, ch, next, this.lineHeight, selected);
        // Integer.MIN_VALUE signals the glyph could not be drawn; the driver is asked to supply
        // it. Here the caret still advances by that value.
        if (advance == Integer.MIN_VALUE)
        {
            driver.drawGlyph(font, ch);
        }
        advanceCaret(advance);
        drawCaret(true);
        canvas.dispose();
    }

    protected void advanceCaret(int advance)
    {
        moveCaret(caretX + advance, caretY, caretWidth, caretHeight, false);
    }

    synchronized int drawCharacterTo(Image image, TerminalCell cell, int x, TerminalCell cellNext)
    {
        char next = cellNext == null ? 0 : cellNext.getChar();
        return drawGlyphTo(image, cell.getChar(), x, cell.getFont(), cell.getForeground(), cell.getBackground(), next, cell.isSelected());
    }

    synchronized int drawGlyphTo(Image image, char ch, int x, FontRenderer font, Color fg, Color bg, char next, boolean selected)
    {
        if (ch == 0)
            return 0; // Don't render null character

        Graphics g = image.getGraphics();
        ScreenCanvas canvas = new GraphicsCanvas(g);
        if (driver.debugColour != null)
        {
            fg = driver.debugColour;
        }

        // The x position is relative to the image origin, and the baseline sits at the font ascent
        // within a line-high image.
        int advance = font.drawString(canvas, fg, bg, x - this.imageX, getFontAscent(), ch, next, this.lineHeight, selected);
        // An undrawable glyph advances by zero so the caller's x position is not corrupted.
        if (advance == Integer.MIN_VALUE)
        {
            driver.drawGlyph(font, ch);
            advance = 0;
        }

        canvas.dispose();
        return advance;
    }

    /**
     * Draws image to the screen. This method expects that image location and
     * dimensions are already set using setImageBounds method.
     * 
     * @param image
     *            Image to draw
     */
    protected void drawImage(Image image)
    {
        ScreenCanvas canvas = driver.displayHandler.getCanvas();

        int x = imageX;
        // The image top is placed one ascent above the baseline so its glyphs line up with text
        // drawn directly.
        int y = baseline - getFontAscent();

        canvas.drawImage(image, x + offsetX, y + offsetY);
        canvas.dispose();

        dirtyLeft = Math.min(dirtyLeft, imageX);
        dirtyTop = Math.min(dirtyTop, y);
        dirtyRight = Math.max(dirtyRight, x + image.getWidth(null));
        dirtyBottom = Math.max(dirtyBottom, y + image.getHeight(null));
    }

    abstract int getLineCount();

    // ----- Input handling methods -----------------------------

    synchronized void handleKey(int vkeyCode, int flags, char unicode, int ctrlskey)
    {
        if (active)
        {
            updating = true;
            pingCount++;
            try
            {
                driver.sendCursorPosition(channel, getLineCount());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void handleChar(int vkeyCharCode, char unicode, int ctrlSKey)
    {
    }

    public void onPointer(Point p)
    {
        int y = p.y - offsetY;
        // Only pointer positions strictly inside the caret's line trigger a scroll; the x passed
        // is relative to the image.
        if (caretY < y && caretY + lineHeight > y)
        {
            int x = p.x - (offsetX + imageX);
            onScroll(x);
        }
    }

    protected void onScroll(int x)
    {
    }

    // ----- Delayed updation methods --------------------------

    private synchronized void flushPing()
    {
        // A flush happens only when pingCount is non-zero and unchanged across two consecutive 10
        // second ticks, meaning key presses stopped arriving without their acknowledgements;
        // handleCommand then consumes one and may start the ping timer.
        if (pingCount > 0 && pingCount == lastPingCount)
        {
            pingCount = 0;
            handleCommand(getLineCount());
        }
        lastPingCount = pingCount;
    }

    /**
     * Acknowledges one outstanding update for the given line count. Once no
     * updates remain outstanding, the ping timer is started to confirm that
     * the surface is in sync.
     */
    final synchronized void handleCommand(int lineCount)
    {
        // Acknowledgements for a different line count are ignored, so pingCount only drops for
        // replies matching the current state.
        if (lineCount != getLineCount())
            return;

        pingCount--;
        // Clamped at zero so surplus acknowledgements cannot leave a negative count that would
        // make the ping timeout condition never true.
        if (pingCount <= 0)
        {
            pingCount = 0;
            // Only one ping timer runs at a time; onPingTimeout clears the field so a later
            // acknowledgement can start a new one.
            if (pingTimer == null)
            {
                pingTimer = new PeriodicTimer(this, 200, "ZL Ping Timer");
                pingTimer.start();
            }
        }
    }

    /**
     * Called when the ping timer has expired. If no updates are pending and
     * the surface is still marked as updating, a task is scheduled on the EDT
     * to re-display the surface.
     */
    final synchronized void onPingTimeout()
    {
        pingTimer = null;
        // The surface is only re-shown when every key press has been acknowledged and updating is
        // still set.
        if (pingCount == 0 && updating)
        {
            EventQueue.invokeLater(new ResetTask(this));
        }
    }

    /**
     * This method is called on the EDT to display the surface that was being
     * updated.
     */
    void resumeSurface()
    {
        updating = false;
        // While another anchor covers this surface, activation is deferred into savedActive so
        // onFocus restores it when the covering anchor goes away.
        if (savedId == null)
        {
            active = true;
            redrawPending = true;
        }
        else
        {
            savedActive = true;
        }
        // The old caret position is folded into the dirty region before the caret moves, so the
        // area it vacated is repainted on the next flush.
        dirtyRight = Math.max(dirtyRight, caretX);
        dirtyBottom = Math.max(dirtyBottom, caretY);
        dirtyLeft = Math.min(dirtyLeft, caretX);
        dirtyTop = Math.min(dirtyTop, caretY);
        // Undraw is true, so the old caret is erased before the pending bounds are applied and the
        // caret is drawn at the new place.
        moveCaret(pendingX, pendingY, pendingWidth, pendingHeight, true);
    }

    /**
     * Applies the pending caret bounds and records the horizontal movement of
     * the caret in scrollDeltaX.
     */
    protected void saveCaretState()
    {
        // Positive when the caret moved right, e.g. pending 50 and current 30 gives 20.
        scrollDeltaX = pendingX - caretX;

        caretX = pendingX;
        caretY = pendingY;
        caretWidth = pendingWidth;
        caretHeight = pendingHeight;
    }

    // ----- Onscreen rendering methods --------------------

    /**
     * Updates the region touched by drawing since the last flush in one
     * operation and then resets the dirty region.
     */
    void flushDirtyRegion()
    {
        synchronized (surface)
        {
            if (surface.isDirty())
            {
                // Sentinel defaults make width negative when nothing was drawn since the last
                // flush, so the copy is skipped and only the dirty flag is cleared. Height adds
                // caretHeight because the dirty rectangle tracks top-left positions, not bottoms.
                int width = dirtyRight - dirtyLeft;
                int height = dirtyBottom - dirtyTop + caretHeight;
                if (width > 0 && height > 0)
                {
                    ScreenCanvas canvas = driver.displayHandler.getCanvas();
                    int x = dirtyLeft + offsetX;
                    int y = dirtyTop + offsetY;
                    canvas.copyRegion(x, y, x, y, width, height);
                    surface.clearDirty();
                    canvas.dispose();
                }
                else
                {
                    surface.clearDirty();
                }
            }
        }

        this.dirtyLeft = Integer.MAX_VALUE;
        this.dirtyTop = Integer.MAX_VALUE;
        this.dirtyRight = Integer.MIN_VALUE;
        this.dirtyBottom = Integer.MIN_VALUE;
    }
}
