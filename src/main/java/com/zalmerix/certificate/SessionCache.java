package com.zalmerix.certificate;

import com.pelvaro.zalmerix.net.ssl.SslSession;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * An interface for a cache of SSL sessions.
 **/
public interface SessionCache {
    /**
     * Tests to see if the cache is empty
     * @return true if and only if the cache is empty
     */
    public boolean isEmpty();

    /**
     * Sessions are stored under either a Serializable key or a raw byte array id; both kinds of
     * key are used side by side.
     */
    public SslSession get(Serializable id);

    public  SslSession get(byte[] id);

    /**
     * Recovers a previous session for the same peer.
     *
     * @param peerID the peer ID for the remote host.
     * @return an SslSession for the specified peer if such a session exists. If not, it returns null.
     */
    public SslSession getByPeerID(Serializable peerID);

    /**
     * Returns the session formerly held under the id, or null when there was none.
     */
    public SslSession put(Serializable id, SslSession session);

    public SslSession put(byte[] id, SslSession session);

    public  SslSession remove(Serializable id);

    public SslSession remove(byte[] id);

    public Enumeration getSessions();

    public Enumeration getKeys();

    public void clear();
}
