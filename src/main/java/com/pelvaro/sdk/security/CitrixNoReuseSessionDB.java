package com.pelvaro.sdk.security;

import com.zalmerix.certificate.SessionCache;
import com.pelvaro.zalmerix.net.ssl.SslSession;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is a non re-using implementation of the Zalmerix session database interface.
 * Every function is implemented but no information is actually stored.  The class is used by
 * <code>CitrixSessionDB</code> when SSL session re-use has been disabled.
 */
class CitrixNoReuseSessionDB implements SessionCache
{
    public synchronized SslSession get(Serializable host)
    {
        return null;
    }

    public synchronized SslSession get(byte[] sessionId)
    {
        return null;
    }

    public synchronized SslSession getByPeerID(Serializable info)
    {
        return null;
    }

    public synchronized SslSession put(Serializable host, SslSession session)
    {
        return session;
    }

    public synchronized SslSession put(byte[] sessionId, SslSession session)
    {
        return session;
    }

    public synchronized SslSession remove(Serializable host)
    {
        return null;
    }

    public synchronized SslSession remove(byte[] sessionId)
    {
        return null;
    }

    public synchronized Enumeration getSessions()
    {
        Hashtable empty = new Hashtable();
        return empty.elements();
    }

    public synchronized Enumeration getKeys()
    {
        Hashtable empty = new Hashtable();
        return empty.elements();
    }

    public synchronized boolean isEmpty()
    {
        return true;
    }

    public synchronized void clear()
    {
    }
}
