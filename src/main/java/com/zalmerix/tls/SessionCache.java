/*
 * Keeps TLS sessions in a Hashtable keyed by session id, with every method synchronized on the
 * cache. The byte-array overloads wrap the key in a new SessionId before delegating. put and
 * remove return the entry previously held under the key, or null.
 */
package com.zalmerix.tls;

import com.zalmerix.keystore.SessionId;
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

    public synchronized SessionInfo get(Serializable key)
    {
        return (SessionInfo)entries.get(key);
    }

    public synchronized SessionInfo get(byte key[])
    {
        return get(new SessionId(key));
    }

    /**
     * Scans the values rather than the keys and returns the first session whose getId() equals id,
     * or null. The cost grows with the size of the cache.
     */
    public synchronized SessionInfo contains(Serializable id)
    {
        for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();)
        {
            SessionInfo session = (SessionInfo)enumeration.nextElement();
            if (id.equals(session.getId()))
            {
                return session;
            }
        }
        return null;
    }

    public synchronized SessionInfo put(Serializable key, SessionInfo value)
    {
        return (SessionInfo)entries.put(key, value);
    }

    public synchronized SessionInfo put(byte key[], SessionInfo value)
    {
        return put(new SessionId(key), value);
    }

    public synchronized SessionInfo remove(Serializable key)
    {
        return (SessionInfo)entries.remove(key);
    }

    public synchronized SessionInfo remove(byte key[])
    {
        return remove(new SessionId(key));
    }

    /**
     * The enumeration is created inside the lock but walked by the caller outside it.
     */
    public synchronized Enumeration values()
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
