/*
 * A non-fatal, recoverable alert exception that records the offered and selected protocol
 * versions.
 */
package com.zalmerix.c.e.alert;

import com.zalmerix.c.events.AlertEvent;
import com.zalmerix.tls.ProtocolVersion;

public class CipherSuiteMismatchException extends AlertException{

    ProtocolVersion offered;
    ProtocolVersion selected;

    public CipherSuiteMismatchException(AlertEvent alert, ProtocolVersion offered, ProtocolVersion selected) {
        super(alert, false, true);
        this.offered = offered;
        this.selected = selected;
    }

    public ProtocolVersion getOffered() {
        return offered;
    }

    public ProtocolVersion getSelected() {
        return selected;
    }
}
