package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.cd;
import com.rsa.jsafe.kd;

/**
 * Encapsulates an implementation of Diffie-Hellman key exchange, wrapping the
 * JSAFE toolkit convolutions
 */
class DhKeyExchange {

    kd keyAgreement = null;

    cd keyPairGenerator = null;

    SecureRandomSource randomSource = null;

    byte[] peerKey;

    /** Set up a DiffieHellman key exchange object */
    DhKeyExchange(byte[][] dhParams, byte[] peersPublicKey,
            SecureRandomSource rng) throws SecureIcaException {
        peerKey = peersPublicKey;
        randomSource = rng;
        try {
            // create new key agreement of type DH
            keyAgreement = kd.a("DH", "Java");
            // try setting the key parameters
            keyAgreement.a("DHParametersBER", dhParams);
        } catch (com.rsa.jsafe.a e) {
            throw new SecureIcaException(
                    "Couldn't initialise Diffie-Hellman key exchange", e);
        }
    }

    /** Generate public key for exchange */
    byte[] generatePublicKey() throws SecureIcaException {
        try {
            // try generating a public key using the given random object
            keyPairGenerator = cd.a("DH", "Java");
            keyPairGenerator.a(keyAgreement, randomSource.getRandom());
            return keyPairGenerator.i();
        } catch (com.rsa.jsafe.a e) {
            throw new SecureIcaException("Couldn't generate public key", e);
        }
    }

    /** Use the exchange object state to compute the agreed shared secret */
    byte[] computeSharedSecret() throws SecureIcaException {
        if (randomSource == null) {
            throw new SecureIcaException("RNG failed to construct");
        }

        if (keyAgreement == null) {
            throw new SecureIcaException("Key agreement failed");
        }

        // Retrieve the agreed key and free the objects
        try {
            // The whole peer key is always passed, from offset 0.
            byte[] agreedKey = keyPairGenerator.a(peerKey, 0,
                    peerKey.length);
            keyAgreement.j();
            keyPairGenerator.j();
            return agreedKey;
        } catch (com.rsa.jsafe.f e) {
            throw new SecureIcaException(
                    "Couldn't calculate shared secret", e);
        }
    }
}
