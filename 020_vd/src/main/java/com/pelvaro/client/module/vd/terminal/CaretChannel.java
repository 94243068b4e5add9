/*
 * Draws characters and a blinking caret into the channel's display region, and coordinates with
 * the driver through flow-control pings. A glyph is drawn either straight to the display at the
 * caret, which then advances, or into an offscreen buffer that drawImage copies out while widening
 * the dirty bounds that repaintRegion repaints. setCaretBounds does nothing until started is set,
 * so startTimers must run first. A key press marks the channel closing and sends a ping.
 * resetState applies the caret target recorded meanwhile once the pings are acknowledged and the
 * delay timer fires.
 */
package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.module.vd.zlfont.ZLFont;
import com.pelvaro.client.util.TimerListener;
import com.pelvaro.client.util.TimerThread;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

abstract class CaretChannel
  extends VirtualChannel
  implements TimerListener
{
  /** Caret flash interval */
  private static final int CARET_BLINK_MS = 400;

  /**
   * Delay between the last acknowledged ping and onPingTimeout.
   */
  private static final int PING_DELAY_MS = 200;
  /**
   * Period of the watchdog that forces an acknowledge when pendingPings stays the same between two
   * firings.
   */
  private static final int PING_TIMEOUT_MS = 10 * 1000;

  protected volatile boolean closing = false;
  protected volatile boolean started = false;
  protected volatile boolean caretVisible;
  protected volatile boolean caretOn;

  private TimerThread pingDelayTimer = null;
  private TimerThread caretTimer = null;
  private TimerThread pingTimeoutTimer = null;

  /**
   * Default text and caret style
   */
  protected CellAttributes style = new CellAttributes();

  /**
   * Dirty bounds in region coordinates. These extreme values mean nothing is recorded yet, and
   * repaintRegion resets the bounds to them.
   */
  protected int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
  protected int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

  /**
   * Origin of the channel's region on the display, added to caret and glyph positions.
   */
  protected int offsetX, offsetY;

  protected int caretX, caretY, caretWidth, caretHeight;

  /**
   * Caret bounds requested by moveCaret and copied into the caret fields by commitCaret.
   */
  protected int targetX, targetY, targetWidth, targetHeight;

  protected int textBaselineY;

  protected int textHeight;

  protected int textX;
  protected int imageX, imageWidth, imageHeight;

  boolean fullRedraw;

  /**
   * Id of a region opened over this one, kept until onRegionClosed receives that id.
   */
  Integer drawnId = null;

  boolean savedStarted = false;
  boolean clipped = false;
  int pendingPings = 0;
  /**
   * The starting value of -1 means the first watchdog check never matches.
   */
  private int lastPings = -1;

  /**
   * Horizontal distance of the last committed move, e.g. 40 when the caret goes from x 10 to x 50.
   */
  protected int prevCaretX;

  CaretChannel(ZLVirtualDriver driver, int channelId)
  {
    super(driver, channelId);
  }

  /**
   * Cancels and drops the three timers under the lock, then repaints the dirty bounds and hides
   * the caret. Because started is cleared, startTimers can create fresh timers later.
   */
  void close()
  {
    synchronized (this)
    {
      if (pingTimeoutTimer != null)
      {
        pingTimeoutTimer.cancel();
        pingTimeoutTimer = null;
      }
      if (pingDelayTimer != null)
      {
        pingDelayTimer.cancel();
        pingDelayTimer = null;
      }
      if (caretTimer != null)
      {
        caretTimer.cancel();
        caretTimer = null;
      }
    }
    closing = false;
    repaintRegion();
    caretVisible = false;
    started = false;
    super.close();
  }

  synchronized void startTimers()
  {
    if (!started)
    {
      started = true;
      caretTimer = new TimerThread(this, CARET_BLINK_MS, "ZL CaretTimer");
      caretTimer.start();
      pingTimeoutTimer = new TimerThread(this, PING_TIMEOUT_MS, "ZL PingTimeoutTimer");
      pingTimeoutTimer.start();
    }
  }

  /**
   * Dispatches on timer identity. Each firing of the blink timer alternately draws and erases the
   * caret. The delay timer is cancelled before onPingTimeout runs, and the watchdog calls
   * checkPing.
   */
  public void onTimer(TimerThread timer)
  {
    if (timer == caretTimer)
    {
      if (caretVisible)
      {
        drawCaret(caretOn);
        caretOn = !caretOn;
      }
    }
    else if (timer == pingDelayTimer)
    {
      timer.cancel();
      onPingTimeout();
    }
    else if (timer == pingTimeoutTimer)
    {
      checkPing();
    }
  }

  void setForeground(Color clr)
  {
    style.foreground = clr;
  }

  Color getForeground()
  {
    // A driver-wide debug colour, when set, overrides the style colour.
    if (driver.debugColour != null)
    {
      return driver.debugColour;
    }
    return style.foreground;
  }

  void setBackground(Color clr)
  {
    style.background = clr;
  }

  Color getBackground()
  {
    return style.background;
  }

  void setCursorColor(Color clr)
  {
    style.cursorColor = clr;
  }

  Color getCursorColor()
  {
    if (driver.debugColour != null)
    {
      return driver.debugColour;
    }
    return style.cursorColor;
  }

  void setSelectionColor(Color clr)
  {
    style.selectionColor = clr;
  }

  Color getSelectionColor()
  {
    return style.selectionColor;
  }

  /**
   * Drops the top byte so the colour is opaque, e.g. 0x80FF0000 gives the same colour as 0xFF0000.
   */
  protected Color colorFromRgb(int color)
  {
    return new Color(color & 0xFFFFFF);
  }

  void attachFont(ZLFont font)
  {
    style.font = font;
    font.addListener(this);
  }

  /**
   * Only a font that isSameFont matches to the current one is swapped in. It forces a full redraw
   * and recomputes the text metrics.
   */
  public void setFont(ZLFont font)
  {
    if (font.isSameFont(style.font))
    {
      fullRedraw = true;
      style.font = font;
      updateCaret(true);
    }
  }

  protected boolean isFullRedraw()
  {
    return fullRedraw;
  }

  void stopCaret()
  {
    caretVisible = false;
    drawCaret(false);
  }

  /**
   * The target is stored even while closing so resetState can apply it later. Otherwise the caret
   * is moved, and with redraw set it is erased first and drawn again afterwards.
   */
  synchronized void moveCaret(int left, int top,
    int width, int height, boolean redraw)
  {
    targetX = left;
    targetY = top;
    targetWidth = width;
    targetHeight = height;
    if (closing)
    {
      return;
    }
    caretVisible = true;
    if (redraw)
    {
      drawCaret(false);
    }
    commitCaret();
    if (redraw)
    {
      drawCaret(true);
    }
  }

  protected void updateCaret(boolean fontchange)
  {
    // With ascent 12, descent 4 and caretY 20, textHeight becomes 16 and the baseline 32.
    if (fontchange || isFullRedraw())
    {
      textHeight = getFontAscent() + getFontDescent();
      ZLFont font = getFont();
      textBaselineY = caretY + font.getAscent();
    }
  }

  protected void setTextOrigin(int y, int height)
  {
    textBaselineY = y;
    textHeight = height;
  }

  protected ZLFont getFont()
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

  /**
   * With visible set, the caret is erased, moved and redrawn. advanceCaret passes false because
   * drawGlyph does its own erase and redraw.
   */
  protected synchronized void setCaretBounds(int left, int top, int width, int height,
    boolean visible)
  {
    if (!started)
    {
      return;
    }
    if (visible)
    {
      caretVisible = false;
      drawCaret(false);
    }
    caretX = left;
    caretY = top;
    caretWidth = width;
    caretHeight = height;
    if (visible)
    {
      drawCaret(true);
      caretVisible = true;
    }
  }

  protected int getCaretX()
  {
    return caretX;
  }

  /**
   * Offscreen strip one text line tall, filled with the background so renderGlyph only has to
   * paint glyphs.
   */
  protected synchronized Image createBuffer()
  {
    Image buffer = display.createImage(imageWidth, textHeight);
    Graphics g = buffer.getGraphics();
    g.setColor(getBackground());
    g.fillRect(0, 0, imageWidth, textHeight);
    g.dispose();
    return buffer;
  }

  protected synchronized void drawCaret(boolean enabled)
  {
    if (clipped)
    {
      return;
    }
    Graphics g = display.getDrawGraphics();
    if (enabled)
    {
      g.setColor(getForeground());
    }
    else
    {
      g.setColor(getBackground());
    }
    g.fillRect(offsetX + caretX, offsetY + caretY, caretWidth, caretHeight);
    g.dispose();
  }

  protected void setTextBounds(int textX, int imageX, int imageWidth, int imageHeight)
  {
    this.textX = textX;
    this.imageX = imageX;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }

  /**
   * A move of this channel's own region shifts the origin. A move of the overlying region rechecks
   * whether it covers the caret, which can set clipped but never clears it.
   */
  void moveRegion(int rid, int left, int top, int width, int height)
  {
    if (rid == this.top)
    {
      offsetX = left;
      offsetY = top;
    }
    else if (drawnId != null && rid == drawnId.intValue())
    {
      Rectangle bounds = driver.getRect(rid);
      clipToRect(bounds);
    }
  }

  /**
   * Suspends caret updates while another region lies over this one, and saves started for
   * onRegionClosed.
   */
  void onRegionChanged(int rid, int regionId, int left, int top, int width, int height)
  {
    if (regionId == this.top)
    {
      Rectangle rect = new Rectangle(left, top, width, height);
      drawnId = new Integer(rid);
      savedStarted = started;
      started = false;
      clipToRect(rect);
    }
  }

  private void clipToRect(Rectangle rect)
  {
    Rectangle caret = new Rectangle(offsetX + caretX, offsetY + caretY, caretWidth, caretHeight);
    if (!rect.intersects(caret))
    {
      return;
    }
    clipped = true;
  }

  /**
   * Closing the overlying region restores started and lets the caret draw again.
   */
  void onRegionClosed(int rid)
  {
    if (rid == this.top)
    {
      close();
    }
    else if (drawnId != null && rid == drawnId.intValue())
    {
      drawnId = null;
      started = savedStarted;
      clipped = false;
    }
  }

  void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }

  synchronized void drawChar(char ch, char next)
  {
    drawGlyph(ch, style.font, getForeground(), getBackground(), next);
  }

  synchronized void drawCell(TerminalCell tc, TerminalCell next)
  {
    char c2 = (next == null) ? '\0' : next.getChar();
    drawGlyph(tc.getChar(), tc.getFont(), tc.getForeground(), tc.getBackground(), c2);
  }

  synchronized void drawGlyph(char ch, ZLFont font, Color fg, Color bg,
    char next)
  {
    Graphics g = display.getDrawGraphics();
    if (driver.debugColour != null)
    {
      fg = driver.debugColour;
    }
    drawCaret(false);
    // A result of Integer.MIN_VALUE hands ch to driver.drawChar and leaves the caret in place.
    int rc = font.drawChar(g, fg, bg, offsetX + getCaretX(), offsetY + textBaselineY, ch, next, textHeight);
    if (rc == Integer.MIN_VALUE)
    {
      driver.drawChar(font, ch);
      rc = 0;
    }
    advanceCaret(rc);
    drawCaret(true);
    g.dispose();
  }

  protected void advanceCaret(int width)
  {
    setCaretBounds(caretX + width, caretY, caretWidth, caretHeight, false);
  }

  synchronized int renderChar(Image buffer, char ch, int x, char next)
  {
    return renderGlyph(buffer, ch, x, style.font, getForeground(), getBackground(), next);
  }

  synchronized int renderCell(Image buffer, TerminalCell tc, int x, TerminalCell next)
  {
    char c2 = (next == null) ? '\0' : next.getChar();
    return renderGlyph(buffer, tc.getChar(), x, tc.getFont(), tc.getForeground(), tc.getBackground(), c2);
  }

  synchronized int renderGlyph(Image buffer, char ch, int x, ZLFont font,
    Color fg, Color bg, char next)
  {
    Graphics g = buffer.getGraphics();
    // A '\0' character, as passed for a missing next cell, draws nothing and takes no width.
    if (ch == '\0')
    {
      g.dispose();
      return 0;
    }
    if (driver.debugColour != null)
    {
      fg = driver.debugColour;
    }
    // x moves into buffer space by subtracting textX, and the baseline is one ascent below the
    // buffer's top edge.
    int rc = font.drawChar(g, fg, bg, x - textX, getFontAscent(), ch, next, textHeight);
    if (rc == Integer.MIN_VALUE)
    {
      driver.drawChar(font, ch);
      rc = 0;
    }
    g.dispose();
    return rc;
  }

  protected void drawImage(Image buffer)
  {
    Graphics g = display.getDrawGraphics();
    int x = textX;
    int y = textBaselineY - getFontAscent();
    g.drawImage(buffer, x + offsetX, y + offsetY, null);
    g.dispose();
    // minX, minY, maxX and maxY all take buffer-relative x and y.
    minX = Math.min(minX, textX);
    minY = Math.min(minY, y);
    maxX = Math.max(maxX, x + buffer.getWidth(null));
    maxY = Math.max(maxY, y + buffer.getHeight(null));
  }

  abstract int getPingId();

  /**
   * Each press raises pendingPings and sends a ping. If sending throws, the count stays raised
   * until it is acknowledged or cleared by checkPing.
   */
  synchronized void keyPressed(KeyEvent e)
  {
    if (!started)
    {
      return;
    }
    closing = true;
    pendingPings++;
    try
    {
      driver.sendFlowControl(channelId, getPingId());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  void keyReleased(KeyEvent e)
  {
  }

  public void onMouse(MouseEvent e)
  {
    // Only clicks strictly inside the caret's text line are passed on, with x measured from textX.
    int y = e.getY() - offsetY;
    if (caretY < y && caretY + textHeight > y)
    {
      onMouseColumn(e.getX() - (offsetX + textX));
    }
  }

  protected void onMouseColumn(int x)
  {
  }

  /**
   * Forces an acknowledge when the count is non-zero and unchanged since the previous firing, e.g.
   * 2 then 2 again. acknowledge then clamps the count at zero and starts the delay timer.
   */
  private synchronized void checkPing()
  {
    if (pendingPings > 0 && pendingPings == lastPings)
    {
      pendingPings = 0;
      acknowledge(getPingId());
    }
    lastPings = pendingPings;
  }

  /**
   * Acks for other ids are ignored. When the count reaches zero it is clamped and the delay timer
   * is started, unless one is already pending.
   */
  final synchronized void acknowledge(int ack)
  {
    if (ack != getPingId())
    {
      return;
    }
    pendingPings--;
    if (pendingPings <= 0)
    {
      pendingPings = 0;
      if (pingDelayTimer == null)
      {
        pingDelayTimer = new TimerThread(this, PING_DELAY_MS, "ZL Ping Timer");
        pingDelayTimer.start();
      }
    }
  }

  /**
   * Drawing resumes only if no new ping came during the delay and the channel is still closing.
   */
  final synchronized void onPingTimeout()
  {
    pingDelayTimer = null;
    if (pendingPings != 0 || !closing)
    {
      return;
    }
    resetState();
    repaintRegion();
  }

  /**
   * While an overlying region is open, only savedStarted is set, so drawing resumes when that
   * region closes. The old caret position joins the dirty bounds before the target is applied.
   */
  void resetState()
  {
    closing = false;
    if (drawnId == null)
    {
      started = true;
      caretVisible = true;
    }
    else
    {
      savedStarted = true;
    }
    maxX = Math.max(maxX, caretX);
    maxY = Math.max(maxY, caretY);
    minX = Math.min(minX, caretX);
    minY = Math.min(minY, caretY);
    moveCaret(targetX, targetY, targetWidth, targetHeight, true);
  }

  protected void commitCaret()
  {
    prevCaretX = targetX - caretX;
    caretX = targetX;
    caretY = targetY;
    caretWidth = targetWidth;
    caretHeight = targetHeight;
  }

  /**
   * The clip is the dirty bounds, made one caret height taller. The bounds are reset even when the
   * display is not drawable.
   */
  void repaintRegion()
  {
    synchronized (display)
    {
      if (display.isDrawable())
      {
        int width = (maxX - minX);
        int height = (maxY - minY) + caretHeight;
        if (width > 0 && height > 0)
        {
          Graphics g = display.getDrawGraphics();
          g.setClip(new Rectangle(minX + offsetX, minY + offsetY, width, height));
          display.prepareRepaint();
          display.paint(g);
          g.dispose();
        }
        else
        {
          display.prepareRepaint();
        }
      }
    }
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    maxY = Integer.MIN_VALUE;
  }
}
