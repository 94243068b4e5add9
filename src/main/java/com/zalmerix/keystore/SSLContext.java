package com.zalmerix.keystore;

import com.zalmerix.asn1.der.CertificateTypeChecker;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.zalmerix.tls.SessionCache;
import com.zalmerix.tls.TlsConnection;
import com.pelvaro.zalmerix.certificate.Certificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An SSLContext is used to pass options to established Connections.
 * 
 */
public class SSLContext implements Serializable, Cloneable {
    
    private SessionStore sessionStore;
    private Vector cipherSuites;
    private Vector enabledSuites;  // suites usable with the available certificates.
    private CertificateKeyStore config;
    private ProtocolVersion version;
    private static SecureRandom random;
    
    /**
     * determines if only exportable suites are allowed.
     */
    private boolean exportOnly = false;

    /**
     * Create a new SSL context, using the default Certificate Key Store
     */
    public SSLContext() {
        this(new CertificateKeyStore());
    }
   
    /**
     * Create a new SSL context, using the specified Certificate Key Store
     */
    public SSLContext(CertificateKeyStore ks) {
        sessionStore = new SessionCache();
        cipherSuites = new Vector();
        enabledSuites = new Vector();

        setConfig(ks);

        sessionStore = new SessionCache();
        version = ProtocolVersions.TLS1_2HI;
    }

    /**
     * Sets the certificate store.
     * Will also reset the list of enabled cipher suites.
     */
    public void setConfig(CertificateKeyStore cks) {
        config = cks;
        refreshSuites();
    }
    
    /**
     * gets the current certificate key store.
     */
    public CertificateKeyStore getConfig() {
        return config;
    }
    
    /**
     * updates the list of cipher suites we can support.
     */
     public void refreshSuites() {
        AlgorithmId.reset();
        SecurityParameters[] allSuites = AlgorithmId.getSuites();

         // add all suites except anonymous, no_encryption, or those not exportable
         // if we're in exportOnly mode
         cipherSuites.removeAllElements();
         for (int i = 0; i < allSuites.length; ++i) {
             if (!allSuites[i].getKeyExchangeName().equalsIgnoreCase("Anonymous") &&
                 allSuites[i].getName().indexOf("NULL") == -1 &&
                 (!exportOnly || allSuites[i].isExportable())) {
                 cipherSuites.addElement(allSuites[i]);
             }
         }
         if (cipherSuites.size() == 0) {
             throw new IllegalStateException("Not enough cryptography available to enable a cipher suite!");
         }
         filterEnabledSuites();
    }

    /** returns true if only exportable suites are allowed
     */
    public boolean isExportOnly() {
        return exportOnly;
    }
    
    /**
     * sets whether only exportable suites are allowed
     */
    public void setExportOnly(boolean e) {
        exportOnly = e;
        refreshSuites();
    }

    
    /**
     * recalculate the list of enabled suites, based upon the certificates
     * available.
     */
    private void filterEnabledSuites() {
        /* populate the list of enabled (i.e. usable) suites.
         */
        
        enabledSuites.removeAllElements();
        boolean haveRSA = false, haveDSA = false, haveECDSA = false,
                rsaCanSign = false;
        Certificate[] certs;
        if ((certs = config.getCertificateChain("RSA", 0)) != null) {
            haveRSA = true;
        }
        if (config.getCertificateChain("DSA", 0) != null) {
            haveDSA = true;
        }
        if (config.getCertificateChain("ECDSA", 0) != null) {
            haveECDSA = true;
        }

        if (haveRSA) {
            rsaCanSign = (new CertificateTypeChecker(certs).checkKeyUsage() != 0);
        }

        for (int i = 0; i < cipherSuites.size(); ++i) {
            SecurityParameters checkme = (SecurityParameters)cipherSuites.elementAt(i);
            int kind = checkme.getKeyExchangeKind();
            if (kind == KeyMaterialSource.KIND_DSA && haveDSA) {
                if (checkme.isExportable() || !exportOnly) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_DSA_EXPORT1024 && haveDSA) {
                if (checkme.isExportable() || !exportOnly) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_DSA_EXPORT && haveDSA) {
                if (checkme.isExportable() || !exportOnly) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_ECDSA && haveECDSA) {
                if (checkme.isExportable() || !exportOnly) {
                    enabledSuites.addElement(checkme);
                }

            } else if (kind == KeyMaterialSource.KIND_ANON) {
                if (checkme.isExportable() || !exportOnly) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_RSA_ALT  && haveRSA) {
                if (checkme.isExportable() || !exportOnly || rsaCanSign) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_RSA_EXPORT512 &&
                       haveRSA) {

                int modulusSize = ((RsaPublicKeyImpl)config.getCertificateChain("RSA", 0)[0].getPublicKey()).getModulus().bitLength();
                if ((config.getExportKeyPair(512) != null || modulusSize <= 512)
                    && (checkme.isExportable() || !exportOnly || rsaCanSign)) {
                    enabledSuites.addElement(checkme);
                }
            } else if (kind == KeyMaterialSource.KIND_RSA_EXPORT1024 &&
                       haveRSA) {
                int modulusSize = ((RsaPublicKeyImpl)config.getCertificateChain("RSA", 0)[0].getPublicKey()).getModulus().bitLength();
                if ((config.getExportKeyPair(1024) != null || modulusSize <= 1024)
                    && (checkme.isExportable() || !exportOnly || rsaCanSign)) {
                    enabledSuites.addElement(checkme);
                }
            }
        }
     }
    /**
     * returns the names of the available cipher suites for this
     * SSLContext instance.
     */
    public String[] getSuiteNames() {
        Enumeration en = cipherSuites.elements();
        String[] names = new String[cipherSuites.size()];
        int i = 0;
        while (en.hasMoreElements()) {
            names[i++] = ((SecurityParameters)en.nextElement()).getName();
        }
        return names;
    }
    
     /**
     * returns the names of the enabled cipher suites for this SSLContext
     * instance.  The enabled cipher suites are those listed in
     * getSuiteNames() minus the ones that are not permitted or because the
     * context has an insufficient certificate to support it.
     */
    public String[] getEnabledSuiteNames() {
        Enumeration en = enabledSuites.elements();
        String[] names = new String[enabledSuites.size()];
        int i = 0;
        while (en.hasMoreElements()) {
            names[i++] = ((SecurityParameters)en.nextElement()).getName();
        }
        return names;
    }
    
    /**
     * returns the names of the cipher suites supported by the implementation.
     */
    public static String[] getAllSuiteNames() {
        return AlgorithmId.getSuiteNames();
    }
    
    /**
     * sets the list of SecurityParameters objects for this SSLContext, by
     * name.  Permissable values are determined by getAllSuiteNames().
     * If an unrecognized suite is entered into the list, an IllegalArgumentException
     * exception is thrown, and the list of SecurityParameters objects is not changed.
     *
     * @param list the list of cipher suite names.
     * @return the list of suite names for this SSLContext
     */
    public String[] setSuites(String[] list) throws IllegalArgumentException {
        // first, check that everyone is legal
        Vector newlist = new Vector();
        SecurityParameters temp;
        for (int i = 0;i < list.length; ++i) {
            try {
                temp = AlgorithmId.getSuite(list[i]);
                if (exportOnly && ! temp.isExportable()) {
                    throw new IllegalArgumentException("Export Restriction on suite: " + list[i]);
                }
                newlist.addElement(temp);
            } catch (NoSuchAlgorithmException nsae) {
                throw new IllegalArgumentException(list[i] + " Unsupported.");
            }
         }
         
         cipherSuites.removeAllElements();
         for (int i = 0; i < newlist.size(); ++i) {
             cipherSuites.addElement(newlist.elementAt(i));
         }
         
         filterEnabledSuites();
         return getSuiteNames();

    }
    
    /**
     * adds the given Cipher suite name to the front of the list of this
     * SSLContext.
     * Permissable values are determined by getAllSuiteNames().
     * If an unrecognized suite is entered into the list, the
     * list of SecurityParameters objects is not changed.
     *
     * @param name the cipher suite name.
     * @return the list of suite names for this SSLContext
     */
    public String[] addSuite(String name) {
        try {
            removeSuite(name);
            SecurityParameters temp = AlgorithmId.getSuite(name);
            if (!exportOnly || temp.isExportable()) {
                cipherSuites.insertElementAt(temp, 0);
            }
        } catch (NoSuchAlgorithmException nsae) {
        }
        filterEnabledSuites();
        return getSuiteNames();
    }
    
    /**
     * removes the given cipher suite by name from this SSLContext
     * If an unrecognized suite is entered into the list, or this
     * would remove the last cipher suite in the context,
     * the list of SecurityParameters objects is not changed.
     *
     * @param name the cipher suite name.
     * @return the list of suite names for this SSLContext
     */
    public String[] removeSuite(String name) {
        boolean isLegal = true;
        try {
            AlgorithmId.getSuite(name);
        } catch (NoSuchAlgorithmException nsae) {
            isLegal = false;
        }

        if (cipherSuites.size() == 1) {
            // can't remove the last suite.
            isLegal = false;
        }

        if (isLegal) {
            // iterate over a copy, since the vector is modified in the loop
            SecurityParameters[] temps = new SecurityParameters[cipherSuites.size()];
            cipherSuites.copyInto(temps);
            for (int i = 0; i < cipherSuites.size(); ++i) {
                SecurityParameters temp = temps[i];
                if (temp.equals(name)) {
                    cipherSuites.removeElement(temp);
                }
            }
        }
        filterEnabledSuites();
        return getSuiteNames();
    }
    
    /**
     * Get the static shared SecureRandom instance for this context
     * If not set (via setRandom), this default implementation creates a new
     * SecureRandom instance. 
     */
    public static synchronized SecureRandom getRandom() {
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

    /**
     * Set the static shared SecureRandom instance for this context objects.
     * Setting the random generator is optional. If not set (via setRandom),
     * the implementation creates a new SecureRandom instance.
     */
    public static synchronized void setRandom(SecureRandom r) {
        random = r;
    }

    /**
     * Get instance implementing the SessionStore interface for this context
     * If not set (via setSessionStore), the implementation creates a new
     * SessionCache instance.
     */
    public synchronized SessionStore getSessionStore() {
        return sessionStore;
    }

    /**
     * Set the instance implementing the SessionStore interface to use
     * to maintain SSL Session information.
     * Setting the SessionStore is optional. If not set (via setSessionStore)
     * the implementation creates a SessionCache by default.
     */
    public synchronized void setSessionStore(SessionStore store) {
        sessionStore = store;
    }

    /**
     * Returns the version of the SSL/TLS protocol supported by this
     * SSLContext
     */
     public String getVersionName() {
         return version.toString();
     }

    /**
     * sets the version of the SSL/TLS protocol supported by this
     * SSLContext.  Illegal protocol versions will result in a
     * IllegalArgumentException.
     * @param versionname the protocol version name
     */
     public void setVersion(String versionname) throws IllegalArgumentException {
         version = new ProtocolVersion(versionname);
     }

    /**
     * creates a Connection over the given streams.
     * <br>
     * <b>Important!</b> This connection will inherit the SessionStore from this
     * context.
     * 
     * @param in the input stream of the connection
     * @param out the output stream of the connection
     * @param sessionID - ID of session to try and resume. 
     */
    public Connection createConnection(InputStream in, OutputStream out, Serializable sessionID) {
        Vector clipherSuites = (Vector)cipherSuites.clone();
        Vector enabledSuitesCopy = (Vector)enabledSuites.clone();
        return new TlsConnection(in,
                                 out,
                                 sessionID,
                                 sessionStore,
                                 version,
                                 clipherSuites,
                                 enabledSuitesCopy,
                                 config,
                                 exportOnly);
    }
}
