package com.pelvaro.client.session;

import java.util.Vector;

/**
 * Delivers the state changes of a session, in the order they came, to its
 * event handlers on a thread of its own, so that a handler never runs on
 * the thread that reported the change.
 */
class EventQueue implements SessionStateListener, Runnable
{
    private final Vector pending = new Vector();
    private final Vector handlers = new Vector();
    private Thread worker;
    /** The state of the last change queued: the session manager's state. */
    private int state;

    public synchronized void enqueue(StateChange change)
    {
        pending.addElement(change);
        state = change.getState();
        if (worker == null)
        {
            worker = new Thread(this, "SessionEvents");
            worker.setDaemon(true);
            worker.start();
        }
        notifyAll();
    }

    /** A state change reported by the session stack. */
    public void onStateChanged(StateChange change)
    {
        enqueue(change);
    }

    public synchronized void addEventHandler(EventHandler handler)
    {
        if (!handlers.contains(handler))
        {
            handlers.addElement(handler);
        }
    }

    public synchronized void removeEventHandler(EventHandler handler)
    {
        handlers.removeElement(handler);
    }

    /** @return the state of the last change queued */
    public synchronized int getState()
    {
        return state;
    }

    public void run()
    {
        while (true)
        {
            StateChange change;
            Object[] targets;
            synchronized (this)
            {
                while (pending.isEmpty())
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        worker = null;
                        return;
                    }
                }
                change = (StateChange) pending.firstElement();
                targets = new Object[handlers.size()];
                handlers.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++)
            {
                try
                {
                    ((EventHandler) targets[i]).onStateChanged(change);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
            synchronized (this)
            {
                pending.removeElement(change);
            }
        }
    }
}
