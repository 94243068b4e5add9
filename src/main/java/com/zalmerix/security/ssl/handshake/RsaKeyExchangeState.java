package com.zalmerix.security.ssl.handshake;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.crypto.Cipher;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * RsaKeyExchangeState
 *
 * This class represents the client side handshake state corresponding to
 * sending the client key exchange message.
 */
public final class RsaKeyExchangeState
extends HandshakeState
implements KeyMaterialSource {
    private Object key;
    private Object preMasterSecret;

    /**
     * Constructor to save the public key for later encryption of the
     * pre-master secret.
     *
     * @param context    the ClientHandshake
     * @param key        the Key to use for encrypting the
     *                   pre-master secret
     * @param buff       the premaster_secret
     */
    public RsaKeyExchangeState(ClientHandshake context, Object key,
                               Object buff) {

        super(context);
        this.key = key;
        this.preMasterSecret = buff;
    }

    void handleMessage(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException {

        int id = message.getHandshakeType();

        switch (id) {
            case HELLO_REQUEST:
                break;

            case CERTIFICATE_REQUEST:
                CertificateRequestMessage request = 
                    (CertificateRequestMessage) message;
                context.setCertificateTypes(request.getCertificateTypes());
                context.setAuthorities(request.getAuthorities());
                break;

            case SERVER_HELLO_DONE:

                // if we have a certificate, send it - instead of an alert
                if(context.getCertificateTypes() != null) {
                    CertificateRequestMessage.process(context);

                    byte []ver = context.getRemoteVersion().toBytes();

                    // SSL 3.0 without a certificate chain: warning, no certificate
                    if( context.getClientCertificateChain() == null && ver[0] == 3 && ver[1] == 0 )
                        context.sendAlert(1, 41);
                    else {
                        CertificateMessage certificate = new CertificateMessage(context.getClientCertificateChain());
                        context.sendMessage(certificate);
                    }
                }
                int kxtype = context.getSecurityParameters().getKeyExchangeKind();

                if( kxtype != KIND_RSA_EXPORT512 &&
                    kxtype != KIND_RSA_EXPORT1024 ) {
                    context.sendHandshakeFailure();
                } else {
                    Key k = (Key) key;

                    byte[] buff = (byte[]) preMasterSecret;

                    Cipher rsa = Cipher.getInstance("RSA");

                    rsa.init(1,
                                k,
                                SSLContext.getRandom());

                    byte[] encrypted = rsa.doFinal(buff, 0, buff.length);

                    ClientKeyExchange kx = 
                        new ClientKeyExchange(encrypted, context.getRemoteVersion());
                    context.sendMessage(kx);
                }

                context.sendChangeCipherSpec();
                context.sendMessage(new Finished(context.computeVerifyData(true)));
                context.setHandler(new FinishedState(context));
                break;

            default:
                // fatal, unexpected message
                context.sendAlert(2, 10);
                break;
        }
    }
}
