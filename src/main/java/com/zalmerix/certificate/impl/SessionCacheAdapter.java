/*
 * Lets a SessionCache that holds public SslSession objects serve as the engine's SessionStore of
 * SessionInfo values. Each lookup or removal unwraps the result by casting it to SslSessionImpl
 * and taking its native session. Each put wraps the incoming value in a new SslSessionImpl. The
 * cache must therefore hold only SslSessionImpl instances, and callers must pass TlsSession
 * values, or a ClassCastException follows. A null from the cache is passed back as null.
 */
package com.zalmerix.certificate.impl;

import com.zalmerix.tls.SessionInfo;
import com.zalmerix.keystore.SessionStore;
import com.zalmerix.keystore.tls.TlsSession;
import com.zalmerix.certificate.SessionCache;
import com.pelvaro.zalmerix.net.ssl.SslSession;
import com.pelvaro.zalmerix.net.ssl.impl.SslSessionImpl;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements adaption from <code>SessionCache</code>-style
 * caching to <code>SessionStore</code>.
 */
public class SessionCacheAdapter implements SessionStore 
{
    SessionCache cache;
    
    public SessionCacheAdapter(SessionCache cache) {
        this.cache = cache;
    }

    
    public boolean isEmpty() {
        return cache.isEmpty();
    }
    
    public SessionInfo get(Serializable sess) {
        SslSession session = cache.get(sess);
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    public SessionInfo get(byte[] sid) {
        SslSession session = cache.get(sid);
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    /**
     * Answers with the session found for the peer ID through the cache's getByPeerID rather than
     * with a boolean; null means no session was found.
     */
    public SessionInfo contains(Serializable peerId) {
        SslSession session = cache.getByPeerID(peerId);
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    /**
     * Returns whatever the cache's put returns, unwrapped, with null passed through.
     */
    public SessionInfo put(Serializable sess, SessionInfo val) {
        SslSession session = cache.put(sess,new SslSessionImpl((TlsSession)val));
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    public SessionInfo put(byte[] id, SessionInfo val) {
        SslSession session = cache.put(id,new SslSessionImpl((TlsSession)val));
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    public SessionInfo remove(Serializable sess) {
        SslSession session = cache.remove(sess);
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    public SessionInfo remove(byte[] id) {
        SslSession session = cache.remove(id);
        if (session == null)
            return null;
        return (((SslSessionImpl)session).getNativeSession());
    }

    /**
     * Builds a snapshot, so sessions added to the cache after this call do not appear in the
     * returned enumeration.
     */
    public Enumeration values() {
        Enumeration e = cache.getSessions();
        Vector v = new Vector();
        
        while(e.hasMoreElements()) {
            SessionInfo s = (((SslSessionImpl)e.nextElement()).getNativeSession());
            
            v.addElement(s);
        }
        
        return v.elements();
    }

    /**
     * Keys are passed through as the cache holds them, without any conversion.
     */
    public Enumeration keys() {
        return cache.getKeys();
    }

    public void clear() {
        cache.clear();
    }

}
