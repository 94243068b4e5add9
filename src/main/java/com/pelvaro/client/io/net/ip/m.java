package com.pelvaro.client.io.net.ip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

class m {
	/**
	 * Utility for loading local CA store
	 * 
	 * @return Vector<InputStream> vector of InputStream for the RSA certificates in
	 *         local store.
	 */
	public static Vector getLocalRootCertificates() {

		Vector localCAlist = new Vector();

		InputStream is = null;

		try {
			// Reads the running JRE's default cacerts file; a null password loads it without an
			// integrity check.
			KeyStore localstore = KeyStore.getInstance("JKS");
			File cacerts = new File(System.getProperty("java.home")
					+ File.separator + "lib" + File.separator + "security"
					+ File.separator + "cacerts");

			is = new FileInputStream(cacerts);
			localstore.load(is, null);
			Enumeration e = localstore.aliases();

			while (e.hasMoreElements()) {
				String alias = (String) e.nextElement();
				// Only trusted-certificate entries with RSA keys are kept; each becomes its own
				// stream over the encoded bytes.
				if (localstore.isCertificateEntry(alias)) {
					Certificate cert = localstore.getCertificate(alias);
					if (cert.getPublicKey().getAlgorithm().equals("RSA")) {
						// A certificate that cannot be encoded is dropped alone, without stopping
						// the scan.
						try {
							byte[] buf = cert.getEncoded();
							InputStream certIs = new ByteArrayInputStream(buf);
							localCAlist.addElement(certIs);
						} catch (CertificateEncodingException ce) {
							// ignore
						}
					}
				}
			}

		} catch (KeyStoreException e) {
			// problem with local certificate store - do nothing

		} catch (NoSuchAlgorithmException e) {
			// problem with local certificate store - do nothing

		} catch (CertificateException e) {
			// problem with local certificate store - do nothing

		} catch (IOException e) {
			// problem with local certificate store - do nothing
		}

		// Store errors are swallowed, so callers get what was gathered so far, possibly empty, but
		// never null.
		return localCAlist;
	}

}
