/*
 * Defines a store of SessionInfo objects keyed by a Serializable session id, with lookup,
 * insertion and removal.
 */
package com.zalmerix.tls;

import java.io.Serializable;

public interface SessionCache
{

    public abstract SessionInfo getSession(Serializable serializable);

    public abstract void putSession(Serializable serializable, SessionInfo sessioninfo);

    public abstract void removeSession(Serializable serializable);
}
