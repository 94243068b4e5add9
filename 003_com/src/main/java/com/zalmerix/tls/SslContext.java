/*
 * Holds the settings used to create SSL connections: the ordered list of enabled cipher suites,
 * the certificate manager, an optional session cache, the protocol version, the export restriction
 * flag, and a SecureRandom shared by all contexts. Changing the certificate manager or the export
 * flag rebuilds the enabled list from CipherSuiteRegistry, which discards earlier choices made
 * through setCipherSuites, enableCipherSuite or disableCipherSuite. createConnection gives
 * SslConnection a copy of the list together with the other settings.
 */
package com.zalmerix.tls;

import com.zalmerix.tls.cipher.CipherSuite;
import com.zalmerix.tls.cipher.CipherSuiteRegistry;
import com.zalmerix.tls.protocol.ProtocolVersion;
import com.zalmerix.tls.protocol.SslConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

public class SslContext
    implements Serializable, Cloneable
{

    /**
     * Static and shared by every context; created lazily under the class lock in getSecureRandom.
     */
    private static SecureRandom secureRandom;
    private SessionCache sessionCache;
    /**
     * Ordered list of CipherSuite objects; position 0 is the first choice.
     */
    private Vector enabledCipherSuites;
    private CertificateManager certificateManager;
    private ProtocolVersion protocolVersion;
    private boolean exportRestricted;

    public SslContext()
    {
        sessionCache = null;
        enabledCipherSuites = new Vector();
        certificateManager = new CertificateManager();
        protocolVersion = ProtocolVersion.DEFAULT;
        exportRestricted = false;
        updateCipherSuites();
    }

    public void setCertificateManager(CertificateManager certificatemanager)
    {
        certificateManager = certificatemanager;
        updateCipherSuites();
    }

    public CertificateManager getCertificateManager()
    {
        return certificateManager;
    }

    public void updateCipherSuites()
    {
        // Re-running initialize re-probes the providers, so the list reflects the algorithms
        // available at this moment.
        CipherSuiteRegistry.initialize();
        CipherSuite acipher[] = CipherSuiteRegistry.getSuites();
        enabledCipherSuites.removeAllElements();
        // A suite is kept only if its auth algorithm is not "Anonymous", its name has no "NULL",
        // and, when export is restricted, it is exportable.
        for(int i = 0; i < acipher.length; i++)
            if(!acipher[i].getAuthAlgorithm().equalsIgnoreCase("Anonymous") && acipher[i].getName().indexOf("NULL") == -1 && (!exportRestricted || acipher[i].isExportable()))
                enabledCipherSuites.addElement(acipher[i]);

        // If no suite passes, for example with export restriction on while every registered suite
        // is non-exportable, this throws; the field that triggered the rebuild keeps its new
        // value.
        if(enabledCipherSuites.size() == 0)
            throw new IllegalStateException();
        else
            return;
    }

    public void setExportRestricted(boolean flag)
    {
        exportRestricted = flag;
        updateCipherSuites();
    }

    public String[] getEnabledCipherSuites()
    {
        Enumeration enumeration = enabledCipherSuites.elements();
        String as[] = new String[enabledCipherSuites.size()];
        int i = 0;
        while(enumeration.hasMoreElements()) 
        {
            as[i] = ((CipherSuite)enumeration.nextElement()).getName();
            i++;
        }
        return as;
    }

    public static String[] getSupportedCipherSuites()
    {
        return CipherSuiteRegistry.getSuiteNames();
    }

    public String[] setCipherSuites(String as[])
        throws NoSuchAlgorithmException
    {
        enabledCipherSuites.removeAllElements();
        // Going backwards while enableCipherSuite inserts at the front keeps the caller's order:
        // for [A, B], B gives [B] and then A gives [A, B]. An unknown or non-exportable name
        // throws partway and leaves the list partly filled.
        for(int i = as.length - 1; i >= 0; i--)
            enableCipherSuite(as[i]);

        return getEnabledCipherSuites();
    }

    public String[] enableCipherSuite(String s)
        throws NoSuchAlgorithmException
    {
        // Removes any earlier copy first, so the insert below moves the suite to the top instead
        // of adding it twice.
        disableCipherSuite(s);
        CipherSuite cipher = CipherSuiteRegistry.getSuiteByName(s);
        if(exportRestricted && !cipher.isExportable())
        {
            throw new NoSuchAlgorithmException("Export Restriction");
        } else
        {
            enabledCipherSuites.insertElementAt(cipher, 0);
            return getEnabledCipherSuites();
        }
    }

    public String[] disableCipherSuite(String s)
        throws NoSuchAlgorithmException
    {
        CipherSuite cipher = CipherSuiteRegistry.getSuiteByName(s);
        // The loop stops while one suite remains, so the last enabled suite can't be disabled;
        // matching uses CipherSuite.equals, which compares names.
        for(; enabledCipherSuites.size() > 1 && enabledCipherSuites.contains(cipher); enabledCipherSuites.removeElement(cipher));
        return getEnabledCipherSuites();
    }

    public static synchronized SecureRandom getSecureRandom()
    {
        if(secureRandom == null)
            secureRandom = new SecureRandom();
        return secureRandom;
    }

    public static synchronized void setSecureRandom(SecureRandom securerandom)
    {
        secureRandom = securerandom;
    }

    public synchronized SessionCache getSessionCache()
    {
        return sessionCache;
    }

    public synchronized void setSessionCache(SessionCache sessioncache)
    {
        sessionCache = sessioncache;
    }

    public String getProtocolVersionName()
    {
        return protocolVersion.toString();
    }

    public void setProtocolVersion(String s)
        throws IllegalArgumentException
    {
        protocolVersion = new ProtocolVersion(s);
    }

    public SslConnection createConnection(InputStream inputstream, OutputStream outputstream, Serializable serializable)
        throws NoSuchAlgorithmException
    {
        // Vector.clone is a shallow copy, so later changes to this context's list don't reach a
        // connection already created.
        Vector vector = (Vector)enabledCipherSuites.clone();
        return new SslConnection(inputstream, outputstream, serializable, sessionCache, protocolVersion, vector, certificateManager, exportRestricted);
    }

}
