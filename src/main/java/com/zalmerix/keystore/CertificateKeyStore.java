package com.zalmerix.keystore;

import com.zalmerix.crl.der.PemReader;
import com.zalmerix.crl.der.DerCertificate;
import com.zalmerix.certificate.CertValidator;
import com.zalmerix.certificate.CertificateValidationException;
import com.zalmerix.certificate.impl.RejectAllCallback;
import com.zalmerix.crypto.AsymmetricKeyFactory;
import com.zalmerix.crypto.KeyPairGenerator;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.zalmerix.c.d.keys.RsaKeyGenParams;
import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.KeyMaterialSource;
import com.pelvaro.zalmerix.certificate.CertificateExpiredException;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.zalmerix.certificate.CertificateNotYetValidException;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.sdk.security.CertificateChain;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The class represents a keystore that is used to store certificates and private
 * keys at the same time. It allows the developer to define separate callbacks
 * for user defined certificate validation logic as well.
 */
public class CertificateKeyStore
    implements Serializable
{
    // Where the trusted certificates are stored
    private Vector certificates;
    
    // Keystore-wide callback from the validator
    private CertValidator validator;
    private Object callbackData;
    
    // Where the certificate chains are stored, indexed by private key algorithm
    private Vector rsaChains;
    private Vector dsaChains;
    private Vector ecChains;
    
    // Where the private keys are stored
    private Vector rsaKeys;
    private Vector dsaKeys;
    private Vector ecKeys;

    // Where the exportable keys are stored
    private KeyPair exportKeyPair;
    private KeyPair exportKeyPairLarge;

    // Where the revocation lists of the chain's issuers are found, and the policy
    private SslRevocationLookup revocationLookup;
    private int revocationPolicy;
    
    /**
     * Create a new instance
     */
    public CertificateKeyStore ()
    {
        certificates = new Vector();
        validator = new RejectAllCallback();
        callbackData = null;
        rsaChains = new Vector();
        dsaChains = new Vector();
        ecChains = new Vector();
        rsaKeys = new Vector();
        dsaKeys = new Vector();
        ecKeys = new Vector();
    }
    
    /**
     * Set the validator to be used when verifying certificate chains
     * @param newValidator The CertValidator object
     */
    public void setValidator(CertValidator newValidator)
    {
        validator = newValidator;
    }
    
    /**
     * Set the revocation lookup and policy (ConnectionModel's REVOCATION_POLICY_*) with
     * which validated chains are checked after the validator accepts them
     */
    public void setRevocationLookup(SslRevocationLookup lookup, int policy)
    {
        revocationLookup = lookup;
        revocationPolicy = policy;
    }
    
    /**
     * Set the data that is passed to the validator along with the
     * certificates.
     */
    public void setCallbackData (Object data)
    {
        callbackData = data;
    }
    
    /**
     * Set the key pair used to protect exportable private keys
     * @param kp The KeyPair to use
     */
    public void setExportKeyPair (KeyPair kp)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        int n;
        
        n = ((RsaPublicKeyImpl) kp.getPublic()).getModulus().bitLength();
        
        if (n > 1024)
        {
            throw new InvalidKeyException ("Key is not exportable");
        }
        else if (n > 512)
        {
            exportKeyPairLarge = kp;
        }
        else
        {
            exportKeyPair = kp;
        }
    }
    
    /**
     * Get the key pair used to protect private keys in this key store
     * @param bitsize The size of keys to be protected by the returned key
     * @return the stored key pair for that size
     */
    public KeyPair getExportKeyPair (int bitsize)
    {
        KeyPair cachedKey = null;
        
        if (bitsize > 1024)
        {
            throw new IllegalArgumentException ("Export keys are currently no " + 
                                                "greater than 1024 bits");
        }
        else if (bitsize > 512)
        {
            cachedKey = exportKeyPairLarge;
        }
        else
        {
            cachedKey = exportKeyPair;
        }
        
        return (cachedKey);
    }
    
    /**
     * Generate a new KeyPair that can be used to protect exportable private keys
     * @param bitsize The size of keys to be protected by the returned key pair
     * @param rand The SecureRandom instance used to generate the keys
     * @return A KeyPair of the requested length
     * @throws NoSuchAlgorithmException if RSA key pairs cannot be generated
     */
    public KeyPair generateExportKeyPair (int bitsize,
                                          SecureRandom rand)
        throws NoSuchAlgorithmException
    {
        KeyPairGenerator rsa;  // Key generator (RSA)
        RsaKeyGenParams octs; // Key size and public exponent
        
        octs = new RsaKeyGenParams (bitsize, 65537);
        rsa = KeyPairGenerator.getInstance ("RSA");
        
        rsa.initialize(octs, rand);
        
        return (rsa.generateKeyPair ());
    }
    
    /**
     * Add the given certificate chain and private key to this keystore
     * @param chain The certificate chain to add
     * @param encodedKey The encoded private key to add
     */
    public void addKeyEntry (Certificate chain[],
                             byte encodedKey[])
    {
        String encoding = chain[0].getPublicKey().getAlgorithm();
        PrivateKey key = null;
        
        try
        {
            AsymmetricKeyFactory kf = AsymmetricKeyFactory.getInstance (encoding);
            
            key = kf.generatePrivate (encodedKey, null);
        }
        catch (Exception bad)
        {
            throw new IllegalArgumentException ("Private key could not be decoded", bad);
        }
        
        addKeyEntry (chain, key);
    }
    
    /**
     * Add the given certificate chain and PrivateKey to this keystore
     * @param chain The certificate chain to add
     * @param key The private key entry to add
     */
    public void addKeyEntry (Certificate chain[],
                             PrivateKey key)
    {
        String encoding = chain[0].getPublicKey ().getAlgorithm ();
        
        if (encoding.equals ("EC"))
        {
            ecChains.addElement(chain);
            ecKeys.addElement(key);
        }
        else if (encoding.equals ("RSA"))
        {
            rsaChains.addElement(chain);
            rsaKeys.addElement(key);
        }
        else if (encoding.equals ("DSA"))
        {
            dsaChains.addElement(chain);
            dsaKeys.addElement(key);
        }
    }
    
    /**
     * Remove the certificate chain indexed by cert
     * @param cert The certificate of the chain to remove
     */
    public void removeKeyEntry (Certificate cert)
    {
        for (int i = 0; i < rsaChains.size(); i++)
        {
            if (((Certificate[])rsaChains.elementAt(i))[0].equals(cert))
            {
                rsaChains.removeElementAt(i);
                rsaKeys.removeElementAt(i);
                return;
            }
        }
        
        for (int i = 0; i < dsaChains.size(); i++)
        {
            if (((Certificate[])dsaChains.elementAt(i))[0].equals(cert))
            {
                dsaChains.removeElementAt(i);
                dsaKeys.removeElementAt(i);
                return;
            }
        }
        
        for (int i = 0; i < ecChains.size(); i++)
        {
            if (((Certificate[])ecChains.elementAt(i))[0].equals(cert))
            {
                ecChains.removeElementAt(i);
                ecKeys.removeElementAt(i);
                return;
            }
        }
    }
    
    /**
     * Add the certificate cert to the list of trusted certificates
     * @param cert The Certificate to add
     * @throws CertificateParseException if the certificate has no public key
     */
    public void addCertificate(Certificate cert) 
        throws CertificateParseException
    {
        if (cert.getPublicKey() != null)
        {
            certificates.addElement(cert);
        }
        else
        {
            throw new CertificateParseException();
        }
    }
    
    /**
     * Remove the certificate referenced by cert
     * @param cert The certificate to remove.
     */
    public void removeCertificate(Certificate cert)
    {
        certificates.removeElement(cert);
    }
    
    /**
     * Return true if the cert is in the list of trusted certificates
     * @param cert The Certificate to search for
     * @return True if the certificate is in the list of trusted certificates
     */
    public boolean containsCertificate (Certificate cert)
    {
        return certificates.contains(cert);
    }
    
    /**
     * Return the ith certificate chain for the type provided
     * @param type The type of certificate chain to return
     * (RSA, DSA, EC)
     * @param index The index from which to return the certificate chain
     * @return The ith certificate chain for the type provided, null
     * if the index is invalid
     */
    public Certificate[] getCertificateChain (String type,
                                                  int index)
    {
        if (type.equals("ECDSA"))
        {
            type = "EC";
        }
        
        try
        {
            if (type.equals("EC"))
            {
                return ((Certificate[]) ecChains.elementAt (index));
            }
            
            if (type.equals ("RSA"))
            {
                return ((Certificate[]) rsaChains.elementAt (index));
            }
            
            if (type.equals ("DSA"))
            {
                return ((Certificate[]) dsaChains.elementAt (index));
            }
            
            return (null);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            return (null);
        }
    }
    
    /**
     * Return the private key that is associated with the given certificate
     * @param cert The Certificate associated with the PrivateKey
     * @return The PrivateKey if it is in the list, null otherwise
     */
    public PrivateKey getPrivateKey(Certificate cert)
    {
        for (int i = 0; i < rsaChains.size(); i++)
        {
            if (((Certificate[])rsaChains.elementAt(i))[0].equals(cert))
            {
                return ((PrivateKey)
                        rsaKeys.elementAt(i));
            }
        }
        
        for (int i = 0; i < dsaChains.size(); i++)
        {
            if (((Certificate[])dsaChains.elementAt(i))[0].equals(cert))
            {
                return ((PrivateKey)
                        dsaKeys.elementAt(i));
            }
        }
        
        for (int i = 0; i < ecChains.size(); i++)
        {
            if (((Certificate[])ecChains.elementAt(i))[0].equals(cert))
            {
                return ((PrivateKey)
                        ecKeys.elementAt(i));
            }
        }
        
        return (null);
    }
    
    /**
     * Load a private key and its certificate chain from the stream and add
     * them as a key entry
     * @param in The InputStream that holds the key and certificates
     * @param keyPassword The password to decrypt the private key
     * @throws KeyManagementException if the private key could not be loaded
     */
    public final void load (InputStream in, char[] keyPassword)
        throws KeyManagementException
    {
        Vector chainAndKey = PemReader.readChainAndKey (in, keyPassword);
        Certificate[] certArray = new Certificate[chainAndKey.size () - 1];
        
        for (int i = 0; i < certArray.length; i++)
        {
            certArray [i] = (Certificate)chainAndKey.elementAt (i);
        }
        
        // The last element is the PrivateKey
        addKeyEntry (certArray, (PrivateKey)chainAndKey.lastElement());

    }
    
    /**
     * Loads certificates from the stream and adds them to the list of
     * trusted certificates 
     * @param in The InputStream that holds the trusted certificates
     * @throws KeyManagementException if the certificates cannot be loaded
     */
    public final void load(InputStream in)
        throws KeyManagementException
    {
        // Load the certificates
        Certificate[] trusted = PemReader.readCertificates(in);
        
        for (int i = 0; i < trusted.length; i++)
        {
            try
            {
                addCertificate(trusted[i]);
            }
            catch (CertificateParseException ce)
            {
                // Certificates without a public key are skipped
            }
        }
    }
    
    /**
     * Returns all trusted certificates of this keystore
     * @return An array of the trusted certificates
     */
    public Certificate[] getCertificates()
    {
        Certificate[] certs = new Certificate[certificates.size()];
        
        certificates.copyInto(certs);
        return certs;
    }
    
    /**
     * Validate the certificate chain provided
     * @param chain The certificate chain to be validated
     * @param providerName The algorithm name used to check the key usage of
     * the end entity certificate
     * @throws CertificateValidationException if the certificate chain cannot be
     * validated.
     * @throws SslException if a certificate is revoked or, as the policy asks, its
     * issuer's revocation list cannot be had
     */
    public void validate (Certificate chain[], String providerName)
        throws CertificateValidationException, SslException
    {
        validateChain (chain, providerName);
    }
    
    /**
     * Validate the certificate chain provided, the same way as validate
     * @param chain The certificate chain to be validated
     * @param providerName The algorithm name used to check the key usage of
     * the end entity certificate
     * @throws CertificateValidationException if the certificate chain cannot be
     * validated.
     */
    public void validateChecked (Certificate chain[], String providerName)
        throws CertificateValidationException, SslException
    {
        validateChain (chain, providerName);
    }
    
    private void validateChain (Certificate chain[], String provider)
        throws CertificateValidationException, SslException
    {
        Principal issuer;
        Principal nextSubject;
        DerCertificate cert;
        Vector ev;
        boolean[] usage;
        int constr;
        int checkflags;
        
        int algID;
        
        if ((chain != null) && (chain.length != 0))
        {
            chain = buildChain(chain);
        }
        
        // Flags: 0x10 untrusted, 8 invalid signature, 2 invalid date,
        // 4 last certificate not self-signed, 1 broken chain
        checkflags = 0x10;
        
        // Start checking the chain
        for (int i = 0; i < chain.length; i++)
        {
            cert = (DerCertificate) chain [i];
            
            // A chain containing a trusted certificate is no longer untrusted
            if (((checkflags & 0x10) != 0) &&
                (containsCertificate (cert)))
            {
                checkflags &= 0xef;
            }
            
            issuer = cert.getIssuerDN ();
            
            // Get the subject principal of the next certificate in the
            // chain if it exists, and the subject of the current certificate
            // otherwise (indicating it is a self-signed certificate)
            if ((i + 1) != chain.length)
            {
                nextSubject = chain [i + 1].getSubjectDN ();
            }
            else
            {
                nextSubject = cert.getSubjectDN ();
            }
            
            // Check if the subject of the next certificate and the issuer of
            // the current certificate are the same.
            if (!nextSubject.equals (issuer))
            {
                if ((i + 1) == chain.length)
                {
                    checkflags |= 4;
                }
                else
                {
                    checkflags |= 1;
                }
            }
            
            if (((checkflags & 0x10) != 0) &&
                ((checkflags & 8) == 0) &&
                ((i + 1) != chain.length))
            {
                try
                {
                    cert.verify(chain [i + 1].getPublicKey());
                }
                catch(Exception e1)
                {
                    // Once a signature fails, no further signatures are
                    // checked
                    checkflags |= 8;
                }
            }
            
            // Check the date
            if ((checkflags & 2) == 0)
            {
                try
                {
                    cert.checkValidity();
                }
                catch(Exception e1)
                {
                    // Once a date check fails, no further dates are checked
                    checkflags |= 2;
                }
            }
            
            // Check the extensions
            if ((ev = cert.getUrls ()) != null)
            {
                Enumeration oids = ev.elements ();
                String oid;
                
                while (oids.hasMoreElements ())
                {
                    oid = (String) oids.nextElement ();
                    
                    // Only key usage and basic constraints are understood
                    if (!oid.equals ("2.5.29.15") &&
                            !oid.equals ("2.5.29.19"))
                    {
                        throw new CertificateValidationException
                                (8);
                    }
                }
                
                // Confirm that we are compatible with the key usage
                // extensions
                if ((usage = cert.getKeyUsage ()) != null)
                {
                    oids = ev.elements ();
                    
                    while (oids.hasMoreElements ())
                    {
                        oid = (String) oids.nextElement ();
                        
                        if (oid.equals ("2.5.29.15"))
                        {
                            // Check the End entity
                            if (i == 0)
                            {
                                try
                                {
                                    algID = AlgorithmId.getSuite
                                    (provider).getKeyExchangeKind();
                                    
                                    if (!usage[4] &&
                                            (algID == KeyMaterialSource.KIND_ECDSA))
                                    {
                                        throw new CertificateValidationException
                                                (8);
                                    }
                                    else if (!usage[2] &&
                                            (algID == KeyMaterialSource.KIND_RSA_ALT))
                                    {
                                        throw new CertificateValidationException
                                                (8);
                                    }
                                    else if (algID ==
                                            KeyMaterialSource.KIND_RSA_EXPORT512)
                                    {
                                        int bits = ((RsaPublicKeyImpl) cert.getPublicKey()).getModulus().bitLength();
                                        
                                        /* keyEncipherment is required for
                                         * keys of at most 512 bits */
                                        if ((bits <= 512) && !usage[2])
                                        {
                                            throw new
                                                    CertificateValidationException
                                                    (8);
                                        }
                                        
                                        /* digitalSignature is required for
                                         * keys larger than 512 bits */
                                        if ((bits > 512) && !usage[0])
                                        {
                                            throw new
                                                    CertificateValidationException
                                                    (8);
                                        }
                                    }
                                    else if (algID ==
                                            KeyMaterialSource.KIND_RSA_EXPORT1024)
                                    {
                                        int bits = ((RsaPublicKeyImpl) cert.getPublicKey()).getModulus().bitLength();
                                        
                                        /* keyEncipherment is required for
                                         * keys of at most 1024 bits */
                                        if ((bits <= 1024) && !usage[2])
                                        {
                                            throw new
                                                    CertificateValidationException
                                                    (8);
                                        }
                                        
                                        /* digitalSignature is required for
                                         * keys larger than 1024 bits */
                                        if ((bits > 1024) && !usage[0])
                                        {
                                            throw new
                                                    CertificateValidationException
                                                    (8);
                                        }
                                    }
                                    else if (!usage[0] &&
                                            (algID == KeyMaterialSource.KIND_DSA))
                                    {
                                        throw new CertificateValidationException
                                                (8);
                                    }
                                    else if (!usage[0] &&
                                            (algID == KeyMaterialSource.KIND_DSA_EXPORT1024))
                                    {
                                        throw new CertificateValidationException
                                                (8);
                                    }
                                }
                                catch(NoSuchAlgorithmException nsae)
                                {
                                    throw new CertificateValidationException
                                            (8);
                                }
                            }
                            else
                            {
                                // CA certificates must allow certificate signing
                                if (!usage[5])
                                {
                                    throw new CertificateValidationException
                                            (8);
                                }
                            }
                        }
                    }
                }
                
                // Basic constraints, enumerate the available extensions
                oids = ev.elements ();
                
                while (oids.hasMoreElements ())
                {
                    constr = cert.getPathLengthConstraint ();
                    oid = (String) oids.nextElement ();
                    
                    if (oid.equals ("2.5.29.19"))
                    {
                        if ((constr >= 0) &&
                                constr < i - 1)
                        {
                            throw new CertificateValidationException
                                    (8);
                        }
                    }
                }
            }    
        }
        
        validator.certificateCallback (chain, checkflags, callbackData);
        
        if (revocationPolicy != ConnectionModel.REVOCATION_POLICY_NO_CHECK)
        {
            CertificateChain checked = new CertificateChain (chain);
            checked.setRevocationChecking (revocationLookup, revocationPolicy);
            checked.build (new Certificate[0], getCertificates ());
        }
    }
    
    /*
     * Extend the chain with trusted certificates that issued its last
     * certificate
     */
    private Certificate[] buildChain (Certificate chain[])
    {
        Principal subject, issuer;
        Enumeration ev;
        
        subject = chain[chain.length - 1].getSubjectDN();
        issuer = chain[chain.length - 1].getIssuerDN();
        
        // If a self-signed certificate was provided, don't extend the chain
        if (subject.equals(issuer) == true)
        {
            return chain;
        }
        
        Certificate tempCert;
        boolean expired;
        
        ev = certificates.elements();
        
        // Find the first trusted certificate whose subject is the issuer
        do
        {
            if (!ev.hasMoreElements())
            {
                return chain;
            }
            
            tempCert = (Certificate) ev.nextElement();
        }
        while (!tempCert.getSubjectDN().equals(issuer));
        
        expired = false;
        
        try
        {
            tempCert.checkValidity();
        }
        catch (CertificateExpiredException | CertificateNotYetValidException ce)
        {
            expired = true;
        }
        
        // If it is outside its validity period, use a later match if any
        if (expired)
        {
            while (ev.hasMoreElements())
            {
                Certificate nextCert = (Certificate) ev.nextElement();
                
                if (nextCert.getSubjectDN().equals(issuer))
                {
                    tempCert = nextCert;
                    break;
                }
            }
        }
        
        // Stop if the issuer is already part of the chain
        for (int i = 0; i < chain.length; i++)
        {
            if (chain[i].equals(tempCert))
            {
                return chain;
            }
        }
        
        // Append the issuer and try appending again
        Certificate extendedChain[] = new Certificate[chain.length + 1];
        
        for (int i = 0; i < chain.length; i++) extendedChain[i] = chain[i];
        extendedChain[chain.length] = tempCert;
        
        return buildChain (extendedChain);
    }
}
