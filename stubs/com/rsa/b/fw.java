// Stand-in for the crypto library class com.rsa.b.fw (a message digest); only what this project
// calls. The work is done by the JDK's MessageDigest.
package com.rsa.b;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class fw extends co {
    private MessageDigest md;
    private final String name;

    private fw(MessageDigest md, String name) {
        this.md = md;
        this.name = name;
    }

    /** Digest "MD5" or "SHA1"; the second argument names the device and is not used. */
    public static fw a(String algorithm, String device) throws e, i {
        try {
            return new fw(MessageDigest.getInstance(algorithm.equals("SHA1") ? "SHA-1" : algorithm), algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new i(algorithm);
        }
    }

    /** Starts a new digest. */
    public void g() {
        md.reset();
    }

    public void a(byte[] data, int offset, int length) throws f {
        md.update(data, offset, length);
    }

    /** Ends the digest and returns it. */
    public byte[] h() throws f {
        return md.digest();
    }

    public int e() {
        return md.getDigestLength();
    }

    public String d() {
        return name;
    }

    public Object clone() throws CloneNotSupportedException {
        fw copy = (fw) super.clone();
        copy.md = (MessageDigest) md.clone();
        return copy;
    }
}
