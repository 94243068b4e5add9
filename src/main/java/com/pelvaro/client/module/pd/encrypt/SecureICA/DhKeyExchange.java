package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.b.a;
import com.rsa.b.d;
import com.rsa.jsafe.kx;
import com.rsa.jsafe.ro;

/**
 * Diffie-Hellman key exchange algorithm parameterised by the peers pub key
 *
 */
class DhKeyExchange {
    kx dhKeyGenerator;
    ro keyAgreement;
    SecureRandomSource random;
    byte[] peerPublicKey;

    /**
     * Constructor
     *
     * @param spec      DH parameters in BER form
     * @param publicKey the peer's public key
     * @param random    rng
     * @throws SecureIcaException on initialisation failure
     */
    DhKeyExchange(byte[][] spec, byte[] publicKey, SecureRandomSource random)
            throws SecureIcaException {
        peerPublicKey = publicKey;
        this.random = random;
        try {
            dhKeyGenerator = kx
                    .hef("DH", "Java");
            dhKeyGenerator.jef("DHParametersBER", spec);
        } catch (a e) {
            throw new SecureIcaException("Couldn't initialise Diffie-Hellman key exchange", e);

        }
    }

    /**
     * @return Our public key
     * @throws SecureIcaException on failure
     */
    byte[] generatePublicKey() throws SecureIcaException {
        try {
            keyAgreement = ro
                    .tgd("DH", "Java");
            keyAgreement.vgd(dhKeyGenerator,
                    random.getRandom());
            return keyAgreement.chd();
        } catch (a e) {
            throw new SecureIcaException("Couldn't generate public key", e);
        }
    }

    /**
     * @return The calculated shared secret key, computed from our key pair
     * and the peer's public key.
     * @throws SecureIcaException if something goes wrong
     */
    byte[] computeSharedSecret() throws SecureIcaException {
        if (random == null)
            throw new SecureIcaException("RNG failed to construct");
        if (dhKeyGenerator == null)
            throw new SecureIcaException("Key agreement failed");
        byte[] sharedSecret = null;
        try {

            sharedSecret = keyAgreement
                    .ahd(peerPublicKey, 0,
                            peerPublicKey.length);
            dhKeyGenerator.c();
            keyAgreement.c();
            return sharedSecret;
        } catch (d e) {
            throw new SecureIcaException("Couldn't calculate shared secret", e);
        }
    }
}
