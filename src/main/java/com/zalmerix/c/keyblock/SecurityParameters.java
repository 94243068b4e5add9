/*
 * Describes one cipher suite as values fixed at construction and read through getters. Suites are
 * created as CipherSuites constants, selected by AlgorithmId and compared by name.
 */
package com.zalmerix.c.keyblock;

import java.io.Serializable;

public class SecurityParameters implements Serializable, Cloneable, KeyMaterialSource {

    private String name;
    private int id;
    private boolean exportable;
    private String cipherName;
    private String macName;
    private int keyExchangeKind;
    private String keyExchangeName;
    private int keySize;
    private int ivSize;

    public int getIvSize() {
        return ivSize;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
    public boolean isExportable() {
        return exportable;
    }

    public String getCipherName() {
        return cipherName;
    }

    public String getMacName() {
        return macName;
    }

    public int getKeyExchangeKind() {
        return keyExchangeKind;
    }

    public String getKeyExchangeName() {
        return keyExchangeName;
    }

    /**
     * Package-private, so only code in this package, such as the CipherSuites constants, can
     * define a suite. The arguments are stored unchanged.
     */
    SecurityParameters(String name, int keyExchangeKind,
                       String cipherName, String macName, String keyExchangeName,
                       int id, int keySize, int ivSize, boolean isExportable) {
        this.name = name;
        this.keyExchangeKind = keyExchangeKind;
        this.cipherName = cipherName;
        this.macName = macName;
        this.keyExchangeName = keyExchangeName;
        this.id = id;
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.exportable = isExportable;
    }

    /**
     * Describes TLS_NULL_WITH_NULL_NULL. keyExchangeName is left null, and keySize and ivSize stay
     * 0.
     */
    public SecurityParameters() {
        this.name = "TLS_NULL_WITH_NULL_NULL";
        this.keyExchangeKind = KeyMaterialSource.KIND_NULL;
        this.cipherName = KeyMaterialSource.NULL_CIPHER_NAME;
        this.macName = KeyMaterialSource.NULL_MAC_NAME;
        this.id = 0;
        this.exportable = true;
    }

    /**
     * Two suites are equal when their names are equal: the SecurityParameters case re-enters with
     * the other suite's name and lands in the String case. SSLContext.removeSuite relies on that
     * String case. A null name on the other side matches nothing.
     */
    public boolean equals(Object object) {
        if (object instanceof SecurityParameters) {
            return this.equals(((SecurityParameters)object).name);
        } else if (object instanceof String) {
            return this.name.equals((String)object);
        } else {
            return false;
        }
    }

    public String toString() {
        return name;
    }

}
