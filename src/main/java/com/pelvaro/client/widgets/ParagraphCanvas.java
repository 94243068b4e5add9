package com.pelvaro.client.widgets;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.util.JapaneseBreakIterator;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This renders a paragraph as a canvas in the available region,
 * wrapping the text to the available width.
 */
public class ParagraphCanvas extends Canvas {
    public final static int DEFAULT_WIDTH = 300;

    protected String text;

    /**
     * used for caching
     */
    protected Font font;
    protected FontMetrics fontMetrics;

    /**
     * extra space
     */
    private int lineSpacing;

    /**
     * ALIGN flags
     */
    private int alignment = 0;


    /**
     * the wrapped lines of the paragraph.
     */
    protected Vector lines = new Vector();

    /**
     * The width that we are wrapping for:
     * This is rather heuristic since a canvas will be commonly used at default width,
     * is the canvas is a member of a layout, the last reported size will generally be correct
     * (when the layout is complete)
     */
    protected int wrapWidth = DEFAULT_WIDTH;

    /**
     * The total height of the lines:
     * generally this is preferred height
     */
    protected int totalHeight = 0;

    // cache of our preferred size object
    private Dimension preferredSize = new Dimension(0, 0);

    /**
     * horizontally center the paragraph components (lines)
     *
     * Flags
     */
    public static final int FLAG_CENTER = 0x01;
    /**
     * Note that this is the same bit as FLAG_CENTER.
     */
    private static final int FLAG_DEFAULT = 0x01;


    /**
     * Only bits 1 and 2 select the alignment; bit 0 (FLAG_CENTER) is tested on its own.
     */
    private static final int ALIGN_MASK = 0x04 | 0x02;
    public static final int ALIGN_LEFT = 0x00;
    public static final int ALIGN_CENTER = 0x02;
    public static final int ALIGN_RIGHT = 0x04;

    /**
     * used to prevent recursive cycles in setBounds
     */
    private boolean resizing = false;

    /**
     * Used internally for debugging and sanity checks.
     */
    private final static boolean DEBUG = false;
    private final static String LOG_PREFIX = "ParagraphCanvas>";


    protected ParagraphCanvas() {

    }

    public ParagraphCanvas(String text) {
        this(text, ALIGN_LEFT);
    }

    public ParagraphCanvas(String text, int alignment) {

        super();

        this.alignment = alignment;
        lineSpacing = 0;
        this.text = text;

        // attempt cache
        Font font = getFont();
        if (font == null) {
            font = new Font("Dialog", Font.PLAIN, 12);
        }

        // This is always true at this point, because a null font was replaced just above.
        if (font != null) {

            // Application fonts are not laid out or cached here.
            if (PlatformInfo.isApplicationFont(font)) {
                // For an application font the lines stay empty and font and fontMetrics stay null.
                return;
            }

            FontMetrics fm = getFontMetrics(font);

            // wrap the text with this font
            updateLines(font, fm);

            // Half a line height is added for the borders. For example, 3 lines of height 16 give
            // 48 + 8 = 56.
            totalHeight = lines.size() * fm.getHeight() + fm.getHeight() / 2; // with borders

            if (!PlatformInfo.isApplicationFont(font)) {
                this.font = font;
                fontMetrics = fm;
            }


            return;
        }
    }


    /**
     * Update the lines of text.
     *
     * @param font paragraph font
     * @param fm   FontMetrics associated  with the font.
     */
    protected void updateLines(java.awt.Font font, java.awt.FontMetrics fm) {
        // Appends to lines and does not clear it; callers that want a fresh layout must reset
        // lines first.
        wrapText(font, fm, lines, text);
    }

    /**
     * Gather the text into lines based on canvas width
     *
     * @param font    current paragraph font
     * @param fm      current font metrics
     * @param lines   the results
     * @param txttowrap text to wrap
     */
    protected final void wrapText(java.awt.Font font, java.awt.FontMetrics fm, java.util.Vector lines, java.lang.String txttowrap) {
        // A local copy is taken so the whole wrap uses one width even if the field changes.
        int wrapWidth = this.wrapWidth;

        java.util.Vector words = new java.util.Vector();

        JapaneseBreakIterator breakiterator = new JapaneseBreakIterator(java.text.BreakIterator.getLineInstance());

        breakiterator.setText(txttowrap);
        int start = breakiterator.first();
        // Each piece runs from one break boundary to the next, so joining all the words gives back
        // the full text.
        for (int end = breakiterator.next(); end != BreakIterator.DONE; start = end, end = breakiterator.next()) {
            words.addElement(txttowrap.substring(start, end));
        }

        int[] wordWidths = new int[words.size()];

        int lineWidth = 0;

        for (int i = 0; i < words.size(); i++) {
            wordWidths[i] = fm.stringWidth((String) words.elementAt(i));
            lineWidth += wordWidths[i];
        }

        int[] lineBreaks;
        // Text that fits in the wrap width becomes a single line, and the break search is skipped.
        if (lineWidth > wrapWidth) {
            lineBreaks = computeBreaks(wordWidths, wrapWidth);
        } else {
            // An empty text gives {0, 0}, which produces one empty line.
            lineBreaks = new int[]{0, words.size()};
        }

        int breaks = lineBreaks[0];

        StringBuffer line = new StringBuffer();

        for (int i = 0; i < lineBreaks.length - 1; i++) {
            line.setLength(0);
            for (int j = lineBreaks[i]; j < lineBreaks[i + 1]; j++)
                line.append((String) words.elementAt(j));
            lines.addElement(line.toString());
            // Stops at the break that reaches the last word. Entries left in the array after that
            // point are ignored.
            if (lineBreaks[i + 1] == words.size())
                break;
        }
    }

    /**
     * A simpler wrap that splits on spaces. It needs fontMetrics to be set and appends a trailing
     * space to every line.
     */
    public void wrapLines() {
        int wrapWidth = this.wrapWidth;

        int beginIndex = 0, endIndex = 0;
        String line;
        StringBuffer buffer = new StringBuffer();
        int lineWidth = 0;

        while (endIndex < text.length()) {
            beginIndex = endIndex;
            while (endIndex < text.length() && text.charAt(endIndex) != ' ')
                endIndex++;

            line = text.substring(beginIndex, endIndex);
            endIndex++;
            // If the very first word is too wide, an empty line is added before it.
            if (lineWidth + fontMetrics.stringWidth(line) > wrapWidth) {
                lines.addElement(buffer.toString());
                buffer.setLength(0);

                buffer.append(line).append(" ");
                lineWidth = fontMetrics.stringWidth(line) + fontMetrics.stringWidth(" ");
            } else {
                buffer.append(line).append(" ");
                lineWidth += fontMetrics.stringWidth(line) + fontMetrics.stringWidth(" ");
            }

        } // while

        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }


    }


    public void paint(Graphics g) {
        Font f = getFont();
        FontMetrics fm = fontMetrics;

        // Lines are re-wrapped whenever the component font differs from the cached one. The cached
        // metrics are not updated.
        if (f != null && !f.equals(font)) {
            fm = getFontMetrics(f);
            updateLines(f, fm);
        }

        int lineHeight = fm.getHeight();

        int blockHeight = lines.size() * (lineSpacing + lineHeight) + (lineHeight / 2); // with borders

        // The block is centred vertically. y is the baseline of the first line, one line height
        // down from the block top.
        int y = (getSize().height - blockHeight) / 2 + lineHeight;

        // calculate the x base once since it is the constant except for centering
        int x = 0;

        // align the center if the width of the canvas is greater than the preferred width
        // This means the canvas width is greater than the paragraph width.
        int canvasWidth = getSize().width;
        // getPreferredSize also re-wraps the lines at the current wrap width, so the lines painted
        // below come from that width.
        int prefWidth = getPreferredSize().width;


        switch (alignment & ALIGN_MASK) {

            case ALIGN_RIGHT:
                // Right alignment anchors at the right edge. FLAG_CENTER pulls that anchor in by
                // half of the spare width.
                x = canvasWidth;
                // align the center if the width of the canvas is greater than the preferred width
                // This means the canvas width is greater than the paragraph width.
                if ((alignment & FLAG_CENTER) == FLAG_CENTER)
                    x -= (canvasWidth - prefWidth) / 2;
                break;

            case ALIGN_CENTER:
                x = canvasWidth >> 1;
                break;

            // Because FLAG_CENTER is bit 0, the mask removes it, and left alignment can still ask
            // for centring.
            case ALIGN_LEFT:
                // only center if wrapWidth is greater than the paragraph width.
                if ((alignment & FLAG_CENTER) == FLAG_CENTER)
                    x = (canvasWidth - prefWidth) / 2;
                break;

            default:
                break;
        }

        for (int i = 0; i < lines.size(); i++) {
            String ln = (String) lines.elementAt(i);
            switch (alignment & ALIGN_MASK) {
                case ALIGN_LEFT:
                    g.drawString(ln, x, y);
                    break;
                case ALIGN_CENTER:
                    g.drawString(ln, x - (fm.stringWidth(ln) >> 1), y);
                    break;
                case ALIGN_RIGHT:
                    g.drawString(ln, x - fm.stringWidth(ln), y);
                    break;

                default:
                    break;
            }

            y += fm.getHeight() + lineSpacing;
        }
    }


    /**
     * Each call re-wraps at the current wrap width and replaces lines. If the font was never cached,
     * fontMetrics is null and this fails.
     */
    public Dimension getPreferredSize() {

        //might have been change so re-layout.
        relayout(wrapWidth, totalHeight);
        // preferred width is max of the line widths so calculate
        int prefWidth = 0;
        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            String ln = (String) e.nextElement();
            int w = fontMetrics.stringWidth(ln);
            if (w > prefWidth) {
                prefWidth = w;
            }
        }

        // add a small margin to the widest line
        preferredSize.width = prefWidth + 2;
        // This uses lineSpacing, while totalHeight does not; the two agree only when lineSpacing
        // is 0.
        preferredSize.height =
                lines.size() * (lineSpacing + fontMetrics.getHeight()) + (fontMetrics.getHeight() / 2); // with borders

        return preferredSize;
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void setSizeAndRelayout(int w, int h) {
        // guard against reentrancy
        if (resizing) {
            super.setSize(w, h);
            return;
        }
        // super.setSize can call back into setBounds. The flag keeps that nested call from
        // re-wrapping in the middle of a layout.
        resizing = true;
        super.setSize(w, h);
        // relayout for new size
        relayout(w, h);
        resizing = false;
    }

    public void setBounds(int x, int y, int w, int h) {
        // guard against reentrancy
        if (resizing) {
            super.setBounds(x, y, w, h);
            return;
        }

        resizing = true;
        super.setBounds(x, y, w, h);


        // we must calculate explicit heights when we set bounds
        // and wrap at the new width; a zero width keeps the old one
        if (w > 0)
            wrapWidth = w;

        // This is overwritten by relayout, which computes it from the line count.
        totalHeight = h;

        relayout(wrapWidth, totalHeight);
        resizing = false;
    }

    public void setBounds2(Rectangle bounds) {
        if (resizing) {
            super.setBounds(bounds);
            return;
        }

        resizing = true;
        super.setBounds(bounds);
        // relayout for new size
        relayout(bounds.width, bounds.height);
        resizing = false;
    }


    // relayout the new bounds
    private void relayout(int w, int h) {

        // Lines are replaced rather than cleared, so a paint already holding the old vector does
        // not see it change.
        wrapWidth = w;

        // clear the lines
        lines = new Vector();

        Font font = getFont();
        FontMetrics fm = fontMetrics;
        if (font != null) {

            // Application fonts are not laid out or cached here.
            if (PlatformInfo.isApplicationFont(font)) {
                // For an application font the lines stay empty and the cache is left as it was.
                return;
            }

            if (!font.equals(this.font))
                fm = getFontMetrics(font);
        }
        // If getFont returned null, the cached font and metrics are used; they must be set or this
        // fails.
        updateLines(font, fm);

        // re-compute the total height as well for getPreferredSize()
        totalHeight = lines.size() * fm.getHeight() + (fm.getHeight() / 2);

        if (!PlatformInfo.isApplicationFont(font)) {
            this.font = font;
            fontMetrics = fm;
        }
    }

    /**
     * Used internally by wrapText()
     *
     * @param wordWidths widths of the words
     * @param maxWidth   maximum line width
     * @return array of indexes where lines should break
     */
    protected static int[] computeBreaks(int[] wordWidths, int maxWidth) {
        // Determine positions in the words array where line breaks
        // will occur. Line breaks are specified by index of the first
        // word on each line. The line words array has at least one
        // entry, and the element at index 0 is always set to 0
        // (i.e. the first line starts with the first word).

        // The layout of the line breaks is modified only by findBreaks.
        // Beyond the caller setting up the initial line breaks to 0,
        // only findBreaks should write to this array.
        int[] lineBreak = new int[wordWidths.length + 1];

        // best[i] is the index of the first word on line i; the entry after the last line equals
        // the word count.
        lineBreak[0] = 0;
        findBreaks(wordWidths, maxWidth, lineBreak, 0, Integer.MAX_VALUE);
        return lineBreak;
    }


    /**
     * Used internally by wrapText()
     *
     * @param wordWidths widths of the words
     * @param maxWidth   maximum line width
     * @param best       line break positions
     * @param start      offset
     * @param bestCost   cost of the best solution so far
     */
    private static int findBreaks(int[] wordWidths,
                                  int maxWidth,
                                  int[] best,
                                  int start,
                                  int bestCost) {
        // Determine all breaks for the items beginning with
        // the word at position start. The argument best[start]
        // points to the position where this best break
        // should occur (the first word past the last word on the
        // line). This method sets the break points for all lines
        // following the one starting with 'start' just like it
        // was the start call to computeBreaks. Returns the cost
        // of the current line plus the cost of the remaining lines.

        // Don't break if we've reached the end of the words.
        if (start >= best.length || best[start] >= wordWidths.length) {
            // Stopping here costs MAX_VALUE, so a caller that adds to it can overflow to a
            // negative cost.
            best[start] = wordWidths.length;
            return Integer.MAX_VALUE;
        }

        // In the case where the word is longer than the maximum line width,
        // we assume that it doesn't fit on the current line and goes on to
        // its own line. This is in violation of the Knuth line breaking
        // formula, but it's better than nothing.
        if (wordWidths[best[start]] > maxWidth) { // the word is too long
            // A word wider than the limit always gets a line of its own, and no cost is added for
            // it.
            best[start + 1] = best[start] + 1;
            return findBreaks(wordWidths, maxWidth, best, start + 1, bestCost);
        }

        int currentWords = 0;
        int currentWidth = 0;

        // Words are added until the width reaches maxWidth; the last word counted may overshoot
        // it.
        for (int end = best[start]; currentWidth < maxWidth && end + currentWords < wordWidths.length; )
            currentWidth += wordWidths[end + currentWords++];

        // If we ran to the end of the entire set, set the next break
        // to the last and stop recursing.
        if (currentWidth < maxWidth) {
            // The last line costs nothing, so slack at the end of the paragraph is free.
            best[start + 1] = wordWidths.length;
            return 0;
        }

        // best is best solution so far,
        // bestCost the cost of that solution.
        // bestBreaks is intended to hold index positions.
        int[] bestBreaks = best;

        // Try to place enough words on the current line,
        // recursively determining pattern of line breaks
        // for remaining lines.
        while (--currentWords > 0) {
            // Remove the last word to see if it decreases overall cost.
            currentWidth -= wordWidths[best[start] + currentWords];

            int delta = maxWidth - currentWidth;
            // The cost is the square of the slack. For example, with width 100 and a line of 90,
            // the cost is 100.
            int cost = delta * delta;

            // No point trying more words if this line is already
            // worse than the entire solution.
            if (cost > bestCost) {
                // Dropping more words only widens the slack, so once the cost is over budget no
                // shorter line can help.
                break;
            }

            // Setup for recursive call. The next line starts after
            // this one, so reset next line's break position to one
            // past the end of this line.

            best[start + 1] = best[start] + currentWords; // break
            // The remaining budget is handed on so deeper calls can stop early.
            cost += findBreaks(wordWidths, maxWidth, best, start + 1,
                    bestCost - cost);

            // If we found a better solution, remember it.
            if (cost < bestCost) {
                bestCost = cost;

                // Clone to avoid rewriting to the same array.
                bestBreaks = best.clone();
            }
        }

        // For the best solution when building from this point
        // on to the end of the breaks array, copy the values
        // from that solution into the array and return its cost.
        System.arraycopy(bestBreaks, 0, best, 0, bestBreaks.length);
        return bestCost;
    }

    public String paramString() {
        String paragraph = text;

        // Long text is cut to 30 characters in debug strings.
        if (paragraph.length() > 30)
            paragraph = paragraph.substring(0, 30) + "...";

        return super.paramString() +
                ", paragraph=\"" + paragraph + "\", " + lines.size() + " lines";
    }

    public void setFont(Font f) {
        super.setFont(f);
        FontMetrics fm = fontMetrics;
        if (f != null) {

            // Application fonts are not laid out or cached here.
            if (PlatformInfo.isApplicationFont(f)) {
                return;
            }

            if (!f.equals(font)) {
                fm = getFontMetrics(f);
                // Appends to the existing lines without clearing them, so lines from the old font
                // remain.
                updateLines(f, fm);
            }
        }

        // A null font is cached as well, which clears font and fontMetrics.
        if (!PlatformInfo.isApplicationFont(f)) {
            font = f;
            fontMetrics = fm;
        }
    }
}
