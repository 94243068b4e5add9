/*
 * Builds the client's CertificateVerify handshake body: it signs handshake data with the private
 * key belonging to the first certificate of the client chain and writes the signature as a 16-bit
 * length vector. The signature scheme is picked from that certificate's public key algorithm. A
 * message can be built from a ClientHandshake for sending or from a stream, and only the first
 * form can be written, since writeBody reads everything from the context.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.zalmerix.security.ssl.Codec;
import com.pelvaro.zalmerix.certificate.Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * CertificateVerify
 *
 * This class is used to send the client verfication data to the server.
 */
class CertificateVerify
extends HandshakeMessage {
    /**
     * Set only by the stream constructor; it stays null for messages built for sending.
     */
    private ByteArrayInputStream stream;
    /**
     * Set only by the sending constructor. writeBody reads the certificate chain, key store and
     * handshake data from it, so it must not be null when writeBody runs.
     */
    private ClientHandshake context;

    CertificateVerify(ClientHandshake context) {
        super();
        this.context = context;
    }

    CertificateVerify(ByteArrayInputStream stream) throws IOException {
        super();
        this.stream = stream;
    }

    ByteArrayInputStream getStream() { return this.stream; }

    /**
     * Signs the handshake data with the private key of the client certificate
     * and writes the signature. Errors are ignored.
     */
    void writeBody() {
        // Index 0 is taken as the client's own certificate: its public key algorithm picks the
        // branch below, and its key store entry supplies the private key. An algorithm other than
        // EC, RSA or DSA leaves the body unwritten and the length unset.
        Certificate[] chain = context.getClientCertificateChain();
        String algorithm = chain[0].getPublicKey().getAlgorithm();

        PrivateKey key = context.getKeyStore().getPrivateKey(chain[0]);

        if (algorithm.equals("EC")) {

            try {
                // EC keys are signed with ECDSA over the handshake hash.
                SignatureAlgorithm signer = SignatureAlgorithm.getInstance("ECDSA");
                signer.initSign(key, SSLContext.getRandom());
                signer.update(context.getHandshakeHash());

                // the signature is written as a vector with a 16-bit length
                byte[] sig;

                ByteArrayOutputStream b = new ByteArrayOutputStream();

                sig = signer.sign();

                Codec.writeVector16(sig, b);

                // setLength gets the full encoded size, including the 2-byte prefix, so a 72-byte
                // signature gives a length of 74. The length is set before the bytes are written.
                byte[] toWrite = b.toByteArray();

                // now that we have the signature, we can write it
                setLength(toWrite.length);
                out.write(toWrite);
            }

            catch (NoSuchAlgorithmException nsae) {
            }

            catch (InvalidKeyException ike) {
            }

            catch (SignatureException se) {
            }

            catch (IOException ioe)	{
            }

        } else if (algorithm.equals("RSA")) {

            try {
                // RSA keys sign context.getVerifyData() instead of the handshake hash that the EC
                // and DSA branches use. The length again covers the prefix, so a 256-byte
                // signature sets 258.
                SignatureAlgorithm signer =  SignatureAlgorithm.getInstance("RSA");
                signer.initSign(key, SSLContext.getRandom());
                signer.update(context.getVerifyData());

                byte[] sig;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                sig = signer.sign();
                Codec.writeVector16(sig, b);
                byte[] toWrite = b.toByteArray();

                setLength(toWrite.length);
                out.write(toWrite);
            }

            catch (NoSuchAlgorithmException nsae) {
            }

            catch (InvalidKeyException ike) {
            }

            catch (SignatureException se) {
            }

            catch (IOException ioe) {
            }

        } else if (algorithm.equals("DSA")) {

            try {
                // DSA keys use the RawDSA scheme over the handshake hash, framed and sized the
                // same way as the other branches.
                SignatureAlgorithm signer =  SignatureAlgorithm.getInstance("RawDSA");
                signer.initSign(key, SSLContext.getRandom());
                signer.update(context.getHandshakeHash());

                byte [] sig;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                sig = signer.sign();
                Codec.writeVector16(sig, b);

                byte [] toWrite = b.toByteArray();

                setLength(toWrite.length);
                out.write(toWrite);
            }

            catch (NoSuchAlgorithmException nsae) {
            }

            catch (InvalidKeyException ike) {
            }

            catch (SignatureException se) {
            }

            catch (IOException ioe) {
            }

        }
    }

    int getHandshakeType() {
        return HandshakeType.CERTIFICATE_VERIFY;
    }
}
