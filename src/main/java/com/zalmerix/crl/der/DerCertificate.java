package com.zalmerix.crl.der;

import com.zalmerix.asn1.der.DsaPublicKeyImpl;
import com.zalmerix.crl.CrlSource;
import com.zalmerix.crypto.AsymmetricKeyFactory;
import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.zalmerix.certificate.CertificateExpiredException;
import com.pelvaro.zalmerix.certificate.CertificateNotYetValidException;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.sdk.security.certificate.X509Certificate;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * X509 Certificate
 *<p>
 * This class decodes the X509 DER internal structure into its component parts.
 */
public class DerCertificate extends Certificate implements CrlSource, X509Certificate
{
    /** Encoded certificate used to create object */
    private byte[] encoded;

    /** Parsed encoded certificate data */
    private byte[] parsedBytes;

    /** Certificate version */
    private int version;

    /** Offset of the public key data */
    private int publicKeyIndex;

    /** x.500 certificate serial number */
    private BigInteger serialNumber;

    /** x.500 certificate issuer name */
    private Principal issuer;

    /** x.500 certificate subject name */
    private Principal subject;

    /** Valid from date */
    private Date notBefore;

    /** Valid to date */
    private Date notAfter;

    /** publicKey */
    private PublicKey publicKey;

    /** Hashtable of all extensions */
    private Hashtable extensions = new Hashtable();

    /** Extensions that are flagged as critical */
    private Hashtable criticalExtensions = new Hashtable();

    /** Set when a critical extension has an unrecognised OID */
    private boolean hasUnknownCritical = false;

    /**
     * Constructor for a Certificate
     *
     * @param encoded the certificate in DER format
     * @exception CertificateDecodeException if the certificate cannot be decoded
     */
    public DerCertificate(byte[] encoded) throws CertificateDecodeException
    {
        this.encoded = encoded.clone();
        try
        {
            parseCertificate(this.encoded);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CertificateDecodeException(e.getMessage());
        }
    }

    /**
     * Make a copy of this object
     *<p>
     *@return cloned object
     */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            return new DerCertificate(encoded);
        }
        catch (CertificateDecodeException e)
        {
        }
        return null;
    }

    /**
     * Return the hash code value for this object.
     *@return hash code value
     */
    public int hashCode()
    {
        return encoded.length;
    }

    /**
     * Compare this certificate to another.
     *@param other certificate to be compared
     *@return true if this certificate is the same as other
     */
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof DerCertificate)) return false;
        DerCertificate that = (DerCertificate)other;

        boolean isEqual = that.encoded.length==encoded.length;
        for (int i=0; isEqual && i<encoded.length; i++)
            isEqual &= that.encoded[i]==encoded[i];
        return isEqual;
    }

    /**
     * Validate this certificate
     *@exception CertificateNotYetValidException certificate is not yet valid
     *@exception CertificateExpiredException certificate has expired
     */
    public void checkValidity() throws CertificateExpiredException,CertificateNotYetValidException
    {
        checkValidityAt(new Date());
    }

    /**
     * Validate this certificate at a certain date.
     *@param dateObj date for the certificate validity check
     *@exception CertificateNotYetValidException certificate is not yet valid at that date
     *@exception CertificateExpiredException certificate has expired at that date
     */
    public void checkValidityAt(Date dateObj) throws CertificateExpiredException,CertificateNotYetValidException
    {
        Date notBefore = getNotBefore();
        Date notAfter = getNotAfter();
        if (dateObj.before(notBefore))
            throw new CertificateNotYetValidException("Certificate not valid until "+notBefore.toString());
        if (dateObj.after(notAfter))
            throw new CertificateExpiredException("Certificate not valid after "+notAfter.toString());
    }

    /**
     * Get the path length constraint
     *@return path length constraint, -1 if absent or not a CA, Integer.MAX_VALUE if unlimited
     */
    public int getPathLengthConstraint()
    {
        byte[] constData = fetch("2.5.29.19");
        if (constData == null) return -1;

        try
        {
            DerParser dp = new DerParser();
            dp.setData(constData,constData.length,0);
            if (dp.getOffset() >= constData.length) return -2;

            // Optional BOOLEAN cA flag
            DerHeader sequence = DerParser.readHeader(constData,dp.getOffset());
            if (sequence.getTag() == 1)
            {
                boolean isCA = constData[sequence.getOffset()]!=0 ? true:false;
                if (!isCA) return -1;
                dp.skipElement();
            }

            if (dp.getOffset() >= constData.length) return Integer.MAX_VALUE;
            // INTEGER path length
            DerHeader dh = DerParser.readHeader(constData,dp.getOffset());
            if (dh.getTag() == 2)
            {
                if (dh.getLength()==1) return constData[dh.getOffset()] & 0x00FF;
                else if (dh.getLength()==2) return (constData[dh.getOffset()] & 0x00FF)<<8 | (constData[dh.getOffset()+1] & 0x00FF);
                else return -1;
            }
            else return -1;
        }
        catch (CertificateDecodeException e)
        {
            return -1;
        }
    }

    /**
     * Get the key usage flags
     *@return key usage
     */
    public boolean[] getKeyUsage()
    {
        byte[] keyUsage = fetch("2.5.29.15");
        boolean[] keyUsageBits = new boolean[8];
        if (keyUsage == null)
        {
            for (int i=0; i<keyUsageBits.length; i++)
                keyUsageBits[i] = true;
            return keyUsageBits;
        }

        try
        {
            DerHeader dh = DerParser.readHeader(keyUsage,0);
            // Must be a BIT STRING
            if (dh.getTag() != 3) return null;

            for (int i=0; i<7; i++)
                if (((keyUsage[dh.getOffset()+1]>>(7-i))&0x01)!=0) keyUsageBits[i] = true;
            if (dh.getLength()==3)
                if ((keyUsage[dh.getOffset()+2]&0x80)!=0) keyUsageBits[7] = true;
            return keyUsageBits;
        }
        catch (CertificateDecodeException e)
        {
            return null;
        }
    }

    /**
     * Get the signature algorithm name
     *@return signature algorithm name
     */
    public String getSigAlgName()
    {
        try
        {
            int sigId = readSigAlgId();
            switch (sigId)
            {
            case 9:
                return new String("SHA/DSA");
            case 11:
                return new String("MD2/RSA");
            case 12:
                return new String("MD5/RSA");
            case 13:
                return new String("SHA/RSA");
            case 28:
                return new String("ECDSA");
            default:
                return null;
            }
        }
        catch (CertificateDecodeException e)
        {
            return null;
        }
    }

    /**
     * Get the signature algorithm OID
     *@return signature algorithm OID
     */
    public String getSigAlgOid()
    {
        try
        {
            int sigId = readSigAlgId();
            if (sigId!=0) return ObjectIdentifier.toDottedString(ObjectIdentifier.encode(sigId));
        }
        catch (CertificateDecodeException e)
        {
        }
        return null;
    }

    /**
     * Get the certificate signature
     *@return always null, see getSignature2
     */
    public byte[] getSignature()
    {
        return null;
    }

    /**
     * Get the unique ID
     */
    public boolean[] getSubjectUniqueID()
    {
        return null;
    }

    /**
     * Get the signature
     *@return signature
     */
    public byte[] getSignature2()
    {
        try
        {
            return readSignature();
        }
        catch (CertificateDecodeException e)
        {
        }
        return null;
    }

    /**
     * Get the certificate version.
     *@return always 0
     */
    public int getVersion()
    {
        return 0;
    }

    /**
     * Get the DER encoded certificate
     *@return DER value
     */
    public byte[] getEncoded() throws CertificateDecodeException
    {
        return encoded.clone();
    }

    /**
     * Verify the certificate signature
     *@param keyData public key data
     *@exception CertificateParseException parse error
     *@exception NoSuchAlgorithmException signature algorithm not found
     *@exception InvalidKeyException invalid key
     *@exception SignatureException signature exception
     */
    public void verify(PublicKey keyData) throws CertificateParseException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException
    {
        String sigAlg = getSigAlgName();
        if (sigAlg==null) throw new NoSuchAlgorithmException();
        verify(keyData,sigAlg);
    }

    /**
     * Verify the certificate signature
     *@param keyData public key data
     *@param alg algorithm to use for signature check
     *@exception CertificateParseException parse error
     *@exception NoSuchAlgorithmException signature algorithm not found
     *@exception InvalidKeyException invalid key
     *@exception SignatureException signature exception
     */
    public void verify(PublicKey keyData, String alg) throws CertificateParseException,NoSuchAlgorithmException,InvalidKeyException,NoSuchProviderException,SignatureException
    {
        SignatureAlgorithm sigAlg = null;
        byte[] sigData = null;
        
        Digest md = null;
        if ((alg.indexOf("MD5"))!=-1)
            md = Digest.getInstance("MD5");
        else
            md = Digest.getInstance("SHA");

        if (alg.indexOf("DSA")>=0 && alg.indexOf("ECDSA")<0)
        {
            sigAlg = SignatureAlgorithm.getInstance("RawDSA");
            sigData = readSignature();
            sigAlg.initVerify(keyData);
            md.update(getTBSCertificate());
            sigAlg.update(md.digest());
        }

        if (alg.indexOf("RSA")>=0 || alg.indexOf("ECDSA")>=0)
        {
            sigAlg = SignatureAlgorithm.getInstance(alg);
            sigData = readSignature();
            sigAlg.initVerify(keyData);
            sigAlg.update(getTBSCertificate());
        }

        if (sigAlg==null || sigData==null)
            throw new NoSuchProviderException("Could not find provider for " + alg);

        if (!sigAlg.verify(sigData))
            throw new SignatureException("Invalid certificate signature");
    }

    /**
     * Get a human readable value of the object
     *@return always null
     */
    public String toString()
    {
        return null;
    }

    public String[] getSubjectAltNames() throws SslInvalidCertificateException
    {
        try
        {
            return parseSubjectAltNames();
        }
        catch (CertificateDecodeException e)
        {
            SslInvalidCertificateException sslEx = new SslInvalidCertificateException(7);
            sslEx.setWrappedException(e);
            throw sslEx;
        }
    }

    /**
     * Parse the subject alternative names extension
     *@return String names found in subject alternative names
     *@exception CertificateDecodeException
     */
    public String[] parseSubjectAltNames() throws CertificateDecodeException,SslInvalidCertificateException
    {
        byte[] sanExtension = fetch(ObjectIdentifier.toDottedString(ObjectIdentifier.encode(21)));
        if (sanExtension==null) return null;

        Vector names = new Vector();
        DerParser sequences = new DerParser();
        sequences.setData(sanExtension,sanExtension.length,0);
        while (sequences.getOffset() < sanExtension.length)
        {
            // New choice
            Vector choiceNames = new Vector();
            DerParser dp = new DerParser();
            dp.setData(sanExtension,sanExtension.length,sequences.getOffset());
            DerHeader dh = DerParser.readHeader(sanExtension,dp.getOffset());

            if ((dh.getTag()&0x1F) == 0)
            {
                // Context tag [0]: read the names it contains
                DerParser reading = new DerParser();
                reading.setData(sanExtension,sanExtension.length,dp.getOffset());
                DerHeader sequence = DerParser.readHeader(sanExtension,dh.getOffset());
                int sequenceIndex = sequence.getOffset()+sequence.getLength();
                while (reading.getOffset() < sequenceIndex)
                {
                    // Read the new name
                    DerParser namesReader = new DerParser();
                    namesReader.setData(sanExtension,sanExtension.length,reading.getOffset());
                    DerHeader nextOne = DerParser.readHeader(sanExtension,namesReader.getOffset());

                    if ((nextOne.getTag()&0x1F)==6)
                    {
                        // Tag [6] name, read as IA5 string
                        byte[] nameData = new byte[nextOne.getLength()];
                        System.arraycopy(sanExtension,nextOne.getOffset(),nameData,0,nameData.length);
                        try
                        {
                            DerValue dv = new DerValue((byte)22,nameData);
                            choiceNames.addElement(dv.readString());
                        }
                        catch (SslInvalidCertificateException e)
                        {
                            throw e;
                        }
                        catch (IOException e)
                        {
                            // Unreadable entry is skipped
                        }
                    }
                    else if ((nextOne.getTag()&0x1F)==7)
                    {
                        byte[] nameData = new byte[nextOne.getLength()];
                        System.arraycopy(sanExtension,nextOne.getOffset(),nameData,0,nameData.length);
                        throw new CertificateDecodeException("Choice [E] IP");
                    }
                    else
                    {
                        // Unsupported name type
                        throw new CertificateDecodeException("Choice [E] Unknown");
                    }

                    // Move on
                    reading.skipElement();
                }
            }
            else if ((dh.getTag()&0x1F)==1)
            {
                // Unsupported name type
                throw new CertificateDecodeException("Choice [C] RDN");
            }
            else
            {
                // Unsupported name type
                throw new CertificateDecodeException("Choice [C] Unknown");
            }

            // Store the names of this choice
            dh = DerParser.readHeader(sanExtension,sequences.getOffset());
            dp.skipElement();
            if (dp.getOffset() < dh.getOffset()+dh.getLength())
            {
                // The choice holds more than one element: discard its names
                choiceNames.removeAllElements();
            }

            for (Enumeration en = choiceNames.elements(); en.hasMoreElements(); )
            {
                String name = (String)en.nextElement();
                names.addElement(name);
            }

            // Go to the next choice
            sequences.skipElement();
        }

        // Convert the vector to a string array and return it
        String[] ret = new String[names.size()];
        for (int i=0; i<ret.length; i++)
            ret[i] = (String)names.elementAt(i);
        return ret;
    }

    /**
     * Parse the DER certificate into its fields
     *@param certData X509 certificate data in DER format
     *@exception NoSuchAlgorithmException algorithm to parse the public key is missing
     *@exception CertificateDecodeException parse error
     */
    private void parseCertificate(byte[] certData) throws CertificateDecodeException,NoSuchAlgorithmException
    {
        parsedBytes = certData.clone();

        // Field layout of the TBS certificate for the parser
        byte[] certLayout = new byte[] {0, -96, 0, 2, 3, 48, 3, 48, 3, 48, 3, 48, 3, 48, 3, -95, 0, -94, 0, -93, 1};

        DerParser dpCerts = new DerParser();
        DerHeader certificate = DerParser.readHeader(parsedBytes,0);
        if (certificate.getTag()!=48 || (certificate.getOffset()+certificate.getLength())!=parsedBytes.length)
            throw new CertificateDecodeException("Incorrect certificate length");
        dpCerts.setData(parsedBytes,parsedBytes.length,0);
        dpCerts.parseFields(certLayout,parsedBytes,parsedBytes.length,certificate.getOffset());

        // Read the serial number
        serialNumber = readBigInteger(dpCerts.getField(0));
        version = dpCerts.getField(1);
        issuer = readPrincipal(dpCerts.getField(2));
        readValidity(dpCerts.getField(3));
        subject = readPrincipal(dpCerts.getField(4));
        publicKeyIndex = dpCerts.getField(5);
        publicKey = readPublicKey(dpCerts.getField(5));

        // Read the extensions if there are any
        parseExtensions(dpCerts.getField(6));
    }

    /**
     * Read a BigInteger from a TBS sequence
     *@param bigIntegerFlag start offset of the entry
     *@exception CertificateDecodeException when no BigInteger is available
     */
    private final BigInteger readBigInteger(int bigIntegerFlag) throws CertificateDecodeException
    {
        // Get the value
        DerHeader dh = DerParser.readHeader(parsedBytes,bigIntegerFlag);
        byte[] temp = new byte[dh.getLength()];
        System.arraycopy(parsedBytes,dh.getOffset(),temp,0,temp.length);
        return new BigInteger(1,temp);
    }

    /**
     * Read a DistinguishedName from a TBS sequence
     *@param principalFlag start offset of the entry
     *@exception CertificateDecodeException when no DistinguishedName is available
     */
    private final Principal readPrincipal(int principalFlag) throws CertificateDecodeException
    {
        DerHeader dh = DerParser.readHeader(parsedBytes,principalFlag);
        byte[] result = new byte[dh.getLength()+(dh.getOffset()-principalFlag)];
        System.arraycopy(parsedBytes,principalFlag,result,0,result.length);
        return new DistinguishedName(result);
    }

    /**
     * Read Validity from a TBS sequence
     *@param validityFlag start offset of the entry
     *@exception CertificateDecodeException when no Validity is available
     */
    private final void readValidity(int validityFlag) throws CertificateDecodeException
    {
        try
        {
            DerParser dpValidity = new DerParser();
            dpValidity.setData(parsedBytes,parsedBytes.length,validityFlag);

            DerValue dv = new DerValue(parsedBytes,dpValidity.getOffset(),parsedBytes.length);
            notBefore = dv.readDate();

            dpValidity.skipElement();
            dv = new DerValue(parsedBytes,dpValidity.getOffset(),parsedBytes.length);
            notAfter = dv.readDate();
        }
        catch (IOException ioe)
        {
            throw new CertificateDecodeException(ioe.getMessage());
        }
    }

    /**
     * Read a PublicKey from a TBS sequence
     *@param publicKeyStart start offset of the entry
     *@exception CertificateDecodeException when no PublicKey is available
     */
    private final PublicKey readPublicKey(int publicKeyStart) throws CertificateDecodeException,NoSuchAlgorithmException
    {
        // Copy the public key data into a new array
        DerHeader dh = DerParser.readHeader(parsedBytes,publicKeyStart);
        byte[] publicKeyData = new byte[dh.getLength()+(dh.getOffset()-publicKeyStart)];
        System.arraycopy(parsedBytes,publicKeyStart,publicKeyData,0,publicKeyData.length);

        // Create the correct public key
        DerHeader sequence = DerParser.readHeader(publicKeyData,dh.getOffset()-publicKeyStart);
        DerHeader pkHeader = DerParser.readHeader(publicKeyData,sequence.getOffset());

        byte[] uuPKoid;
        if (pkHeader.getTag() == 6)
        {
            uuPKoid = new byte[pkHeader.getLength()];
            System.arraycopy(publicKeyData,pkHeader.getOffset(),uuPKoid,0,pkHeader.getLength());
        }
        else throw new CertificateDecodeException("Unrecognised public key type");

        switch (ObjectIdentifier.lookup(uuPKoid))
        {
        case 8:
            return new DsaPublicKeyImpl(publicKeyData);
        case 10:
            try
            {
                return AsymmetricKeyFactory.getInstance("RSA").generatePublic(publicKeyData,null);
            }
            catch (IllegalStateException ex)
            {
                throw new IllegalStateException(subject.toString());
            }
        case 27:
            return AsymmetricKeyFactory.getInstance("EC").generatePublic(getPublicKeyData(),null);
        default:
            throw new CertificateDecodeException("Unrecognised public key type");
        }
    }

    /**
     * Extract the TBSCertificate from the DER
     *@return tbs certificate
     *@exception CertificateDecodeException
     */
    public byte[] getTBSCertificate() throws CertificateDecodeException
    {
        DerHeader certificate = DerParser.readHeader(parsedBytes,0);
        DerHeader dh = DerParser.readHeader(parsedBytes,certificate.getOffset());
        byte[] tbs = new byte[dh.getLength()+(dh.getOffset()-certificate.getOffset())];
        System.arraycopy(parsedBytes,certificate.getOffset(),tbs,0,tbs.length);
        return tbs;
    }

    /**
     * Extract the signature from the DER
     *@return signature
     *@exception CertificateDecodeException
     */
    public byte[] readSignature() throws CertificateDecodeException
    {
        DerParser dpCertificate = new DerParser();
        DerValue dv = null;
        DerHeader dh = null;

        dpCertificate.setData(parsedBytes,parsedBytes.length,0);
        dpCertificate.skipElement();
        dpCertificate.skipElement();

        // Extract the signatures bit
        dh = DerParser.readHeader(parsedBytes,dpCertificate.getOffset());
        if (dh.getTag() != 3)
            throw new CertificateDecodeException("Could not find signature bit string");
        byte[] signature = new byte[dh.getLength()-1];
        System.arraycopy(parsedBytes,dh.getOffset()+1,signature,0,signature.length);

        return signature;
    }

    /**
     * Extract the signatureAlgorithmId from the DER
     *@return signatureAlgorithmId
     *@exception CertificateDecodeException
     */
    public int readSigAlgId() throws CertificateDecodeException
    {
        DerParser dpCertificate = new DerParser();
        DerValue dv = null;
        DerHeader dh = null;

        dpCertificate.setData(parsedBytes,parsedBytes.length,0);
        dpCertificate.skipElement();
        dpCertificate.setData(parsedBytes,parsedBytes.length,dpCertificate.getOffset());

        // Extract the signature algorithm OID
        dh = DerParser.readHeader(parsedBytes,dpCertificate.getOffset());
        if (dh.getTag() != 6)
            throw new CertificateDecodeException("Could not find signature bit string");
        byte[] uuOid = new byte[dh.getLength()];
        System.arraycopy(parsedBytes,dh.getOffset(),uuOid,0,dh.getLength());

        return ObjectIdentifier.lookup(uuOid);
    }

    /**
     * Extract the extensions from the DER
     *@param extFlag offset of where to find the extensions.
     *@exception CertificateDecodeException extensions not parseable
     */
    public void parseExtensions(int extFlag) throws CertificateDecodeException
    {
        if (extFlag == 0) return;

        // Seek to the extensions sequence
        DerParser dpExtendedOne = new DerParser();
        dpExtendedOne.setData(parsedBytes,parsedBytes.length,0);
        dpExtendedOne.skipElement();
        int extensionsSequence = dpExtendedOne.getOffset();
        dpExtendedOne.setData(parsedBytes,parsedBytes.length,extFlag);
        DerHeader extSeqHeader = DerParser.readHeader(parsedBytes,dpExtendedOne.getOffset());
        int extOffset = extSeqHeader.getOffset();

        // Extract each extension
        while (extOffset < extensionsSequence)
        {
            // Seek to extension data
            DerHeader extension = DerParser.readHeader(parsedBytes,extOffset);
            dpExtendedOne.setData(parsedBytes,parsedBytes.length,extOffset);
            DerHeader dh = DerParser.readHeader(parsedBytes,dpExtendedOne.getOffset());
            if (dh.getTag() != 6)
                throw new CertificateDecodeException("Corrupt certificate Extensions");

            // Extract the extension type
            byte[] extDataId = new byte[dh.getLength()];
            System.arraycopy(parsedBytes,dh.getOffset(),extDataId,0,dh.getLength());
            String extDataOid = ObjectIdentifier.toDottedString(extDataId);
            dpExtendedOne.skipElement();

            boolean isCritical = false;
            dh = DerParser.readHeader(parsedBytes,dpExtendedOne.getOffset());
            if (dh.getTag()==1)
            {
                isCritical = dh.getLength() > 0 && (parsedBytes[dh.getOffset()]==0?false:true);
                dpExtendedOne.skipElement();
            }

            // Extract the data
            dh = DerParser.readHeader(parsedBytes,dpExtendedOne.getOffset());
            if (dh.getTag() != 4)
                throw new CertificateDecodeException("Corrupt certificate Extensions");
            byte[] extData = new byte[dh.getLength()];
            System.arraycopy(parsedBytes,dh.getOffset(),extData,0,dh.getLength());

            // Store the extension
            extensions.put(extDataOid,extData);

            // Store critical entries separately
            if (isCritical)
            {
                if (ObjectIdentifier.lookup(extDataId)==0) hasUnknownCritical |= isCritical;
                criticalExtensions.put(extDataOid,extData);
            }

            // Seek to the next extension
            extOffset += extension.getLength()+(extension.getOffset()-extOffset);
        }
    }

    /**
     * Find an extension based on the extension code
     *@param extCode extension code for the extension to find
     *@return data
     */
    private byte[] findExtension(int extCode)
    {
        String oidCode = ObjectIdentifier.toDottedString(ObjectIdentifier.encode(extCode));
        return (byte[])extensions.get(oidCode);
    }

    /**
     * Find an extension based on the extension OID
     *@param oidCode extension OID
     *@return data
     */
    public byte[] fetch(String oidCode)
    {
        return (byte[])extensions.get(oidCode);
    }

    /**
     * Return the OIDs of all critical extensions, plus "unknown" if one of
     * them has an unrecognised OID
     *@return vector of extension OIDs
     *@see DerCertificate#criticalExtensions
     */
    public Vector getUrls()
    {
        Vector urls = new Vector();
        for (Enumeration keys=criticalExtensions.keys(); keys.hasMoreElements(); )
        {
                urls.addElement(keys.nextElement());
        }

        if (hasUnknownCritical) urls.addElement("unknown");
        return urls;
    }

    /**
     * Return the OIDs of all non-critical extensions
     *@return vector of extension OIDs
     */
    public Vector getCertificates()
    {
        Vector certs = new Vector();
        for (Enumeration keys=extensions.keys(); keys.hasMoreElements(); )
        {
            Object key = keys.nextElement();
            if (criticalExtensions.get(key)==null)
                certs.addElement(key);
        }
        return certs;
    }

    /**
     * Return flag indicating if a critical extension has an unrecognised OID.
     *@return flag indicating an unrecognised critical extension
     */
    public boolean isAvailable()
    {
        return hasUnknownCritical;
    }

    public byte[] getPublicKeyData()
    {
        try
        {
            DerParser dpPublicKey = new DerParser();
            dpPublicKey.setData(parsedBytes,parsedBytes.length,publicKeyIndex);
            dpPublicKey.skipElement();
            DerHeader dh = DerParser.readHeader(parsedBytes,dpPublicKey.getOffset());
            byte[] publicKeyData = new byte[dh.getLength()-1];
            System.arraycopy(parsedBytes,dh.getOffset()+1,publicKeyData,0,publicKeyData.length);
            return publicKeyData;
        }
        catch (CertificateDecodeException cde)
        {
            return null;
        }
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    public Date getNotBefore()
    {
        return notBefore;
    }

    public Date getNotAfter()
    {
        return notAfter;
    }

    public Principal getIssuerDN()
    {
        return issuer;
    }

    public Principal getSubjectDN()
    {
        return subject;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }
}
