package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Base overlay for TYPE_NONE. It only forwards Escape to the listener, and its show, dismiss and
 * bounds methods do nothing.
 */
public class Overlay implements KeyListener {

    public static final int TYPE_NONE = 0;

    public static final int TYPE_BORDER = 1;

    public static final int TYPE_CAPTION = 2;

    public static final int TYPE_BANNER = 3;

    private static final String[] CREDITS = {
            "Ada Finch",
            "Ben Harlow",
            "Clara Voss",
            "Dan Merrow",
            "Eli Strand",
            "Fay Orton",
            "Gus Tamsin",
            "Hal Vickery",
            "Ivo Brandt",
            "Jo Pelling",
            "Kit Dunmore",
            "Lars Quimby",
            "Max Thorne",
            "Nell Ashby",
            "Otto Rennick",
            "Pia Lowther",
            "Quinn Sorrel",
            "Rhea Calder",
            "Sid Marlow",
            "Tess Yardley",
            "Uma Fenwick",
            };

    private static int creditIndex = 0;

    /**
     * Returns null for an unknown type.
     */
    public static Overlay create(
            final int overlayType,
            final Rectangle desiredBounds,
            final int borderWidth,
            final EscapeListener escapeListener,
            final Rectangle clipBounds,
            final OverlayConfig overlayConfig,
            String title) {

        switch (overlayType) {
        case Overlay.TYPE_NONE:
            // Passes TYPE_NONE, which is 0, as the border width.
            return new Overlay(null, TYPE_NONE);

        case Overlay.TYPE_BORDER:
            return new BorderOverlay(desiredBounds, borderWidth, escapeListener, clipBounds);

        case Overlay.TYPE_BANNER:
            // Replaces the given title with the next name, going round the list in turn. The
            // shared index is not synchronized.
            title = "Brought to you by " + CREDITS[creditIndex];
            creditIndex = (creditIndex + 1) % CREDITS.length;

        // TYPE_BANNER deliberately falls through to here, so it also builds a CaptionOverlay.
        case Overlay.TYPE_CAPTION:
            return new CaptionOverlay(desiredBounds, borderWidth, escapeListener, clipBounds, overlayConfig, title);
        }

        return null;
    }

    protected Frame frame;

    protected int borderWidth;

    private final EscapeListener listener;

    protected Overlay(final EscapeListener listener, final int borderWidth) {
        // Each overlay has its own hidden owner frame for its windows.
        frame = new Frame();
        this.listener = listener;
        this.borderWidth = borderWidth;
    }

    public void keyPressed(final KeyEvent ke) {
        if (listener != null) {
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                listener.onEscape();
            }
        }
    }

    public void keyReleased(final KeyEvent ke) {
    }

    public void keyTyped(final KeyEvent ke) {
    }

    public void setShown(final boolean flag) {
    }

    public void dismiss() {
    }

    public void updateBounds(final Rectangle newBounds) {
    }
}
