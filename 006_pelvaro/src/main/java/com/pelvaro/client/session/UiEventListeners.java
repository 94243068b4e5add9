/*
 * A composite UiEventSink: a Vector of sinks that is itself a sink, so each drawing call is
 * replayed on every element in insertion order. duplicate builds a new composite that holds each
 * element's own duplicate and shares the same ClientSession reference. Elements are cast to
 * UiEventSink only when a call is forwarded, so a wrongly typed element fails then, not when it is
 * added.
 */
package com.pelvaro.client.session;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

class UiEventListeners extends Vector implements com.pelvaro.client.session.ui.UiEventSink {
    private final ClientSession stack;

    public UiEventListeners(final ClientSession _stack) {
        super();
        stack = _stack;
    }

    /**
     * Private copy constructor, used only by duplicate. It stores each sink's duplicate instead of
     * sharing the sink, so nested UiEventListeners are copied recursively down the whole tree. The
     * superclass's no-argument constructor runs implicitly.
     */
    private UiEventListeners(final ClientSession _stack, final Enumeration e) {
        stack = _stack;

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            addElement(uiEventSink.duplicate());
        }
    }

    /**
     * The new composite keeps this stack reference; only the sinks are copied.
     */
    public com.pelvaro.client.session.ui.UiEventSink duplicate() {
        final Enumeration e = elements();
        return new UiEventListeners(stack, e);
    }

    /**
     * Each forwarding method walks an Enumeration over the live Vector. With no elements, the loop
     * never runs and the call does nothing. If a sink throws, the call stops there and later sinks
     * miss that call.
     */
    public void drawImage(final Image image,
                  final int xRel,
                  final int yRel) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.drawImage(image, xRel, yRel);
        }
    }

    /**
     * Every sink receives calls in the order they are made here. A setColor followed by fillRect
     * therefore reaches each sink as that same pair, so its fill uses the new color.
     */
    public void setColor(final Color color) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.setColor(color);
        }
    }

    public void fillRect(final int x, final int y, final int width, final int height) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.fillRect(x, y, width, height);
        }
    }

    public void drawRect(final int x, final int y, final int width, final int height) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.drawRect(x, y, width, height);
        }
    }

    /**
     * All six values pass through unchanged. For example, copying a 10 by 10 block from (0,0) to
     * (5,5) reaches every sink as 0, 0, 5, 5, 10, 10.
     */
    public void copyArea(final int source_x,
                  final int source_y,
                  final int destination_x,
                  final int destination_y,
                  final int width,
                  final int height) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.copyArea(source_x, source_y, destination_x, destination_y, width, height);
        }

    }

    public void clearRect(final int x, final int y, final int width, final int height) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.clearRect(x, y, width, height);
        }
    }

    public void flush() {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.flush();
        }
    }

    public void setCursor(final Cursor cursor) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final com.pelvaro.client.session.ui.UiEventSink uiEventSink = (com.pelvaro.client.session.ui.UiEventSink) e.nextElement();
            uiEventSink.setCursor(cursor);
        }
    }
}
