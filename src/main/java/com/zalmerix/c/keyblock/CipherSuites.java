/*
 * Defines every cipher suite the package knows as a shared constant. Each is built from a name,
 * key-exchange kind, cipher, MAC, key-exchange name, id, key size, IV size and export flag.
 * AlgorithmId.buildSuiteTable picks the ones whose algorithms were probed, in its own order, and
 * its lookups search by the id and name given here. NULL_SUITE is not part of that selection.
 */
package com.zalmerix.c.keyblock;

/**
 * Extends KeyMaterialSource so the algorithm-name and kind constants used below resolve
 * unqualified. AlgorithmId implements this interface to reach the suite constants the same way.
 */
public interface CipherSuites extends KeyMaterialSource {

    /**
     * Built by the no-argument constructor: id 0, NullCipher, NullMac, kind KIND_NULL and
     * exportable, with no key-exchange name and zero key and IV sizes.
     */
    public static final SecurityParameters
            NULL_SUITE = new SecurityParameters();

    /**
     * Id 1; with NullCipher, keySize and ivSize are 0, and it is flagged exportable.
     * buildSuiteTable lists it whenever an RSA cipher is present, but SSLContext.refreshSuites
     * skips it because its name contains NULL.
     */
    public static final SecurityParameters
            RSA_NULL_MD5 = new SecurityParameters("TLS_RSA_WITH_NULL_MD5",
                                                  KIND_RSA_ALT,
                                                  NULL_CIPHER_NAME,
                                                  MD5_NAME,
                                                  RSA_NAME,
                                                  0x01,
                                                  0,
                                                  0,
                                                  true);

    /**
     * Same as RSA_NULL_MD5 but with the SHA MAC and id 2. It directly follows RSA_NULL_MD5 in the
     * table.
     */
    public static final SecurityParameters
            RSA_NULL_SHA = new SecurityParameters("TLS_RSA_WITH_NULL_SHA",
                                                  KIND_RSA_ALT,
                                                  NULL_CIPHER_NAME,
                                                  SHA_NAME,
                                                  RSA_NAME,
                                                  0x02,
                                                  0,
                                                  0,
                                                  true);

    /**
     * Id 4, keySize 16 and ivSize 16, not exportable. It is added when RC4 and an RSA cipher are
     * available, just ahead of RSA_RC4_128_SHA.
     */
    public static final SecurityParameters
            RSA_RC4_128_MD5 = new SecurityParameters("TLS_RSA_WITH_RC4_128_MD5",
                                                     KIND_RSA_ALT,
                                                     RC4_NAME,
                                                     MD5_NAME,
                                                     RSA_NAME,
                                                     0x04,
                                                     16,
                                                     16,
                                                     false);

    /**
     * Id 5. It differs from RSA_RC4_128_MD5 only in the MAC and keeps the same 16-byte key and IV
     * sizes.
     */
    public static final SecurityParameters
            RSA_RC4_128_SHA = new SecurityParameters("TLS_RSA_WITH_RC4_128_SHA",
                                                     KIND_RSA_ALT,
                                                     RC4_NAME,
                                                     SHA_NAME,
                                                     RSA_NAME,
                                                     0x05,
                                                     16,
                                                     16,
                                                     false);


    /**
     * Id 9 with 8-byte key and IV sizes. It needs DES and an RSA cipher and comes after every RC4
     * 128 suite in the table.
     */
    public static final SecurityParameters
            RSA_DES_CBC_SHA = new SecurityParameters("TLS_RSA_WITH_DES_CBC_SHA",
                                                     KIND_RSA_ALT,
                                                     DES_NAME,
                                                     SHA_NAME,
                                                     RSA_NAME,
                                                     0x09,8,8,
                                                     false);



    /**
     * Id 0x0a (10), keySize and ivSize both 24. It is the first RSA suite in the table when DESede
     * probes successfully, since buildSuiteTable starts with the 3DES group.
     */
    public static final SecurityParameters
            RSA_3DES_EDE_CBC_SHA = new SecurityParameters("TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                                                          KIND_RSA_ALT,
                                                          DESEDE_NAME,
                                                          SHA_NAME,
                                                          RSA_NAME,
                                                          0x0a,24,24,
                                                          false);

    /**
     * Id 3, kind KIND_RSA_EXPORT512, keySize 5 against ivSize 16. Besides RC4 and an RSA cipher it
     * needs RSA signatures. SSLContext enables it only with a 512-bit export key pair or an RSA
     * certificate modulus of at most 512 bits.
     */
    public static final SecurityParameters
            RSA_EXPORT_RC4_40_MD5 = new SecurityParameters("TLS_RSA_EXPORT_WITH_RC4_40_MD5",
                                                           KIND_RSA_EXPORT512,
                                                           RC4_NAME,
                                                           MD5_NAME,
                                                           RSA_NAME,
                                                           0x03,5,16,
                                                           true);


    /**
     * Id 8, DES with keySize 5 and ivSize 8, exportable. It is the last RSA entry the table lists
     * before the NULL-cipher suites.
     */
    public static final SecurityParameters
            RSA_EXPORT_DES40_CBC_SHA = new SecurityParameters("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA",
                                                              KIND_RSA_EXPORT512,
                                                              DES_NAME,
                                                              SHA_NAME,
                                                              RSA_NAME,
                                                              0x08,5,8,
                                                              true);


    /**
     * Id 0x62 (98). Despite the full 8-byte DES sizes it is flagged exportable, and it uses
     * KIND_RSA_EXPORT1024, which SSLContext checks against a 1024-bit modulus limit.
     */
    public static final SecurityParameters
            RSA_EXPORT1024_DES_CBC_SHA = new SecurityParameters("TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA",
                                                                KIND_RSA_EXPORT1024,
                                                                DES_NAME,
                                                                SHA_NAME,
                                                                RSA_NAME,
                                                                0x62,8,8,
                                                                true);

    /**
     * Id 0x64 (100), keySize 7 and ivSize 16. It is placed just after the DES group when RC4, an
     * RSA cipher and RSA signatures are all available.
     */
    public static final SecurityParameters
            RSA_EXPORT1024_RC4_56_SHA = new SecurityParameters("TLS_RSA_EXPORT1024_WITH_RC4_56_SHA",
                                                               KIND_RSA_EXPORT1024,
                                                               RC4_NAME,
                                                               SHA_NAME,
                                                               RSA_NAME,
                                                               0x64,7,16,
                                                               true);



    /**
     * Id 0x12 (18), KIND_DSA, 8-byte sizes, not exportable. It needs DES, Diffie-Hellman and DSA,
     * and SSLContext enables it only when a DSA certificate chain exists.
     */
    public static final SecurityParameters
            DHE_DSS_DES_CBC_SHA = new SecurityParameters("TLS_DHE_DSS_WITH_DES_CBC_SHA",
                                                         KIND_DSA,
                                                         DES_NAME,
                                                         SHA_NAME,
                                                         DSA_NAME,
                                                         0x12,8,8,
                                                         false);


    /**
     * Id 0x13 (19), keySize and ivSize 24. It sits in the leading 3DES group, after the RSA 3DES
     * suite.
     */
    public static final SecurityParameters
            DHE_DSS_3DES_EDE_CBC_SHA = new SecurityParameters("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                                                              KIND_DSA,
                                                              DESEDE_NAME,
                                                              SHA_NAME,
                                                              DSA_NAME,
                                                              0x13,24,24,
                                                              false);

    /**
     * Id 0x66 (102) with 16-byte sizes. It closes the RC4 128 group in the table.
     */
    public static final SecurityParameters
            DHE_DSS_RC4_128_SHA = new SecurityParameters("TLS_DHE_DSS_WITH_RC4_128_SHA",
                                                         KIND_DSA,
                                                         RC4_NAME,
                                                         SHA_NAME,
                                                         DSA_NAME,
                                                         0x66,16,16,
                                                         false);



    /**
     * Id 0x11 (17), KIND_DSA_EXPORT, keySize 5 and ivSize 8. buildSuiteTable includes it on DES
     * and Diffie-Hellman alone.
     */
    public static final SecurityParameters
            DHE_DSS_EXPORT_DES40_CBC_SHA = new SecurityParameters("TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                                                                  KIND_DSA_EXPORT,
                                                                  DES_NAME,
                                                                  SHA_NAME,
                                                                  DSA_NAME,
                                                                  0x11,5,8,
                                                                  true);

    /**
     * Id 0x63 (99), kind KIND_DSA_EXPORT1024. It is flagged exportable although its sizes are the
     * full 8 bytes, and it follows RSA_EXPORT1024_DES_CBC_SHA.
     */
    public static final SecurityParameters
            DHE_DSS_EXPORT1024_DES_CBC_SHA = new SecurityParameters("TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA",
                                                                    KIND_DSA_EXPORT1024,
                                                                    DES_NAME,
                                                                    SHA_NAME,
                                                                    DSA_NAME,
                                                                    0x63,8,8,
                                                                    true);


    /**
     * Id 0x65 (101), keySize 7 and ivSize 16, KIND_DSA_EXPORT1024. It follows
     * RSA_EXPORT1024_RC4_56_SHA when Diffie-Hellman and DSA are present.
     */
    public static final SecurityParameters
            DHE_DSS_EXPORT1024_RC4_56_SHA = new SecurityParameters("TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA",
                                                                   KIND_DSA_EXPORT1024,
                                                                   RC4_NAME,
                                                                   SHA_NAME,
                                                                   DSA_NAME,
                                                                   0x65,7,16,
                                                                   true);



    /**
     * Id 0x18 (24), KIND_ANON with key-exchange name Anonymous, which SSLContext.refreshSuites
     * excludes by default. It stays reachable through SSLContext.setSuites, and
     * filterEnabledSuites enables anonymous suites without any certificate.
     */
    public static final SecurityParameters
            DH_ANON_RC4_128_MD5 = new SecurityParameters("TLS_DH_anon_WITH_RC4_128_MD5",
                                                         KIND_ANON,
                                                         RC4_NAME,
                                                         MD5_NAME,
                                                         ANON_NAME,
                                                         0x18,16,16,
                                                         false);

    /**
     * Id 0x1a (26), 8-byte DES sizes, not exportable. It is listed after the anonymous 3DES and
     * RC4 suites.
     */
    public static final SecurityParameters
            DH_ANON_DES_CBC_SHA = new SecurityParameters("TLS_DH_anon_WITH_DES_CBC_SHA",
                                                         KIND_ANON,
                                                         DES_NAME,
                                                         SHA_NAME,
                                                         ANON_NAME,
                                                         0x1a,8,8,
                                                         false);


    /**
     * Id 0x1b (27). Although it uses 3DES, it comes after every non-anonymous suite because
     * buildSuiteTable adds the anonymous group last.
     */
    public static final SecurityParameters
            DH_ANON_3DES_EDE_CBC_SHA = new SecurityParameters("TLS_DH_anon_WITH_3DES_EDE_CBC_SHA",
                                                              KIND_ANON,
                                                              DESEDE_NAME,
                                                              SHA_NAME,
                                                              ANON_NAME,
                                                              0x1b,24,24,
                                                              false);




    /**
     * Id 0x17 (23), keySize 5 and ivSize 16, exportable. Its kind is still KIND_ANON, with no
     * separate export kind.
     */
    public static final SecurityParameters
            DH_ANON_EXPORT_RC4_40_MD5 = new SecurityParameters("TLS_DH_anon_EXPORT_WITH_RC4_40_MD5",
                                                               KIND_ANON,
                                                               RC4_NAME,
                                                               MD5_NAME,
                                                               ANON_NAME,
                                                               0x17,5,16,
                                                               true);

    /**
     * Id 0x19 (25), keySize 5 and ivSize 8. This is the last entry buildSuiteTable can add.
     */
    public static final SecurityParameters
            DH_ANON_EXPORT_DES40_CBC_SHA = new SecurityParameters("TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                                                                  KIND_ANON,
                                                                  DES_NAME,
                                                                  SHA_NAME,
                                                                  ANON_NAME,
                                                                  0x19,5,8,
                                                                  true);



    /**
     * Id 0x48 (72), KIND_ECDSA, 16-byte sizes. It requires both ECDH key agreement and ECDSA
     * signatures to be probed.
     */
    public static final SecurityParameters
            ECDH_ECDSA_RC4_128_SHA = new SecurityParameters("TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
                                                            KIND_ECDSA,
                                                            RC4_NAME,
                                                            SHA_NAME,
                                                            ECDSA_NAME,
                                                            0x48,16,16,
                                                            false);


    /**
     * Id 0x49 (73). It leads the DES group when ECDH and ECDSA are present.
     */
    public static final SecurityParameters
            ECDH_ECDSA_DES_CBC_SHA = new SecurityParameters("TLS_ECDH_ECDSA_WITH_DES_CBC_SHA",
                                                            KIND_ECDSA,
                                                            DES_NAME,
                                                            SHA_NAME,
                                                            ECDSA_NAME,
                                                            0x49,
                                                            8,8,
                                                            false);


    /**
     * Id 0x4A (74), keySize and ivSize 24. It is the very first suite in the table when DESede,
     * ECDH and ECDSA are all available.
     */
    public static final SecurityParameters
            ECDH_ECDSA_3DES_EDE_CBC_SHA = new SecurityParameters("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
                                                                 KIND_ECDSA,
                                                                 DESEDE_NAME,
                                                                 SHA_NAME,
                                                                 ECDSA_NAME,
                                                                 0x4A,24,24,
                                                                 false);


    /**
     * Id 0xFF84 (65412), keySize 5, ivSize 16. It uses both id bytes, so readSuite decodes it from
     * 0xFF 0x84. It shares KIND_ECDSA with the non-export ECDH suites.
     */
    public static final SecurityParameters
            ECDH_ECDSA_EXPORT_RC4_40_SHA = new SecurityParameters("TLS_ECDH_ECDSA_EXPORT_WITH_RC4_40_SHA",
                                                                  KIND_ECDSA,
                                                                  RC4_NAME,
                                                                  SHA_NAME,
                                                                  ECDSA_NAME,
                                                                  0xFF84,5,16,
                                                                  true);


    /**
     * Id 0xFF85 (65413), keySize 7. buildSuiteTable adds it immediately before
     * ECDH_ECDSA_EXPORT_RC4_40_SHA.
     */
    public static final SecurityParameters
            ECDH_ECDSA_EXPORT_RC4_56_SHA = new SecurityParameters("TLS_ECDH_ECDSA_EXPORT_WITH_RC4_56_SHA",
                                                                  KIND_ECDSA,
                                                                  RC4_NAME,
                                                                  SHA_NAME,
                                                                  ECDSA_NAME,
                                                                  0xFF85,7,16,
                                                                  true);

}
