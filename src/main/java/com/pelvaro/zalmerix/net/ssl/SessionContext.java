package com.pelvaro.zalmerix.net.ssl;

import java.util.Enumeration;

/** SessionContext specifies the collection of all SslSessions.
 */
public interface SessionContext {

  /** Returns an enumeration of all of the session ids.
   *
   * @return an enumeration of all of the session ids
   */
    public Enumeration getIds();

  /** Returns the session with the specified session id.
   *
   * @param sessionId the id of the session
   * @return the session
   */
    public SslSession getSession(byte[] sessionId);

}
