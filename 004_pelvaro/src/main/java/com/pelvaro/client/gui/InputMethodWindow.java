/*
 * Shows composed input-method text in a small window that cannot take focus, owned by the parent's
 * top-level window, and passes input-method requests on to an owner component. setText stores the
 * attributed text and shows or hides the window. paint then draws a frame, a gutter bar and the
 * text, and resizes the window to what it drew, so the size is set anew on every paint. On macOS,
 * scanHighlights copies the characters into a buffer and records the selected run, which paint
 * draws as plain text with a gray bar. mousePressed stores a grab offset that mouseDragged uses to
 * move the window.
 */
package com.pelvaro.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodHighlight;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ResourceLoader;
import com.pelvaro.client.util.WindowUtil;

public class InputMethodWindow extends Window implements MouseMotionListener,
        MouseListener {
    /**
     * Text being shown; null hides the window in both setText and paint.
     */
    private AttributedCharacterIterator text;

    private Font serifFont;

    /**
     * Recomputed on each paint from the window font across the whole text, and read only within
     * that paint.
     */
    private LineMetrics lineMetrics;

    /**
     * Receives focus back on every press, and answers this window's input-method requests.
     */
    private Component owner;

    /**
     * Added to every side by getInsets; paint draws borderWidth - 1 nested 3D rectangles from it.
     */
    private int borderWidth = 3;

    private int gutterWidth = 6;

    /**
     * Character offsets within buffer, set by scanHighlights; when they are equal there is no
     * selected run and no bar is drawn.
     */
    private int selectionStart;

    private int selectionEnd;

    /**
     * Plain copy of the text's characters, drawn instead of the styled layout on macOS.
     */
    private StringBuffer buffer;

    /**
     * Tracks whether scanHighlights is inside a selected run while it walks the characters.
     */
    boolean inSelection = false;

    public InputMethodWindow(Component parent, Component owner) {
        // Owned by the parent's top-level window rather than by the parent component itself.
        super(ResourceLoader.getParentWindow(parent));

        this.owner = owner;

        // These calls and the two overrides below keep clicks on this window from taking focus
        // away from the text component.
        setFocusableWindowState(false);
        setFocusable(false);
        setBackground(SystemColor.control);
        setForeground(SystemColor.controlText);

        addMouseListener(this);
        addMouseMotionListener(this);
        // Starts with no size; paint gives it a real size once there is text.
        setSize(0, 0);

        serifFont = new Font("Serif", Font.PLAIN, 12);
        dialogFont = new Font("Dialog", Font.PLAIN, 12);

        Point parentPoint = null;
        Point ownerPoint = null;

        // getLocationOnScreen throws when a component is not showing, so both points stay null and
        // the location is left unchanged.
        try {
            parentPoint = ResourceLoader.getParentWindow(parent).getLocationOnScreen();
            ownerPoint = owner.getLocationOnScreen();
        } catch (IllegalComponentStateException e) {
            // Not yet shown on screen; leave the position unset.
        }

        if (parentPoint != null && ownerPoint != null) {
            // Placed 20 pixels left of the parent window's left edge at the owner's height, then
            // WindowUtil.center is applied.
            setLocation(parentPoint.x - 20, ownerPoint.y);
            WindowUtil.center(this);
        }

    }

    /**
     * @return false
     */
    public boolean isFocusable() {
        return false;
    }

    /**
     * @return false
     */
    public boolean getFocusableWindowState() {
        return false;
    }

    public void dispose() {
        removeMouseListener(this);
        removeMouseMotionListener(this);
        super.dispose();
    }

    public void setText(AttributedCharacterIterator text) {
        this.text = text;
        if (text == null) {
            setVisible(false);
        } else {
            // Highlights are scanned only on macOS, the only platform where buffer is drawn.
            if (PlatformInfo.isMacOsAvailable()) {
                scanHighlights();
            }
            setVisible(true);
            toFront();
        }
    }

    public void repaint() {
        // Defers the repaint to the event thread through RepaintTask instead of painting right
        // away.
        EventQueue.invokeLater(repaintTask);
    }

    private Runnable repaintTask = new RepaintTask(this);

    public void update(Graphics graphics) {
        super.update(graphics);
    }

    private Font dialogFont;

    public void paint(Graphics graphics) {
        super.paint(graphics);

        Insets insets = getInsets(); // with border and gutter
        Insets super_insets = super.getInsets(); // without border and gutter

        // ew is the width inside the super insets minus the gutter, and is used for the 3D
        // rectangle widths.
        int ew = getWidth() - super_insets.left - super_insets.right - gutterWidth;
        int eh = getHeight() - super_insets.top - super_insets.bottom;

        // Null text collapses the window to zero size and hides it before anything is drawn.
        if (text == null) {
            setSize(0, 0);
            setVisible(false);
            return;
        }

        Color foreground = getForeground();

        // Draw primary border
        graphics.drawRect(super_insets.left, super_insets.top, ew - 1 + gutterWidth, eh - 1);
        // Draw gutter
        graphics.setColor(getBackground());
        graphics.fillRect(super_insets.left + 1, super_insets.top + 1, gutterWidth - 1, eh - 2);

        // Draw border
        for (int i = 1; i < borderWidth; i++) {
            // Each pass moves one pixel further in; with borderWidth 3 it runs for i = 1 and 2,
            // giving a two-pixel sunken edge.
            graphics.draw3DRect(super_insets.left + gutterWidth + i, super_insets.top + i, ew - 1
                    - i * 2, eh - 1 - i * 2, false);
        }

        // Draw bar in gutter
        graphics.setColor(Color.black);

        // Vertical line at the middle of the gutter (3 pixels in for a 6-pixel gutter), stopping
        // borderWidth short of the top and the bottom.
        graphics.drawLine(super_insets.left + gutterWidth / 2, super_insets.top + borderWidth,
                super_insets.left + gutterWidth / 2, super_insets.top + borderWidth + eh - 1
                        - borderWidth * 2);

        graphics.setColor(foreground);

        Graphics2D g2 = (Graphics2D) graphics;
        FontRenderContext frc = g2.getFontRenderContext();
        TextLayout layout = new TextLayout(text, frc);
        Rectangle2D textBounds = layout.getBounds();

        int textHeight = (int) textBounds.getHeight();

        lineMetrics = getFont().getLineMetrics(text, text.getBeginIndex(), text.getEndIndex(), frc);

        // Uses whichever is taller, the drawn text bounds or the font's line height.
        int lineHeight = Math.max(textHeight, (int) lineMetrics.getHeight());

        // Centers a lineHeight box in the inner area, then moves down by the ascent; for example,
        // an inner height of 20 and lineHeight 14 give insets.top + 3 + ascent.
        int baseline = insets.top
                + (getHeight() - insets.top - insets.bottom - (lineHeight)) / 2
                + (int) layout.getAscent();
        int startx = insets.left;
        Point2D pos = new Point2D.Float(startx, baseline);

        if (PlatformInfo.isMacOsAvailable()) {

            // Builds the buffer here if no scan has run yet for the current text.
            if (buffer == null)
                scanHighlights();

            if (selectionEnd != selectionStart) {
                g2.setColor(Color.GRAY);
                // Bar x assumes 12 pixels per character from the text origin, e.g. selectionStart
                // 2 starts 24 pixels in; it is 2 pixels tall, 2 below the baseline.
                g2.fillRoundRect((int) pos.getX() + selectionStart * 12, (int) pos.getY() + 2,
                        (int) pos.getX() + 12 * (selectionEnd - selectionStart - 1), 2, 2, 2);
                g2.setColor(foreground);
            }

            g2.setFont(dialogFont);
            // The buffer is drawn in dialogFont, so the text's own style attributes are not
            // applied.
            g2.drawString(buffer.toString(), (float) pos.getX(), (float) pos.getY());
        } else
            layout.draw(g2, (float) pos.getX(), (float) pos.getY());

        int pw;
        if (PlatformInfo.isMacOsAvailable()) {
            // Adds 5 pixels per buffered character on macOS; for example, 4 characters widen the
            // window by 20 pixels.
            pw = Math.max(0, (int) textBounds.getWidth() + 5 * buffer.length() + insets.left
                    + insets.right);
        } else {
            pw = Math.max(0, (int) textBounds.getWidth() + insets.left + insets.right);
        }
        int ph = Math.max(0, (int) (1.0 * lineHeight) + insets.top + insets.bottom);
        setSize(pw, ph);
    }

    public Insets getInsets() {
        // Widened so the border and gutter count as insets; with zero super insets the result is
        // top 3, left 9, bottom 3, right 3.
        Insets insets = super.getInsets();
        return new Insets(insets.top + borderWidth, insets.left + borderWidth + gutterWidth,
                insets.bottom + borderWidth, insets.right + borderWidth);
    }

    private Point dragOffset;

    public void mouseDragged(MouseEvent me) {
        Point p = me.getPoint();
        Point origin = getLocationOnScreen();

        // The pointer's move since the press, added to the current screen origin, keeps the
        // grabbed point under the pointer.
        p.translate(-dragOffset.x, -dragOffset.y);
        origin.translate(p.x, p.y);

        setLocation(origin);
        toFront();
    }

    public void mouseMoved(MouseEvent e) {

    }

    public void mousePressed(MouseEvent me) {
        // Returns focus to the owner so typing keeps going there, and records the grab point in
        // window coordinates.
        owner.requestFocus();
        dragOffset = me.getPoint();
    }

    public void mouseClicked(MouseEvent e) { /* empty */
    }

    public void mouseReleased(MouseEvent e) { /* empty */
    }

    public void mouseEntered(MouseEvent e) { /* empty */
    }

    public void mouseExited(MouseEvent e) { /* empty */
    }

    private void scanHighlights() {
        inSelection = false;
        // Both default to the end index, so with no selected character they stay equal and paint
        // draws no bar.
        selectionStart = text.getEndIndex();
        selectionEnd = text.getEndIndex();

        char c = text.first();
        int x = 0;
        buffer = new StringBuffer();
        while (c != CharacterIterator.DONE) {
            buffer.append(c);
            // A selected character after an unselected one records the start, and the next
            // unselected one records the end; U S S U gives 1 to 3. A later selected run replaces
            // an earlier one, and a run that lasts to the end keeps the end index.
            InputMethodHighlight def = (InputMethodHighlight) text.getAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT);
            if (def.isSelected()) {
                if (!inSelection) {
                    selectionStart = x;
                    inSelection = true;
                }
            }
            if (!def.isSelected()) {
                if (inSelection) {
                    selectionEnd = x;
                    inSelection = false;
                }
            }
            c = text.next();
            ++x;
        }
    }

    public InputMethodRequests getInputMethodRequests() {
        // Input methods work against the owner's text, not this window's.
        return owner.getInputMethodRequests();
    }
}
