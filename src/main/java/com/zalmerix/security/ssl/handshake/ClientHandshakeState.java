/*
 * Handles server messages after the server certificate has been accepted, up to the client's
 * Finished, and holds the server public key taken from that certificate. A ServerKeyExchange for
 * an RSA export suite is verified and hands control to RsaKeyExchangeState along with the
 * temporary key. Otherwise, ServerHelloDone triggers the client's flight: an optional Certificate,
 * a ClientKeyExchange carrying the pre-master secret encrypted under the server key, an optional
 * CertificateVerify, ChangeCipherSpec and Finished, followed by FinishedState. A
 * CertificateRequest only records its types and authorities in the context for the ServerHelloDone
 * step.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.crypto.PadConstants;
import com.zalmerix.crypto.Cipher;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.tls.ProtocolVersion;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * ClientHandshakeState
 *
 * This class represents the client side handshake state corresponding to
 * sending the client key exchange message.
 */
class ClientHandshakeState
extends HandshakeState
implements KeyMaterialSource, PadConstants {
    /**
     * The public key from the server's first certificate. It is null when ServerCertificateState
     * builds this state only to handle a ServerKeyExchange.
     */
    private PublicKey serverPublicKey;

    ClientHandshakeState(ClientHandshake context, PublicKey key) {
        super(context);
        this.serverPublicKey = key;
    }

    void handleMessage(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException, SignatureException {

        // The key exchange kind of the negotiated suite decides how a ServerKeyExchange is treated
        // and whether ServerHelloDone may use RSA encryption.
        int kxtype = context.getSecurityParameters().getKeyExchangeKind();
        int id = message.getHandshakeType();

        switch (id) {
            case HELLO_REQUEST:
                break;

            case SERVER_KEY_EXCHANGE:
                try {
                    // The DSA kinds and the anonymous kind fall through to the throw below and end
                    // in a handshake failure. Any other kind except the two RSA export kinds is
                    // ignored by the inner break. For example, an RSA export 512 suite passes both
                    // tests and is verified.
                    if (kxtype != KIND_DSA && kxtype != KIND_DSA_EXPORT && kxtype != KIND_DSA_EXPORT1024 && kxtype != KIND_ANON) {
                        if (kxtype != KIND_RSA_EXPORT512 && kxtype != KIND_RSA_EXPORT1024) {
                            break;
                        }
                        RsaKeyExchange keyExchange = (RsaKeyExchange) message;
                        byte[] clientRandom = context.getClientRandom();
                        byte[] serverRandom = context.getServerRandom();
                        byte[] params = keyExchange.getParams();

                        // the signature covers MD5 and SHA hashes of both randoms and the params
                        Digest md5 = Digest.getInstance("MD5");
                        md5.update(clientRandom);
                        md5.update(serverRandom);
                        md5.update(params);
                        Digest sha = Digest.getInstance("SHA");
                        sha.update(clientRandom);
                        sha.update(serverRandom);
                        sha.update(params);

                        // The signature is checked with the server's certificate key over the MD5
                        // digest followed by the SHA digest, in that order. On a mismatch the
                        // alert is sent and the handler stays unchanged.
                        SignatureAlgorithm verifier = SignatureAlgorithm.getInstance("RSA");
                        verifier.initVerify(serverPublicKey);
                        verifier.update(md5.digest());
                        verifier.update(sha.digest());
                        if (!verifier.verify(keyExchange.getSignature())) {
                            // fatal, decrypt error
                            context.sendAlert(2, 51);
                            break;
                        }
                        // The pre-master secret is created and the key block derived now, before
                        // ServerHelloDone arrives. The temporary key is kept so the next state can
                        // encrypt the secret.
                        RsaPublicKeyImpl tempKey = keyExchange.getPublicKey();
                        byte[] preMaster = createPreMasterSecret();
                        context.setHandler(new RsaKeyExchangeState(context, tempKey, preMaster));
                        break;
                    }
                    // Thrown so that the DSA and anonymous kinds share the handshake failure path
                    // of the catch below.
                    throw new NoSuchAlgorithmException();
                } catch (NoSuchAlgorithmException | InvalidKeyException err) {
                    context.sendHandshakeFailure();
                    break;
                }

            case CERTIFICATE_REQUEST:
                CertificateRequestMessage request = 
                    (CertificateRequestMessage) message;
                // A non-null certificate type list later tells ServerHelloDone that a client
                // certificate was requested.
                context.setCertificateTypes(request.getCertificateTypes());
                context.setAuthorities(request.getAuthorities());
                break;

            case SERVER_HELLO_DONE:
                // if we have a certificate, send it - instead of an alert
                if(context.getCertificateTypes() != null) {
                    CertificateRequestMessage.process(context);
                    CertificateMessage certificate = new CertificateMessage(context.getClientCertificateChain());
                    context.sendMessage(certificate);
                }

                try {
                    // ECDSA key exchange cannot use the RSA encryption below, so it goes straight
                    // to the handshake failure path.
                    if (kxtype == KIND_ECDSA)
                        throw new NoSuchAlgorithmException();

                    byte[] buff = createPreMasterSecret();

                    // The 48-byte pre-master secret is encrypted with the server's certificate key
                    // and sent in a ClientKeyExchange framed for the negotiated version.
                    Cipher rsa = Cipher.getInstance("RSA");
                    rsa.init(1,
                                serverPublicKey,
                                SSLContext.getRandom());

                    byte[] encrypted = rsa.doFinal(buff, 0, buff.length);

                    ClientKeyExchange kx =
                        new ClientKeyExchange(encrypted,
                                              context.getRemoteVersion());

                    context.sendMessage(kx);

                    /*
                        if a client certificate was sent,
                        now should be sent a certificate
                        verify message
                    */
                    if(context.getClientCertificateChain() != null) {
                        CertificateVerify verify = new CertificateVerify(context);
                        context.sendMessage(verify);
                    }
                    // ChangeCipherSpec goes out before Finished, and the handler becomes
                    // FinishedState to wait for the server's Finished.
                    context.sendChangeCipherSpec();
                    context.sendMessage(new Finished(context.computeVerifyData(true)));
                    context.setHandler(new FinishedState(context));
                    break;
                } catch (NoSuchAlgorithmException err1) {
                    context.sendHandshakeFailure();
                } catch (InvalidKeyException err2) {
                    context.sendHandshakeFailure();
                }
                break;

            default:
                // fatal, unexpected message
                context.sendAlert(2, 10);
                break;
        }
    }

    /*
        Creates the pre-master secret and derives the master secret
        and the key block from it
    */
    private byte[] createPreMasterSecret()
    throws IOException, NoSuchAlgorithmException, InvalidKeyException {

        // All 48 bytes are filled at random, then the first two are overwritten with the
        // negotiated major and minor version, leaving 46 random bytes.
        byte[] buff = new byte[48];
        SSLContext.getRandom().nextBytes(buff);
        ProtocolVersion vers = context.getRemoteVersion();
        buff[0] = (byte) vers.getMajorVersion();
        buff[1] = (byte) vers.getMinorVersion();

        // The secret must be stored before generateMasterSecret and createKeyBlock run, and in
        // that order, because each step builds on the one before it.
        context.setPreMasterSecret(buff);
        context.generateMasterSecret();
        context.createKeyBlock();

        return buff;
    }
}
