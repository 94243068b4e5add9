package com.pelvaro.zalmerix.net.ssl;

import com.pelvaro.zalmerix.certificate.Certificate;

import java.util.EventObject;

/** HandshakeEvent is used to notify HandshakeListeners that a handshake
 * has completed without having to walk the connection to extract all the
 * necessary data
 */
public class HandshakeEvent extends EventObject {

  /**
   * Held directly rather than looked up, so listeners need not query the connection again.
   */
  private SslSession session;

  /** Creates the handshake event
     */
    public HandshakeEvent(SslSocket2 sock, SslSession session) {
        // The socket becomes the event source; getSocket casts it back.
        super(sock);

        this.session = session;
    }

  /** Returns the session for the connection
     * @return the session for the connection
     */
    public SslSession getSession() {
        return session;
    }

  /** Returns the cipher suite negotiated for the session
     * @return the cipher suite of the session
     */
    public String getCipherSuite() {
        // Delegates straight to the session, so it fails if the session is null.
        return session.getCipherSuite();
    }

  /** Returns the certificate chain that was authenticated during the
   *  handshake protocol of the SSL connection.  This will fail if the
   *  handshake protocol was not yet established.
     * @return the peer certificate chain
     */
    public Certificate[] getPeerCertificateChain()
    throws AlertException {
        // Throws AlertException from the session when no authenticated chain is available.
        return session.getPeerCertificateChain();
    }

  /** Returns the sockets within the handshake
     */
    public SslSocket2 getSocket() {
        // The cast always succeeds because the constructor accepts only an SslSocket2 as source.
        return (SslSocket2)getSource();
    }

}
