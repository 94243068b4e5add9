/*
 * Paints the visible part of a document laid out by the model's TextFlowLayout and turns mouse
 * moves and presses into cursor changes and navigation. The scroll offset set through setScroll is
 * shared by painting and hit testing. Each paint recomputes the view size from the canvas size,
 * lays out the parent, then clips and translates the graphics so the layout can paint in document
 * coordinates. Hit results follow the layout's codes: zero or more is a link index, negative
 * values mean nothing to follow.
 */
package com.pelvaro.client.help;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * This class handles rendering and navigation, but it doesn't deal directly with
 * the contents of the document. Instead, it rerenders by asking
 * the TextFlowLayout to do it.
 */
class DocumentCanvas extends Canvas implements MouseMotionListener {

    private HelpNavigator owner;
    private HelpScrollPane model;
    private int scrollX, scrollY;
    /**
     * viewWidth and viewHeight are the canvas size less the margins, refreshed by updateSize on
     * every paint.
     */
    public int viewWidth, viewHeight, pointX, pointY;
    public static final int leftMargin = 8;

    public DocumentCanvas(HelpNavigator owner, HelpScrollPane model) {
        this.owner = owner;
        this.model = model;
        setFont(this.owner.context.getFont(0));
        viewHeight = 0;
        viewWidth = 0;
        addMouseMotionListener(this);
        addMouseListener(new ClickHandler());
    }

    private final class ClickHandler extends MouseAdapter {

        public void mousePressed(MouseEvent evt) {
            int x = evt.getX();
            int y = evt.getY();
            // a negative hit means no link was hit
            int hit = -3;
            TextFlowLayout parser = model.parser;
            // Converts the click from canvas to document coordinates, matching the translation in
            // applyClip: a click at x 50 with scrollX 0 becomes 42.
            x += (scrollX - leftMargin);
            y += scrollY;
            if (parser != null) {
                hit = parser.hitTest(x, y);
            }
            if (hit >= 0) {
                // The link index is turned into a target by the layout, and that target is handed
                // to the navigator.
                owner.navigate(parser.getImage(hit));
            }
        }

        public void mouseExited(MouseEvent evt) {
            owner.setCursor(Cursor.getDefaultCursor());
        }
    }

    public synchronized Dimension getMinimumSize() {
        Dimension minimum = super.getMinimumSize();
        minimum.height = 100;
        return minimum;
    }

    public synchronized Dimension getPreferredSize() {
        Dimension preferred = super.getPreferredSize();
        TextFlowLayout parser = model.parser;
        // The size follows the laid-out document: totalHeight 400 and maxWidth 600 give a
        // preferred size of 600 by 430.
        preferred.height = parser.totalHeight + 30;
        preferred.width = parser.maxWidth;
        return preferred;
    }

    public void mouseMoved(MouseEvent evt) {
        int x = evt.getX();
        int y = evt.getY();
        TextFlowLayout parser = model.parser;
        x += scrollX;
        y += scrollY;
        // -1: plain text, -2 and -3: nothing to click
        int hit = -3;
        if (parser != null) {
            hit = parser.hitTest(x, y);
        }
        // Only a link hit shows the hand cursor; every other result restores the default.
        if (hit >= 0) {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
        }
        if (hit == -1) {
            owner.setCursor(Cursor.getDefaultCursor());
            return;
        }
        if (hit == -2) {
            owner.setCursor(Cursor.getDefaultCursor());
            return;
        }
        owner.setCursor(Cursor.getDefaultCursor());
    }

    public void mouseDragged(MouseEvent evt) {
    }

    public void setScroll(int x, int y) {
        // The stored offset takes effect on the next paint and the next mouse event; nothing is
        // repainted here.
        pointX = scrollX = x;
        pointX = scrollY = y;
    }

    public void applyClip(Graphics g) {
        // The clip leaves the left gutter and the top row unpainted, and the translation shifts
        // the origin: with scrollY 120, document y 120 is drawn at canvas y 0.
        g.setClip(leftMargin, 1, viewWidth, viewHeight - 1);
        g.translate(-scrollX + leftMargin, -scrollY);
    }

    public void updateSize() {
        Dimension r = getSize();
        // A 300 by 200 canvas gives viewWidth 284 and viewHeight 198.
        viewHeight = r.height - 2;
        viewWidth = r.width - 2 * leftMargin;
    }

    public void clearBackground() {
        Dimension r = getSize();
        // Paints straight onto the component outside the normal paint cycle.
        Graphics g = getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, r.width, r.height);
    }

    public void update(Graphics g) {
        // Calls paint without the usual background fill, so old pixels stay unless clearBackground
        // has been called.
        paint(g);
    }

    public void paint(Graphics g) {
        updateSize();
        // The parent is laid out again on every paint, before clipping.
        getParent().doLayout();
        applyClip(g);
        if (model.parser != null) {
            model.parser.paintVisible(g);
        }
    }
}
