/*
 * Waits for the server's Certificate message after ServerHello. A valid chain is stored in the
 * session, its key usage may set the context flags, and the first certificate's key moves the
 * handshake on to ClientHandshakeState. A ServerKeyExchange is handed to a ClientHandshakeState
 * built with no key. A Finished arriving here after a resumed session completes the client side at
 * once.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.asn1.der.CertificateTypeChecker;
import com.zalmerix.certificate.CertificateValidationException;
import com.zalmerix.keystore.CertificateKeyStore;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.pelvaro.zalmerix.debug.DebugLog;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

class ServerCertificateState
extends HandshakeState
implements KeyMaterialSource {
    ServerCertificateState(ClientHandshake context) {
        super(context);
    }

    void handleMessage(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException,
                InvalidKeyException, SignatureException,
                CertificateValidationException {

        int id = message.getHandshakeType();
        switch (id) {
            case HELLO_REQUEST:
                break;

            case CERTIFICATE:
                CertificateMessage msg = (CertificateMessage) message;
                CertificateKeyStore keystore = context.getKeyStore();

                // The chain is checked against the negotiated suite name. On failure a fatal alert
                // is attempted, and the exception is rethrown even if sending the alert fails.
                try {
                    keystore.validate(
                        msg.getCertificates(),
                        context.getSecurityParameters().getName());

                } catch (CertificateValidationException e) {
                    try {
                        // fatal, bad certificate
                        context.sendAlert(2, 42);
                    } catch (IOException debug) {
                        DebugLog.logTerminalException(debug);
                    }
                    throw e;
                }

                context.getSessionState().setCertificates(
                    msg.getCertificates());

                // Key usage type 1 or 2 replaces both flags with {true, false}, and FinishedState
                // then starts a new handshake after Finished instead of enabling the cipher. If
                // flag 1 is already true, the flags are left as they are.
                int type = new CertificateTypeChecker(msg.getCertificates()).checkKeyUsage();

                // usage 1 or 2 turns on flag 0 unless flag 1 is already set
                if((type == 1 || type == 2) && !context.getFlags()[1]) {
                    boolean[] flags = new boolean[] { true, false };
                    context.setFlags(flags);
                }

                // usage 0 with flag 1 set is answered with a fatal no certificate alert
                if( type == 0 && context.getFlags()[1] )
                    context.sendAlert(2, 41);

                PublicKey pubKey = msg.getCertificates()[0].getPublicKey();

                context.setHandler(new ClientHandshakeState(context, pubKey));
                break;

            case SERVER_KEY_EXCHANGE:
                // handled by a key exchange state without a server public key
                HandshakeState worker = new ClientHandshakeState(context, null);
                worker.handleMessage(message);
                break;

            // A resumed session skips the certificate and key exchange. The client answers the
            // server's Finished with ChangeCipherSpec and its own Finished, then enables the
            // cipher and becomes ready.
            case FINISHED:
                context.sendChangeCipherSpec();
                Finished finished = new Finished(context.computeVerifyData(true));
                context.sendMessage(finished);
                context.enableCipher();
                context.setHandler(new ReadyState(context));
                break;

            default:
                // fatal, unexpected message
                context.sendAlert(2, 10);
                break;
        }
    }
}
