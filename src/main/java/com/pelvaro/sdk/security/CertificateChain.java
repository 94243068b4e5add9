/*
 * Holds a certificate path as an ordered Vector, capped at MAX_LENGTH entries, with the starting
 * certificate first and, in build's order, each following entry the issuer of the one before.
 * build grows the path by depth-first search over candidate and trusted certificates, backtracks
 * when a branch fails, and hands a finished path to validate. validate requires a trusted
 * certificate somewhere in the path and checks each adjacent pair with CertificateValidator. If
 * setRevocationChecking chose a nonzero mode, it then checks CRLs through the SslRevocationLookup.
 */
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
        // An eleventh certificate is rejected here with the path length exception.
        if(certificates.size() >= MAX_LENGTH)
            throw SslCertificateUsageException.createMaxPathLengthExceeded(certificate, MAX_LENGTH);
        certificates.addElement(certificate);
    }

    public Vector getCertificates()
    {
        // Returns the internal Vector itself, so changes made by the caller alter this chain.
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
        boolean issuerFound = false;
        Certificate certificate = getLast();
        SslCertificateVerifyException lastFailure = new SslCertificateNotTrustedException(certificate.getIssuerDN());
        // Candidates are tried before trusted certificates over one combined index range. For
        // example, with 2 candidates and 1 trusted, i = 2 picks trusted[0].
        for(int i = 0; i < candidates.length + trusted.length; i++)
        {
            Certificate issuer;
            if(i < candidates.length)
                issuer = candidates[i];
            else
                issuer = trusted[i - candidates.length];
            // Matching compares only the issuer DN with the subject DN; the signature is checked
            // later in validate.
            if(certificate.getIssuerDN().equals(issuer.getSubjectDN()))
            {
                if(certificates.size() >= MAX_LENGTH)
                    throw SslCertificateUsageException.createMaxPathLengthExceeded(issuer, certificates.size());
                // Skipping certificates already in the path stops loops, including a self-signed
                // root matching itself.
                if(!hasCertificate(issuer))
                {
                    issuerFound = true;
                    int savedSize = certificates.size();
                    try
                    {
                        addCertificate(issuer);
                        // If the deeper search succeeds the whole build is done; a failure
                        // anywhere below lands in the catch.
                        build(candidates, trusted);
                        return;
                    }
                    catch(SslCertificateVerifyException e)
                    {
                        // Truncating to the saved size undoes everything the failed branch
                        // appended before the next candidate is tried.
                        certificates.setSize(savedSize);
                        lastFailure = e;
                    }
                }
            }
        }

        // With no new issuer for the last certificate, the path is complete and is validated as it
        // stands; otherwise every branch failed and the latest failure is rethrown. For example,
        // take a leaf, an intermediate in candidates and a root in trusted. The intermediate is
        // appended, then the root, then the root's only match is itself, so validate runs on all
        // three.
        if(!issuerFound)
            validate(trusted);
        else
        if(lastFailure != null)
            throw lastFailure;
    }

    public void validate(Certificate trusted[])
        throws SslInvalidCertificateException, SslCertificateVerifyException, SslNoCRLException
    {
        // The outer loop runs once: either a trusted certificate is found in the path or the
        // exception ends it.
        for(boolean trustedFound = false; !trustedFound;)
        {
            // The trusted certificate may sit at any position, not only at the end.
            for(int i = 0; i < trusted.length && !trustedFound;)
                if(certificates.contains(trusted[i++]))
                    trustedFound = true;

            if(!trustedFound)
                throw new SslCertificateNotTrustedException(((Certificate)certificates.lastElement()).getIssuerDN());
        }

        // For n certificates this makes n - 1 checks, each verifying entry j against entry j + 1
        // at depth j.
        for(int j = 0; j < certificates.size() - 1; j++)
            (new CertificateValidator(getAt(j), j)).validateAgainst(getAt(j + 1));

        if(revocationMode != 0)
        {

            SslNoCRLException noCrl = null;
            // Starts at 1 because entry k is the issuer whose CRL is checked for entry k - 1.
            for(int k = 1; k < certificates.size(); k++)
            {
                Certificate certificate = getAt(k);
                X509CRL crl = null;
                String altNames[] = null;
                // Mode 1 looks up the CRL without subject alternative names; any other nonzero
                // mode passes them.
                if(revocationMode != 1)
                    altNames = ((DerCertificate)certificate).getSubjectAltNames();
                try
                {
                    crl = revocationLookup.getCRL((X509Certificate)certificate, altNames);
                }
                catch(SslCertificateLoaderException e)
                {
                    // A CRL that fails to load is removed from the lookup before the invalid CRL
                    // exception is thrown.
                    revocationLookup.removeCRL((X509Certificate)certificate);
                    SslInvalidCRLException invalidCrl = new SslInvalidCRLException(4);
                    invalidCrl.setCertificateName(certificate.getSubjectDN().getName());
                    invalidCrl.setWrappedException(e);
                    throw invalidCrl;
                }
                catch(IOException e)
                {
                    // An IOException is not fatal here; it is kept so that mode 3 can rethrow it
                    // with its cause.
                    noCrl = new SslNoCRLException(certificate.getSubjectDN().getName(), altNames);
                    noCrl.setWrappedException(e);
                }
                if(crl != null)
                {
                    // A CRL that is not for this issuer, or whose thisUpdate to nextUpdate window
                    // does not contain now, is removed from the lookup and rejected.
                    if(!((X509CrlImpl)crl).isCrlForCertificate((X509Certificate)certificate))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException invalidCrl = new SslInvalidCRLException(3);
                        invalidCrl.setCertificateName(crl.getIssuerDN().getName());
                        throw invalidCrl;
                    }
                    Date date = new Date();
                    if(date.before(crl.getThisUpdate()) || date.after(crl.getNextUpdate()))
                    {
                        revocationLookup.removeCRL((X509Certificate)certificate);
                        SslInvalidCRLException invalidCrl = new SslInvalidCRLException(1, crl.getThisUpdate(), crl.getNextUpdate());
                        invalidCrl.setCertificateName(crl.getIssuerDN().getName());
                        throw invalidCrl;
                    }
                    Certificate issued = getAt(k - 1);
                    // Revocation is checked for the certificate below, the one this entry issued.
                    if(crl.isRevoked((X509Certificate)issued))
                    {
                        X509CRLEntry entry = crl.getRevokedCertificate(issued.getSerialNumber());
                        SslCertificateRevokedException revokedException = new SslCertificateRevokedException(issued.getSubjectDN(), issued.getSerialNumber(), crl.getIssuerDN(), entry.getRevocationDate(), entry.getReasonCode());
                        revokedException.setCertificateName(issued.getSubjectDN().getName());
                        throw revokedException;
                    }
                } else
                if(revocationMode == 3)
                {
                    if(noCrl == null)
                        noCrl = new SslNoCRLException(certificate.getSubjectDN().getName(), altNames);
                    throw noCrl;
                }
            }

        }
    }

    public void setRevocationChecking(SslRevocationLookup lookup, int mode)
    {
        revocationLookup = lookup;
        // Mode 0, the default value of the field, skips revocation checking, and the lookup is
        // used only when the mode is nonzero.
        revocationMode = mode;
    }

    private Vector certificates;
    private SslRevocationLookup revocationLookup;
    private int revocationMode;
    public static final int MAX_LENGTH = 10;

    public CertificateChain(Certificate certificate)
    {
        // The single-certificate constructor starts a chain for build to extend.
        certificates = new Vector(10);
        certificates.addElement(certificate);
    }

    public CertificateChain(Certificate chain[])
        throws SslCertificateVerifyException
    {
        certificates = new Vector(10);
        int i = 0;
        // Copies the array in order through addCertificate, so more than MAX_LENGTH entries throw.
        // An empty array yields an empty chain, on which getFirst, getLast and build fail.
        do
        {
            if(i >= chain.length)
                break;
            addCertificate(chain[i]);
            i++;
        } while(true);
    }
}
