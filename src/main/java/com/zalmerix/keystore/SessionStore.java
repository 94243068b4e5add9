/*
 * Declares the session cache that SSLContext hands to every TlsConnection it creates, keyed either
 * by a Serializable id or by raw bytes.
 */
package com.zalmerix.keystore;

import com.zalmerix.tls.SessionInfo;

import java.io.Serializable;
import java.util.Enumeration;

public interface SessionStore extends Serializable {
	public boolean isEmpty();
	public SessionInfo get(Serializable key);
	public SessionInfo get(byte[]  key);
	public SessionInfo remove(Serializable key);
	public SessionInfo put(Serializable key, SessionInfo  session);
	public SessionInfo put(byte[]  key, SessionInfo  session);
	public SessionInfo contains(Serializable key);
	public SessionInfo remove(byte[]  key);
    public Enumeration keys();
    public Enumeration values();
    public void clear();
}
