/*
 * Forwards every action event to SessionHandler.abort, so a button wired to it aborts the session.
 * It is built only through the package-visible constructor that takes an AccessTag.
 */
package com.pelvaro.client.session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AbortListener implements ActionListener
{
    private final SessionHandler session;
    
    private AbortListener(final SessionHandler session) {
        this.session = session;
    }
    
    /**
     * @see java.awt.event.ActionListener
     */
    public void actionPerformed(final ActionEvent e)
    {
        this.session.abort();
    }

    AbortListener(final SessionHandler session, final AbortAccessTag tag) {
        this(session);
    }
}
