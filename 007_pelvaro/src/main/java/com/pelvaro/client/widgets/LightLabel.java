/*
 * Paints a single line of text inside a padded area as a lightweight Component, with left, centre
 * or right placement horizontally and top, middle or bottom placement vertically. Font metrics are
 * obtained lazily: from the Graphics in paint, from getFontMetrics when setFont is called, or
 * through the fallbacks in getPreferredSize. Once setBackground has been called, paint fills the
 * clip area with the background before drawing the text.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A lightweight component that can be used in place of java.awt.Label. It is
 * not a Container.
 */
public class LightLabel extends Component {
    /** The padding between the text and edge of the paint area. */
    private int padding;
    private String text;
    private int horizontalAlignment;
    private int verticalAlignment;
    private boolean backgroundPainted;
    private Font font;
    /**
     * This is null until the first paint, setFont or successful getPreferredSize. paint and
     * getPreferredSize measure the text with it.
     */
    private FontMetrics fontMetrics;

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /**
     * CENTER (1) doubles as the vertical middle value, so vertical alignment uses 0, 1 and 2.
     */
    public static final int TOP = 0;
    public static final int BOTTOM = 2;

    public LightLabel() {
        this(null);
    }

    public LightLabel(String text) {
        this(text, LEFT);
    }

    public LightLabel(String text, int horizontalAlignment) {
        this(text, horizontalAlignment, CENTER);
    }

    public LightLabel(String text, int horizontalAlignment, int verticalAlignment) {
        this(text, horizontalAlignment, verticalAlignment, 2);
    }

    /**
     * Only the listed constants are accepted. Padding is not checked and is used on each side of
     * the text.
     */
    public LightLabel(String text, int horizontalAlignment, int verticalAlignment, int padding) {
        if (horizontalAlignment != CENTER && horizontalAlignment != LEFT && horizontalAlignment != RIGHT) {
            throw new IllegalArgumentException("Invalid LightLabel horizontal alignment");
        }
        if (verticalAlignment != CENTER && verticalAlignment != TOP && verticalAlignment != BOTTOM) {
            throw new IllegalArgumentException("Invalid LightLabel vertical alignment");
        }
        this.text = text;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.padding = padding;
    }

    private void initFontMetrics(Graphics g) {
        // A font already set through setFont is kept rather than replaced by the Graphics font.
        if (font == null && g != null) {
            font = g.getFont();
            fontMetrics = g.getFontMetrics(font);
        }
    }

    private void updateFontMetrics(Font font) {
        // The lookup is skipped when the font is unchanged or AppUtil.isInvalidFont rejects it, so
        // the previous metrics stay in use.
        if (this.font != null && this.font.equals(font) || AppUtil.isInvalidFont(font)) {
            return;
        }
        this.font = font;
        fontMetrics = getFontMetrics(font);
    }

    public void setFont(Font font) {
        super.setFont(font);
        updateFontMetrics(font);
    }

    public void setBackground(Color color) {
        super.setBackground(color);
        Color background = getBackground();
        // Whichever branch is taken, backgroundPainted is true after any call, so from then on
        // paint fills the background.
        if (!backgroundPainted || color == null || background == null || color.getRGB() != background.getRGB()) {
            backgroundPainted = true;
        }
    }

    public void paint(Graphics g) {
        g.setFont(getFont());
        initFontMetrics(g);

        Dimension size = getSize();
        int x = 0;
        int y = 0;

        if (backgroundPainted) {
            // Only the clipped region needs filling. When there is no clip, the whole component is
            // filled.
            Rectangle clip = g.getClipBounds();
            if (clip == null) {
                clip = new Rectangle(0, 0, size.width, size.height);
            }
            Color saveColor = g.getColor();
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setColor(saveColor);
        }
        if (text == null) {
            return;
        }
        // CENTER ignores padding: width 100 and text width 40 give x = 30. RIGHT with padding 2
        // gives 100-40-2 = 58. Any other value, including one passed later to
        // setHorizontalAlignment, takes the left branch.
        switch (horizontalAlignment) {
        case CENTER:
            x = (size.width - fontMetrics.stringWidth(text)) / 2;
            break;

        case RIGHT:
            x = size.width - fontMetrics.stringWidth(text) - padding;
            break;

        default:
            x = padding;
        }

        // y is the text baseline. When centred, height 20, font height 14 and ascent 11 give
        // (20-14)/2+11 = 14.
        switch (verticalAlignment) {
        case TOP:
            y = padding + fontMetrics.getAscent();
            break;

        case BOTTOM:
            y = size.height - fontMetrics.getMaxDescent() - fontMetrics.getLeading() - padding;
            break;

        default:
            y = (size.height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();
        }
        g.setColor(getForeground());
        g.drawString(text, x, y);
    }

    public Dimension getPreferredSize() {
        int width, height;

        // Component.getGraphics returns null before the label is displayable. In that case the
        // component's own font is tried next, and 30x30 is the last resort.
        if (fontMetrics == null) {
            Graphics g = getGraphics();
            initFontMetrics(g);
            if (g != null) {
                g.dispose();
            }
        }
        if (fontMetrics == null) {
            updateFontMetrics(getFont());
        }
        if (fontMetrics == null) {
            return new Dimension(30, 30);
        }
        // Height uses maximum ascent and descent plus leading. Text width 40, padding 2, ascent
        // 12, descent 3 and leading 1 give 44 x 20.
        width = (text == null) ? 0 : fontMetrics.stringWidth(text);
        width += 2 * padding;
        height = fontMetrics.getMaxAscent();
        height += fontMetrics.getMaxDescent();
        height += fontMetrics.getLeading();
        height += 2 * padding;
        return new Dimension(width, height);
    }

    public void setHorizontalAlignment(int alignment) {
        horizontalAlignment = alignment;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * The new text shows at the next paint; nothing here requests a repaint or a new layout.
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
