/*
 * Hides the connecting widget of its ConnectionContext when it receives an action event whose
 * command is CANCEL.
 */
package com.pelvaro.client.session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelActionListener implements ActionListener
{
    private final ConnectionContext connection;

    private CancelActionListener(ConnectionContext connection)
    {
        this.connection = connection;
    }
    public void actionPerformed(ActionEvent event)
    {
        if ("CANCEL".equals(event.getActionCommand())) {
            ConnectionContext.refreshWidget(connection);
        }
    }

    /**
     * The token argument is ignored; this package-private constructor gives the package access
     * while the one-argument constructor stays private.
     */
    CancelActionListener(ConnectionContext connection, SessionAccessToken unused)
    {
        this(connection);
    }
}
