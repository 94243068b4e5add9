package com.pelvaro.zalmerix.certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

public abstract class CertificateBase {
    /**
     * Get the certificate's encoded form.
     * @return The encoded form of this certificate.
     * @exception CertificateDecodeException if the certificate can not
     * be encoded.
     */
    public abstract byte[] getEncoded() throws CertificateDecodeException;

    /**
     * Verify this certificate using a specified public key.
     * @param a_pub The public key to be used to verify the certificate's
     * signature.
     * @exception NoSuchAlgorithmException if the algorithm used to sign
     * the certificate can't be found.
     * @exception NoSuchProviderException if a crypto engine can not be
     * found for the algorithm used to sign the certificate.
     * @exception CertificateParseException if the certificate can not
     * be processed.
     * @exception InvalidKeyException if an invalid key was sent in.
     * @exception SignatureException if an error occured in signature
     * processing.
     */
    public abstract void verify(PublicKey a_pub)
        throws  CertificateParseException,
                NoSuchAlgorithmException,
                InvalidKeyException,
                NoSuchProviderException,
                SignatureException;

    /**
     * Verify this certificate given an supplied public key and signature
     * algorithm provider.
     * @param a_pub The public key to be used to verify the certificate's
     * signature.
     * @param a_sigProvider The name of the signature provider to use.
     * @exception NoSuchAlgorithmException if the algorithm used to sign
     * the certificate can't be found.
     * @exception NoSuchProviderException if a crypto engine can not be
     * found for the algorithm used to sign the certificate.
     * @exception CertificateParseException if the certificate can not
     * be processed.
     * @exception InvalidKeyException if an invalid key was sent in.
     * @exception SignatureException if an error occured in signature
     * processing.
     */
    public abstract void verify(PublicKey a_pub, String a_sigProvider)
        throws  CertificateParseException,
                NoSuchAlgorithmException,
                InvalidKeyException,
                NoSuchProviderException,
                SignatureException;

    /**
     * Return the certificate as a string.
     */
    public abstract String toString();

    /**
     * Return the certificate's public key.
     */
    public abstract PublicKey getPublicKey();

    /**
     * Compares for equality.
     * @param a_obj Object to compare to.
     */
    public boolean equals(Object a_obj) {
        // Fast test for same object.
        if(this == a_obj) return true;

        // If it's not a certificate, then this test fails
        if(!(a_obj instanceof CertificateBase)) return false;

        try {
            // Got both encoded forms.
            byte[] thisEnc = getEncoded();
            byte[] thatEnc = ((CertificateBase)a_obj).getEncoded();

            // If they're not the same length, they're not equal.
            if(thisEnc.length != thatEnc.length) return false;

            // For every entry in one, check that it matches the other.
            for(int i=0; i<thisEnc.length; i++) {
                if(thisEnc[i] != thatEnc[i]) return false;
            }

            // Everything else matches.
            return true;

        } catch(CertificateParseException inored) {
            // Any exception means it's not equal.
        }
	return false;
    }

    /**
     * Generates a hash code for this object.
     */
    public int hashCode() {
        int hash = 0;

        try {
            byte[] myData = getEncoded();
            for(int i=1; i<myData.length; i++) hash += myData[i] * i;
        } catch(CertificateParseException e) {
            // Ignore exception, keep the hash computed so far.
        }

        return hash;
    }
}
