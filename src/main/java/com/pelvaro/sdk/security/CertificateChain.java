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
        if(certificates.size() >= MAX_LENGTH)
            throw SslCertificateUsageException.createMaxPathLengthExceeded(certificate, MAX_LENGTH);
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

    public void build(Certificate candidates[], Certificate trusted[])
        throws SslCertificateVerifyException, SslNoCRLException
    {
        boolean flag = false;
        Certificate certificate = getLast();
        SslCertificateVerifyException sslcertificateverifyexception = new SslCertificateNotTrustedException(certificate.getIssuerDN());
        for(int i = 0; i < candidates.length + trusted.length; i++)
        {
            Certificate issuer;
            if(i < candidates.length)
                issuer = candidates[i];
            else
                issuer = trusted[i - candidates.length];
            if(certificate.getIssuerDN().equals(issuer.getSubjectDN()))
            {
                if(certificates.size() >= MAX_LENGTH)
                    throw SslCertificateUsageException.createMaxPathLengthExceeded(issuer, certificates.size());
                if(!hasCertificate(issuer))
                {
                    flag = true;
                    int j = certificates.size();
                    try
                    {
                        addCertificate(issuer);
                        build(candidates, trusted);
                        return;
                    }
                    catch(SslCertificateVerifyException e)
                    {
                        certificates.setSize(j);
                        sslcertificateverifyexception = e;
                    }
                }
            }
        }

        if(!flag)
            validate(trusted);
        else
        if(sslcertificateverifyexception != null)
            throw sslcertificateverifyexception;
    }

    public void validate(Certificate trusted[])
        throws SslInvalidCertificateException, SslCertificateVerifyException, SslNoCRLException
    {
        for(boolean flag = false; !flag;)
        {
            for(int i = 0; i < trusted.length && !flag;)
                if(certificates.contains(trusted[i++]))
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
                String altNames[] = null;
                if(revocationMode != 1)
                    altNames = ((DerCertificate)certificate).getSubjectAltNames();
                try
                {
                    x509crl = revocationLookup.getCRL((X509Certificate)certificate, altNames);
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
                    sslnocrlexception = new SslNoCRLException(certificate.getSubjectDN().getName(), altNames);
                    sslnocrlexception.setWrappedException(ioexception);
                }
                if(x509crl != null)
                {
                    if(!((X509CrlImpl)x509crl).isCrlForCertificate((X509Certificate)certificate))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException sslinvalidcrlexception = new SslInvalidCRLException(3);
                        sslinvalidcrlexception.setCertificateName(x509crl.getIssuerDN().getName());
                        throw sslinvalidcrlexception;
                    }
                    Date date = new Date();
                    if(date.before(x509crl.getThisUpdate()) || date.after(x509crl.getNextUpdate()))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException sslinvalidcrlexception = new SslInvalidCRLException(1, x509crl.getThisUpdate(), x509crl.getNextUpdate());
                        sslinvalidcrlexception.setCertificateName(x509crl.getIssuerDN().getName());
                        throw sslinvalidcrlexception;
                    }
                    SslCertificateRevokedException sslcertificaterevokedexception = null;
                    Certificate issued = getAt(k - 1);
                    if(x509crl.isRevoked((X509Certificate)issued))
                    {
                        X509CRLEntry x509crlentry = x509crl.getRevokedCertificate(issued.getSerialNumber());
                        SslCertificateRevokedException revokedException = new SslCertificateRevokedException(issued.getSubjectDN(), issued.getSerialNumber(), x509crl.getIssuerDN(), x509crlentry.getRevocationDate(), x509crlentry.getReasonCode());
                        revokedException.setCertificateName(issued.getSubjectDN().getName());
                        throw revokedException;
                    }
                } else
                if(revocationMode == 3)
                {
                    if(sslnocrlexception == null)
                        sslnocrlexception = new SslNoCRLException(certificate.getSubjectDN().getName(), altNames);
                    throw sslnocrlexception;
                }
            }

        }
    }

    public void setRevocationChecking(SslRevocationLookup lookup, int mode)
    {
        revocationLookup = lookup;
        revocationMode = mode;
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

    public CertificateChain(Certificate chain[])
        throws SslCertificateVerifyException
    {
        certificates = new Vector(10);
        int i = 0;
        do
        {
            if(i >= chain.length)
                break;
            addCertificate(chain[i]);
            i++;
        } while(true);
    }
}
