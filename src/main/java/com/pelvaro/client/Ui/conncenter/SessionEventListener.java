/*
 * Keeps the connection tree current with session display changes: hiding or minimizing a display
 * marks the tree dirty, the other notifications do nothing, and isDisplayAccepting always answers
 * false.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.SessionEvent;

class SessionEventListener implements DisplayStateListener
{
    private final ConnectionCenterPanel panel;

    SessionEventListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void onDisplayInitialized(SessionEvent e)
    {
    }

    public void onDisplayHidden(SessionEvent e)
    {
        panel.connectionTree.markDirty();
    }

    public void onDisplayMinimized(SessionEvent e)
    {
        panel.connectionTree.markDirty();
    }

    public void onDisplayRestored(SessionEvent e)
    {
    }

    public boolean isDisplayAccepting(SessionEvent e)
    {
        return false;
    }
} // end of SessionEventListener class
