package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.e.alert.Alert;
import java.io.IOException;

/**
 * ReadyState
 *
 * This class represents the state when the SSL connection is up and ready to
 * send application data. The only messages which will be handled here are the
 * HELLO_REQUEST messages that the server sends to indicate the need for a new
 * handshake to re-negotiate the connection parameters.
 */
class ReadyState
extends HandshakeState {
    ReadyState(ClientHandshake context) {
        super(context);
    }

    void handleMessage(HandshakeMessage message)
    throws IOException {
        context.getSessionId();
        int id = message.getHandshakeType();

        switch (id) {
            case HELLO_REQUEST:
                startHandshake();
                break;

            default:
                // fatal, unexpected message
                Alert alert = new Alert(Alert.LEVEL_FATAL, 10);
                context.sendAlert(alert);
                break;
        }
    }
}
