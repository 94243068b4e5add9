/*
 * Exposes a built session to the UI as a ReadyState. Start, abort and observer registration are
 * forwarded to SessionHandler. The constructor attaches this controller to the session's display
 * surface, so the surface holds it from creation on.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.Ui.ButtonStateListener;
import com.pelvaro.client.Ui.ReadyState;

/**
 * The controller onto the core session functionality, backed by the SessionHandler.
 */
public final class Session2 implements ReadyState {
    private SessionHandler session;
    private Session handle;

    Session2(final SessionHandler session, final Session handle) {
        this.session = session;
        this.handle = handle;
        this.handle.attachController(this);
    }
    
    public void start() {
        this.session.start2();
    }
    
    public void abort() {
        this.session.abort();
    }
    
    public void addObserver(final ButtonStateListener buttonListener) {
        this.session.addObserver(buttonListener);
    }
    
    /**
     * A yes to the close prompt aborts the session before true is returned. A no leaves the
     * session running.
     */
    @Override
    public boolean isReady() {
        final boolean confirmed = this.handle.confirmClose();
        if (confirmed) {
            this.abort();
        }
        return confirmed;
    }
}
