package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;

/**
 * Owned window that draws a bevelled frame and a title bar over captionBounds, clipped to
 * clipBounds.
 */
class CaptionWindow extends Window {

    private final CaptionOverlay owner;

    private boolean clipped;

    private boolean wantVisible;

    private final Rectangle clipBounds;

    private final Rectangle captionBounds;

    private Dimension maxSize;

    private int captionHeight;

    public CaptionWindow(final CaptionOverlay owner, final Frame parent, final Rectangle clipBounds) {
        super(parent);
        this.owner = owner;
        clipped = false;
        wantVisible = false;
        captionBounds = new Rectangle();
        maxSize = new Dimension(1, 1);
        captionHeight = 0;
        this.clipBounds = clipBounds;
        addKeyListener(owner);
        setBackground(SystemColor.control);
        setFont(new Font("Dialog", Font.BOLD, 12));
    }

    public Dimension getMinimumSize() {
        return CaptionOverlay.getMinSize();
    }

    public Dimension getMaximumSize() {
        return maxSize;
    }

    public Dimension getPreferredSize() {
        return maxSize;
    }

    public void setSize(final int width, final int height) {
        maxSize.width = width;
        maxSize.height = height;
        super.setSize(width, height);
    }

    public void setVisible(final boolean flag) {
        // change visibility only when needed
        wantVisible = flag;
        boolean shouldBeVisible = wantVisible && !clipped;

        // Calls super only when the state changes, which avoids needless show and hide calls.
        if (isVisible() != shouldBeVisible) {
            super.setVisible(shouldBeVisible);
        }
    }

    private void applyBounds(final Rectangle desiredBounds) {

        // Keeps the bounds before clipping, so painting can place the caption at its true
        // position.
        captionBounds.setBounds(desiredBounds);

        Rectangle bounds;
        if (clipBounds != null) {
            bounds = desiredBounds.intersection(clipBounds);

        } else {
            bounds = desiredBounds;
        }

        // A zero or negative area after clipping hides the window until a later call gives it a
        // usable size.
        if (bounds.width <= 0 || bounds.height <= 0) {
            super.setVisible(false);
            clipped = true;
            return;
        }

        setBounds(bounds);
        clipped = false;

        if (isVisible() != wantVisible) {
            super.setVisible(wantVisible);
        }

        // Brought to the front every time, so the caption stays above the window it marks.
        toFront();
        repaint();
    }

    public void paint(final Graphics gc) {

        final Point captionLocation = captionBounds.getLocation();
        final Point windowLocation = getLocation();

        // Converts captionBounds to window coordinates. Example: caption at (100,50) with the
        // window clipped to (120,50) gives an offset of (-20,0).
        captionLocation.translate(-windowLocation.x, -windowLocation.y);

        gc.translate(captionLocation.x, captionLocation.y);

        final Color topLeftColor = getBackground().brighter();
        final Color bottomRightColor = getBackground().darker();

        gc.setColor(topLeftColor);

        // Each pass draws one pixel-wide light edge on the top and left; there are borderWidth
        // passes.
        for (int offset = 0; offset < owner.borderWidth; offset++) {
            gc.drawLine(offset, 0, offset, captionBounds.height - offset);
            gc.drawLine(0, offset, captionBounds.width - offset, offset);
        }

        gc.setColor(bottomRightColor);

        for (int offset = 0; offset < owner.borderWidth; offset++) {
            final int right = captionBounds.width - offset - 1;
            final int bottom = captionBounds.height - offset - 1;
            gc.drawLine(right, offset, right, captionBounds.height - offset);
            gc.drawLine(offset, bottom, captionBounds.width - offset, bottom);
        }

        if (captionHeight == 0) {
            final FontMetrics fontMetrics = gc.getFontMetrics();
            // Measured once on first paint and cached. It is ascent minus descent, not the full
            // text height.
            captionHeight = fontMetrics.getMaxAscent() - fontMetrics.getMaxDescent();
        }

        // The row is at least the configured caption height.
        int captionRowHeight = Math.max(captionHeight, CaptionOverlay.getCaptionHeight(owner));

        int drawCaptionHeight = Math.min(captionRowHeight, captionBounds.height - owner.borderWidth * 2);
        int drawWidth = captionBounds.width - owner.borderWidth * 2;

        // Nothing more is drawn when the borders leave no room inside.
        if (drawCaptionHeight <= 0 || drawWidth <= 0) {
            return;
        }

        {
            // Clears the space below the title row down to the bottom border.
            final int bottomRowTopY = owner.borderWidth + drawCaptionHeight;
            final int bottomRowMaxY = captionBounds.height - owner.borderWidth;
            if (bottomRowTopY < bottomRowMaxY) {
                gc.setColor(getBackground());
                gc.fillRect(owner.borderWidth, bottomRowTopY, drawWidth, bottomRowMaxY - bottomRowTopY);
            }
        }

        // The clip keeps the title bar and text inside the borders, even when captionRowHeight is
        // larger than the room.
        gc.clipRect(owner.borderWidth, owner.borderWidth, drawWidth, drawCaptionHeight);
        
        gc.setColor(SystemColor.activeCaption);
        gc.fillRect(owner.borderWidth, owner.borderWidth, drawWidth, captionRowHeight);
        gc.setColor(SystemColor.activeCaptionText);

        // Centres the text vertically. Example: row 20 and text height 8 give 6, so the baseline
        // sits at borderWidth+14.
        final int baseline = (captionRowHeight - captionHeight) / 2;
        gc.drawString(CaptionOverlay.getTitle(owner), owner.borderWidth + 3, owner.borderWidth + captionRowHeight - baseline);
    }

    public void update(final Graphics gc) {
        paint(gc);
    }

    static void applyBounds(final CaptionWindow captionWindow, final Rectangle desiredBounds) {
        captionWindow.applyBounds(desiredBounds);
    }
}
