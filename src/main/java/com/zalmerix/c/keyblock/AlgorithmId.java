/*
 * Probes the installed crypto providers for digests, MACs, signatures, key agreements and ciphers,
 * then builds a static, ordered table of the cipher suites those algorithms can run. reset clears
 * the availability flags, calls probeProviders to set them and then buildSuiteTable to turn them
 * into suiteTable. The lookup methods search that table by name or by numeric id, and readSuite
 * first decodes an id from a stream. All public methods are static and synchronized on the class,
 * so a reset never interleaves with a lookup. Every lookup except getSuiteNames expects reset to
 * have run at least once.
 */
package com.zalmerix.c.keyblock;

import com.zalmerix.crypto.Cipher;
import com.zalmerix.crypto.KeyAgreementFactory;
import com.zalmerix.crypto.MacAlgorithm;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class AlgorithmId implements KeyMaterialSource, CipherSuites {

    static private final Boolean TRUE_VALUE = new Boolean(true);

    /**
     * Each flag records whether the last probe found a provider for one algorithm. buildSuiteTable
     * reads them, and reset clears them all before probing again.
     */
    private static boolean ecdsaAvailable;

    private static boolean dsaAvailable;

    private static boolean rsaAvailable;

    private static boolean dhAvailable;

    private static boolean ecdhAvailable;

    private static boolean hmacSha1Available;

    private static boolean tripleDesAvailable;

    private static boolean desAvailable;

    private static boolean rsaCipherAvailable;

    private static boolean rc4Available;

    private static boolean hmacMd5Available;



    /**
     * Holds the suites usable with the probed providers, most preferred first. It is null until
     * the first reset and is replaced as a whole on each later one.
     */
    private static SecurityParameters[] suiteTable;

    /**
     * Builds the table on first use, then copies each suite's name in table order, so the result
     * lines up index for index with getSuites.
     */
    public synchronized static String[] getSuiteNames() {
        if (suiteTable == null) {
            reset();
        }
        String[] names = new String[suiteTable.length];
        for (int i = 0; i < names.length; ++i) {
            names[i] = suiteTable[i].getName();
        }
        return names;
    }

    /**
     * Returns the shared table itself, not a copy, and returns null if reset has never run.
     * SSLContext.refreshSuites calls reset just before using it.
     */
    public synchronized static SecurityParameters[] getSuites() {
        return suiteTable;
    }

    /**
     * Scans the table in order and returns the first suite whose id matches. An id that no probed
     * suite carries, including any negative value, ends in NoSuchAlgorithmException.
     */
    public static synchronized SecurityParameters findSuite(int cipherId)
            throws NoSuchAlgorithmException {

        for (int i = 0; i < suiteTable.length; ++i) {
            SecurityParameters cs = suiteTable[i];
            if (cipherId == suiteTable[i].getId()) {
                return suiteTable[i];
            }
        }
        throw new NoSuchAlgorithmException();
    }

    /**
     * Turns getSuite's exception into false, so a name absent from the current table is reported
     * as unsupported instead of thrown.
     */
    public synchronized static boolean isSupported(String suiteName) {
        try {
            SecurityParameters cs = getSuite(suiteName);
            return true;
        } catch (NoSuchAlgorithmException nsae) {
            return false;
        }
    }

    /**
     * Matches names exactly and case-sensitively against the probed table. A suite defined in
     * CipherSuites but left out by buildSuiteTable is therefore reported as missing.
     */
    public synchronized static SecurityParameters getSuite(String suiteName)
            throws NoSuchAlgorithmException {

        for (int i = 0; i < suiteTable.length; ++i) {
            if (suiteTable[i].getName().equals(suiteName)) {
                return suiteTable[i];
            }

        }
        throw new NoSuchAlgorithmException();
    }

    /**
     * Reads the suite id big-endian from the stream and looks it up. For example, the bytes 0x00
     * 0x0a give id 10, the id of RSA_3DES_EDE_CBC_SHA, which is found only if DESede and an RSA
     * cipher were probed.
     */
    public synchronized static SecurityParameters readSuite(InputStream is,
                                                            ProtocolVersion protocolVersion)
            throws IOException, NoSuchAlgorithmException {
        int cipherId;

        // SSL2 cipher ids are three bytes long, the others two.
        if (protocolVersion.equals(ProtocolVersions.SSL2)) {
            // Three reads build a 24-bit id, so 0x00 0x00 0x04 gives 4. If the stream ends, read
            // returns -1, the OR yields a negative id, and findSuite throws because no suite has
            // one.
            cipherId = ((is.read() << 16) |
                        (is.read() << 8) |
                        (is.read()));
        } else {
            cipherId = (is.read() << 8) | is.read();
        }

        return findSuite(cipherId);
    }

    /**
     * Adds suites in groups: non-export suites first, then export suites, then the NULL-cipher
     * suites, then the anonymous ones. Each suite goes in only when the algorithms tested for it
     * were probed. With only RC4, an RSA cipher and RSA signatures available, the table is
     * RSA_RC4_128_MD5, RSA_RC4_128_SHA, RSA_EXPORT1024_RC4_56_SHA, RSA_EXPORT_RC4_40_MD5,
     * RSA_NULL_MD5, RSA_NULL_SHA.
     */
    private static void buildSuiteTable() {

        Vector suites = new Vector();

        if (tripleDesAvailable) {
            if (ecdhAvailable && ecdsaAvailable) {
                suites.addElement(ECDH_ECDSA_3DES_EDE_CBC_SHA);
            }
            
            if (rsaCipherAvailable) {
                suites.addElement(RSA_3DES_EDE_CBC_SHA);
            }

            if (dhAvailable && dsaAvailable) {
                suites.addElement(DHE_DSS_3DES_EDE_CBC_SHA);
            }
        }
        if (rc4Available) {
            if (ecdhAvailable && ecdsaAvailable) {
                suites.addElement(ECDH_ECDSA_RC4_128_SHA);
            }

            if (rsaCipherAvailable) {
                suites.addElement(RSA_RC4_128_MD5);
                suites.addElement(RSA_RC4_128_SHA);
            }

            if (dhAvailable && dsaAvailable) {
                suites.addElement(DHE_DSS_RC4_128_SHA);
            }
        }
        if (desAvailable) {
            if (ecdhAvailable && ecdsaAvailable) {
                suites.addElement(ECDH_ECDSA_DES_CBC_SHA);
            }
            if (rsaCipherAvailable) {
                suites.addElement(RSA_DES_CBC_SHA);
            }
            if (dhAvailable && dsaAvailable) {
                suites.addElement(DHE_DSS_DES_CBC_SHA);
            }
        }
        if (rc4Available) {
            // The RSA export suites also need the RSA signature algorithm, not only the RSA
            // cipher.
            if (rsaCipherAvailable && rsaAvailable) {
                suites.addElement(RSA_EXPORT1024_RC4_56_SHA);
            }
            if (dhAvailable && dsaAvailable) {
                suites.addElement(DHE_DSS_EXPORT1024_RC4_56_SHA);
            }
        }

        if (desAvailable) {
            if (rsaCipherAvailable && rsaAvailable) {
                suites.addElement(RSA_EXPORT1024_DES_CBC_SHA);
            }
            if (dhAvailable && dsaAvailable) {
                suites.addElement(DHE_DSS_EXPORT1024_DES_CBC_SHA);
            }
        }

        if (rc4Available) {
            if (ecdhAvailable && ecdsaAvailable) {
                suites.addElement(ECDH_ECDSA_EXPORT_RC4_56_SHA);
                suites.addElement(ECDH_ECDSA_EXPORT_RC4_40_SHA);
            }
            if (rsaCipherAvailable && rsaAvailable) {
                suites.addElement(RSA_EXPORT_RC4_40_MD5);
            }
        }

        // This suite depends on DES and Diffie-Hellman only.
        if (desAvailable && dhAvailable) {
            suites.addElement(DHE_DSS_EXPORT_DES40_CBC_SHA);
        }

        if (desAvailable && rsaCipherAvailable && rsaAvailable) {
            suites.addElement(RSA_EXPORT_DES40_CBC_SHA);
        }

        // the NULL ciphers.
        if (rsaCipherAvailable) {
            suites.addElement(RSA_NULL_MD5);
            suites.addElement(RSA_NULL_SHA);
        }

        // anonymous suites.
        if (dhAvailable) {
            if (tripleDesAvailable) {
                suites.addElement(DH_ANON_3DES_EDE_CBC_SHA);
            }
            if (rc4Available) {
                suites.addElement(DH_ANON_RC4_128_MD5);
            }
            if (desAvailable) {
                suites.addElement(DH_ANON_DES_CBC_SHA);
            }
        }
        if (dhAvailable) {
            if (rc4Available) {
                suites.addElement(DH_ANON_EXPORT_RC4_40_MD5);
            }
            if (desAvailable) {
                suites.addElement(DH_ANON_EXPORT_DES40_CBC_SHA);
            }
        }

        // An empty Vector gives a zero-length table, which SSLContext.refreshSuites turns into an
        // IllegalStateException.
        suiteTable = new SecurityParameters[suites.size()];
        suites.copyInto(suiteTable);

    }

    /**
     * Sets each availability flag by asking a crypto factory for an instance and treating
     * NoSuchAlgorithmException as absent. The instances themselves are discarded.
     */
    private static synchronized void probeProviders() {
        boolean tryMd5 = false;
        boolean trySha1 = false;
        try {
            Digest.getInstance(SHA_NAME);
            MacAlgorithm.getInstance(HMAC_SHA1_NAME);
            trySha1 = true;
        } catch (NoSuchAlgorithmException nsae) {}
        try {
            Digest.getInstance(MD5_NAME);
            MacAlgorithm.getInstance(HMAC_MD5_NAME);
            tryMd5 = true;
        } catch (NoSuchAlgorithmException nsae) {}

        // bail if we don't have a matching pair.
        if (!(trySha1 || tryMd5) ) {
             return;
        }

        try {
            SignatureAlgorithm.getInstance(ECDSA_NAME);
            ecdsaAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            SignatureAlgorithm.getInstance(DSA_NAME);
            dsaAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}
        try {
            SignatureAlgorithm.getInstance(RSA_KEY_NAME);
            rsaAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            KeyAgreementFactory.getInstance(DH_NAME);
            dhAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            KeyAgreementFactory.getInstance(ECDH_NAME);
            ecdhAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            Cipher.getInstance(DESEDE_NAME);
            tripleDesAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            Cipher.getInstance(DES_NAME);
            desAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}

        try {
            Cipher.getInstance(RC4_NAME);
            rc4Available = true;
        } catch (NoSuchAlgorithmException nsae) {}
        try {
            // RSA is probed twice: as a signature algorithm above for rsaAvailable, and as a
            // cipher here for rsaCipherAvailable. The plain RSA suites need only the latter.
            Cipher.getInstance(RSA_KEY_NAME);
            rsaCipherAvailable = true;
        } catch (NoSuchAlgorithmException nsae) {}
    }


    /**
     * Clears every flag before probing so an algorithm that has disappeared since the last call is
     * not kept. The probe must come before buildSuiteTable because the table is derived from the
     * flags.
     */
    public synchronized static void reset() {

        ecdsaAvailable = false;

        dsaAvailable = false;

        rsaAvailable = false;

        dhAvailable = false;

        ecdhAvailable = false;

        hmacSha1Available = false;

        desAvailable = false;

        tripleDesAvailable = false;

        rc4Available = false;

        hmacMd5Available = false;

        rsaCipherAvailable = false;

        probeProviders();

        buildSuiteTable();

    }
}
