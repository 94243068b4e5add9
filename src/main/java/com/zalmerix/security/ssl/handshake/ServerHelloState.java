/*
 * Handles the server's reply to the ClientHello. It stores the server random and settles the
 * protocol version. It then either resumes the cached session, when the server echoes the client's
 * non-empty session id, or adopts the new cipher suite and session id. Both paths hand control to
 * ServerCertificateState. A refused version, an unknown or unsupported suite, a session ticket or
 * any other message ends in an alert or a handshake failure without changing the state.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.certificate.CertificateValidationException;
import com.zalmerix.keystore.CertificateKeyStore;
import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.KeyBlock;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.c.e.alert.Alert;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.zalmerix.keystore.tls.TlsSession;
import com.zalmerix.keystore.SessionId;
import com.pelvaro.zalmerix.debug.DebugLog;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

class ServerHelloState
extends HandshakeState {
    /**
     * Keeps the last alert this state built and sent.
     */
    Alert pendingAlert;

    ServerHelloState(ClientHandshake context) {
        super(context);
    }

    void handleMessage(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException,
                CertificateValidationException {

        int id = message.getHandshakeType();
        switch (id) {
            case HELLO_REQUEST:
                break;

            case SERVER_HELLO:
                ServerHello hello = (ServerHello) message;

                byte[] src = hello.getRandom().getBytes();
                context.setServerRandom(src);

                ProtocolVersion ourvers = context.getRemoteVersion();
                // A TLS 1.0 reply is accepted if the context is at TLS 1.0, or at SSL 3.0 or SSL
                // 2.0 with any-version-compatible set. An SSL 3.0 reply is accepted if the context
                // is at SSL 3.0, at SSL 2.0 with any-version-compatible set, or at TLS 1.0 with
                // fallback allowed. For example, a TLS 1.0 context receiving SSL 3.0 without
                // fallback allowed gets the fatal alert.
                ProtocolVersion remotevers = hello.getVersion();

                /* If flag is set for TLS and we're getting a TLS version compatible then set to TLS */
                if( remotevers.equals(ProtocolVersions.TLS1) &&
                       ( ourvers.equals(ProtocolVersions.TLS1) || 
                         ( ourvers.equals(ProtocolVersions.SSL3) && ourvers.getAnyVersionCompatible() ) || 
                         ( ourvers.equals(ProtocolVersions.SSL2) && ourvers.getAnyVersionCompatible() ) ) )
                    context.setVersion( remotevers );
                else if( remotevers.equals(ProtocolVersions.SSL3) && ( ourvers.equals(ProtocolVersions.SSL3) || 
                           ( ourvers.equals(ProtocolVersions.SSL2) && ourvers.getAnyVersionCompatible() ) ||
                           ( ourvers.equals(ProtocolVersions.TLS1) && ourvers.getFallbackAllowed() ) ) ) 

                    context.setVersion(remotevers);
                else {
                    // fatal, protocol version
                    pendingAlert = new Alert(Alert.LEVEL_FATAL, 70);

                    // The break leaves the handler unchanged, so the handshake does not advance.
                    context.sendAlert(pendingAlert);
                    break;
                }

                // When resumption does not apply, the suite from ServerHello is looked up and
                // checked as a fresh negotiation.
                if (tryResume(hello) == false) {
                    SecurityParameters security = null;
                    try {
                        security = AlgorithmId.findSuite(hello.getCipherSuite());
                    } catch (NoSuchAlgorithmException error) {
                        context.sendHandshakeFailure();
                        return;
                    }

                    if( !isSupported(security) ) {
                        context.sendHandshakeFailure();
                        return;
                    }

                    // Any session stored for this peer is dropped before the new session id and
                    // suite are adopted.
                    context.getSessionStore().remove(context.getSessionState().getPeer());

                    /*
                        keep a non-empty session id sent by the server
                    */

                    SessionId sessId = 
                        hello.getSessionId();
 
                    // An empty server id leaves the context's session id unchanged.
                    if( ! sessId.isEmpty() )
                        context.setSessionId(sessId);

                    context.setCipherSuite(security);
                }

                // Resumed and full handshakes both continue in ServerCertificateState, which
                // handles either the Certificate or, for a resumed session, the server's Finished.
                context.setHandler(new ServerCertificateState(context));
                break;

            case SESSION_TICKET:
                // fatal, protocol version
                pendingAlert = new Alert(Alert.LEVEL_FATAL, 70);
                context.sendAlert(pendingAlert);
                break;

            default:
                // fatal, unexpected message
                pendingAlert = new Alert(Alert.LEVEL_FATAL, 10);
                context.sendAlert(pendingAlert);
                break;
        }
    }

    /**
     * Resumes only when the server's session id equals the client's and is not empty. It returns
     * false for a new session or for an unsupported suite, in which case the caller's own
     * isSupported check also fails and sends a handshake failure. An unknown suite throws
     * NoSuchAlgorithmException to the caller.
     */
    private boolean tryResume(ServerHello hello)
    throws IOException, NoSuchAlgorithmException,
            CertificateValidationException {

        SessionId clientId = context.getSessionId();
        SessionId hid = hello.getSessionId();
        TlsSession session;
        SecurityParameters security;

        if (hid.equals(clientId) && hid.isEmpty() == false) {
            session = context.getSessionState();
            KeyBlock kblock = session.getKeyBlock();

            security = AlgorithmId.findSuite(hello.getCipherSuite());
            if( !isSupported(security) ) return false;

            /*
                key exchange kind 1 needs no check of the
                stored certificates
            */
            if( security.getKeyExchangeKind() != KeyMaterialSource.KIND_ANON ) {
                // The certificates stored with the session are validated again against the suite
                // name. A failure sends a fatal alert and rethrows, as ServerCertificateState
                // does.
                CertificateKeyStore keystore = context.getKeyStore();
                try {
                    keystore.validate(session.getCertificates(),
                                        security.getName());
                } catch (CertificateValidationException e) {
                    try {
                        // fatal, bad certificate
                        context.sendAlert(2, 42);
                    } catch (IOException debug) {
                        DebugLog.logTerminalException(debug);
                    }
                    throw e;
                }
            }
            context.setCipherSuite(security);

            // No key exchange takes place: the stored master secret is reused and the key block is
            // derived from it.
            context.setMasterSecret(kblock.getMasterSecret());
            context.createKeyBlock();

            return true;
        }
        return false;
    }

    // unless flag 1 is set, the suite must be one of the supported suites
    private boolean isSupported(SecurityParameters security) {
        if( context.getFlags()[1] )
            return true;
        // Without flag 1, an empty supported list rejects every suite.
        SecurityParameters[] sp = context.getSupportedSuites();
        for( int i = 0; i < sp.length; i++ ) {
            if( sp[i].equals(security) )
                return true;
        }
        return false;
    }
}
