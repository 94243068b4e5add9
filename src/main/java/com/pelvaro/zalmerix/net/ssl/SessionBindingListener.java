package com.pelvaro.zalmerix.net.ssl;

import java.util.EventListener;

/** SessionBindingListener receives notifications when an object which
 * implements this interface is bound into, or unbound from the SSL session
 *
 */
public interface SessionBindingListener extends EventListener {
    /**
     * Called before the value is stored in the session.
     */
    public void valueBound(SessionBindingEvent event);

    /**
     * Called after the value has been removed from the session.
     */
    public void valueUnbound(SessionBindingEvent event);
    
}
