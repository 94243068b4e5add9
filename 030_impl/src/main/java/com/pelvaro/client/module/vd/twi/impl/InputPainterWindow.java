package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.InputMethodRequestsAdapter;

import java.awt.Frame;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;

/**
 * Painter window that also takes input-method text, like InputFrame.
 */
class InputPainterWindow extends PainterWindow {
    
    private volatile InputMethodRequests inputRequests;
    
    private final SeamlessSession session;

    public InputPainterWindow(final SeamlessSession session, final Frame owner, final Painter painter) {
        super(owner, painter);
        this.session = session;
    }
    
    public InputMethodRequests getInputMethodRequests() {
        // Lazily created adapter; a race may create it twice, and only one of them is kept.
        if (inputRequests == null) {
            inputRequests = new InputMethodRequestsAdapter(this);
        }
        return inputRequests;
    }
    
    /**
     * Also detaches the input context after the key listener is removed.
     */
    public void removeKeyListener(final KeyListener l) {
        super.removeKeyListener(l);
        final InputContext inputContext = getInputContext();
        if (inputContext != null) {
            inputContext.removeNotify(this);
        }
    }
}
