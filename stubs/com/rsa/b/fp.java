// Stand-in for the crypto library class com.rsa.b.fp (an RSA key pair generator); only what this
// project calls. The work is done by the JDK's KeyPairGenerator.
package com.rsa.b;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class fp {
    private final KeyPairGenerator generator;
    private KeyPair pair;

    private fp(KeyPairGenerator generator) {
        this.generator = generator;
    }

    public static fp a(String algorithm, String device) throws i, e {
        try {
            return new fp(KeyPairGenerator.getInstance(algorithm));
        } catch (GeneralSecurityException ex) {
            throw new i(algorithm);
        }
    }

    /** Sets up generation; sizes holds the modulus size in bits and the public exponent. */
    public void a(Object parameters, int[] sizes, SecureRandom random) throws g {
        try {
            generator.initialize(new RSAKeyGenParameterSpec(sizes[0], BigInteger.valueOf(sizes[1])), random);
        } catch (GeneralSecurityException ex) {
            throw new g(ex.getMessage());
        }
    }

    /** Generates a key pair. */
    public void i() throws f {
        pair = generator.generateKeyPair();
    }

    public gf d() {
        return new gf((RSAPublicKey) pair.getPublic());
    }

    public gb e() {
        return new gb(pair.getPrivate());
    }
}
