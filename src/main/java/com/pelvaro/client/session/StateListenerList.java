package com.pelvaro.client.session;

import java.util.Vector;

/**
 * The session's state listeners; a state change given to the list goes to
 * each of them in the order they were added.
 */
public class StateListenerList implements SessionStateListener
{
    private final Vector listeners = new Vector();

    synchronized void addListener(SessionStateListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    synchronized void removeListener(SessionStateListener listener)
    {
        listeners.removeElement(listener);
    }

    public void onStateChanged(StateChange event)
    {
        Object[] copy;
        synchronized (this)
        {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++)
        {
            ((SessionStateListener) copy[i]).onStateChanged(event);
        }
    }
}
