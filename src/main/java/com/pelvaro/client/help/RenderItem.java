/*
 * One piece of laid-out content in a singly linked list chained by setNext: a text run with font
 * index, color and link, an image, or a drawn shape. kind 0 means text or image, and a positive
 * kind means a shape set through setColor. paint draws the piece inside a line box whose bottom is
 * at y plus height. hitTest reports the link index, or a negative code for text and everything
 * else.
 */
package com.pelvaro.client.help;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

class RenderItem {

    /**
     * Width in pixels; appendText adds to it.
     */
    public int width;
    public static int STYLE_LINE = 1;
    public static int STYLE_BOX = 2;
    public static int STYLE_BULLET = 3;

    
    private int fontIndex;
    private int kind;
    private Color color;
    private String text;
    private Image image = null;
    private ImageObserver observer;
    /**
     * Zero or more names a link; negative means none.
     */
    private int link;
    private RenderItem next;

    public RenderItem(int f, Color c, int li) {
        this.text = null;
        this.width = 0;
        this.kind = 0;
        fontIndex = f;
        link = li;
        color = c;
    }

    public void setColor(int k, int w, Color c) {
        // turns this item into a shape of the given kind, without text, image or link
        link = -1;
        // With kind above zero and link -1, hitTest afterwards returns -3.
        image = null;
        text = null;
        color = c;
        width = w;
        kind = k;
    }

    public void setImage(Image i, int w, ImageObserver o) {
        kind = 0;
        text = null;
        width = w;
        // Text is cleared but the link is kept.
        image = i;
        observer = o;
    }

    public void appendText(String t, int w) {
        if (text == null) {
            text = t;
        } else {
            // Texts and widths both accumulate: "ab" of width 10 plus "c" of width 5 gives "abc"
            // of width 15.
            text = new StringBuffer().append(text).append(t).toString();
        }
        width = width + w;
    }

    /**
     * @return the link index, -1 for plain text or -3 for anything else.
     */
    public int hitTest(int x, int y) {
        // Coordinates are not examined; the caller must already have found the item under the
        // point.
        if (link >= 0) {
            return link;
        } else if (kind == 0 && text != null) {
            return -1;
        } else {
            return -3;
        }
    }

    public void paint(Graphics g, FontProvider fonts, int x, int y, int height) {
        Font font;
        int w, h, size;

        if (image != null) {
            h = image.getHeight(observer);
            // The image is bottom-aligned in the line box: with height 20 and an image 12 high, it
            // is drawn at y plus 8.
            y = y + height - h;
            g.drawImage(image, x, y, observer);
            return;
        }
        if (kind > 0) {
            if (kind == STYLE_BOX) {
                g.setColor(color);
                // Finds the strongest color channel. If all are below 8, for example (3, 5, 2),
                // the box is drawn in white instead.
                w = color.getRed();
                if (w < color.getGreen()) {
                    w = color.getGreen();
                }
                if (w < color.getBlue()) {
                    w = color.getBlue();
                }
                if (w < 8) {
                    g.setColor(Color.white);
                }
                g.draw3DRect(x, y, width, height, false);
            } else if (kind == STYLE_BULLET) {
                g.setColor(color);
                size = 8;
                // The 8 by 8 square sits 24 pixels left of the item's right edge and 2 pixels
                // above the bottom: width 40 at x 0 puts it at x 16.
                g.fillRect(
                    x + width - size * 3, 
                    y + height - size - 2,
                    size,
                    size);
            }
        } else {
            if (text != null) {
                font = fonts.getFont(fontIndex);
                // Fonts are compared by reference, so the font is set only when it is a different
                // object.
                if (font != g.getFont()) {
                    g.setFont(font);
                }
                g.setColor(color);
                // The baseline is the bottom of the line box, and a link is underlined one pixel
                // below it across the full width.
                g.drawString(text, x, y + height);
                if (link >= 0) {
                    g.drawLine(x, y + height + 1, x + width, y + height + 1);
                }
            }
        }
    }

    /**
     * @return the next item in the list.
     */
    public RenderItem getNext() {
        return next;
    }
    /**
     * Link a RenderItem with another.
     */
    public void setNext(RenderItem item) {
        next = item;
    }
}
