package com.pelvaro.sdk.security;

import com.zalmerix.certificate.c;
import com.pelvaro.zalmerix.net.ssl.j;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is a non re-using implementation of the Zalmerix session database interface.
 * Every function is implemented but no information is actually stored.  The class is used by
 * <code>CitrixSessionDB</code> when SSL session re-use has been disabled.
 */
class CitrixNoReuseSessionDB implements c
{
    public synchronized j get(Serializable host)
    {
        return null;
    }

    public synchronized j get(byte[] sessionId)
    {
        return null;
    }

    public synchronized j getByPeerID(Serializable info)
    {
        return null;
    }

    public synchronized j put(Serializable host, j session)
    {
        return session;
    }

    public synchronized j put(byte[] sessionId, j session)
    {
        return session;
    }

    public synchronized j remove(Serializable host)
    {
        return null;
    }

    public synchronized j remove(byte[] sessionId)
    {
        return null;
    }

    public synchronized Enumeration getSessions()
    {
        Hashtable hashtable = new Hashtable();
        return hashtable.elements();
    }

    public synchronized Enumeration getKeys()
    {
        Hashtable hashtable = new Hashtable();
        return hashtable.elements();
    }

    public synchronized boolean isEmpty()
    {
        return true;
    }

    public synchronized void clear()
    {
    }
}
