// Stand-in for the crypto library class com.rsa.jsafe.ro (one side of a Diffie-Hellman key
// agreement: its key pair, public value and shared secret); only what this project calls. The
// work is done by the JDK's KeyPairGenerator, KeyFactory and KeyAgreement ("DH").
package com.rsa.jsafe;

import com.rsa.b.d;
import com.rsa.b.f;
import com.rsa.b.g;
import com.rsa.b.i;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class ro {
    private DHParameterSpec spec;
    private KeyPair pair;

    private ro() {
    }

    public static ro tgd(String algorithm, String device) throws i {
        if (!algorithm.equals("DH"))
            throw new i(algorithm);
        return new ro();
    }

    /** Makes a key pair in the group of the agreement's parameters. */
    public void vgd(kx agreement, SecureRandom random) throws g {
        if (agreement.spec == null)
            throw new g("no Diffie-Hellman parameters");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(agreement.spec, random);
            pair = generator.generateKeyPair();
            spec = agreement.spec;
        } catch (Exception ex) {
            throw new g(String.valueOf(ex.getMessage()));
        }
    }

    /** The public value, big-endian, as long as the prime. */
    public byte[] chd() throws f {
        if (pair == null)
            throw new f("no key pair");
        return unsigned(((DHPublicKey) pair.getPublic()).getY(), length());
    }

    /** The shared secret with the peer's public value, big-endian, as long as the prime. */
    public byte[] ahd(byte[] peer, int offset, int length) throws d {
        try {
            byte[] value = new byte[length];
            System.arraycopy(peer, offset, value, 0, length);
            DHPublicKeySpec key = new DHPublicKeySpec(new BigInteger(1, value), spec.getP(), spec.getG());
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(key), true);
            return unsigned(new BigInteger(1, agreement.generateSecret()), length());
        } catch (Exception ex) {
            throw new d(String.valueOf(ex.getMessage()));
        }
    }

    /** Forgets the key pair. */
    public void c() {
        pair = null;
    }

    private int length() {
        return (spec.getP().bitLength() + 7) / 8;
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }
}
