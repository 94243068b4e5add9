/*
 * Describes one cipher suite: its name, numeric id, key exchange type, bulk cipher, MAC,
 * authentication algorithm, key lengths and export status. No setters exist, so the fields are
 * fixed at construction. The three RSA suite constants are package-visible so CipherSuiteRegistry
 * can choose which of them to register. Two suites are equal when their names are equal.
 */
package com.zalmerix.tls.cipher;

import java.io.Serializable;

public class CipherSuite
    implements Serializable, Cloneable, CipherSuiteConstants
{

    /**
     * The no-arg constructor leaves authAlgorithm null and both key lengths 0.
     */
    public static CipherSuite NULL_SUITE = new CipherSuite();
    /**
     * Arguments in order: name, key exchange type 6, cipher, MAC, auth, id 4, key length 16,
     * export key length 16, not exportable.
     */
    protected static CipherSuite RSA_RC4_128_MD5 = new CipherSuite("TLS_RSA_WITH_RC4_128_MD5", 6, "RC4", "MD5", "RSA", 4, 16, 16, false);
    protected static CipherSuite RSA_RC4_128_SHA = new CipherSuite("TLS_RSA_WITH_RC4_128_SHA", 6, "RC4", "SHA", "RSA", 5, 16, 16, false);
    protected static CipherSuite RSA_3DES_EDE_CBC_SHA = new CipherSuite("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 6, "DESede", "SHA", "RSA", 10, 24, 24, false);
    public static CipherSuite SUPPORTED_SUITES[] = {
        RSA_RC4_128_MD5, RSA_RC4_128_SHA, RSA_3DES_EDE_CBC_SHA
    };
    private String suiteName;
    private int suiteId;
    private boolean exportable;
    private String cipherAlgorithm;
    private String macAlgorithm;
    private int keyExchangeType;
    private String authAlgorithm;
    private int keyLength;
    private int exportKeyLength;

    public int getExportKeyLength()
    {
        return exportKeyLength;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public String getName()
    {
        return suiteName;
    }

    public int getId()
    {
        return suiteId;
    }

    public boolean isExportable()
    {
        return exportable;
    }

    public String getCipherAlgorithm()
    {
        return cipherAlgorithm;
    }

    public String getMacAlgorithm()
    {
        return macAlgorithm;
    }

    public int getKeyExchangeType()
    {
        return keyExchangeType;
    }

    public String getAuthAlgorithm()
    {
        return authAlgorithm;
    }

    /**
     * Package-private, so only this package can define new suites.
     */
    CipherSuite(String name, int exchangeType, String cipher, String mac, String auth, int id, int keyLen, 
            int exportKeyLen, boolean isExportable)
    {
        suiteName = name;
        keyExchangeType = exchangeType;
        cipherAlgorithm = cipher;
        macAlgorithm = mac;
        authAlgorithm = auth;
        suiteId = id;
        keyLength = keyLen;
        exportKeyLength = exportKeyLen;
        exportable = isExportable;
    }

    public CipherSuite()
    {
        suiteName = "TLS_NULL_WITH_NULL_NULL";
        keyExchangeType = 0;
        cipherAlgorithm = "NullCipher";
        macAlgorithm = "NullMac";
        suiteId = 0;
        exportable = true;
    }

    public boolean equals(Object obj)
    {
        if(obj instanceof CipherSuite)
        {
            // Passing the other suite's name reaches the String branch below, so two suites with
            // the same name are equal whatever their other fields; SslContext's Vector.contains
            // and removeElement rely on this.
            return equals(((CipherSuite)obj).suiteName);
        }
        if(obj instanceof String)
            return suiteName.equals((String)obj);
        else
            return false;
    }

    public String toString()
    {
        return suiteName;
    }

}
