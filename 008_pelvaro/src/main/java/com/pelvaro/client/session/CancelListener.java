/*
 * Handles only actions whose command is "CANCEL": it closes the session's connecting dialog and
 * unregisters itself from ClientContext. Any other command does nothing.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.ClientContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener
{
    private final Session handle;

    private CancelListener(final Session handle) {
        this.handle = handle;
    }

    public void actionPerformed(final ActionEvent e) {
        if (e.getActionCommand() == "CANCEL") {
            Session.closeConnectingDialog(this.handle);
            ClientContext.unregister(this, 0);
        }
    }

    CancelListener(final Session handle, final AccessTag tag) {
        this(handle);
    }
}
