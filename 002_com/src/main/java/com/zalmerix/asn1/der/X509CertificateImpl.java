package com.zalmerix.asn1.der;

import com.zalmerix.encoding.TextDecoder;
import com.zalmerix.digest.MessageDigestEngine;
import com.zalmerix.digest.SignatureEngine;
import com.pelvaro.zalmerix.b.b.a.CertificateChainException;
import com.pelvaro.zalmerix.b.b.a.CertificateEncodingException;
import com.pelvaro.zalmerix.b.b.a.CertificateException;
import com.pelvaro.zalmerix.b.b.a.CertificateValidityException;
import com.pelvaro.zalmerix.b.b.a.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Vector;

/**
 * An X509 certificate backed by its DER encoding. Parsing of the encoding is
 * handled by the CertificateParser class.
 */
@SuppressWarnings("deprecation")
public class X509CertificateImpl extends X509Certificate implements TextDecoder
{
    
	private byte encoded[];
	private CertificateParser parsed;
    
    /**
     * Create a new instance from data from an input stream
     * @param in The InputStream containing the certificate data
     * @throws CertificateEncodingException if a valid certificate cannot be
     * instantiated from the input stream.
     */
	public X509CertificateImpl (InputStream in) throws CertificateEncodingException
	{
		try
		{
            int bytesRead;
            byte b[] = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Read all bytes until the end of the stream
            while ((bytesRead = in.read(b, 0, b.length)) != -1)
            {
                baos.write(b, 0, bytesRead);
            }
            
            encoded = baos.toByteArray();
			parsed
                    = new CertificateParser (baos.toByteArray());
		}
		catch (IOException e)
		{
			throw new CertificateEncodingException ("Could not read entire certificate");
		}
	}
    
    /**
     * Create a new instance from the provided certificate bytes
     * @param data The certificate data to construct the certificate from
     * @throws CertificateEncodingException if a valid certificate cannot be
     * instantiated from the provided bytes.
     */
	public X509CertificateImpl (byte data[]) throws CertificateEncodingException
	{
		encoded = (byte []) data.clone();
		parsed = new CertificateParser (encoded);
	}
    
    /** Make this instance inaccessible to external users */
    private X509CertificateImpl()
    {
    }
    
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            return new X509CertificateImpl(encoded);
        }
        catch (CertificateEncodingException cee)
        {
            return null;
        }
    }
    
	@Override
	public int hashCode()
	{
		return (encoded.length);
	}
    
	@Override
	public boolean equals(Object cert)
	{
		boolean v;
		int i;
        
		v = false;
		if ((cert != null) && (cert.hashCode() == this.hashCode ()) &&
			(cert instanceof X509CertificateImpl))
		{
			v = (((X509CertificateImpl) cert).encoded.length == encoded.length);
            
			for (i = 0; (v && (i < encoded.length)); i++)
			{
				v &= (((X509CertificateImpl) cert).encoded [i] == encoded [i]);
			}
		}
        
		return (v);
	}
    
    /**
     * Check that the certificate is valid at the current date. No other
     * certificate of the chain is considered.
     */
	@Override
    public void verifyChain() throws CertificateChainException,
            CertificateValidityException
	{
		checkValidity (new Date ());
	}
	
    /**
     * Verify that the certificate is valid at the supplied date
     * @param d The date for which the certificate is to be valid
     * @throws CertificateChainException if the certificate has expired at
     * that date or its validity period could not be decoded
     * @throws CertificateValidityException if the certificate is not yet
     * valid at that date
     */
	@Override
    public void checkValidity (Date d) throws CertificateChainException,
            CertificateValidityException
	{
		Date beginTime;
		Date endTime;
        
		try
		{
			beginTime = parsed.getNotBefore ();
			endTime = parsed.getNotAfter ();
            
			if (d.before (beginTime))
			{
				throw new CertificateValidityException ("Certificate not " +
                        "valid until " + beginTime.toString ());
			}
            
			if (d.after (endTime))
			{
				throw new CertificateChainException ("Certificate not valid " +
                        "after " + endTime.toString ());
			}
		}
		catch (CertificateEncodingException cee)
		{
			throw new CertificateChainException ("Could not decode " +
                    "certificate validity dates");
		}
	}
	
    /**
     * Get the BasicConstraints path length for this certificate. Special
     * values are -1 if this is not a CA certificate or the extension cannot
     * be read, -2 if the extension is empty and 500 if no path length is
     * given.
     * @return The path length
     */
	@Override
    public int getBasicConstraints()
	{
		BerDecoder bVar;
		byte encCst[];
		DerHeader dhVar;
        int pathLength;
		
		encCst = decode ("2.5.29.19");
		
		if (encCst == null)
		{
			// Signals that the certificate is not a CA
			return (-1);
		}
		
		try
		{
			bVar = new BerDecoder ();
			bVar.setData (encCst, encCst.length, 0);
			
			// Empty extension
			if (bVar.getOffset () >= encCst.length)
			{
				return (-2);
			}
			
			dhVar = BerDecoder.readHeader (encCst, bVar.getOffset());
			
			// Check if CA is specified (BOOLEAN)
			if (dhVar.getTag () == 1)
			{
				if (encCst [dhVar.getContentOffset ()] == (byte) 0x00)
				{
					// BOOLEAN FALSE is not a CA
					return (-1);
				}
				
				// Skip to next item
				bVar.advance ();
			}
			
			// Check for the length field - if exhausted, no length is included
			if (bVar.getOffset () >= encCst.length)
			{
				return (500);
			}
			
			dhVar = BerDecoder.readHeader (encCst, bVar.getOffset ());
			
			// The path length must be an INTEGER
			if (dhVar.getTag () != 2)
			{
				return (-1);
			}
			
            pathLength = 0;
            
			if (dhVar.getContentLength () == 1)
			{
				for (int i = dhVar.getContentLength (); i > 0; i--)
				{
                    int x = encCst [dhVar.getContentOffset ()];

                    if ((x  & (1 << 7)) != 0)
                    {
                        x = x + (1 << 8);
                    }
					pathLength |= x << (i - 1) * 8;
				}
			}
			else if (dhVar.getContentLength () == 2)
			{
                int x, y;

                x = encCst [dhVar.getContentOffset ()];

                if ((x  & (1 << 7)) != 0)
                {
                    x = x + (1 << 8);
                }
                
                y = encCst [dhVar.getContentOffset () + 1];

                if ((y & (1 << 7)) != 0)
                {
                    y = y + (1 << 8);
                }
                
				pathLength = ((x << 8) | y);
			}
			else
			{
				return (-1);
			}
		}
		catch (CertificateEncodingException cee)
		{
			// Assume that the certificate is not a CA
			return (-1);
		}
        
        return (pathLength);
	}
	
    /**
     * Get the principal of the certificate issuer
     * @return a Principal object identifying the certificate issuer
     */
	@Override
    public Principal getIssuerPrincipal()
	{
		return (parsed.getIssuer ());
	}
	
    /**
     * Get the UniqueIdentifier for the issuer
     * @return always null for this implementation
     */
	@Override
    public boolean []getIssuerUniqueID()
	{
		return (null);
	}
	
    /**
     * Get the KeyUsage identifier array
     * @return an array of booleans, or null if the extension is missing or
     * cannot be read
     */
	@Override
    public boolean [] getKeyUsage ()
	{
        boolean keyUsage[] = new boolean [8];
        byte[] encodedModifier = decode("2.5.29.15");
        
        if (encodedModifier == null) return null;
		
        try
        {
            DerHeader header = BerDecoder.readHeader(encodedModifier, 0);
            
            // Make sure this is a bitstring
            if (header.getTag() != 3) return null;
            
            // The first byte is the number of bits in the last byte - ignore it
            for (int i = 0; i < 7; i++)
            {
            
                if ((((encodedModifier[header.getContentOffset() + 1] >> ((7 - i))) & 1) != 0))
                {
                    keyUsage[i] = true;
                }
            }
            
            if (header.getContentLength() == 3)
            {
                if ((((encodedModifier[header.getContentOffset() + 2] >> 7) & 1) != 0))
                {
                    keyUsage[7] = true;
                }
            }
            
            return keyUsage;
        }
        catch (CertificateEncodingException cee) { return null; }
	}
	
    /**
     * Get the notAfter date
     * @return A Date object representing the notAfter field
     */
	@Override
    public Date getNotAfter ()
	{
		try
		{
			return (parsed.getNotAfter ());
		}
		catch (CertificateEncodingException cee)
		{
			return (null);
		}
	}
	
    /**
     * Get the notBefore date
     * @return A Date object representing the notBefore field
     */
	@Override
    public Date getNotBefore ()
	{
		try
		{
			return (parsed.getNotBefore ());
		}
		catch (CertificateEncodingException cee)
		{
			return (null);
		}
	}
	
    /**
     * @return a BigInteger representation of the serial number for this
     * certificate
     */
	@Override
    public BigInteger getSerialNumber ()
	{
		return (parsed.getSerialNumber ());
	}
    
    /**
     * Get the name of the signature algorithm.
     * @return the algorithm name, or null if the algorithm is not recognized
     */
	@Override
    public String getSigAlgName ()
	{
		try
		{
			switch (parsed.getSignatureAlgorithm ())
			{
            case 11:
                return (new String ("MD2/RSA"));
            case 12:
                return (new String ("MD5/RSA"));
            case 13:
                return (new String ("SHA/RSA"));
			case 9:
                return (new String ("SHA/DSA"));
			case 28:
                return (new String("ECDSA"));
			default:
                return (null);
			}
		}
		catch (CertificateEncodingException cee)
		{
			return (null);
		}
	}
	
    /**
     * Gets the dotted-decimal string OID of the signature algorithm used
     * to sign this certificate.
     * @return a String representation of the signature algorithm OID, or
     * null if the algorithm is not recognized
     */
	@Override
    public String getSigAlgOid ()
	{
		try
		{
			switch (parsed.getSignatureAlgorithm ())
			{
            case 11:
                return (new String ("1.2.840.113549.1.1.2"));
            case 12:
                return (new String ("1.2.840.113549.1.1.4"));
            case 13:
                return (new String ("1.2.840.113549.1.1.5"));
			case 9:
                return (new String ("1.2.840.10040.4.3"));
			case 28:
                return (new String("1.2.840.10045.4.1"));
			default:
                return (null);
			}
		}
		catch (CertificateEncodingException cee)
		{
			return (null);
		}
	}
	
    /*
     * Not implemented; always returns null.
     */
	@Override
    @SuppressWarnings("deprecation")
    public byte[] getSignature ()
	{
		return (null);
	}
	
    /**
     * Get the byte representation of the signature for this certificate.
     * @return an array of bytes representing the certificate signature
     */
	@Override
    public byte [] getSignature2 ()
	{
		try
		{
			return (parsed.getSignature ());
		}
		catch (CertificateEncodingException cee)
		{
			return (null);
		}
	}
	
    /**
     * Get the Principal for the subject of this certificate
     * @return a Principal object representing the certificate owner/subject
     */
	@Override
    public Principal getSubjectPrincipal ()
	{
		return (parsed.getSubject ());
	}
    
    /**
     * Gets the unique identifier of the subject
     * @return always returns null for this implementation
     */
	@Override
    public boolean []getSubjectUniqueID ()
	{
		return (null);
	}
	
    /**
     * Gets the unsigned (TBS) part of the certificate.
     * @return an array of bytes representing the certificate
     * @throws CertificateEncodingException if the certificate doesn't have
     * a TBS portion.
     */
	@Override
    public byte []getTBSCertificate () throws CertificateEncodingException
	{
		return (parsed.getTbsCertificate ());
	}
    
    /**
     * Get the version of the currently loaded certificate.
     * @return always returns 0 for this implementation
     */
	@Override
    public int getVersion ()
	{
		return (0);
	}
    
    /**
     * Get the encoded object as a byte array
     * @return The encoded wrapper for this object
     */
	@Override
	public byte[] getEncoded() throws CertificateEncodingException
	{
        if (encoded == null)
        {
            throw new CertificateEncodingException ("No encoded "
                    + "certificate available");
        }
        else
        {
            return (byte[]) (encoded.clone());
        }
	}
	
	/**
     * Verify the signature of this certificate with the supplied public key
     * @param key the PublicKey of the signing certificate 
	 * @throws CertificateException if a certificate encoding exception occurs
	 * @throws NoSuchAlgorithmException if the signature algorithm is unknown
	 * @throws InvalidKeyException if a InvalidKeyException occurs
	 * @throws NoSuchProviderException if a NoSuchProviderException occurs
	 * @throws SignatureException if the signature is invalid
	 */
	@Override
	public void verify (PublicKey key) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, 
            NoSuchProviderException, SignatureException
	{
		switch (parsed.getSignatureAlgorithm ())
		{
        case 11:
            verify (key, "MD2/RSA");
            break;
        case 12:
            verify (key, "MD5/RSA");
            break;
        case 13:
            verify (key, "SHA/RSA");
            break;
		case 9:
            verify (key, "SHA/DSA");
            break;
		case 28:
            verify (key, "ECDSA");
            break;
		default:
			throw new NoSuchAlgorithmException ("Could not understand " +
                     "signature algorithm");
		}
	}
	
	/**
     * Verify the signature of this certificate with the supplied public key
     * and signature algorithm
     * @param key the PublicKey of the signing certificate  
     * @param providerName the name of the signature algorithm
     * @throws CertificateException if a certificate encoding exception occurs
     * @throws NoSuchAlgorithmException if a NoSuchAlgorithmException occurs
     * @throws InvalidKeyException if a InvalidKeyException occurs
     * @throws NoSuchProviderException if the algorithm name is not supported
     * @throws SignatureException if the signature is invalid
	 */
	@Override
	public void verify (PublicKey key, String providerName)
        throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException
	{
		SignatureEngine v = null;
		byte sig[] = null;
		MessageDigestEngine dig = (providerName.indexOf ("MD5") != -1) ?
                MessageDigestEngine.getInstance ("MD5") : 
                MessageDigestEngine.getInstance ("SHA");
		
		if ((providerName.equals ("SHA/DSA")) || 
                (providerName.equals ("SHA-1/DSA")) ||
                (providerName.equals ("DSA")))
		{
			v = SignatureEngine.getInstance ("RawDSA");
			sig = parsed.getSignature ();
			v.initVerify (key);
			
			dig.update (getTBSCertificate ());
			v.update (dig.finish ());
		}
        
		if (providerName.equals ("ECDSA"))
		{
            v = SignatureEngine.getInstance (providerName);
            sig = encodeDsaSignature ();
			v.initVerify (key);
            
			dig.update (getTBSCertificate ());
			v.update (dig.finish ());
		}
        
		if ((providerName.equals ("MD5/RSA")) || 
                (providerName.equals ("SHA/RSA")) || 
                (providerName.equals ("MD2/RSA")))
		{
			v = SignatureEngine.getInstance (providerName);
			sig = parsed.getSignature ();
			v.initVerify (key);
			v.update (getTBSCertificate ());
		}
		
		if ((v != null) && (sig != null))
		{
			if (!v.verify (sig))
			{
				throw new SignatureException ("Invalid certificate signature");
			}
		}
		else
		{
			throw new NoSuchProviderException ("Could not find provider for " +
                    providerName);
		}
	}
	
	/**
	 * Returns a print value of a certificate.
	 * @return a human-readable certificate
	 */
	@Override
	public String toString ()
	{
		StringBuffer blobCert;
		String serial;
		String iPrincipal;
		String sPrincipal;
		String nBefore;
		String nAfter;
		String sigAlg;
        
		blobCert = new StringBuffer ();
		
		serial = getSerialNumber ().toString ();
		iPrincipal = getIssuerPrincipal ().toString ();
		sPrincipal = getSubjectPrincipal ().toString ();
		nBefore = getNotBefore ().toString ();
		nAfter = getNotAfter ().toString ();
		sigAlg = String.valueOf (getSigAlgName ());
		
		blobCert.append ("Serial number: " + serial + "\n");
        blobCert.append ("Issuer:" + iPrincipal + "\n");
        blobCert.append ("Subject:" + sPrincipal + "\n");
        blobCert.append ("Not valid before:" + nBefore + "\n");
        blobCert.append ("Not valid after:" + nAfter + "\n");
		blobCert.append ("Signature algorithm:" + sigAlg + "\n");
        
		return (blobCert.toString ());
	}
    
    /**
     * Gets the PublicKey object stored within this certificate 
     * @return the PublicKey stored in this certificate if available
     */
    @Override
    public PublicKey getPublicKey()
    {
        if (parsed == null) return null;

        return (parsed.getPublicKey ());
    }
    
    /**
     * Gets the extension OIDs of this certificate
     * @return a Vector of OID strings, or null if the certificate was not
     * parsed
     */
    @Override
    public Vector getSubjectAlternativeNames()
    {
        if (parsed == null) return null;
        return parsed.getExtensionOids();
    }
    
    /**
     * Returns the bytes to which the specified OID is mapped in this
     * certificate
     * @param localOID the OID to look up
     * @return the bytes, or null if the OID is not known.
     */
    public byte[] decode (String localOID)
    {
        int x = 0;
        
        if (localOID.equals("2.5.29.14")) x = 14;
        if (localOID.equals("2.5.29.15")) x = 15;
        if (localOID.equals("2.5.29.17")) x = 17;
        if (localOID.equals("2.5.29.18")) x = 18;
        if (localOID.equals("2.5.29.19")) x = 19;
        if (localOID.equals("2.5.29.32")) x = 22;
        if (localOID.equals("2.5.29.33")) x = 23;
        if (localOID.equals("2.5.29.35")) x = 24;
        if (localOID.equals("2.5.29.36")) x = 25;
        if (localOID.equals("2.5.29.37")) x = 26;
        if (localOID.equals("2.16.840.1.113730.4.1")) x = 33;

        if (x == 0)
        {
            return null;
        }
        
        return parsed.getExtension(x);
    }
    
    /**
     * Returns a Vector containing any alternative names for the certificate
     * issuer
     * @return always null for this implementation
     */
    @Override
    public Vector getIssuerAlternativeNames()
    {
        return null;
    }
    
    /**
     * @return always true
     */
    public boolean isReady()
    {
        return true;
    }
    
    /**
     * Returns a reference to the current certificate
     * @return This
     */
    public X509Certificate getCertificate()
    {
        return this;
    }
    
    /**
     * Converts the DER encoded (r, s) signature of this certificate into the
     * concatenated r and s values, dropping a leading zero byte of each and
     * right-aligning each in a half of at least 21 bytes.
     * @throws CertificateEncodingException if the signature cannot be read
     */
    private byte[] encodeDsaSignature()
        throws CertificateEncodingException
    {
        int R_len, R_index, S_len, S_index;
        byte[] signatureFromCert = parsed.getSignature();
        byte[] result;
        
        R_index = 0;
        S_index = 0;
        R_len = 0;
        
        // if the signature is not DER encoded, return it unchanged
        if (signatureFromCert[0] != 0x30 && signatureFromCert[2] != 0x02)
        {
            return signatureFromCert;
        }
        
        R_len = signatureFromCert[3];
        if ((R_len & 0x80) > 0)
        {
            R_len += 256;
        }
        
        if (signatureFromCert[4] == '\0')
        {
            R_index = 1;
            R_len--;
        }
        
        S_len = signatureFromCert[5 + R_index + R_len];
        
        if ((S_len & 0x80) > 0)
        {
            S_len += 256;
        }
        
        if (signatureFromCert[6 + R_index + R_len] == '\0')
        {
            S_index = 1;
            S_len--;
        }
        
        int half = Math.max(21, Math.max(R_len, S_len));
        result = new byte[2 * half];
        System.arraycopy(signatureFromCert, 4 + R_index, result, half - R_len, R_len);
        System.arraycopy(signatureFromCert, 6 + S_index + R_index + R_len,
                result, 2 * half - S_len, S_len);
        
        return result;
    }
}
