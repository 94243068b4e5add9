package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.c.events.SessionEvent;
import com.zalmerix.c.events.SessionListener;
import com.zalmerix.keystore.tls.TlsSession;
import com.pelvaro.zalmerix.net.ssl.HandshakeEvent;
import com.pelvaro.zalmerix.net.ssl.HandshakeListener;
import com.pelvaro.zalmerix.net.ssl.SslSocket2;

/** Class for adapting SessionListeners to HandshakeListeners
 */
public class HandshakeListenerAdapter implements SessionListener {

  /**
   * The wrapped listener; equality is delegated to it so that removal can match a fresh adapter.
   */
  private HandshakeListener listener;
  /**
   * Reported as the source of every event this adapter raises.
   */
  private SslSocket2 socket;

  /** Constructor is for package only use
   */
  HandshakeListenerAdapter(HandshakeListener listener, SslSocket2 socket) {

    this.listener = listener;
    this.socket = socket;
  }

  /** Method called when a session event occurs
   */
    public void onSession(SessionEvent evt) {

    // Assumes the connection's session info is a TlsSession; anything else throws
    // ClassCastException.
    TlsSession tlsSession = (TlsSession)evt.getConnection().getSession();
    // A new session wrapper is built for each event.
    HandshakeEvent hse = new HandshakeEvent(socket, new SslSessionImpl
  (tlsSession));
    // Runs on whichever thread delivers the session event.
    listener.handshakeCompleted(hse);
    }

  /** Compares the wrapped listener to another object for equality
     */
    public boolean equals(Object o) {
      // Compares the inner listener with the other object, not with another adapter's listener.
      return listener.equals(o);
    }

}
