package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.ee;

import java.security.NoSuchAlgorithmException;

/** Wrapper for the RSA MD5Random RNG */
final class SecureRandomSource {

    /** The actual random number generator delegated to */
    ee random;

    /** Warm up the RNG */
    SecureRandomSource() throws SecureIcaException {

        try {
            /*
             * Get an MD5Random PRNG, then draw and discard 2000 bytes of
             * random data and zero-fill the buffer to warm it up.
             */
            random = (ee) ee.getInstance("MD5Random", "Java");
            random.e();
            // The 2000 total is only met if dataBlock divides it. For example, 300 would give 6
            // draws, or 1800 bytes.
            int dataBlock = 100;
            int blocks = 2000 / dataBlock;
            byte[] dummyData = new byte[dataBlock];
            for (int i = 0; i < blocks; i++) {
                random.nextBytes(dummyData);
            }
            // Zeroes the local buffer so the drawn bytes do not remain in it.
            for (int i = 0; i < dataBlock; i++) {
                dummyData[i] = (byte)0;
            }
            
        } catch (NoSuchAlgorithmException ex) {
            throw new SecureIcaException("Failed to create JSAFE_SecureRandom",
                    ex);
        }
    }

    ee getRandom() {
        return random;
    }
}
