package com.pelvaro.zalmerix.net.ssl;

import java.util.EventObject;

/** SessionBindingEvent is used to notify listeners when a bind or
 * unbind occurs within the scope of a session.
 *
 */
public class SessionBindingEvent extends EventObject {

  /**
   * May be null; the constructor does not check it.
   */
  private String name;

  /** Constructs a session binding event
     */
    public SessionBindingEvent(SslSession session, String name) {
        // The session is the event source, so getSession can cast it back.
        super(session);

        this.name = name;
    }

  /** Returns the name under which the session data is being bound/unbound
     * @return the name under which the session data is being bound/unbound
     */
    public String getName() {
        return name;
    }

  /** Returns the underlying session
     * @return the underlying session
     */
    public SslSession getSession() {
        // Always succeeds because the constructor requires an SslSession source.
        return (SslSession)getSource();
    }
}
