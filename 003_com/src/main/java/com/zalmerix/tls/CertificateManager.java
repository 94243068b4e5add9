/*
 * Keeps the local certificate chains with their private keys, the trusted certificates, the RSA
 * export key pairs and the revocation settings, and checks peer chains against them. Chains and
 * keys sit in parallel vectors per key algorithm (EC, RSA, DSA). The chain at index i pairs with
 * the key at index i. addCertificateChain and loadPkcs12 fill these vectors, and
 * getCertificateChain and getPrivateKey read them. verifyChain builds the chain against
 * getTrustedCertificates and then calls the callback, so setCertificateCallback must be called
 * before any verification.
 */
package com.zalmerix.tls;

import com.zalmerix.api.callback.CertificateCallback;
import com.zalmerix.crl.der.PemReader;
import com.zalmerix.tls.cipher.CipherSuiteRegistry;
import com.zalmerix.crypto.KeyPairGenerator;
import com.zalmerix.c.d.keys.RsaKeyGenParams;
import com.zalmerix.c.d.publickey.RsaPublicKey;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.sdk.security.CertificateChain;
import com.pelvaro.sdk.security.exceptions.SslCertificateUsageException;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;
import com.pelvaro.sdk.security.exceptions.SslNoCRLException;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Vector;

public class CertificateManager
    implements Serializable
{

    /**
     * Trust anchors passed to CertificateChain.build; membership and removal go through
     * Certificate.equals via Vector.contains and removeElement.
     */
    private Vector trustedCertificates;
    private CertificateCallback callback;
    private Object callbackArg;
    /**
     * rsaChains, dsaChains and ecChains hold Certificate[] chains whose positions line up with
     * rsaKeys, dsaKeys and ecKeys; both vectors of a pair are only appended together.
     */
    private Vector rsaChains;
    private Vector dsaChains;
    private Vector ecChains;
    private Vector rsaKeys;
    private Vector dsaKeys;
    private Vector ecKeys;
    /**
     * Holds an export pair of at most 512 bits; largeExportKeyPair holds one of 513 to 1024 bits.
     */
    private KeyPair exportKeyPair;
    private KeyPair largeExportKeyPair;
    /**
     * Passed with revocationOptions to each CertificateChain that verifyChainInternal builds; null
     * until setRevocationLookup is called.
     */
    private SslRevocationLookup revocationLookup;
    private int revocationOptions;

    public CertificateManager()
    {
        trustedCertificates = new Vector();
        callback = null;
        callbackArg = null;
        rsaChains = new Vector();
        dsaChains = new Vector();
        ecChains = new Vector();
        rsaKeys = new Vector();
        dsaKeys = new Vector();
        ecKeys = new Vector();
    }

    public void setRevocationLookup(SslRevocationLookup sslrevocationlookup, int i)
    {
        revocationLookup = sslrevocationlookup;
        revocationOptions = i;
    }

    public void setCertificateCallback(CertificateCallback certificatecallback)
    {
        callback = certificatecallback;
    }

    public void setCallbackArg(Object obj)
    {
        callbackArg = obj;
    }

    public void setExportKeyPair(KeyPair keypair)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Casting to RsaPublicKey means a non-RSA public key fails here with ClassCastException
        // before any size check.
        int i = ((RsaPublicKey)keypair.getPublic()).getModulus().bitLength();
        if(i > 1024)
            throw new InvalidKeyException("Key is not exportable");
        // Example: a 768-bit modulus goes to largeExportKeyPair, a 512-bit one to exportKeyPair,
        // and a 2048-bit one was already rejected above.
        if(i > 512)
            largeExportKeyPair = keypair;
        else
            exportKeyPair = keypair;
    }

    /**
     * Uses the same 512/1024 split as setExportKeyPair, so asking for 768 bits returns the large
     * pair; the result is null if that slot was never set.
     */
    public KeyPair getExportKeyPair(int i)
    {
        KeyPair keypair = null;
        if(i > 1024)
            throw new IllegalArgumentException("Export keys are currently no greater than 1024 bits");
        if(i > 512)
            keypair = largeExportKeyPair;
        else
            keypair = exportKeyPair;
        return keypair;
    }

    public KeyPair generateKeyPair(int i, SecureRandom securerandom)
        throws NoSuchAlgorithmException
    {
        // The public exponent is fixed at 65537, and i is the modulus size in bits.
        RsaKeyGenParams rsakeygenparams = new RsaKeyGenParams(i, 65537);
        KeyPairGenerator keypairgenerator = KeyPairGenerator.getInstance("RSA");
        keypairgenerator.initialize(rsakeygenparams, securerandom);
        return keypairgenerator.generateKeyPair();
    }

    public void addCertificateChain(Certificate acertificate[], PrivateKey privatekey)
    {
        // The leaf's public key algorithm picks the bucket; a chain whose algorithm is none of EC,
        // RSA or DSA is dropped without error, and duplicates are appended again.
        String s = acertificate[0].getPublicKey().getAlgorithm();
        if(s.equals("EC"))
        {
            ecChains.addElement(acertificate);
            ecKeys.addElement(privatekey);
        } else
        if(s.equals("RSA"))
        {
            rsaChains.addElement(acertificate);
            rsaKeys.addElement(privatekey);
        } else
        if(s.equals("DSA"))
        {
            dsaChains.addElement(acertificate);
            dsaKeys.addElement(privatekey);
        }
    }

    public Certificate[] getCertificateChain(String s, int i)
    {
        // Suite naming uses "ECDSA" while keys report "EC", so both map to the EC bucket.
        if(s.equals("ECDSA"))
            s = "EC";
        try
        {
            if(s.equals("EC"))
                return (Certificate[])ecChains.elementAt(i);
            if(s.equals("RSA"))
                return (Certificate[])rsaChains.elementAt(i);
            if(s.equals("DSA"))
                return (Certificate[])dsaChains.elementAt(i);
            else
                return null;
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            // Vector.elementAt throws this for an index that is negative or past the end, so a
            // missing chain yields null instead of an exception.
            return null;
        }
    }

    public PrivateKey getPrivateKey(Certificate certificate)
    {
        // Scans RSA, then DSA, then EC, comparing only each chain's leaf; the first match wins and
        // null means no chain has that leaf.
        int i = 0;
        do
        {
            if(i >= rsaChains.size())
                break;
            if(((Certificate[])rsaChains.elementAt(i))[0].equals(certificate))
                return (PrivateKey)rsaKeys.elementAt(i);
            i++;
        } while(true);
        for(i = 0; i < dsaChains.size(); i++)
            if(((Certificate[])dsaChains.elementAt(i))[0].equals(certificate))
                return (PrivateKey)dsaKeys.elementAt(i);

        for(i = 0; i < ecChains.size(); i++)
            if(((Certificate[])ecChains.elementAt(i))[0].equals(certificate))
                return (PrivateKey)ecKeys.elementAt(i);

        return null;
    }

    public final void loadPkcs12(InputStream inputstream, char ac[])
        throws KeyManagementException
    {
        // The reader's vector holds the certificates first and the private key last, so size minus
        // one gives the chain length; an empty vector makes this a negative array size and throws.
        Vector vector = PemReader.readChainAndKey(inputstream, ac);
        Certificate acertificate[] = new Certificate[vector.size() - 1];
        for(int i = 0; i < acertificate.length; i++)
            acertificate[i] = (Certificate)vector.elementAt(i);

        addCertificateChain(acertificate, (PrivateKey)vector.lastElement());
    }

    public void addTrustedCertificate(Certificate certificate)
        throws CertificateParseException
    {
        // A certificate without a public key could not serve as an anchor, so it is refused before
        // being stored.
        if(certificate.getPublicKey() == null)
            throw new CertificateParseException();
        trustedCertificates.addElement(certificate);
    }

    public void removeTrustedCertificate(Certificate certificate)
    {
        trustedCertificates.removeElement(certificate);
    }

    public boolean isTrusted(Certificate certificate)
    {
        return trustedCertificates.contains(certificate);
    }

    public Certificate[] getTrustedCertificates()
    {
        // Returns a new array each call, so callers can't change the trusted list through it.
        Certificate acertificate[] = new Certificate[trustedCertificates.size()];
        trustedCertificates.copyInto(acertificate);
        return acertificate;
    }

    public void verifyChain(Certificate acertificate[], String s)
        throws SslCertificateVerifyException, SslNoCRLException
    {
        verifyChainInternal(acertificate, s);
    }

    private void verifyChainInternal(Certificate acertificate[], String s)
        throws SslCertificateVerifyException, SslNoCRLException
    {
        try
        {
            try
            {
                // Builds from the given chain with no extra intermediates, using only the trusted
                // certificates as anchors.
                CertificateChain certificatechain = new CertificateChain(acertificate);
                certificatechain.setRevocationChecking(revocationLookup, revocationOptions);
                certificatechain.build(new Certificate[0], getTrustedCertificates());
                // Exchange type 6 is the one set on every RSA suite in CipherSuite, so for those
                // suites the leaf must have key usage flag 2 set or the chain is refused.
                boolean aflag[] = acertificate[0].getKeyUsage();
                // An unknown suite name throws NoSuchAlgorithmException here, which is wrapped
                // below as SslInvalidCertificateException with code 8.
                int i = CipherSuiteRegistry.getSuiteByName(s).getKeyExchangeType();
                if(!aflag[2] && i == 6)
                    throw SslCertificateUsageException.createKeyUsage(acertificate[0]);
                // The callback gets the chain as built by CertificateChain, which may differ from
                // the array passed in.
                Vector vector = certificatechain.getCertificates();
                Certificate acertificate1[] = new Certificate[vector.size()];
                vector.copyInto(acertificate1);
                callback.certificateCallback(acertificate1, 0, callbackArg);
            }
            catch(NoSuchAlgorithmException e)
            {
                SslException sslexception = new SslInvalidCertificateException(8);
                sslexception.setWrappedException(e);
                throw sslexception;
            }
        }
        catch(Throwable throwable)
        {
            // Rethrows whatever was caught unchanged, so SslException subclasses and runtime
            // errors reach the caller with their own type.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
        throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T)throwable;
    }
}
