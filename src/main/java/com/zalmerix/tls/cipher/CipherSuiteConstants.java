/*
 * Gives shared string and integer names for ciphers, key exchange types, authentication algorithms
 * and MACs; CipherSuite and CipherSuiteRegistry implement this interface to use them without
 * qualification.
 */
package com.zalmerix.tls.cipher;

public interface CipherSuiteConstants
{

    public static final boolean TRUE_VALUE = true;
    public static final boolean FALSE_VALUE = false;
    /**
     * Matches the cipher and MAC names that the no-arg CipherSuite constructor stores.
     */
    public static final String NULL_CIPHER = "NullCipher";
    public static final String KEY_RSA = "RSA";
    public static final String DES = "DES";
    public static final String DESEDE = "DESede";
    public static final String RC4 = "RC4";
    /**
     * Key exchange type codes; each suite constant in CipherSuite uses 6, which CertificateManager
     * checks before it requires key usage flag 2 on the leaf.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final String DIFFIE_HELLMAN = "DiffieHellman";
    public static final String ECDH = "ECDH";
    /**
     * Compared case-insensitively with a suite's auth algorithm in SslContext.updateCipherSuites
     * to exclude anonymous suites.
     */
    public static final String ANONYMOUS = "Anonymous";
    public static final String DSA = "DSA";
    public static final String RSA_ALGORITHM = "RSA";
    public static final String ECDSA = "ECDSA";
    public static final String SHA = "SHA";
    public static final String MD5 = "MD5";
    public static final String NULL_MAC = "NullMac";
    public static final String HMAC_SHA1 = "HmacSHA1";
    public static final String HMAC_MD5 = "HmacMD5";
    public static final String SSL3_MAC_SHA = "SSL3MAC_SHA";
    public static final String SSL3_MAC_MD5 = "SSL3MAC_MD5";

}
