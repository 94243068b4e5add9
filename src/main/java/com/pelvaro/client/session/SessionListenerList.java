package com.pelvaro.client.session;

import java.util.Vector;

/**
 * The session's connection listeners; a notice given to the list goes to
 * each of them in the order they were added.
 */
class SessionListenerList implements ChannelEvent
{
    private final Vector listeners = new Vector();

    synchronized void addListener(ChannelEvent listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    synchronized void removeListener(ChannelEvent listener)
    {
        listeners.removeElement(listener);
    }

    public void onConnectionChange(ConnectedNotice notice)
    {
        Object[] copy;
        synchronized (this)
        {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++)
        {
            ((ChannelEvent) copy[i]).onConnectionChange(notice);
        }
    }
}
