package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.session.SeamlessEvent;

import java.awt.Rectangle;

/**
 * Creates a seamless window on the event queue and records it under its id in the manager.
 */
class CreateWindowTask implements Runnable {

    private final SeamlessWindowManager owner;
    private final int windowId;
    private final String title;
    private final int ownerId;
    private final int flags;
    private final int style;
    private final int exStyle;
    private final Rectangle bounds;
    private final Rectangle outerBounds;
    private final boolean topmost;

    CreateWindowTask(SeamlessWindowManager owner, int windowId, String title, int ownerId,
            int flags, int style, int exStyle, Rectangle bounds, Rectangle outerBounds,
            boolean topmost) {
        this.owner = owner;
        this.windowId = windowId;
        this.title = title;
        this.ownerId = ownerId;
        this.flags = flags;
        this.style = style;
        this.exStyle = exStyle;
        this.bounds = bounds;
        this.outerBounds = outerBounds;
        this.topmost = topmost;
    }

    public void run() {
        TwiWindow window = new TwiWindow(owner, windowId, title,
                SeamlessWindowManager.findWindow(owner, ownerId), flags, style, exStyle,
                bounds, outerBounds, topmost);
        SeamlessWindowManager.putWindow(owner, windowId, window);
        // Event code 0 reports a new window, as 1 reports a closed one.
        owner.sendEvent(new SeamlessEvent(window, 0, window));
    }
}
