// Stand-in for the crypto library class com.rsa.b.hb (a symmetric cipher: "RC4",
// "3DES_EDE/CBC/NoPadding", "3DES_EDE/CBC/PKCS5Padding", "DES/CBC/NoPadding",
// "RC5-0x10-32-R/CBC/NoPad"); only what this project calls. The work is done by the JDK's Cipher,
// and for RC5, which the JDK lacks, by Rc5 in CBC mode here; the state runs on across update
// calls, as a stream of records needs. Engines are cloned from a set-up one, each clone then
// started with its own init.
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

public class hb extends co {
    private final Cipher cipher;
    private final String keyAlgorithm;
    private byte[] iv;
    private final int rounds; // RC5 only
    private Rc5 rc5;
    private boolean decrypting;
    private byte[] chain, partial;
    private int partialLength;

    private hb(Cipher cipher, String keyAlgorithm, int rounds) {
        this.cipher = cipher;
        this.keyAlgorithm = keyAlgorithm;
        this.rounds = rounds;
    }

    public static hb a(String transformation, String device) throws i, e {
        String[] rc5 = transformation.split("[-/]");
        if (rc5[0].equals("RC5")) {
            if (rc5.length != 6 || !rc5[2].equals("32") || !rc5[4].equals("CBC"))
                throw new i(transformation);
            return new hb(null, "RC5", Integer.parseInt(rc5[3]));
        }
        String keyAlgorithm = transformation.startsWith("3DES_EDE") ? "DESede" : transformation.split("/")[0];
        try {
            return new hb(Cipher.getInstance(transformation.replace("3DES_EDE", "DESede")), keyAlgorithm, 0);
        } catch (GeneralSecurityException ex) {
            throw new i(transformation);
        }
    }

    /** Block size in bytes. */
    public int i() {
        return rounds > 0 ? 8 : cipher.getBlockSize();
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
        if (rounds > 0) {
            if (key.data == null)
                throw new d("no key");
            if (iv == null || iv.length != 8)
                throw new g("RC5 CBC needs an 8-byte IV");
            rc5 = new Rc5(key.data, rounds);
            decrypting = mode == Cipher.DECRYPT_MODE;
            chain = iv.clone();
            partial = new byte[8];
            partialLength = 0;
            return;
        }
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
        return rounds > 0 ? partialLength + length : cipher.getOutputSize(length);
    }

    private int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws f {
        if (rounds > 0)
            return cbc(in, offset, length, out, outOffset);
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
        if (rounds > 0) {
            if (partialLength != 0)
                throw new h(partialLength + " bytes left over a whole block");
            return 0;
        }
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

    /** RC5 in CBC mode, without padding: whole blocks out, a part block kept for the next call. */
    private int cbc(byte[] in, int offset, int length, byte[] out, int outOffset) throws f {
        if (rc5 == null)
            throw new f("not started");
        int written = 0;
        for (int k = 0; k < length; k++) {
            partial[partialLength++] = in[offset + k];
            if (partialLength < 8)
                continue;
            if (decrypting) {
                byte[] next = partial.clone();
                rc5.decrypt(partial, 0);
                xor(partial, chain);
                chain = next;
            } else {
                xor(partial, chain);
                rc5.encrypt(partial, 0);
                chain = partial.clone();
            }
            System.arraycopy(partial, 0, out, outOffset + written, 8);
            written += 8;
            partialLength = 0;
        }
        return written;
    }

    private static void xor(byte[] block, byte[] with) {
        for (int k = 0; k < 8; k++)
            block[k] ^= with[k];
    }

    /** Clears the key. */
    public void j() {
        if (rc5 != null)
            rc5.clear();
    }
}
