/*
 * Checks one certificate in a path, knowing its depth and whether it is the leaf, an intermediate
 * or a self-issued root. CertificateChain.validate calls validateAgainst for each adjacent pair.
 * That call verifies the signature with the issuer's key and then runs the validity and extension
 * checks on both certificates, so middle certificates are checked twice, once as subject and once
 * as issuer. checkCommonName is a separate entry point that matches a certificate's subject name
 * against a required name, allowing a leading wildcard label. Failures are reported as the SDK's
 * SSL exceptions.
 */
package com.pelvaro.sdk.security;

import com.zalmerix.crl.der.DerHeader;
import com.zalmerix.crl.der.DerParser;
import com.zalmerix.crl.der.DistinguishedName;
import com.zalmerix.crl.CrlSource;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.zalmerix.certificate.CertificateExpiredException;
import com.pelvaro.zalmerix.certificate.CertificateNotYetValidException;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.sdk.security.exceptions.SslCertificateExpiredException;
import com.pelvaro.sdk.security.exceptions.SslCertificateNotTrustedException;
import com.pelvaro.sdk.security.exceptions.SslCertificateUsageException;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;
import com.pelvaro.sdk.security.exceptions.SslCommonNameException;
import com.pelvaro.sdk.security.exceptions.SslInvalidCertificateException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class CertificateValidator
{

    /**
     * Returns true only when both arrays have the same length and the same byte at every index. It
     * is used to compare DER object identifier contents.
     */
    private static boolean bytesEqual(byte first[], byte second[])
    {
        if(first.length == second.length)
        {
            for(int i = 0; i < first.length; i++)
                if(first[i] != second[i])
                    return false;

            return true;
        }
        return false;
    }

    public static String getCommonName(String distinguishedName)
    {
        // Splits on commas and returns the text after the first component starting with cn=,
        // ignoring case. For O=Org, CN=host.example.com it returns host.example.com; it returns
        // null when no component matches.
        StringTokenizer tokens = new StringTokenizer(distinguishedName, ",");
        while(tokens.hasMoreTokens()) 
        {
            String component = tokens.nextToken().trim();
            if(component.toLowerCase().startsWith("cn="))
                return component.substring(3);
        }
        return null;
    }

    public CertificateValidator(Certificate certificate, int chainDepth)
    {
        this.certificate = certificate;
        certificateExtensions = (CrlSource)certificate;
        depth = chainDepth;
        // Self-issued certificates count as roots at any depth; otherwise depth 0 is the leaf and
        // deeper entries are intermediates. The role drives the key usage, basic constraints and
        // Netscape type checks.
        role = certificate.getSubjectDN().equals(certificate.getIssuerDN()) ? ROLE_ROOT : chainDepth != 0 ? ROLE_INTERMEDIATE : ROLE_LEAF;
    }

    private static String normalizeWhitespace(String text)
    {
        // Collapses each run of whitespace to one space and leaves one trailing space, so "  a  b
        // " becomes "a b ". Both names pass through it, so the trailing space cancels out.
        StringBuffer buffer = new StringBuffer();
        for(StringTokenizer tokens = new StringTokenizer(text.trim()); tokens.hasMoreTokens();)
        {
            buffer.append(tokens.nextToken());
            buffer.append(' ');
        }

        return buffer.toString();
    }

    public void checkCommonName(String requiredName)
        throws SslCommonNameException, SslInvalidCertificateException
    {
        // Both names are lowercased and normalized before comparison, so differences in case and
        // spacing do not matter.
        String required = requiredName.toLowerCase();
        required = normalizeWhitespace(required);
        String certificateName = ((DistinguishedName)this.certificate.getSubjectDN()).getStrictName();
        // A null strict name means there is no usable subject name, which is reported as a
        // mismatch.
        if(certificateName == null)
            throw new SslCommonNameException(this.certificate.getSubjectDN().getName(), required);
        certificateName = certificateName.toLowerCase();
        certificateName = normalizeWhitespace(certificateName);
        if(!certificateName.equalsIgnoreCase(required))
        {
            StringTokenizer certificateLabels = new StringTokenizer(certificateName, ".");
            StringTokenizer requiredLabels = new StringTokenizer(required, ".");
            if(!certificateLabels.hasMoreTokens() || certificateLabels.countTokens() != requiredLabels.countTokens())
                throw new SslCommonNameException(certificateName, required);
            String certificateLabel = certificateLabels.nextToken();
            String requiredLabel = requiredLabels.nextToken();
            // A first label of * accepts any required first label; any other first label must
            // equal the required one.
            if(!certificateLabel.equals("*") && (certificateLabel.endsWith("*") && !requiredLabel.startsWith(certificateLabel.substring(0, certificateLabel.length() - 1)) || !requiredLabel.equalsIgnoreCase(certificateLabel)))
                throw new SslCommonNameException(certificateName, required);
            // Labels after the first must match one for one.
            while(requiredLabels.hasMoreTokens())
                if(!certificateLabels.nextToken().equalsIgnoreCase(requiredLabels.nextToken()))
                    throw new SslCommonNameException(certificateName, required);

        }
    }

    void validateAgainst(Certificate certificate)
        throws SslCertificateVerifyException
    {
        // The signature is checked first, so a wrong issuer fails before dates or extensions are
        // examined.
        verifySignature(certificate);
        // The issuer is checked at depth + 1 so that its role and path length limit are judged
        // from its own place in the path.
        CertificateValidator issuerValidator = new CertificateValidator(certificate, depth + 1);
        checkValidityPeriod();
        issuerValidator.checkValidityPeriod();
        checkExtensions();
        issuerValidator.checkExtensions();
    }

    void verifySignature(Certificate certificate)
        throws SslCertificateVerifyException
    {
        // Built before the name check so that both a name mismatch and a failed verification throw
        // it, the latter with the cause attached.
        SslCertificateVerifyException notTrusted = new SslCertificateNotTrustedException(certificate.getSubjectDN());
        if(this.certificate.getIssuerDN().equals(certificate.getSubjectDN()))
        {
            try
            {
                this.certificate.verify(certificate.getPublicKey());
                return;
            }
            catch(CertificateParseException e)
            {
                notTrusted.setWrappedException(e);
            }
            catch(NoSuchAlgorithmException e)
            {
                notTrusted.setWrappedException(e);
            }
            catch(InvalidKeyException e)
            {
                notTrusted.setWrappedException(e);
            }
            catch(NoSuchProviderException e)
            {
                notTrusted.setWrappedException(e);
            }
            catch(SignatureException e)
            {
                notTrusted.setWrappedException(e);
            }
        }
        throw notTrusted;
    }

    private void checkExtensions()
        throws SslCertificateUsageException
    {
        // getUrls supplies the critical extension OIDs; a null Vector skips this loop.
        Vector criticalExtensions = certificate.getUrls();
        if(criticalExtensions != null)
        {
            Enumeration oids = criticalExtensions.elements();
            do
            {
                if(!oids.hasMoreElements())
                    break;
                String oid = (String)oids.nextElement();
                // Any critical extension other than the four handled by the checks below rejects
                // the certificate.
                if(!oid.equals(OID_BASIC_CONSTRAINTS) && !oid.equals(OID_KEY_USAGE) && !oid.equals(OID_EXTENDED_KEY_USAGE) && !oid.equals(OID_NETSCAPE_CERT_TYPE))
                    throw SslCertificateUsageException.createCriticalExtension(certificate, oid);
            } while(true);
        }
        checkPathLength();
        checkKeyUsage();
        checkExtendedKeyUsage();
        checkBasicConstraints();
        checkNetscapeCertType();
        // RSA moduli under MIN_KEY_LENGTH_BITS are rejected; other key types skip the length
        // check.
        java.security.PublicKey publicKey = certificate.getPublicKey();
        if((publicKey instanceof com.zalmerix.c.d.publickey.RsaPublicKey) && ((com.zalmerix.c.d.publickey.RsaPublicKey)publicKey).getModulus().bitLength() < MIN_KEY_LENGTH_BITS)
            throw SslCertificateUsageException.createKeyLengthTooShort(certificate);
        else
            return;
    }

    private void checkPathLength()
        throws SslCertificateUsageException
    {
        int pathLength = certificate.getPathLengthConstraint();
        // A negative value means no constraint. depth - 1 counts the non-leaf certificates below
        // this one, so a CA at depth 3 with limit 1 fails (1 < 2), while the same CA at depth 2
        // passes.
        if(pathLength >= 0 && pathLength < depth - 1)
            throw SslCertificateUsageException.createPathLength(certificate, pathLength + 1);
        else
            return;
    }

    private void checkKeyUsage()
        throws SslCertificateUsageException
    {
        boolean keyUsage[] = certificate.getKeyUsage();
        // Without the extension only intermediates fail. With it, the leaf needs the key
        // encipherment bit, and roots and intermediates need the certificate signing bit.
        if(keyUsage == null)
        {
            if(role == ROLE_INTERMEDIATE)
                throw SslCertificateUsageException.createKeyUsage(certificate);
        } else
        if(role == ROLE_LEAF)
        {
            if(!keyUsage[KU_KEY_ENCIPHERMENT])
                throw SslCertificateUsageException.createKeyUsage(certificate);
        } else
        if(!keyUsage[KU_KEY_CERT_SIGN])
            throw SslCertificateUsageException.createKeyUsage(certificate);
        else
            return;
    }

    private void checkExtendedKeyUsage()
        throws SslCertificateUsageException
    {
        Vector criticalExtensions = certificate.getUrls();
        // Marking the extended key usage OID as critical is allowed only on the leaf.
        if(criticalExtensions.contains(OID_EXTENDED_KEY_USAGE)&& role != ROLE_LEAF)
            throw SslCertificateUsageException.createEnhancedKey(certificate);
        byte extension[] = certificateExtensions.fetch(OID_EXTENDED_KEY_USAGE);
        // For a leaf carrying the extension, each element must be a DER OBJECT IDENTIFIER (tag 6).
        // The scan succeeds as soon as one equals SERVER_AUTH_OID.
        if(extension != null && role == ROLE_LEAF)
        {
            try
            {
                DerParser parser = new DerParser();
                parser.setData(extension, extension.length, 0);
                do
                {
                    // Reaching the end without a match, an empty value, or a decode error all fall
                    // through to the rejection below.
                    if(parser.getOffset() >= extension.length)
                        break;
                    DerHeader header = DerParser.readHeader(extension, parser.getOffset());
                    if(header.getTag() != 6)
                        throw SslCertificateUsageException.createEnhancedKey(certificate);
                    byte oid[] = new byte[header.getLength()];
                    // Copies the element's content bytes, starting at the header's content offset,
                    // for the byte comparison.
                    System.arraycopy(extension, header.getOffset(), oid, 0, oid.length);
                    if(bytesEqual(oid, SERVER_AUTH_OID))
                        return;
                    parser.skipElement();
                } while(true);
            }
            catch(CertificateDecodeException e) { }
            throw SslCertificateUsageException.createEnhancedKey(certificate);
        }
    }

    private void checkBasicConstraints()
        throws SslCertificateUsageException
    {
        int pathLength = certificate.getPathLengthConstraint();
        byte extension[] = certificateExtensions.fetch(OID_BASIC_CONSTRAINTS);
        // A missing basic constraints extension is fatal only for intermediates. When the
        // extension is present, a root or intermediate must carry a non-negative path length.
        if(extension == null)
        {
            if(role == ROLE_INTERMEDIATE)
                throw SslCertificateUsageException.createBasicConstraints(certificate);
        } else
        if(pathLength < 0 && role != ROLE_LEAF)
            throw SslCertificateUsageException.createBasicConstraints(certificate);
    }

    private void checkNetscapeCertType()
        throws SslCertificateUsageException
    {
        byte extension[] = certificateExtensions.fetch(OID_NETSCAPE_CERT_TYPE);
        if(extension != null)
            try
            {
                DerHeader header = DerParser.readHeader(extension, 0);
                // The value must be a DER BIT STRING (tag 3) of two content bytes: the unused-bits
                // count, then the flag byte read below.
                if(header.getTag() != 3 || header.getLength() != 2)
                    throw SslCertificateUsageException.createNestscapeExtension(certificate);
                byte certType = extension[header.getOffset() + 1];
                // The leaf needs the SSL server flag, roots and intermediates need the CA flag,
                // and depth 2 or more also needs the object signing flag.
                if(role == ROLE_LEAF && (certType & NETSCAPE_SSL_SERVER_MASK) == 0)
                    throw SslCertificateUsageException.createNestscapeExtension(certificate);
                if((role == ROLE_INTERMEDIATE || role == ROLE_ROOT) && (certType & NETSCAPE_CA_MASK) == 0)
                    throw SslCertificateUsageException.createNestscapeExtension(certificate);
                if(depth >= 2 && (certType & NETSCAPE_OBJECT_SIGNING_MASK) == 0)
                    throw SslCertificateUsageException.createNestscapeExtension(certificate);
            }
            catch(CertificateDecodeException e)
            {
                throw SslCertificateUsageException.createNestscapeExtension(certificate);
            }
    }

    private void checkValidityPeriod()
        throws SslCertificateExpiredException
    {
        try
        {
            // Expired and not-yet-valid both become the same exception type carrying notAfter and
            // notBefore, so callers tell them apart by the dates.
            certificate.checkValidity();
        }
        catch(CertificateExpiredException e)
        {
            SslCertificateExpiredException expiredException = new SslCertificateExpiredException(certificate.getNotAfter(), certificate.getNotBefore());
            expiredException.setCertificate(certificate);
            throw expiredException;
        }
        catch(CertificateNotYetValidException e)
        {
            SslCertificateExpiredException expiredException = new SslCertificateExpiredException(certificate.getNotAfter(), certificate.getNotBefore());
            expiredException.setCertificate(certificate);
            throw expiredException;
        }
    }

    private Certificate certificate;
    /**
     * The same certificate seen as a CrlSource, used to fetch raw extension bytes; the
     * constructor's cast fails for certificates of other classes.
     */
    private CrlSource certificateExtensions;
    private final int depth;
    /**
     * One of ROLE_LEAF, ROLE_INTERMEDIATE or ROLE_ROOT, fixed at construction.
     */
    private final int role;
    private static final boolean DEBUG = false;
    private static final String OID_KEY_USAGE = "2.5.29.15";
    // Bit positions within the key usage extension
    private static final int KU_DIGITAL_SIGNATURE = 0;
    private static final int KU_NON_REPUDIATION = 1;
    /**
     * Index into getKeyUsage that leaf certificates must have set.
     */
    private static final int KU_KEY_ENCIPHERMENT = 2;
    private static final int KU_DATA_ENCIPHERMENT = 3;
    private static final int KU_KEY_AGREEMENT = 4;
    /**
     * Index into getKeyUsage that roots and intermediates must have set.
     */
    private static final int KU_KEY_CERT_SIGN = 5;
    private static final int KU_CRL_SIGN = 6;
    private static final int KU_ENCIPHER_ONLY = 7;
    private static final int KU_DECIPHER_ONLY = 8;
    private static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";
    private static final byte SERVER_AUTH_OID[] = {
        43, 6, 1, 5, 5, 7, 3, 1
    };
    private static final byte CLIENT_AUTH_OID[] = {
        43, 6, 1, 5, 5, 7, 3, 2
    };
    private static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";
    private static final String OID_NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";
    private static final int KU_DIGITAL_SIGNATURE_MASK = 128;
    private static final int NETSCAPE_SSL_SERVER_MASK = 64;
    private static final int KU_KEY_CERT_SIGN_MASK = 16;
    private static final int NETSCAPE_CA_MASK = 4;
    private static final int NETSCAPE_OBJECT_SIGNING_MASK = 1;
    /**
     * Lower bound on the RSA modulus bit length, checked in checkExtensions.
     */
    private static final int MIN_KEY_LENGTH_BITS = 512;
    private static final int ROLE_LEAF = 0;
    private static final int ROLE_INTERMEDIATE = 2;
    private static final int ROLE_ROOT = 3;

}
