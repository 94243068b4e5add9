/*
 * Chains ChangeListener objects into a binary tree built on AWTEventMulticaster, so one field can
 * hold any number of listeners. combine and remove are the entry points, and each returns the new
 * head for the caller to store back: null, a single listener, or a multicaster node. changing and
 * changed forward each event to the left child and then the right, so listeners hear events in the
 * order they were combined.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.AWTEventMulticaster;

final class ChangeMulticaster extends AWTEventMulticaster implements ChangeListener
{
    private ChangeMulticaster(ChangeListener a, ChangeListener b)
    {
        super(a, b);
    }

    static ChangeListener combine(ChangeListener a, ChangeListener b)
    {
        if (a == null)
        {
            return b;
        }
        else if (b == null)
        {
            return a;
        }
        else
        {
            return new ChangeMulticaster(a, b);
        }
    }

    static ChangeListener remove(ChangeListener l,
                                  ChangeListener oldl)
    {
        if (l == oldl || l == null)
        {
            return null;
        }
        else if (l instanceof ChangeMulticaster)
        {
            return ((ChangeMulticaster)l).removeInternal(oldl);
        }
        else
        {
            return l;        // it's not here
        }
    }

    private ChangeListener removeInternal(ChangeListener oldl)
    {
        if (oldl == a)
        {
            return (ChangeListener)b;
        }
        else if (oldl == b)
        {
            return (ChangeListener)a;
        }
        else
        {
            // Neither child is oldl itself, so both subtrees are searched; if neither changed,
            // this same node is returned instead of a rebuilt one.
            ChangeListener a2 = remove((ChangeListener)a, oldl);
            ChangeListener b2 = remove((ChangeListener)b, oldl);
            if (a2 == a && b2 == b)
            {
                return this;  // it's not here
            }
            else
            {
                return combine(a2, b2);
            }
        }
    }

    public void changing(ValueChangeEvent event)
    {
        ((ChangeListener)a).changing(event);
        ((ChangeListener)b).changing(event);
    }

    public void changed(ValueChangeEvent event)
    {
        ((ChangeListener)a).changed(event);
        ((ChangeListener)b).changed(event);
    }
}
