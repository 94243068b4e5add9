/*
 * Lays a paragraph out as wrapped lines and draws them in an AWT canvas. wrapLines cuts the text
 * at BreakIterator line-break positions and measures each piece. When the pieces together exceed
 * maxWidth, optimalBreaks and searchBreaks choose where lines end; otherwise everything stays on
 * one line. Bounds changes, font changes, paint and even getPreferredSize rebuild the shared lines
 * vector and totalHeight through rewrap or wrapText, replacing the vector rather than editing it.
 * The adjusting flag lets nested setBounds calls made during a resize pass straight to the
 * superclass without a second rewrap.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.ImageLoader;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Vector;

public class ParagraphCanvas extends Canvas
{
  public static final int DEFAULT_WIDTH = 300;
  protected String text;
  protected Font font;
  protected FontMetrics fontMetrics;
  private int lineSpacing;
  private int alignment;
  /**
   * Holds one String per display line; wrapping appends to it, so callers install a fresh Vector
   * before rewrapping.
   */
  protected Vector lines = new Vector();
  /**
   * Pixel width that wrapping aims for; setBounds replaces it only with a positive width.
   */
  protected int maxWidth = DEFAULT_WIDTH;
  protected int totalHeight;
  /**
   * Reused for every getPreferredSize result, so callers receive the same object each time.
   */
  private Dimension preferredSize = new Dimension(0, 0);

  public static final int ALIGN_CENTER = 1;
  /**
   * Set while a bounds method runs, so re-entrant bounds calls skip rewrapping.
   */
  private boolean adjusting = false;
  static boolean debugEnabled = false;
  static String logPrefix = "ParagraphCanvas>";

  /**
   * Leaves text, font and metrics unset, so wrapping and painting depend on a subclass assigning
   * them.
   */
  protected ParagraphCanvas()
  {
  }

  public ParagraphCanvas(String text)
  {
    this(text, 0);
  }

  public ParagraphCanvas(String text, int alignment)
  {
    this.alignment = alignment;
    this.lineSpacing = 0;
    this.text = text;

    this.font = getFont();
    if (this.font == null) {
      this.font = new Font("Dialog", 0, 12);
    }
    // With a font that ImageLoader.isUnusableFont rejects, construction stops here, leaving
    // fontMetrics null and lines empty.
    if ((this.font == null) || (ImageLoader.isUnusableFont(this.font))) {
      return;
    }
    this.fontMetrics = getFontMetrics(this.font);

    wrapText();

    // One font height per line plus half a line of margin; 2 lines at height 14 give 28 + 7 = 35.
    this.totalHeight = (this.lines.size() * this.fontMetrics.getHeight() + this.fontMetrics.getHeight() / 2);
  }

  protected void wrapText()
  {
    wrapLines(this.lines, this.text);
  }

  protected final void wrapLines(Vector target, String paragraph)
  {
    int i = this.maxWidth;

    Vector segments = new Vector();
    BreakIterator breaker = BreakIterator.getLineInstance();
    breaker.setText(paragraph);

    // Each segment runs from one break position to the next, so concatenating them restores the
    // paragraph, trailing spaces included.
    int j = breaker.first();
    for (int k = breaker.next(); k != -1; k = breaker.next())
    {
      segments.addElement(paragraph.substring(j, k));
      j = k;
    }
    int[] breaks;
    int[] widths = new int[segments.size()];
    int m = 0;

    for (int n = 0; n < segments.size(); n++) {
      String segment = (String)segments.elementAt(n);
      widths[n] = this.fontMetrics.stringWidth(segment);
      m += widths[n];
    }

    // For empty text there are no segments and m is 0, so breaks becomes {0, 0}, which yields one
    // empty line below.
    if (m > i)
      breaks = optimalBreaks(widths, i);
    else {
      breaks = new int[2];
      breaks[1] = segments.size();
    }

    StringBuffer buffer = new StringBuffer();

    // Consecutive entries of breaks bound each line's segments; the loop ends at the entry equal
    // to the segment count, before any unused trailing slots.
    for (int i1 = 0; i1 < breaks.length; i1++) {
      buffer.setLength(0);
      for (int i2 = breaks[i1]; i2 < breaks[(i1 + 1)]; i2++) {
        buffer.append((String)segments.elementAt(i2));
      }
      target.addElement(buffer.toString());

      if (breaks[(i1 + 1)] == segments.size())
        break;
    }
  }

  /**
   * Greedy wrapper that splits on single spaces and appends to lines without clearing it; j is the
   * pixel width of the line being built, each word counted with one trailing space.
   */
  public void wrapWords()
  {
    int i = this.maxWidth;

    int j = 0;
    int k = 0;
    StringBuffer buffer = new StringBuffer();

    while (k < this.text.length())
    {
      int m = k;

      while ((k < this.text.length()) && (this.text.charAt(k) != ' '))
      {
        k++;
      }
      String word = this.text.substring(m, k);
      k++;

      // If the very first word is wider than maxWidth, j is 0, so an empty line is flushed before
      // that word.
      if (j + this.fontMetrics.stringWidth(word) > i)
      {
        this.lines.addElement(buffer.toString());
        buffer.setLength(0);
        buffer.append(word).append(" ");
        j = this.fontMetrics.stringWidth(word) + this.fontMetrics.stringWidth(" ");
      }
      else {
        buffer.append(word).append(" ");
        j += this.fontMetrics.stringWidth(word) + this.fontMetrics.stringWidth(" ");
      }

    }

    if (buffer.length() > 0)
      this.lines.addElement(buffer.toString());
  }

  /**
   * Picks up a changed font and rewraps before drawing; baselines start one font height down and
   * step by height plus lineSpacing.
   */
  public void paint(Graphics graphics)
  {
    Font currentFont = getFont();
    if (currentFont != null) {
      if (ImageLoader.isUnusableFont(currentFont))
        return;
      if (!currentFont.equals(this.font)) {
        this.font = currentFont;
        this.fontMetrics = getFontMetrics(currentFont);
        this.lines = new Vector();
        wrapText();
      }
    }
    int i = this.fontMetrics.getHeight();

    int j = 0;
    // Centering calls getPreferredSize, which rewraps at maxWidth and replaces lines before the
    // loop reads them; width 300 with preferred width 202 gives j = 49.
    if ((this.alignment & 0x1) == 1) {
      j = (getSize().width - getPreferredSize().width) / 2;
    }
    for (int k = 0; k < this.lines.size(); k++) {
      graphics.drawString((String)this.lines.elementAt(k), j, i);
      i += this.fontMetrics.getHeight() + this.lineSpacing;
    }
  }

  public Dimension getPreferredSize()
  {
    rewrap(this.maxWidth, this.totalHeight);

    int i = 0;
    Enumeration elements = this.lines.elements();
    while (elements.hasMoreElements()) {
      String line = (String)elements.nextElement();
      int j = this.fontMetrics.stringWidth(line);
      if (j > i) i = j;
    }
    this.preferredSize.width = (i + 2);
    // Three lines, spacing 0 and font height 15 give 45 + 7 = 52.
    this.preferredSize.height = (this.lines.size() * (this.lineSpacing + this.fontMetrics.getHeight()) + this.fontMetrics.getHeight() / 2);
    return this.preferredSize;
  }

  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  /**
   * super.setSize reaches the overridden setBounds through AWT; with adjusting already set, that
   * call only resizes, and the rewrap here uses the given width.
   */
  public void setSizeAndWrap(int width, int height)
  {
    if (this.adjusting) {
      super.setSize(width, height);
      return;
    }

    this.adjusting = true;
    super.setSize(width, height);
    rewrap(width, height);
    this.adjusting = false;
  }

  public void setBounds(int x, int y, int width, int height)
  {
    if (this.adjusting) {
      super.setBounds(x, y, width, height);
      return;
    }

    this.adjusting = true;
    super.setBounds(x, y, width, height);
    // A zero or negative width keeps the previous wrap width, 300 initially; the stored height is
    // then replaced by rewrap's recomputed totalHeight.
    if (width > 0) this.maxWidth = width;
    this.totalHeight = height;

    rewrap(this.maxWidth, this.totalHeight);
    this.adjusting = false;
  }

  public void setBoundsAndWrap(Rectangle bounds)
  {
    if (this.adjusting) {
      super.setBounds(bounds);
      return;
    }

    this.adjusting = true;
    super.setBounds(bounds);
    rewrap(bounds.width, bounds.height);
    this.adjusting = false;
  }

  /**
   * A changed font updates only fontMetrics here, leaving this.font for setFont or paint to
   * update; an unusable font returns with lines left empty.
   */
  private void rewrap(int width, int height)
  {
    this.maxWidth = width;
    this.lines = new Vector();

    Font currentFont = getFont();
    if (currentFont != null) {
      if (ImageLoader.isUnusableFont(currentFont))
        return;
      if (!currentFont.equals(this.font)) {
        this.fontMetrics = getFontMetrics(currentFont);
      }
    }

    wrapText();

    this.totalHeight = (this.lines.size() * this.fontMetrics.getHeight() + this.fontMetrics.getHeight() / 2);
  }

  protected static int[] optimalBreaks(int[] widths, int lineWidth)
  {
    if (debugEnabled) {
      System.out.print(new StringBuffer().append(logPrefix).append("[").toString());
      for (int i = 0; i < widths.length; i++)
        System.out.print(new StringBuffer().append(widths[i]).append(",").toString());
      System.out.println(new StringBuffer().append("], ").append(lineWidth).toString());
    }

    // breaks[k] holds the first segment index of line k; one slot per segment plus one covers the
    // largest possible line count.
    int[] breaks = new int[widths.length + 1];
    breaks[0] = 0;

    // Widths {40,40,40} at lineWidth 100 end with breaks {0,2,3,0} and cost 400: slack 20 squared
    // on the first line, and the last line is free.
    int cost = searchBreaks(widths, lineWidth, breaks, 0, 2147483647);

    if (debugEnabled) {
      System.out.print(new StringBuffer().append(logPrefix).append(" ===> [").toString());
      for (int i = 0; i < breaks.length; i++)
        System.out.print(new StringBuffer().append(breaks[i]).append(",").toString());
      System.out.println(new StringBuffer().append("], ").append(cost).toString());
    }
    return breaks;
  }

  // Recursively picks break positions that minimise the summed squared free space per line; returns that cost.
  private static int searchBreaks(int[] widths, int lineWidth, int[] breaks, int line, int bound)
  {
    if (debugEnabled) {
      System.out.print(new StringBuffer().append(logPrefix).append(" [").toString());
      for (int i = 0; i < breaks.length; i++)
        System.out.print(new StringBuffer().append(breaks[i]).append(",").toString());
      System.out.println(new StringBuffer().append("], ").append(line).append(", ").append(bound).toString());
    }

    int result;
    // A start index at or past the last segment means no segments remain for this line; that case
    // reports Integer.MAX_VALUE.
    if ((line < breaks.length) && (breaks[line] < widths.length)) {
      // A segment wider than the line gets a line of its own with no penalty.
      if (widths[breaks[line]] > lineWidth) {
        breaks[(line + 1)] = (breaks[line] + 1);
        result = searchBreaks(widths, lineWidth, breaks, line + 1, bound);
      }
      else {
        int i = 0;
        int j = breaks[line];
        int k = 0;
        // Adds segments until the running width reaches lineWidth or segments run out; i then
        // counts the segments added.
        for (i = 0; (k < lineWidth) && (j + i < widths.length); 
          i++) {
          k += widths[(j + i)];
        }

        // Otherwise the rest fits, so it becomes the last line at cost 0, leaving final-line slack
        // unpenalised.
        if (k >= lineWidth)
        {
          int[] best = breaks;
          int bestCost = bound;
          // Tries lines of i-1 segments downwards; each removed segment widens the slack, so once
          // its square exceeds the best total, shorter lines cannot win and the loop stops.
          // Passing bestCost - penalty lets deeper calls prune the same way.
          while (--i > 0)
          {
            k -= widths[(j + i)];
            int penalty = (lineWidth - k) * (lineWidth - k);
            if (penalty > bestCost) {
              break;
            }
            breaks[(line + 1)] = (breaks[line] + i);
            int cost = penalty + searchBreaks(widths, lineWidth, breaks, line + 1, bestCost - penalty);
            if (cost < bestCost) {
              bestCost = cost;
              // Later trials overwrite breaks, so the winning layout is cloned and copied back at
              // the end.
              best = (int[])breaks.clone();
            }
          }

          System.arraycopy(best, 0, breaks, 0, best.length);
          result = bestCost;
        }
        else {
          breaks[(line + 1)] = widths.length;
          result = 0;
        }
      }
    }
    else {
      breaks[line] = widths.length;
      result = 2147483647;
    }

    if (debugEnabled) System.out.println(new StringBuffer().append(logPrefix).append("returning ").append(result).toString());
    return result;
  }

  public String paramString() {
    String str = this.text;
    // Texts longer than 30 characters are cut to 30 and marked with "...".
    if (str.length() > 30) {
      str = new StringBuffer().append(str.substring(0, 30)).append("...").toString();
    }
    return new StringBuffer().append(super.paramString()).append(", paragraph=\"").append(str).append("\", ").append(this.lines.size()).append(" lines").toString();
  }

  /**
   * Unusable fonts still reach the superclass but leave the current wrap untouched; an equal font
   * causes no rewrap.
   */
  public void setFont(Font newFont) {
    super.setFont(newFont);

    if (newFont != null) {
      if (ImageLoader.isUnusableFont(newFont))
        return;
      if (!newFont.equals(this.font)) {
        this.font = newFont;
        this.fontMetrics = getFontMetrics(newFont);
        this.lines = new Vector();
        wrapText();
      }
    }
  }
}
