package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;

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
 * WrappedTextCanvas lays out some text into a series of single lines. It is
 * intended for one or a small number of lines of text. The text is wrapped
 * when the available space (presently set by the component's bounds) is
 * exceeded.
 * 
 */
public class WrappedTextCanvas extends Canvas {
    public static final int DEFAULT_WIDTH = 300;

    /**
     * Wrapped into lines by wrapLines; null text makes wrapping and paramString throw.
     */
    protected String text; // text to display
    /**
     * Set only once a font has passed AppUtil.isBadFont, so a null value means no layout has been
     * done yet.
     */
    protected Font font; // this.font if laid out
    protected FontMetrics fontMetrics; // this.fontMetrics if laid out
    private int lineGap; // pixel gap between lines
    private int alignment; // paragraph alignment

    // Array of strings, each of which fits on one line
    protected Vector lines = new Vector();

    // Desired line width.
    protected int wrapWidth = DEFAULT_WIDTH;

    // Height of the text
    protected int textHeight;

    /**
     * Cache preferred size so that getPreferredSize() can be overridden.
     */
    private Dimension preferredSize = new Dimension(0, 0);

    // alignment flags
    public static final int CENTER = 1;

    // laying out, don't let re-layout cause recursion
    private boolean layingOut = false;
    protected int maxLineWidth;

    // debugger support
    static boolean debug = false;
    static String debugPrefix = "ParagraphCanvas>";

    // For subclasses.
    protected WrappedTextCanvas() {
    }

    public WrappedTextCanvas(String text) {
        this(text, 0);
    }

    public WrappedTextCanvas(String text, int alignment) {
        super();

        this.alignment = alignment;
        lineGap = 0;
        this.text = text;

        // A component without a peer usually has no font yet, so Dialog 12pt is used as the
        // default.
        Font f = getFont();
        if (f == null) {
            f = new Font("Dialog", Font.PLAIN, 12);
        }
        // If the font is bad, font and fontMetrics stay null and nothing is wrapped.
        if ((f == null) || (AppUtil.isBadFont(f))) {
            // The font is only stored once it is known to be valid.
            return;
        }

        FontMetrics fm = getFontMetrics(f);
        wrapLines(f, fm);

        // Height of the lines plus 50% extra at the bottom.
        textHeight = lines.size() * fm.getHeight() + (fm.getHeight() / 2);

        if (!AppUtil.isBadFont(f)) {
            this.font = f;
            fontMetrics = fm;
        }
    }

    protected void wrapLines(Font f, FontMetrics fm) {
        // Appends to lines without clearing it; callers that re-wrap must start with a new Vector,
        // as relayout does.
        wrapInto(f, fm, lines, text);
    }

    /**
     * Splits s at line-break opportunities, keeping the trailing spaces in each piece, then groups
     * the pieces into lines no wider than wrapWidth where possible.
     */
    protected final void wrapInto(Font f, FontMetrics fm, Vector lines, String s) {
        int wrapWidth = this.wrapWidth;

        // gather words into array of Strings
        Vector words = new Vector();
        BreakIterator iterator = BreakIterator.getLineInstance();
        iterator.setText(s);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            words.addElement(s.substring(start, end));
        }

        // now try to compute breaks so 'badness' function is minimized
        int[] spaceLeft = new int[words.size()];
        int width = 0;
        for (int i = 0; i < words.size(); i++) {
            spaceLeft[i] = fm.stringWidth((String)words.elementAt(i));
            width += spaceLeft[i];
        }
        int[] breaks;
        // If the total width fits, all words go on a single line, described by breaks {0, n}.
        if (width > wrapWidth) {
            breaks = computeBreaks(spaceLeft, wrapWidth);
        }
        else {
            // optimization for common case (string is short)
            int[] b = { 0, words.size() };
            breaks = b;
        }

        // use breaks to flow string into separate lines
        StringBuffer buf = new StringBuffer();
        // Entries after the end marker are unused, so the loop stops at the first break equal to
        // the word count.
        for (int i = 0; i < breaks.length - 1; i++) {
            buf.setLength(0);
            for (int j = breaks[i]; j < breaks[i + 1]; j++) {
                buf.append((String)words.elementAt(j));
            }
            lines.addElement(buf.toString());
            if (breaks[i + 1] == words.size())
                return;
        }

    }

    /**
     * Splits on single spaces and appends to lines without clearing it; this needs fontMetrics to
     * be set first.
     */
    public void wrapText() {
        int wrappedWidth = wrapWidth;
        int currentWidth = 0;
        int lastSpacePos = 0, i = 0;
        StringBuffer line = new StringBuffer();

        while (i < text.length()) {
            lastSpacePos = i;
            while ((i < text.length()) && !(text.charAt(i) == ' ')) { // locate
                // the next
                // space
                i++;
            }

            String word = text.substring(lastSpacePos, i);
            i++; // we want the next word

            // A word wider than the whole line is put on a line of its own; it is not split.
            if (currentWidth + fontMetrics.stringWidth(word) > wrappedWidth) {
                // If the first word is already too wide, an empty line is added before it.
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word).append(" ");
                currentWidth = fontMetrics.stringWidth(word) + fontMetrics.stringWidth(" ");
            }
            else {
                line.append(word).append(" ");
                currentWidth += fontMetrics.stringWidth(word) + fontMetrics.stringWidth(" ");
            }
        }

        if (line.length() > 0)
            lines.addElement(line.toString());
    }

    /**
     * Handles paint events.
     * 
     * @param g the target graphics context
     */
    public void paint(Graphics g) {

        Font f = getFont();
        FontMetrics fm = fontMetrics;
        if (f != null) {
            // On a font change the lines are wrapped again into a new Vector, and a good font and
            // its metrics are kept.
            if (!f.equals(font)) {
                fm = getFontMetrics(f);
                lines = new Vector();
                wrapLines(f, fm);
                if (!AppUtil.isBadFont(f)) {
                    font = f;
                    fontMetrics = fm;
                }
            }
        }

        // The first baseline is one line height from the top.
        int x;
        // Needs a font or metrics; if the font was always bad, fm is null and this throws.
        int y = fm.getHeight();
        if ((alignment & CENTER) == CENTER) {
            // Centers the block using the widest line; with a width of 300 and a preferred width
            // of 200, x is 50.
            x = (getSize().width - getPreferredSize().width) / 2;
        }
        else {
            x = 0;
        }

        for (int i = 0; i < lines.size(); i++) {
            // lines are already laid out properly for drawing
            g.drawString((String)lines.elementAt(i), x, y);
            y += fm.getHeight() + lineGap;
        }
        return;
    }

    /**
     * Gets this object's preferred size, which, for the purpose of this
     * Canvas-based object, is this object's suggested geometric limits within
     * which it should lay out under ideal conditions. <code>getPreferredSize</code>
     * is a replacement for the now-deprecated <code>preferredSize</code>
     * method.
     * 
     * @return a <code>Dimension</code> object containing this object's
     *         preferred width and height; see <code>java.awt.Dimension</code>
     * @see java.awt.Canvas#getPreferredSize
     */
    public Dimension getPreferredSize() {

        // Use the current wrap width to lay-out the component
        relayout(wrapWidth, textHeight);

        int width = 0;
        // Work out how wide the lines are numerically
        Enumeration e = lines.elements();
        while (e.hasMoreElements()) {
            String line = (String)e.nextElement();
            int stringWidth = fontMetrics.stringWidth(line);
            if (stringWidth > width)
                width = stringWidth;
        }

        // For example, a widest line of 180 gives a preferred width of 182.
        maxLineWidth = width + 2; // pad a little bit
        preferredSize.width = maxLineWidth;
        // 1/2 line padding at the bottom
        preferredSize.height = lines.size() * (lineGap + fontMetrics.getHeight())
                               + (fontMetrics.getHeight() / 2);
        return preferredSize;
    }

    /**
     * Gets this object's minimum size, which, for the purpose of this
     * Canvas-based object, is equivalent to the size returned by calling
     * <code>getPreferredSize</code>.
     * 
     * @return a <code>Dimension</code> object containing this object's
     *         minimum width and height; see <code>java.awt.Dimension</code>
     * @see java.awt.Canvas#getMinimumSize()
     * @see #getPreferredSize()
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Resizes this component so that it has width <code>width</code> and
     * height <code>height</code>, and re-wraps the text to the new width.
     * 
     * @param width new width
     * @param height new height
     */
    public void setSizeGuarded(int width, int height) {
        if (layingOut) {
            super.setSize(width, height);
            return;
        }
        layingOut = true;
        super.setSize(width, height);

        relayout(width, height);

        layingOut = false;
    }

    /**
     * Moves and resizes this component. A width larger than the widest line
     * becomes the new wrap width.
     * 
     * @param x the new x-coordinate of this component
     * @param y the new y-coordinate of this component
     * @param width the new <code>width</code> of this component
     * @param height the new <code>height</code> of this component
     */
    public void setBounds(int x, int y, int width, int height) {
        if (layingOut) {
            super.setBounds(x, y, width, height);
            return;
        }
        layingOut = true;
        super.setBounds(x, y, width, height);

        // The wrap width follows the bounds width; a zero width keeps the old wrap width.
        if (width > 0)
            wrapWidth = width;

        textHeight = height;
        // force layout
        relayout(wrapWidth, textHeight);
        layingOut = false;
    }

    public void setBoundsGuarded(Rectangle r) {
        if (layingOut) {
            super.setBounds(r);
            return;
        }
        layingOut = true;
        super.setBounds(r);
        relayout(r.width, r.height);
        layingOut = false;
    }

    /**
     * Re-wraps the text into lines.
     * 
     * @param width new wrap width
     * @param height new text height
     */
    private void relayout(int width, int height) {
        wrapWidth = width;
        // A new Vector is used because wrapLines appends to lines rather than replacing them.
        lines = new Vector();

        Font f = getFont();
        FontMetrics fm = fontMetrics;
        if (f != null) {
            // With a bad font this returns with lines already emptied, so nothing is painted until
            // a good font is set.
            if (AppUtil.isBadFont(f))
                return; // f no good, keep currently valid values of characteristics
            if (!f.equals(font)) {
                fm = getFontMetrics(f);
            }
        }

        // If f is null and there are no earlier metrics, fm is null and wrapping throws.
        wrapLines(f, fm); // rebuild lines

        // Height of text plus 50%, at bottom
        textHeight = lines.size() * fm.getHeight() + (fm.getHeight() / 2);

        if (!AppUtil.isBadFont(f)) {
            font = f;
            fontMetrics = fm;
        }
    }

    /**
     * Compute optimal linebreaks.
     */
    protected static int[] computeBreaks(int[] spaceLeft, int spaceWidth) {
        // If debugging...
        if (debug) {
            System.out.print(debugPrefix + "[");
            for (int i = 0; i < spaceLeft.length; i++) {
                System.out.print(spaceLeft[i] + ",");
            }
            System.out.println("], " + spaceWidth);
        }

        int[] breaks = new int[spaceLeft.length + 1];
        breaks[0] = 0;
        int bad = findBreaks(spaceLeft, spaceWidth, breaks, 0, Integer.MAX_VALUE);

        // If debugging ....
        if (debug) {
            System.out.print(debugPrefix + " ===> [");
            for (int i = 0; i < breaks.length; i++) {
                System.out.print(breaks[i] + ",");
            }
            System.out.println("], " + bad);

            return breaks;
        }

        return breaks;
    }

    /**
     * Depth-first search that fills in breaks[index+1...] to keep the total squared leftover space
     * per line below bound; returns that total, or Integer.MAX_VALUE when nothing is placed at
     * this step.
     */
    private static int findBreaks(int[] spaceLeft, int spaceWidth, int[] breaks, int index, int bound) {

        if (debug) {
            System.out.print(debugPrefix + " [");
            for (int i = 0; i < breaks.length; i++) {
                System.out.print(breaks[i] + ",");
            }
            System.out.println("], " + index + ", " + bound);
        }

        int currentBound;
        if (index < breaks.length && breaks[index] < spaceLeft.length) {
            // A word wider than the line gets a line to itself with no cost added.
            if (spaceLeft[breaks[index]] > spaceWidth) {
                breaks[index + 1] = breaks[index] + 1;
                currentBound = findBreaks(spaceLeft, spaceWidth, breaks, index + 1, bound);
            }
            else {
                int lineLen = 0;
                int start = breaks[index];
                int i = 0;
                // Adds words until the line reaches spaceWidth; i is left one past the word that
                // filled it.
                for (; lineLen < spaceWidth && ((start + i) < spaceLeft.length); i++) {
                    lineLen += spaceLeft[start + i];
                }

                // ok i is now just past the word that exceeds the line
                if (lineLen >= spaceWidth) {
                    currentBound = bound;
                    int[] bestBreaks = breaks;

                    // Tries each shorter line, from longest to shortest; the cost is the squared
                    // leftover, so 10px left costs 100.
                    while (--i > 0) {
                        lineLen -= spaceLeft[start + i];
                        int bad = (spaceWidth - lineLen) * (spaceWidth - lineLen);
                        // Shorter lines only leave more space, so the search is pruned once one
                        // line alone costs more than the best so far.
                        if (bad > currentBound)
                            break;
                        breaks[index + 1] = breaks[index] + i;
                        int b = bad + findBreaks(spaceLeft, spaceWidth, breaks, index + 1, currentBound
                                                                                           - bad);
                        if (b < currentBound) {
                            currentBound = b;
                            // The trial breaks are copied because deeper calls overwrite the
                            // shared array.
                            bestBreaks = (int[])breaks.clone();
                        }
                    }
                    System.arraycopy(bestBreaks, 0, breaks, 0, bestBreaks.length);
                }
                else {
                    // fits on current line, can stop
                    breaks[index + 1] = spaceLeft.length;
                    // The last line costs nothing, so a ragged final line is not penalized.
                    currentBound = 0;
                }
            }
        }
        else {
            // base condition
            breaks[index] = spaceLeft.length;
            currentBound = Integer.MAX_VALUE;
        }
        if (debug) {
            System.out.println(debugPrefix + "returning " + currentBound);
        }

        return currentBound;
    }

    // **************************************************
    // Overridden Object Methods
    // **************************************************

    /**
     * Returns a string representation of this component and its values.
     * 
     * @return a string representation of this component
     */
    public String paramString() {
        String s = text;
        // Long text is cut to 30 characters plus "..." in debug output.
        if (s.length() > 30) {
            s = s.substring(0, 30) + "...";
        }
        return super.paramString() + ", paragraph=\"" + s + "\", " + lines.size() + " lines";
    }

    /**
     * Sets the font of this component.
     * 
     * @param f the font to be set
     */
    public void setFont(Font f) {
        super.setFont(f);
        FontMetrics fm = fontMetrics;
        if (f != null) {
            // A bad font is kept by the component, but layout keeps the last good font and
            // metrics.
            if (AppUtil.isBadFont(f))
                return;
            if (!f.equals(font)) {
                fm = getFontMetrics(f);
                lines = new Vector();
                wrapLines(f, fm);
            }
        }
        if (!AppUtil.isBadFont(f)) {
            font = f;
            fontMetrics = fm;
        }
    }

}
