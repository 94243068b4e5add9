package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.tls.TlsSession;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.net.ssl.AlertException;
import com.pelvaro.zalmerix.net.ssl.SessionBindingEvent;
import com.pelvaro.zalmerix.net.ssl.SessionBindingListener;
import com.pelvaro.zalmerix.net.ssl.SessionContext;
import com.pelvaro.zalmerix.net.ssl.SslSession;

/** Implementation of the SslSession interface
 */
public class SslSessionImpl implements SslSession {

  /**
   * All state lives in this object; the wrapper itself holds nothing else.
   */
  private TlsSession session;

  /** Constructs a session based on the internal session
     * @param session the internal session object
     */
    public SslSessionImpl(TlsSession session) {
      this.session = session;
    }

  /** Returns the underlying TlsSession object
     * @return the underlying session object
     */
    public TlsSession getNativeSession() {
      return session;
    }

  /** Returns the session ID for this session
     * @return byte[] the session id
     */
    public byte[] getId() {
      // Converts the session's id object to its byte form on every call.
      return session.getSessionId().getBytes();
    }

  /** Returns the sessoin context for the session
     * @return the session context for the session
     */
    public SessionContext getSessionContext() {
      // A new context wrapper on each call over the same shared store.
      return new SessionContextImpl(session.getSessionStore());
    }

  /** Returns the session creation time
     * @return long the session creation time
     */
    public long getCreationTime() {
      // Milliseconds since the epoch, taken from the session's creation date.
      return session.getCreationTime().getTime();
    }

  /** Returns last accessed time for the session
     * @return long the session last accessed time
     */
    public long getLastAccessedTime() {
      // Milliseconds since the epoch, taken from the last access date.
      return session.getLastAccessDate().getTime();
    }

  /** Invalidates the session.
     */
    public void invalidate() {
      session.invalidate();
    }

  /** Puts an object into the session.  If the value is an instance of
   *  SessionBindingListener, then the valueBound method is called on the value.
     * @param name the name of the object to put into the session
     * @param value the object to put into the session
     */
    public void putValue(String name, Object value) {

    // Notification happens before storing, so the listener cannot yet see itself in the session.
    if (value instanceof SessionBindingListener) {
      SessionBindingEvent event = new SessionBindingEvent(this, name);
      ((SessionBindingListener)value).valueBound(event);
    }

    // Any earlier value under the same name is replaced without an unbound notification.
    session.setAttribute(name, value);
    }

  /** Gets an object out of the session, returning null if the object
   * is not in the session.
     * @param name the name of the object to get
     * @return the object in the session
     */
    public Object getValue(String name) {
      return session.getAttribute(name);
    }

  /** Removes an object from the session.  If the removed object is a
   * SessionBindingListener, it is notified that it was unbound.
     * @param name the name of the object to remove
     */
    public void removeValue(String name) {
      // The removed value is returned by the session; null or a non-listener skips notification.
      Object value = session.removeAttribute(name);

      if (value instanceof SessionBindingListener) {
        SessionBindingEvent event = new SessionBindingEvent(this, name);
        ((SessionBindingListener)value).valueUnbound(event);
      }
    }

  /** Returns an array of the names of the objects bound within the session
     * @return the array of the names of the bound objects
     */
    public String[] getValueNames() {
    // Comes straight from the underlying session.
    return session.getAttributeNames();
    }

  /** Returns the certificate chain authenticated during the handshake
   * @return the certificat chain
   */
    public Certificate[] getPeerCertificateChain()
    throws AlertException {
      // Throws AlertException when no authenticated chain is available.
      return session.getCertificateChain();
    }

  /** Returns the peer host for this connection
     * @return the peer host for this connection
     */
    public String getPeerHost() {
      return session.getPeerHost();
    }

  /** Returns the cipher suite name for the current session
   * @return the cipher suite name for the current session
     */
    public String getCipherSuite() {
      // Fails with a NullPointerException if no cipher suite has been negotiated yet.
      return session.getCipherSuite().toString();
    }

}
