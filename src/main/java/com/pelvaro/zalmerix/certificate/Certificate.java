/*
 * Abstract certificate type whose static parse methods turn PEM text or DER bytes into a concrete
 * instance, while subclasses supply the fields that chain building and validation read. Both parse
 * overloads share parseObject, which dispatches on the runtime type of its argument. It reports
 * key management failures as CertificateParseException, keeping only the message.
 */
package com.pelvaro.zalmerix.certificate;

import com.zalmerix.crl.der.DerCertificate;
import com.zalmerix.crl.der.PemReader;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.Principal;
import java.util.Date;
import java.util.Vector;

public abstract class Certificate extends CertificateBase
{

    public static final Certificate parse(InputStream in)
        throws CertificateParseException, IOException
    {
        return parseObject(in);
    }

    public static final Certificate parse(byte encoded[])
        throws CertificateParseException, IOException
    {
        return parseObject(encoded);
    }

    private static final Certificate parseObject(Object source)
        throws CertificateParseException, IOException
    {
        Certificate certificate;
        try
        {
            // A null argument fails both instanceof tests and ends in the Unsupported argument
            // type exception.
            if(source instanceof InputStream)
            {
                Certificate certificates[] = PemReader.readCertificates((InputStream)source);
                // Only the first certificate in the array read from the stream is returned.
                certificate = certificates[0];
            } else
            if(source instanceof byte[])
                certificate = new DerCertificate((byte[])source);
            else
                throw new CertificateParseException("Unsupported argument type");
        }
        catch(KeyManagementException e)
        {
            throw new CertificateParseException(e.getMessage());
        }
        return certificate;
    }

    public abstract void checkValidity()
        throws CertificateNotYetValidException, CertificateExpiredException;

    public abstract void checkValidityAt(Date date)
        throws CertificateNotYetValidException, CertificateExpiredException;

    public abstract int getVersion();

    public abstract BigInteger getSerialNumber();

    public abstract Principal getIssuerDN();

    public abstract Principal getSubjectDN();

    public abstract Date getNotAfter();

    public abstract Date getNotBefore();

    public abstract String getSigAlgName();

    public abstract String getSigAlgOid();

    public abstract byte[] getSignature();

    /**
     * CertificateValidator treats a negative value as no path length constraint.
     */
    public abstract int getPathLengthConstraint();

    /**
     * CertificateValidator indexes this by key usage bit position and treats null as an absent
     * extension.
     */
    public abstract boolean[] getKeyUsage();

    /**
     * CertificateValidator reads these as OID strings of critical extensions and handles null in
     * checkExtensions.
     */
    public abstract Vector getUrls();

    public abstract Vector getCertificates();
}
