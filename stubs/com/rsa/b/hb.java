// Stand-in for the crypto library class com.rsa.b.hb (a symmetric cipher: "RC4",
// "3DES_EDE/CBC/NoPadding", "3DES_EDE/CBC/PKCS5Padding", "DES/CBC/NoPadding"); only what this project calls. The work
// is done by the JDK's Cipher; its state runs on across update calls, as a stream of records needs.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class hb {
    private final Cipher cipher;
    private final String keyAlgorithm;
    private byte[] iv;

    private hb(Cipher cipher, String keyAlgorithm) {
        this.cipher = cipher;
        this.keyAlgorithm = keyAlgorithm;
    }

    public static hb a(String transformation, String device) throws i, e {
        String keyAlgorithm = transformation.startsWith("3DES_EDE") ? "DESede" : transformation.split("/")[0];
        try {
            return new hb(Cipher.getInstance(transformation.replace("3DES_EDE", "DESede")), keyAlgorithm);
        } catch (GeneralSecurityException ex) {
            throw new i(transformation);
        }
    }

    /** Block size in bytes. */
    public int i() {
        return cipher.getBlockSize();
    }

    /** Name of the key algorithm. */
    public String d() {
        return keyAlgorithm;
    }

    /** A new, empty key for this cipher. */
    public gl k() {
        return new gl(keyAlgorithm);
    }

    /** Sets the initialization vector used by the next init. */
    public void b(byte[] bytes, int offset, int length) throws g {
        iv = new byte[length];
        System.arraycopy(bytes, offset, iv, 0, length);
    }

    private void init(int mode, gl key) throws d, g {
        try {
            SecretKeySpec spec = new SecretKeySpec(key.data, keyAlgorithm);
            if (iv == null)
                cipher.init(mode, spec);
            else
                cipher.init(mode, spec, new IvParameterSpec(iv));
        } catch (InvalidKeyException | IllegalArgumentException ex) {
            throw new d(ex.getMessage());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new g(ex.getMessage());
        }
    }

    /** Starts encrypting. */
    public void a(gl key) throws d, f {
        try {
            init(Cipher.ENCRYPT_MODE, key);
        } catch (g ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Starts decrypting. */
    public void b(gl key) throws d, f {
        try {
            init(Cipher.DECRYPT_MODE, key);
        } catch (g ex) {
            throw new f(ex.getMessage());
        }
    }

    public void a(gl key, SecureRandom random) throws d, f, g {
        init(Cipher.ENCRYPT_MODE, key);
    }

    public void b(gl key, SecureRandom random) throws d, f, g {
        init(Cipher.DECRYPT_MODE, key);
    }

    private byte[] update(byte[] in, int offset, int length) throws f {
        try {
            byte[] out = cipher.update(in, offset, length);
            return out == null ? new byte[0] : out;
        } catch (IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Encrypts the next part. */
    public byte[] d(byte[] in, int offset, int length) throws f, g {
        return update(in, offset, length);
    }

    /** Decrypts the next part. */
    public byte[] e(byte[] in, int offset, int length) throws f, g {
        return update(in, offset, length);
    }

    /** Room the output of length more input bytes needs. */
    public int a(int length) {
        return cipher.getOutputSize(length);
    }

    private int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws f {
        try {
            return cipher.update(in, offset, length, out, outOffset);
        } catch (GeneralSecurityException | IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    public int a(byte[] in, int offset, int length, byte[] out, int outOffset) throws f, g {
        return update(in, offset, length, out, outOffset);
    }

    public int b(byte[] in, int offset, int length, byte[] out, int outOffset) throws f, g {
        return update(in, offset, length, out, outOffset);
    }

    private int finish(byte[] out, int outOffset) throws b, f, h {
        try {
            return cipher.doFinal(out, outOffset);
        } catch (BadPaddingException ex) {
            throw new b(ex.getMessage());
        } catch (IllegalBlockSizeException ex) {
            throw new h(ex.getMessage());
        } catch (GeneralSecurityException | IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Ends encrypting into out. */
    public int b(byte[] out, int outOffset) throws b, f, h {
        return finish(out, outOffset);
    }

    /** Ends decrypting into out. */
    public int c(byte[] out, int outOffset) throws b, f, h {
        return finish(out, outOffset);
    }

    /** Ends decrypting. */
    public byte[] u() throws b, f, h {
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
}
