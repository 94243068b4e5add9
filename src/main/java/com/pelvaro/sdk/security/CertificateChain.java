package com.pelvaro.sdk.security;

import com.zalmerix.crl.der.X509CrlImpl;
import com.zalmerix.crl.der.DerCertificate;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.sdk.security.certificate.X509CRL;
import com.pelvaro.sdk.security.certificate.X509CRLEntry;
import com.pelvaro.sdk.security.certificate.X509Certificate;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.exceptions.SslCertificateNotTrustedException;
import com.pelvaro.sdk.security.exceptions.SslCertificateRevokedException;
import com.pelvaro.sdk.security.exceptions.SslCertificateUsageException;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCRLException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;
import com.pelvaro.sdk.security.exceptions.SslNoCRLException;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class CertificateChain
{

    private void addCertificate(Certificate certificate)
        throws SslCertificateVerifyException
    {
        if(certificates.size() >= 10)
            throw SslCertificateUsageException.createMaxPathLengthExceeded(certificate, 10);
        certificates.addElement(certificate);
    }

    public Vector getCertificates()
    {
        return certificates;
    }

    public Certificate getFirst()
    {
        return (Certificate)certificates.firstElement();
    }

    public Certificate getLast()
    {
        return (Certificate)certificates.lastElement();
    }

    public Certificate getAt(int i)
    {
        return (Certificate)certificates.elementAt(i);
    }

    public boolean hasCertificate(Certificate certificate)
    {
        return certificates.contains(certificate);
    }

    public void build(Certificate acertificate[], Certificate acertificate1[])
        throws SslCertificateVerifyException, SslNoCRLException
    {
        boolean flag = false;
        Certificate certificate = getLast();
        SslCertificateVerifyException sslcertificateverifyexception = new SslCertificateNotTrustedException(certificate.getIssuerDN());
        for(int i = 0; i < acertificate.length + acertificate1.length; i++)
        {
            Certificate certificate1;
            if(i < acertificate.length)
                certificate1 = acertificate[i];
            else
                certificate1 = acertificate1[i - acertificate.length];
            if(certificate.getIssuerDN().equals(certificate1.getSubjectDN()))
            {
                if(certificates.size() >= 10)
                    throw SslCertificateUsageException.createMaxPathLengthExceeded(certificate1, certificates.size());
                if(!hasCertificate(certificate1))
                {
                    flag = true;
                    int j = certificates.size();
                    try
                    {
                        addCertificate(certificate1);
                        build(acertificate, acertificate1);
                        return;
                    }
                    catch(SslCertificateVerifyException sslcertificateverifyexception1)
                    {
                        certificates.setSize(j);
                        sslcertificateverifyexception = sslcertificateverifyexception1;
                    }
                }
            }
        }

        if(!flag)
            validate(acertificate1);
        else
        if(sslcertificateverifyexception != null)
            throw sslcertificateverifyexception;
    }

    public void validate(Certificate acertificate[])
        throws SslInvalidCertificateException, SslCertificateVerifyException, SslNoCRLException
    {
        for(boolean flag = false; !flag;)
        {
            for(int i = 0; i < acertificate.length && !flag;)
                if(certificates.contains(acertificate[i++]))
                    flag = true;

            if(!flag)
                throw new SslCertificateNotTrustedException(((Certificate)certificates.lastElement()).getIssuerDN());
        }

        for(int j = 0; j < certificates.size() - 1; j++)
            (new CertificateValidator(getAt(j), j)).validateAgainst(getAt(j + 1));

        if(revocationMode != 0)
        {

            SslNoCRLException sslnocrlexception = null;
            for(int k = 1; k < certificates.size(); k++)
            {
                Certificate certificate = getAt(k);
                X509CRL x509crl = null;
                String as[] = null;
                if(revocationMode != 1)
                    as = ((DerCertificate)certificate).getSubjectAltNames();
                try
                {
                    x509crl = revocationLookup.getCRL((X509Certificate)certificate, as);
                }
                catch(SslCertificateLoaderException sslcertificateloaderexception)
                {
                    revocationLookup.removeCRL((X509Certificate)certificate);
                    SslInvalidCRLException sslinvalidcrlexception = new SslInvalidCRLException(4);
                    sslinvalidcrlexception.setCertificateName(certificate.getSubjectDN().getName());
                    sslinvalidcrlexception.setWrappedException(sslcertificateloaderexception);
                    throw sslinvalidcrlexception;
                }
                catch(IOException ioexception)
                {
                    sslnocrlexception = new SslNoCRLException(certificate.getSubjectDN().getName(), as);
                    sslnocrlexception.setWrappedException(ioexception);
                }
                if(x509crl != null)
                {
                    if(!((X509CrlImpl)x509crl).isCrlForCertificate((X509Certificate)certificate))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException sslinvalidcrlexception1 = new SslInvalidCRLException(3);
                        sslinvalidcrlexception1.setCertificateName(x509crl.getIssuerDN().getName());
                        throw sslinvalidcrlexception1;
                    }
                    Date date = new Date();
                    if(date.before(x509crl.getThisUpdate()) || date.after(x509crl.getNextUpdate()))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException sslinvalidcrlexception2 = new SslInvalidCRLException(1, x509crl.getThisUpdate(), x509crl.getNextUpdate());
                        sslinvalidcrlexception2.setCertificateName(x509crl.getIssuerDN().getName());
                        throw sslinvalidcrlexception2;
                    }
                    SslCertificateRevokedException sslcertificaterevokedexception = null;
                    Certificate certificate1 = getAt(k - 1);
                    if(x509crl.isRevoked((X509Certificate)certificate1))
                    {
                        X509CRLEntry x509crlentry = x509crl.getRevokedCertificate(certificate1.getSerialNumber());
                        SslCertificateRevokedException sslcertificaterevokedexception1 = new SslCertificateRevokedException(certificate1.getSubjectDN(), certificate1.getSerialNumber(), x509crl.getIssuerDN(), x509crlentry.getRevocationDate(), x509crlentry.getReasonCode());
                        sslcertificaterevokedexception1.setCertificateName(certificate1.getSubjectDN().getName());
                        throw sslcertificaterevokedexception1;
                    }
                } else
                if(revocationMode == 3)
                {
                    if(sslnocrlexception == null)
                        sslnocrlexception = new SslNoCRLException(certificate.getSubjectDN().getName(), as);
                    throw sslnocrlexception;
                }
            }

        }
    }

    public void setRevocationChecking(SslRevocationLookup sslrevocationlookup, int i)
    {
        revocationLookup = sslrevocationlookup;
        revocationMode = i;
    }

    private Vector certificates;
    private SslRevocationLookup revocationLookup;
    private int revocationMode;
    public static final int MAX_LENGTH = 10;

    public CertificateChain(Certificate certificate)
    {
        certificates = new Vector(10);
        certificates.addElement(certificate);
    }

    public CertificateChain(Certificate acertificate[])
        throws SslCertificateVerifyException
    {
        certificates = new Vector(10);
        int i = 0;
        do
        {
            if(i >= acertificate.length)
                break;
            addCertificate(acertificate[i]);
            i++;
        } while(true);
    }
}
