package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SessionStore;
import com.zalmerix.keystore.tls.TlsSession;
import com.pelvaro.zalmerix.net.ssl.SessionContext;
import com.pelvaro.zalmerix.net.ssl.SslSession;

import java.util.Enumeration;
import java.util.Vector;

/** Package private implementation of SessionContext.
 */
class SessionContextImpl implements SessionContext {

  /**
   * Backing store; every query is delegated to it live.
   */
  private SessionStore sessionStore;

  public SessionContextImpl(SessionStore sessionStore) {
    this.sessionStore = sessionStore;
  }

  /** Constructs a session object for the given session
   */
    public SslSession getSession(byte[] sessionId) {
      // An unknown id still yields a wrapper, holding whatever the store returns for it.
      return new SslSessionImpl((TlsSession)sessionStore.get(sessionId));
    }

  /** Returns an enumeration of the session ids in the context
     * @return enumeration of the session ids in the context
     */
    public Enumeration getIds() {
      Vector vect = new Vector();
      // Keys that are not byte arrays are skipped below, so only session ids are listed.
      Enumeration keys = sessionStore.keys();

      while(keys.hasMoreElements()) {
    Object key = keys.nextElement();

    if (key instanceof byte[])
      vect.addElement(key);
      }

      // The ids are copied into a Vector first, so later changes to the store do not affect this
      // enumeration.
      return vect.elements();
    }
}
