package com.pelvaro.zalmerix.net.ssl;

import java.util.EventListener;

/**HandshakeListener informs clients about handshake events 
 * such as for a renegotiation
 *
 */
public interface HandshakeListener extends EventListener {
    /**
     * Called once per completed handshake notification, with the session already bound to the
     * event.
     */
    public void handshakeCompleted(HandshakeEvent event);
}
