/*
 * Keeps SSL sessions in per-model caches. getSessionDB hands out one shared CitrixSessionDB for
 * each distinct model string, or a cache that stores nothing when session reuse is off. Each cache
 * keys its sessions by host or session ID wrapped in a CitrixSessionDBImplHelper. Every public
 * method locks on the cache it belongs to.
 */
package com.pelvaro.sdk.security;

import com.zalmerix.certificate.SessionCache;
import com.pelvaro.zalmerix.net.ssl.SslSession;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is an implementation of the Zalmerix SSL session database
 * interface.  It is used by the socket factories to perform a lookup
 * and check on active SSL sessions.
 */
class CitrixSessionDB implements SessionCache
{

    /**
     * Shared by all models and keyed by the model's toString() text; clearAll replaces it as a
     * whole.
     */
    private static Hashtable sessionsByModel = new Hashtable();
    private Hashtable sessions;

    /**
     * Get a session database specific to a model.
     */
    public static synchronized SessionCache getSessionDB(ConnectionModel model)
    {
		// With reuse disabled, each call returns a new non-storing cache and nothing is recorded
		// in sessionsByModel.
		if (!model.isSessionReuseEnabled())
			return new CitrixNoReuseSessionDB();

		// Two models with equal toString() text share one cache.
		String key = model.toString();
		CitrixSessionDB session = (CitrixSessionDB)sessionsByModel.get(key);
		if (session == null) {
			session = new CitrixSessionDB();
			sessionsByModel.put(key, session);
        }
        return session;
    }

    /**
     * Clear any session tracking database cache.
     */
    public static synchronized void clearAll()
    {
        Hashtable oldSessions = sessionsByModel;
        sessionsByModel = new Hashtable();
		// Callers may still hold databases handed out earlier, so each one is emptied as well as
		// dropped from the map.
		for (Enumeration elements = oldSessions.elements(); elements.hasMoreElements(); )
            ((CitrixSessionDB)elements.nextElement()).clear();
        oldSessions.clear();
    }

    private CitrixSessionDB()
    {
        sessions = new Hashtable();
    }

    public synchronized SslSession get(Serializable host)
    {
        // The key carries the current thread's name, so this finds only entries put by a thread of
        // the same name.
        return (SslSession)sessions.get(new CitrixSessionDBImplHelper(host));
    }

    public synchronized SslSession get(byte[] sessionId)
    {
        return (SslSession)sessions.get(new CitrixSessionDBImplHelper(sessionId));
    }

    public synchronized SslSession getByPeerID(Serializable info)
    {

        // Scans every session in turn and returns the first whose peer host equals info; Hashtable
        // gives no order, so with duplicates any match may win.
        for (Enumeration elements = getSessions(); elements.hasMoreElements();) {
            SslSession session = (SslSession)elements.nextElement();
            if (session.getPeerHost().equals(info)) {
                return session;
            }
        }
        return null;

    }

    public synchronized SslSession put(Serializable host, SslSession session)
    {
        return (SslSession)sessions.put(new CitrixSessionDBImplHelper(host), session);
    }

    public synchronized SslSession put(byte[] sessionId, SslSession session)
    {
        return (SslSession)sessions.put(new CitrixSessionDBImplHelper(sessionId), session);
    }

    public synchronized SslSession remove(Serializable host)
    {
        // A null thread name matches an entry from any thread, so removal ignores which thread
        // stored the session.
        return (SslSession)sessions.remove(new CitrixSessionDBImplHelper(host, null));
    }

    public synchronized SslSession remove(byte[] sessionId)
    {
        return (SslSession)sessions.remove(new CitrixSessionDBImplHelper(sessionId, null));
    }

    public synchronized Enumeration getSessions()
    {
        return sessions.elements();
    }

    public synchronized Enumeration getKeys()
    {
        Hashtable empty = new Hashtable();
        return empty.elements();
    }

    public synchronized boolean isEmpty()
    {
        return sessions.isEmpty();
    }

    public synchronized void clear()
    {
        sessions.clear();
    }
}
