// Stand-in for the crypto library class com.rsa.b.hk (a seeded random generator, "SHA1Random" or
// "MD5Random"); only what this project calls. The numbers come from the JDK's SHA1PRNG, as the
// JDK has no MD5-based generator.
package com.rsa.b;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class hk extends SecureRandom {
    private final SecureRandom source;

    private hk(SecureRandom source) {
        this.source = source;
    }

    public static SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        if (!algorithm.equals("SHA1Random") && !algorithm.equals("MD5Random"))
            throw new NoSuchAlgorithmException(algorithm);
        return new hk(SecureRandom.getInstance("SHA1PRNG"));
    }

    /** Seeds the generator from the system's entropy. */
    public void h() {
        source.setSeed(SecureRandom.getSeed(20));
    }

    /** Draws count bytes to stir the generator, and returns them. */
    public byte[] a(int count) {
        byte[] bytes = new byte[count];
        source.nextBytes(bytes);
        return bytes;
    }

    public void setSeed(byte[] seed) {
        if (source != null)
            source.setSeed(seed);
    }

    public void setSeed(long seed) {
        if (source != null)
            source.setSeed(seed);
    }

    public void nextBytes(byte[] bytes) {
        source.nextBytes(bytes);
    }

    public byte[] generateSeed(int count) {
        return source.generateSeed(count);
    }
}
