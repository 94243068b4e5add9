package com.zalmerix.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * Key agreement engines. None is offered: the suites of this SDK use RSA key exchange, so the
 * Diffie-Hellman and ECDH suites stay disabled.
 */
public abstract class KeyAgreementFactory {

    protected KeyAgreementFactory() {
    }

    public static KeyAgreementFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(algorithm + " not found.");
    }
}
