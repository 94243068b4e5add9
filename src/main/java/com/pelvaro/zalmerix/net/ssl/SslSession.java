package com.pelvaro.zalmerix.net.ssl;

import com.pelvaro.zalmerix.certificate.Certificate;

/** SslSession is an abstraction for the negotiated params and certificates
 *  for a Zalmerix SSL connection.  This is so that clients can bind session
 *  data to these insteand of dealing with the insides of the SslSocket
 *  impelementations.
 */
public interface SslSession {

  /** Returns the session ID for this session
     * @return a byte array which is the session id
     */
    public byte[] getId();

  /** Returns the session context for this session.
     * @return a session context
     */
    public SessionContext getSessionContext();

  /** Returns the time when this session was created
     * @return the time when this session was created
     */
    public long getCreationTime();

  /** Returns the time when this session was last accessed
     * @return the time when this session was last accessed
     */
    public long getLastAccessedTime();

  /** Invalidates this session
     */
    public void invalidate();

  /** Binds the specific object with the specific key into this session
     * @param name the name of the key for the object
     * @param value the object to bind
     */
    public void putValue(String name, Object value);

  /** Returns the object bound to this session with the given name
     * @param name the name of the object to retrieve
     * @return the object with the given name
     */
    public Object getValue(String name);

  /** Unbinds the object with the given name from this session.
     * @param name the name of the object to remove
     */
    public void removeValue(String name);

  /** Returns an array of the names of the objects currently bound to this
   * sesssion
     * @return an array of the names of the objects currently bound to this
   * session
     */
    public String[] getValueNames();

  /** Returns the certificate chain that was authenticated during the
   *  handshake protocol of the SSL connection.
     * @return the certificate chain
     */
    public Certificate[] getPeerCertificateChain()
    throws AlertException;

  /** Returns the name of the peer host
     * @return the name of the peer host
     */
    public String getPeerHost();

  /** Returns the current cipher suite name.
     * @return the current cipher suite name.
     */
    public String getCipherSuite();
}
