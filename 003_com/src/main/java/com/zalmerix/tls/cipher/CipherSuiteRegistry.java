/*
 * Keeps the static list of cipher suites that the installed crypto providers can run. initialize
 * clears the capability flags, probes the providers by asking for each algorithm, and rebuilds the
 * suite array from the result. Lookups by name or id scan that array. getSuiteNames initializes on
 * first use, but getSuites, getSuiteById and getSuiteByName expect initialize to have run. All
 * public methods synchronize on the class, so a rebuild can't interleave with a lookup.
 */
package com.zalmerix.tls.cipher;

import com.zalmerix.crypto.Cipher;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.MacAlgorithm;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.zalmerix.tls.protocol.ProtocolVersion;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class CipherSuiteRegistry
    implements CipherSuiteConstants
{

    private static final Boolean BOXED_TRUE = new Boolean(true);
    private static boolean rsaSupported;
    private static boolean tripleDesEdeSupported;
    private static boolean rsaCipherSupported;
    private static boolean desSupported;
    private static boolean rc4Supported;
    private static boolean exportCipherSupported;
    private static boolean nullCipherSupported;
    /**
     * Null until initialize runs; getSuites returns this array itself, not a copy.
     */
    private static CipherSuite suites[];

    public static synchronized String[] getSuiteNames()
    {
        if(suites == null)
            initialize();
        String as[] = new String[suites.length];
        for(int i = 0; i < as.length; i++)
            as[i] = suites[i].getName();

        return as;
    }

    public static synchronized CipherSuite[] getSuites()
    {
        return suites;
    }

    /**
     * Linear scan by numeric id; e.g. id 10 finds TLS_RSA_WITH_3DES_EDE_CBC_SHA only if
     * buildSuiteList registered it, and otherwise NoSuchAlgorithmException is thrown.
     */
    public static synchronized CipherSuite getSuiteById(int i)
        throws NoSuchAlgorithmException
    {
        for(int j = 0; j < suites.length; j++)
        {
            CipherSuite ciphersuite = suites[j];
            if(i == suites[j].getId())
                return suites[j];
        }

        throw new NoSuchAlgorithmException();
    }

    /**
     * Turns the lookup exception into false, so callers can test a name without a try block.
     */
    public static synchronized boolean isSupported(String s)
    {
        try
        {
            getSuiteByName(s);
            return true;
        }
        catch(NoSuchAlgorithmException e)
        {
            return false;
        }
    }

    public static synchronized CipherSuite getSuiteByName(String s)
        throws NoSuchAlgorithmException
    {
        for(int i = 0; i < suites.length; i++)
            if(suites[i].getName().equals(s))
                return suites[i];

        throw new NoSuchAlgorithmException();
    }

    public static synchronized CipherSuite readSuite(InputStream inputstream, ProtocolVersion protocolversion)
        throws IOException, NoSuchAlgorithmException
    {
        int i;
        // SSL2 encodes suite ids in three bytes, later protocols in two
        if(protocolversion.equals(ProtocolVersion.SSL2))
            i = inputstream.read() << 16 | inputstream.read() << 8 | inputstream.read();
        else
            i = inputstream.read() << 8 | inputstream.read();
        // Example: bytes 0x00 and 0x0A give id 10. At end of stream each read returns -1, the OR
        // gives -1, and the lookup throws NoSuchAlgorithmException.
        return getSuiteById(i);
    }

    public static synchronized void initialize()
    {
        // Clearing every flag first means an algorithm that has disappeared since the last call is
        // not still reported as supported.
        rsaSupported = false;
        rsaCipherSupported = false;
        desSupported = false;
        tripleDesEdeSupported = false;
        rc4Supported = false;
        exportCipherSupported = false;
        nullCipherSupported = false;
        probeAlgorithms();
        buildSuiteList();
    }

    private static synchronized void probeAlgorithms()
    {
        boolean flag = false;
        boolean flag1 = false;
        try
        {
            Digest.getInstance("SHA");
            MacAlgorithm.getInstance("HmacSHA1");
            flag = true;
        }
        catch(NoSuchAlgorithmException e) { }
        try
        {
            Digest.getInstance("MD5");
            MacAlgorithm.getInstance("HmacMD5");
            flag1 = true;
        }
        catch(NoSuchAlgorithmException e) { }
        // If neither SHA with HmacSHA1 nor MD5 with HmacMD5 is available, every flag stays false
        // and buildSuiteList produces an empty array.
        if(!flag && !flag1)
            return;
        try
        {
            // Each probe only checks that getInstance succeeds; a missing algorithm leaves its
            // flag false and probing continues.
            SignatureAlgorithm.getInstance("RSA");
            rsaSupported = true;
        }
        catch(NoSuchAlgorithmException e) { }
        try
        {
            Cipher.getInstance("DESede");
            tripleDesEdeSupported = true;
        }
        catch(NoSuchAlgorithmException e) { }
        try
        {
            Cipher.getInstance("DES");
            desSupported = true;
        }
        catch(NoSuchAlgorithmException e) { }
        try
        {
            Cipher.getInstance("RC4");
            rc4Supported = true;
        }
        catch(NoSuchAlgorithmException e) { }
        try
        {
            Cipher.getInstance("RSA");
            rsaCipherSupported = true;
        }
        catch(NoSuchAlgorithmException e) { }
    }

    /**
     * Order here becomes the default preference order in SslContext: 3DES first, then RC4 with
     * MD5, then RC4 with SHA. Each suite needs the RSA cipher as well as its bulk cipher.
     */
    private static void buildSuiteList()
    {
        Vector vector = new Vector();
        if(tripleDesEdeSupported && rsaCipherSupported)
            vector.addElement(CipherSuite.RSA_3DES_EDE_CBC_SHA);
        if(rc4Supported && rsaCipherSupported)
        {
            vector.addElement(CipherSuite.RSA_RC4_128_MD5);
            vector.addElement(CipherSuite.RSA_RC4_128_SHA);
        }
        suites = new CipherSuite[vector.size()];
        vector.copyInto(suites);
    }

}
