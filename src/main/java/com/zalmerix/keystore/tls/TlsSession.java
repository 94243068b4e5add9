package com.zalmerix.keystore.tls;

import com.zalmerix.c.keyblock.KeyBlock;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.keystore.SessionId;
import com.zalmerix.keystore.SessionStore;
import com.zalmerix.tls.SessionInfo;
import com.pelvaro.zalmerix.certificate.Certificate;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * The state of an SSL/TLS session with one peer: its id, its keys and suite (the key block), the
 * peer's certificates, and values bound to it. Once its handshake is done it is kept in the
 * session store under the peer, so that a later connection to that peer can resume it.
 */
public class TlsSession implements SessionInfo {

    private Serializable peer;
    private SessionStore store;
    private SessionId sessionId;
    private KeyBlock keyBlock;
    private Certificate[] certificates;
    private Date creationTime = new Date();
    private Date lastAccess = creationTime;
    private Hashtable attributes = new Hashtable();
    private boolean valid = true;
    private boolean flag = false;

    public TlsSession(Serializable peer, SessionStore store, SessionId sessionId) {
        this.peer = peer;
        this.store = store;
        this.sessionId = sessionId;
    }

    public Serializable getPeer() {
        return peer;
    }

    public SessionStore getSessionStore() {
        return store;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public KeyBlock getKeyBlock() {
        return keyBlock;
    }

    public void setKeyBlock(KeyBlock keyBlock) {
        this.keyBlock = keyBlock;
    }

    /** The negotiated cipher suite, or null before a key block is set. */
    public SecurityParameters getCipherSuite() {
        return keyBlock == null ? null : keyBlock.getParams();
    }

    /** The id of the negotiated cipher suite. */
    public int getCipherSuiteCode() {
        return getCipherSuite() == null ? 0 : getCipherSuite().getId();
    }

    public Certificate[] getCertificates() {
        return certificates;
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    /** Marks the handshake of this session as done, which keeps it for resumption. */
    public void setEstablished(boolean established) {
        lastAccess = new Date();
        if (established && valid && store != null && !sessionId.isEmpty())
            store.put(peer, this);
    }

    public Date getLastAccessDate() {
        return lastAccess;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** Drops this session after a failed connection. */
    public void dispose() {
        invalidate();
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public boolean isValid() {
        return valid;
    }

    public String getPeerHost() {
        return String.valueOf(peer);
    }

    /** Sessions are kept until invalidated: there is no expiration time. */
    public Date getExpirationTime() {
        return null;
    }

    public Serializable getId() {
        return sessionId;
    }

    public void invalidate() {
        valid = false;
        if (store != null && store.get(peer) == this)
            store.remove(peer);
    }

    public Certificate[] getCertificateChain() {
        return certificates;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String[] getAttributeNames() {
        String[] names = new String[attributes.size()];
        java.util.Enumeration keys = attributes.keys();
        for (int i = 0; i < names.length; i++)
            names[i] = (String) keys.nextElement();
        return names;
    }

    public Object removeAttribute(String name) {
        return attributes.remove(name);
    }
}
