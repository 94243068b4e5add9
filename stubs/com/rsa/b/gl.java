// Stand-in for the crypto library class com.rsa.b.gl (a secret key); only what this project calls.
package com.rsa.b;

public class gl {
    private final String algorithm;
    byte[] data;

    gl(String algorithm) {
        this.algorithm = algorithm;
    }

    public static gl a(String algorithm, String device) throws i {
        return new gl(algorithm);
    }

    /** Sets the key bytes. */
    public void a(byte[] bytes, int offset, int length) throws d {
        data = new byte[length];
        System.arraycopy(bytes, offset, data, 0, length);
    }

    /** Clears the key bytes. */
    public void j() {
        if (data != null)
            java.util.Arrays.fill(data, (byte) 0);
    }

    String algorithm() {
        return algorithm;
    }
}
