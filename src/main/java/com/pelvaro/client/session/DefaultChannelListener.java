package com.pelvaro.client.session;

import com.pelvaro.client.module.vd.ChannelListener;

/**
 * The channel listener every session manager starts with: it records
 * whether a session is attached to the manager.
 */
class DefaultChannelListener implements ChannelListener
{
    private final SessionManager manager;

    DefaultChannelListener(SessionManager manager)
    {
        this.manager = manager;
    }

    public void onAttach(ChannelMessage message)
    {
        SessionManager.setConnectedFlag(manager, true);
    }

    public void onDetach(ChannelMessage message)
    {
        SessionManager.setConnectedFlag(manager, false);
    }
}
