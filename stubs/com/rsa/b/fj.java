// Stand-in for the crypto library class com.rsa.b.fj (RSA encryption with PKCS#1 block type 2
// padding); only what this project calls. The work is done by the JDK's Cipher.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class fj {
    private final Cipher cipher;

    private fj(Cipher cipher) {
        this.cipher = cipher;
    }

    public static fj a(String algorithm, String device) throws i, e {
        try {
            return new fj(Cipher.getInstance("RSA/ECB/PKCS1Padding"));
        } catch (GeneralSecurityException ex) {
            throw new i(algorithm);
        }
    }

    /** Starts encrypting with a public key. */
    public void a(gf key, SecureRandom random) throws d, f {
        try {
            if (random == null)
                cipher.init(Cipher.ENCRYPT_MODE, key.key);
            else
                cipher.init(Cipher.ENCRYPT_MODE, key.key, random);
        } catch (InvalidKeyException ex) {
            throw new d(ex.getMessage());
        }
    }

    /** Starts decrypting with a private key. */
    public void a(gb key) throws d, f {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key.key);
        } catch (InvalidKeyException ex) {
            throw new d(ex.getMessage());
        }
    }

    private byte[] update(byte[] in, int offset, int length) throws b, f {
        try {
            byte[] out = cipher.update(in, offset, length);
            return out == null ? new byte[0] : out;
        } catch (IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    public byte[] b(byte[] in, int offset, int length) throws b, f {
        return update(in, offset, length);
    }

    public byte[] c(byte[] in, int offset, int length) throws b, f {
        return update(in, offset, length);
    }

    private byte[] finish() throws b, f, h {
        try {
            return cipher.doFinal();
        } catch (BadPaddingException ex) {
            throw new b(ex.getMessage());
        } catch (IllegalBlockSizeException ex) {
            throw new h(ex.getMessage());
        } catch (IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Ends encrypting. */
    public byte[] x() throws b, f, h {
        return finish();
    }

    /** Ends decrypting. */
    public byte[] A() throws b, f, h {
        return finish();
    }
}
