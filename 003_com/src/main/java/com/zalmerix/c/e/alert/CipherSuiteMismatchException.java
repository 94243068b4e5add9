package com.zalmerix.c.e.alert;

import com.zalmerix.tls.alert.SslAlert;
import com.zalmerix.tls.connection.ProtocolVersion;

public class CipherSuiteMismatchException extends AlertException{

    ProtocolVersion offered;
    ProtocolVersion selected;

    public CipherSuiteMismatchException(SslAlert alert, ProtocolVersion offered, ProtocolVersion selected) {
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
