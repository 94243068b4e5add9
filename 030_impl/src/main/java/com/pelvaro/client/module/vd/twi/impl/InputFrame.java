package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.InputMethodRequestsAdapter;

import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;

/**
 * Fixed frame that takes input-method text for the session.
 */
class InputFrame extends FixedFrame {
    
    private volatile InputMethodRequests inputRequests;
    
    private final SeamlessSession session;

    InputFrame(final SeamlessSession session) {
        super();
        this.session = session;
    }

    public InputMethodRequests getInputMethodRequests() {
        // Lazily created; two threads racing may each create one, and one of them is kept.
        if (inputRequests == null) {
            inputRequests = new InputMethodRequestsAdapter(this);
        }
        return inputRequests;
    }
    
    /**
     * Detaches the input context as well when a key listener is removed.
     */
    public void removeKeyListener(final KeyListener l) {
        super.removeKeyListener(l);
        final InputContext inputContext = getInputContext();
        if (inputContext != null) {
            inputContext.removeNotify(this);
        }
    }
}
