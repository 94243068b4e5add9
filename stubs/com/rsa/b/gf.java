// Stand-in for the crypto library class com.rsa.b.gf (an RSA public key); only what this project
// calls. The key is the JDK's, read from an X.509 SubjectPublicKeyInfo.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class gf {
    final RSAPublicKey key;

    gf(RSAPublicKey key) {
        this.key = key;
    }

    public static gf a(byte[] data, int offset, String device) throws i {
        try {
            return new gf((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Arrays.copyOfRange(data, offset, data.length))));
        } catch (GeneralSecurityException | ClassCastException ex) {
            throw new i(ex.getMessage());
        }
    }

    /** "RSAPublicKey" gives modulus and exponent, "RSAPublicKeyBER" the encoded key. */
    public byte[][] a(String format) throws i {
        if (format.equals("RSAPublicKeyBER"))
            return new byte[][] { key.getEncoded() };
        if (format.equals("RSAPublicKey"))
            return g();
        throw new i(format);
    }

    /** Modulus and public exponent. */
    public byte[][] g() {
        return new byte[][] { key.getModulus().toByteArray(), key.getPublicExponent().toByteArray() };
    }
}
