package com.pelvaro.sdk.security;

import com.zalmerix.certificate.CertificateValidationException;
import com.zalmerix.certificate.CertValidator;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.util.StringTokenizer;

/**
 * This class is performs selected operations on certificate chains and is associated with an 
 * <code>SslSocket</code> to validate the server certificate chain upon connection establishment.
 */
class CitrixTrustManager implements CertValidator
{
	private static CitrixTrustManager instance = null;

	private CitrixTrustManager()
	{
	}

	public static CitrixTrustManager getTrustManager()
	{
		if (instance == null)
			instance = new CitrixTrustManager();

		return instance;
	}

	public void certificateCallback(Certificate[] chain, int err, Object callbackData) throws CertificateValidationException
	{
		// Ignore error bit 0x0004.

		err &= ~0x0004;

		// The certificate is invalid if the CA (the last certificate in
		// the chain) is not in our trusted certificate list.

		if ((err & 0x0010) != 0)
		{
			Certificate ca = chain[chain.length - 1];
			throw new CertificateValidationException(16, extractCommonName(ca
					.getIssuerDN().getName()));
		}

		// Check if the chain is valid ...

		if ((err & 0x0002) != 0)
		{
			for (int i = 0; i < chain.length; i++)
			{
				try { chain[i].checkValidity(); }
				catch (Exception ex)
				{
					throw new CertificateValidationException(2, 
							extractCommonName(chain[i].getSubjectDN().getName()),
							chain[i].getNotBefore(),
							chain[i].getNotAfter());
				}
			}
		}

		if (err != 0)
		{
			throw new CertificateValidationException(err);
		}

		// And finally, check the host, hopefully we're connecting to
		// the correct server.

		String requiredCN = (String)callbackData;
		Certificate cert = chain[0];
		String thisCN = extractCommonName(cert.getSubjectDN().getName());

		// The certificate's name may hold a wildcard ("*.example.com"), which CertificateValidator matches.
		try
		{
			new CertificateValidator(cert, 0).checkCommonName(requiredCN);
		}
		catch (SslException ex)
		{
			throw new CertificateValidationException(32, requiredCN, thisCN);
		}
	}
	
	/**
	 * Returns the common name of a distinguished name, trimming the spaces around each
	 * component, or the whole name if it has no CN component.
	 */
	String extractCommonName(String dn)
	{
		boolean dnParsing = true;

		StringTokenizer tk = new StringTokenizer(dn, ",");

		String trimmedToken = "";
		String commonName = dn;

		while (tk.hasMoreTokens() && dnParsing)
		{
			trimmedToken = tk.nextToken().trim();
			if (trimmedToken.toLowerCase().startsWith("cn="))
			{
				commonName = trimmedToken.substring(3);
				dnParsing = false;
			}
		}
		return commonName;
	}
}
