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

    public static final Certificate parse(InputStream inputstream)
        throws CertificateParseException, IOException
    {
        return parseObject(inputstream);
    }

    public static final Certificate parse(byte abyte0[])
        throws CertificateParseException, IOException
    {
        return parseObject(abyte0);
    }

    private static final Certificate parseObject(Object obj)
        throws CertificateParseException, IOException
    {
        Certificate certificate;
        try
        {
            if(obj instanceof InputStream)
            {
                Certificate acertificate[] = PemReader.readCertificates((InputStream)obj);
                certificate = acertificate[0];
            } else
            if(obj instanceof byte[])
                certificate = new DerCertificate((byte[])obj);
            else
                throw new CertificateParseException("Unsupported argument type");
        }
        catch(KeyManagementException keymanagementexception)
        {
            throw new CertificateParseException(keymanagementexception.getMessage());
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

    public abstract int getPathLengthConstraint();

    public abstract boolean[] getKeyUsage();

    public abstract Vector getUrls();

    public abstract Vector getCertificates();
}
