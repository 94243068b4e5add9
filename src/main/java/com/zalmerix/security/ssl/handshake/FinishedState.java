package com.zalmerix.security.ssl.handshake;

import java.io.IOException;

/**
 * FinishedState
 *
 * This class represents the state after the key material has been established
 * but before the last handshake message has been received. When the finished
 * message is received as expected, change to ReadyState.
 */
class FinishedState
extends HandshakeState {
    public FinishedState(ClientHandshake context) {
        super(context);
    }

    void handleMessage(HandshakeMessage message)
    throws IOException {

        int id = message.getHandshakeType();
        switch (id) {
            case FINISHED:
                context.setHandler(new ReadyState(context));

                // when flag 0 is set and flag 1 is not, a new handshake
                // is started instead of enabling the cipher
                if( context.getFlags()[0] && !context.getFlags()[1] ) {
                    context.resetHashes();
                    context.setHandler(new ReadyState(context));
                    context.sendClientHello();
                    break;
                }
                context.enableCipher();
                break;

            default:
                // fatal, unexpected message
                context.sendAlert(2, 10);
                break;
        }
    }
}
