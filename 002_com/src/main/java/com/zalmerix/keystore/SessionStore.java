package com.zalmerix.keystore;

import java.io.Serializable;
import java.util.Enumeration;

public interface SessionStore extends Serializable {
	public boolean isEmpty();
	public Session get(Serializable key);
	public Session get(byte[]  key);
	public Session remove(Serializable key);
	public Session put(Serializable key, Session  session);
	public Session put(byte[]  key, Session  session);
	public Session contains(Serializable key);
	public Session remove(byte[]  key);
    public Enumeration keys();
    public Enumeration values();
    public void clear();
}
