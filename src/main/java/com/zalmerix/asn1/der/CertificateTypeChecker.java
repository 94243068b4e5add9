package com.zalmerix.asn1.der;

import com.zalmerix.crl.CrlSource;
import com.pelvaro.zalmerix.certificate.Certificate;

/**
 * Tells whether the server certificate of a chain allows a strong session after an export one
 * (its extended key usage names Netscape step-up or Microsoft server gated cryptography).
 */
public class CertificateTypeChecker {

    /** Netscape step-up: 2.16.840.1.113730.4.1 */
    private static final byte[] STEP_UP = { 0x60, (byte) 0x86, 0x48, 0x01, (byte) 0x86, (byte) 0xf8, 0x42, 0x04, 0x01 };
    /** Microsoft server gated cryptography: 1.3.6.1.4.1.311.10.3.3 */
    private static final byte[] SGC = { 0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x0a, 0x03, 0x03 };

    private Certificate[] chain;

    public CertificateTypeChecker(Certificate[] chain) {
        this.chain = chain;
    }

    /** 1 for a step-up certificate, 2 for a server gated cryptography one, else 0. */
    public int checkKeyUsage() {
        if (chain == null || chain.length == 0 || !(chain[0] instanceof CrlSource))
            return 0;
        byte[] usage = ((CrlSource) chain[0]).fetch("2.5.29.37");
        if (usage == null)
            return 0;
        if (contains(usage, STEP_UP))
            return 1;
        return contains(usage, SGC) ? 2 : 0;
    }

    private static boolean contains(byte[] data, byte[] oid) {
        for (int i = 0; i + oid.length <= data.length; i++) {
            int j = 0;
            while (j < oid.length && data[i + j] == oid[j])
                j++;
            if (j == oid.length)
                return true;
        }
        return false;
    }
}
