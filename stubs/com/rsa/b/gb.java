// Stand-in for the crypto library class com.rsa.b.gb (an RSA private key); only what this project
// calls. The key is the JDK's, read from a PKCS#8 PrivateKeyInfo.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

public class gb {
    final PrivateKey key;

    gb(PrivateKey key) {
        this.key = key;
    }

    public static gb a(byte[] data, int offset, String device) throws i {
        try {
            return new gb(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Arrays.copyOfRange(data, offset, data.length))));
        } catch (GeneralSecurityException ex) {
            throw new i(ex.getMessage());
        }
    }

    /** "RSAPrivateKeyBER" gives the encoded key. */
    public byte[][] a(String format) throws i {
        if (!format.equals("RSAPrivateKeyBER"))
            throw new i(format);
        return new byte[][] { key.getEncoded() };
    }
}
