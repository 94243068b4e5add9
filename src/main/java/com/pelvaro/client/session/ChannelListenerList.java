package com.pelvaro.client.session;

import com.pelvaro.client.module.vd.ChannelListener;

import java.util.Vector;

/**
 * The channel listeners of a session manager; attaching the list to a
 * session attaches each of them.
 */
class ChannelListenerList implements ChannelListener
{
    private final Vector listeners = new Vector();

    synchronized void addChannelListener(ChannelListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("ChannelListener");
        }
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    synchronized void removeChannelListener(ChannelListener listener)
    {
        listeners.removeElement(listener);
    }

    public void onAttach(ChannelMessage message)
    {
        Object[] copy;
        synchronized (this)
        {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++)
        {
            ((ChannelListener) copy[i]).onAttach(message);
        }
    }

    public void onDetach(ChannelMessage message)
    {
        Object[] copy;
        synchronized (this)
        {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++)
        {
            ((ChannelListener) copy[i]).onDetach(message);
        }
    }
}
