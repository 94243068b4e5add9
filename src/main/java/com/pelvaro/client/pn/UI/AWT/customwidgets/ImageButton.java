/*
 * Draws an image with optional text below it in one of four states, with a FocusPainter supplying
 * the background fill and the raised or lowered border. updateSize derives the preferred size from
 * the font metrics, image size, margin and padding. Each paint routine centres that box in the
 * real size through getContentOrigin. The greyed image is built once in the constructor through a
 * filter shared by all instances. setEnabled moves in and out of the disabled state and repaints,
 * while setState changes only a non-disabled state and leaves repainting to the caller.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;


import com.pelvaro.client.StringUtils;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.image.FilteredImageSource;

/**
 * An extended, simplified Button
 */
public class ImageButton extends Canvas {
    static public final int STATE_NORMAL = 0;
    static public final int STATE_FOCUSED = 1;
    static public final int STATE_PRESSED = 2;
    static public final int STATE_DISABLED = 3;
    /**
     * This has the same value, 3, as STATE_DISABLED, so isDisabled and setState are in effect
     * testing for STATE_DISABLED.
     */
    static public final int STATE_DISABLED_ALT = 3;

    /**
     * The filter is created on first use and then shared by every button.
     */
    static private DisabledImageFilter grayFilter;

    static private int padding = 1;
    static private int defaultMargin = 1;
    /**
     * Image and text are drawn this many pixels lower than the margin alone would place them.
     */
    static private int shadowOffset = 2;

    private FocusPainter focusPainter = new FocusPainter(this);
    private boolean selected = false;
    /**
     * The same object is returned by getMinimumSize and getPreferredSize and is changed in place
     * by updateSize, so any holder of it sees later size changes.
     */
    private Dimension preferredSize = new Dimension(0, 0);

    private int margin;
    private Image image;
    private Image disabledImage;
    private int state = STATE_NORMAL;
    private String text;
    private int textWidth;
    private int textHeight;
    private int imageHeight;
    private int imageWidth;
    private boolean showText;

    /**
     * Creates an image Button
     * 
     * @param i the image
     * @param s the text
     */
    public ImageButton(Image i, String s) {
        this(i, s, defaultMargin);
    }

    /**
     * Creates an image Button
     * 
     * @param i the image
     * @param s the text
     * @param m the margin
     */
    public ImageButton(Image i, String s, int m) {
        this.text = s;
        this.showText = true;
        // The margin doubles as the focus border thickness. It is set before setImage because
        // updateSize reads it.
        focusPainter.setThickness(margin = m);
        this.setImage(i);
        // This must follow setImage because it reads the image's source.
        createDisabledImage();
    }

    /** returns the button text */
    public String getText() {
        return text;
    }

    /** sets if the button should show text */
    public void setShowText(boolean b) {
        if (showText != b) {
            showText = b;
            updateSize();
            // invalidate asks the container to lay out again for the new size, and no repaint is
            // requested here.
            invalidate();
        }
    }

    /**
     * Sets the button image
     * 
     * @param i the image
     */
    public void setImage(Image i) {
        image = i;
        // The font is reset to bold Dialog 10 on every call, before updateSize measures the text
        // with it.
        setFont(new Font("Dialog", Font.BOLD, 10));
        updateSize();
    }

    /**
     * Image.getWidth and getHeight return -1 while the size is unknown, which shrinks the result.
     * Example: a 32x32 image with text width 50 and height 13 gives 50+2+2=54 by 32+2+13+6=53, or
     * 36 by 36 without text.
     */
    private void updateSize() {
        FontMetrics fm = getFontMetrics(getFont());
        textWidth = fm.stringWidth(text);
        textHeight = fm.getHeight();
        imageWidth = image.getWidth(this);
        imageHeight = image.getHeight(this);
        if (showText) {
            preferredSize.width = Math.max(imageWidth, textWidth) + 2 * margin + 2 * padding;
            preferredSize.height = imageHeight + 2 * margin + textHeight + 6;
        } else {
            preferredSize.width = imageWidth + 2 * margin + 2 * padding;
            preferredSize.height = imageHeight + 2 * margin + 2 * padding;
        }
    }

    /**
     * Gets the disabled indicator status
     * 
     * @return true if disabled
     */
    public boolean isDisabled() {
        if (state != STATE_DISABLED_ALT) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the enable/disable status
     * 
     * @param b true to enable the button
     */
    public void setEnabled(boolean b) {
        // Enabling only leaves the disabled state, so a focused or pressed state is kept as is.
        // Disabling overwrites any state.
        if (b) {
            if (state == STATE_DISABLED) state = STATE_NORMAL;
        } else {
            state = STATE_DISABLED;
        }
        repaint();
    }

    /**
     * Gets the current button state
     * 
     * @return The state
     */
    public int getState() {
        return state;
    }

    /**
     * Sets this buttons state
     * 
     * @param s The state to set
     */
    public void setState(int s) {

        // While disabled, every call is ignored, so only setEnabled(true) can leave that state.
        if (state != STATE_DISABLED_ALT) {
            state = s;
        }
    }

    /** Gets the minimum size */
    public Dimension getMinimumSize() {
        return preferredSize;
    }

    /** Gets the preferred size */
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /** Sets the size */
    public void setSize(int w, int h) {
        // This routes through setBounds so the focus painter is resized along with the canvas.
        setBounds(getLocation().x, getLocation().y, w, h);
    }

    /** Sets the bounds */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        focusPainter.setSize(w, h);
    }

    /**
     * paints the button
     * 
     * @see java.awt.Component#paint
     */
    public void paint(Graphics g) {
        // Any state value other than the four constants paints nothing.
        switch (state) {
            case STATE_NORMAL:
                paintNormal(g);
                return;
            case STATE_FOCUSED:
                paintFocused(g);
                return;
            case STATE_PRESSED:
                paintPressed(g);
                return;
            case STATE_DISABLED:
                paintDisabled(g);
                break;
            default:
                /* unknown state */
                break;
        }
    }

    public void paintNormal(Graphics g) {
        Point p = getContentOrigin();
        if (g != null) {
            focusPainter.fillWithBackground(g);
            int ix;
            // If the image is at least as wide as the text, it sits at the left margin. Otherwise
            // it is centred in the preferred width.
            if (imageWidth >= textWidth) ix = p.x + margin;
            else ix = p.x + getPreferredSize().width / 2 - imageWidth / 2;
            g.drawImage(image, ix, p.y + margin + shadowOffset, this);

            g.setColor(SystemColor.textText);
            if (showText) {
                int x;
                if (textWidth >= imageWidth) x = p.x + margin + padding;
                else x = p.x + getPreferredSize().width / 2 - textWidth / 2;
                // With preferred height 53, text height 13 and origin y 0, the baseline is
                // 53+2-1-1-6=47, below the image, which ends at 3+32=35.
                g.drawString(text, x,
                    p.y + getPreferredSize().height + shadowOffset - margin - padding -
                            textHeight / 2);
            }
        }
    }

    public void paintFocused(Graphics g) {
        Point p = getContentOrigin();
        if (g != null) {
            focusPainter.fillWithBackground(g);

            int ix;
            if (imageWidth >= textWidth) ix = p.x + margin;
            else ix = p.x + getPreferredSize().width / 2 - imageWidth / 2;
            g.drawImage(image, ix, p.y + margin + shadowOffset, this);

            g.setColor(SystemColor.textText);
            if (showText) {
                int x;
                if (textWidth >= imageWidth) x = p.x + margin + padding;
                else x = p.x + getPreferredSize().width / 2 - textWidth / 2;
                g.drawString(text, x,
                    p.y + getPreferredSize().height + shadowOffset - margin - padding -
                            textHeight / 2);
            }
            // The raised border is drawn last so it sits over the image and text.
            focusPainter.drawRaisedBorder(g);
        }
    }

    public void paintPressed(Graphics g) {
        Point p = getContentOrigin();
        if (g != null) {
            focusPainter.fillWithBackground(g);

            int ix;
            if (imageWidth >= textWidth) ix = p.x + margin;
            else ix = p.x + getPreferredSize().width / 2 - imageWidth / 2;

            // Shifting the image right and down by padding makes the content appear pushed in.
            ix += padding;
            g.drawImage(image, ix, p.y + margin + shadowOffset + padding, this);

            g.setColor(SystemColor.textText);
            if (showText) {
                int x;
                if (textWidth >= imageWidth) x = p.x + margin + padding;
                else x = p.x + getPreferredSize().width / 2 - textWidth / 2;

                x += padding;
                // The padding term is left out of the baseline here, so the text also drops by
                // padding.
                g.drawString(text, x, p.y + getPreferredSize().height + shadowOffset -
                        margin - textHeight / 2);
            }

            focusPainter.drawLoweredBorder(g);
        }
    }

    public void paintDisabled(Graphics g) {
        Point p = getContentOrigin();
        if (g != null) {
            focusPainter.fillWithBackground(g);

            g.drawImage(disabledImage, imageWidth >= textWidth ? p.x + margin : p.x +
                    getPreferredSize().width / 2 - imageWidth / 2, p.y + margin + shadowOffset,
                this);

            // The caller's colour is restored after the inactive text colour is used.
            Color c = g.getColor();
            g.setColor(SystemColor.textInactiveText);
            if (showText) g.drawString(text, textWidth >= imageWidth ? p.x + margin + padding : p.x +
                    getPreferredSize().width / 2 - textWidth / 2,
                p.y + getPreferredSize().height + shadowOffset - margin - padding - textHeight / 2);
            g.setColor(c);
        }
    }

    public boolean isInside(int x, int y) {
        Dimension r = getSize();
        // The coordinates are local to this component, and the bounds are half-open: x=width is
        // outside.
        if (x >= 0 && x < r.width && y >= 0 && y < r.height) return true;
        else return false;
    }

    private void createDisabledImage() {
        if (grayFilter == null) {
            grayFilter = new DisabledImageFilter();
        }
        disabledImage = createImage(new FilteredImageSource(image.getSource(), grayFilter));
        StringUtils.waitForImage(this, disabledImage);
    }

    /**
     * This centres the preferred-size box in the actual size. A 60x53 button with a 54x53
     * preferred size gives (3,0), and the origin goes negative when the button is smaller than
     * preferred.
     */
    private Point getContentOrigin() {
        Dimension r = getSize();
        return new Point(r.width / 2 - preferredSize.width / 2, r.height / 2 -
                preferredSize.height / 2);
    }

}
