// Stand-in for the crypto library class com.rsa.b.gz (an RSA signature with PKCS#1 block type 1
// padding, over "MD2", "MD5", "SHA1" or no digest); only what this project calls. The work is done
// by the JDK's Signature.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;

public class gz extends co {
    private Signature signature;
    private final String name;

    private gz(Signature signature, String name) {
        this.signature = signature;
        this.name = name;
    }

    /** algorithm is "<digest>/RSA/PKCS1Block01Pad", the digest "NoDigest" for none. */
    public static gz a(String algorithm, String device) throws i, e {
        String digest = algorithm.substring(0, algorithm.indexOf('/'));
        try {
            return new gz(Signature.getInstance((digest.equals("NoDigest") ? "NONE" : digest) + "withRSA"), algorithm);
        } catch (GeneralSecurityException ex) {
            throw new i(algorithm);
        }
    }

    /** Starts signing. */
    public void a(gb key, SecureRandom random) throws d {
        try {
            if (random == null)
                signature.initSign(key.key);
            else
                signature.initSign(key.key, random);
        } catch (GeneralSecurityException ex) {
            throw new d(ex.getMessage());
        }
    }

    /** Starts verifying. */
    public void a(gf key, SecureRandom random) throws d {
        try {
            signature.initVerify(key.key);
        } catch (GeneralSecurityException ex) {
            throw new d(ex.getMessage());
        }
    }

    private void update(byte[] data, int offset, int length) throws f {
        try {
            signature.update(data, offset, length);
        } catch (GeneralSecurityException ex) {
            throw new f(ex.getMessage());
        }
    }

    public void a(byte[] data, int offset, int length) throws f {
        update(data, offset, length);
    }

    public void c(byte[] data, int offset, int length) throws f {
        update(data, offset, length);
    }

    /** Ends signing and returns the signature. */
    public byte[] n() throws f {
        try {
            return signature.sign();
        } catch (GeneralSecurityException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Ends verifying: whether the signature matches. */
    public boolean e(byte[] sig, int offset, int length) throws f {
        try {
            return signature.verify(sig, offset, length);
        } catch (GeneralSecurityException ex) {
            throw new f(ex.getMessage());
        }
    }

    public String d() {
        return name;
    }

    public Object clone() throws CloneNotSupportedException {
        gz copy = (gz) super.clone();
        copy.signature = (Signature) signature.clone();
        return copy;
    }
}
