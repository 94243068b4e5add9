package com.zalmerix.tls;

import com.zalmerix.keystore.Session;
import com.zalmerix.keystore.SessionStore;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Thread-safe session cache
 */
public class SessionCache implements SessionStore
{
    private Hashtable entries;

    public SessionCache()
    {
        entries = new Hashtable();
    }

    public synchronized int size()
    {
        return entries.size();
    }

    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public synchronized Session get(Serializable key)
    {
        return (Session)entries.get(key);
    }

    public synchronized Session getByBytes(byte key[])
    {
        return get(new SessionId(key));
    }

    public synchronized Session findById(Serializable id)
    {
        for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();)
        {
            Session session = (Session)enumeration.nextElement();
            if (id.equals(session.getId()))
            {
                return session;
            }
        }
        return null;
    }

    public synchronized Session put(Serializable key, Session value)
    {
        return (Session)entries.put(key, value);
    }

    public synchronized Session putByBytes(byte key[], Session value)
    {
        return put(new SessionId(key), value);
    }

    public synchronized Session remove(Serializable key)
    {
        return (Session)entries.remove(key);
    }

    public synchronized Session removeByBytes(byte key[])
    {
        return remove(new SessionId(key));
    }

    public synchronized Enumeration elements()
    {
        return entries.elements();
    }

    public synchronized Enumeration keys()
    {
        return entries.keys();
    }

    public synchronized void clear()
    {
        entries.clear();
    }

}
