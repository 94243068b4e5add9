/*
 * Holds the shared algorithm names and key-exchange kind codes that the suite definitions, the
 * provider probe and SSLContext compare against.
 */
package com.zalmerix.c.keyblock;

public interface KeyMaterialSource {

      public static final boolean BOOL_TRUE = true;
      public static final boolean BOOL_FALSE = false;

     // algorithm names
    public static final String NULL_CIPHER_NAME = "NullCipher";

    /**
     * Suites store RSA_NAME as their key-exchange name, while probeProviders looks RSA up through
     * RSA_KEY_NAME, which has the same value.
     */
    public static final String RSA_NAME = "RSA";

    public static final String DES_NAME = "DES";

    public static final String DESEDE_NAME = "DESede";

    public static final String RC4_NAME = "RC4";

    // key exchange kinds.
    public static final int KIND_NULL = 0,
     // anonymous ciphers, no certificate.
                            KIND_ANON = 1,

                            KIND_DSA = 2,

                            KIND_DSA_EXPORT = 3,

                            KIND_DSA_EXPORT1024 = 4,

                            KIND_ECDSA = 5,

// used for NON EXPORT RSA.

                            KIND_RSA_ALT = 6,

// used for EXPORT RSA, 512 bit modulus or smaller.

                            KIND_RSA_EXPORT512 = 7,

// used for EXPORT RSA, 1024 bit modulus or smaller.

                            KIND_RSA_EXPORT1024 = 8;

    /**
     * DH_NAME and ECDH_NAME are probed as key agreements, and DSA_NAME, RSA_KEY_NAME and
     * ECDSA_NAME as signatures. ANON_NAME is never probed and only labels the anonymous suites.
     */
    public static final String
                            DH_NAME = "DiffieHellman",
                            ECDH_NAME = "ECDH",
                            ANON_NAME = "Anonymous",
                            DSA_NAME = "DSA",
                            RSA_KEY_NAME = "RSA",
                            ECDSA_NAME = "ECDSA";

    /**
     * SHA_NAME and MD5_NAME are probed as digests and the two HMAC names as MACs. NULL_MAC_NAME is
     * used by the default SecurityParameters.
     */
    public static final String
                            SHA_NAME = "SHA",
                            MD5_NAME = "MD5",
                            NULL_MAC_NAME = "NullMac",
                            HMAC_SHA1_NAME = "HmacSHA1",
                            HMAC_MD5_NAME = "HmacMD5",
                            SSL3_MAC_SHA_NAME = "SSL3MAC_SHA",
                            SSL3_MAC_MD5_NAME = "SSL3MAC_MD5";

}
