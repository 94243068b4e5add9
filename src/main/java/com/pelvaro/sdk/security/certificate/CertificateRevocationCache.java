package com.pelvaro.sdk.security.certificate;

import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A CertificateRevocationCache is simple a collection of CRLs.
 */
public class CertificateRevocationCache implements SslRevocationLookup {
	
	private static final String CRL_ATTRIBUTE_NAME = "certificateRevocationList";

	private static final int PURGE_AGE_HOURS = 2;

	private MemoryCertificateRevocationCache memoryCache = new MemoryCertificateRevocationCache();

	private MemoryCertificateRevocationCache secondaryMemoryCache = new MemoryCertificateRevocationCache();

	private FileCertificateRevocationCache cacheSubdirCache = null;

	private FileCertificateRevocationCache baseDirCache = null;

	private String defaultLdapHost;

	static Class stringClass;

	static Class stringArrayClass;

	static Class hashtableClass;

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public X509CRL getCRL(X509Certificate certificate, String[] uris)
			throws SslCertificateLoaderException, IOException {
		X509CRL crl = null;

		crl = memoryCache.getCRL(certificate, null);

		if (crl == null) {
			crl = secondaryMemoryCache.getCRL(certificate, null);
		}

		if (crl == null && cacheSubdirCache != null) {
			crl = cacheSubdirCache.getCRL(certificate, null);
		}

		if (crl == null && baseDirCache != null) {
			crl = baseDirCache.getCRL(certificate, null);
		}

		if (crl == null && uris != null) {
			IOException lastException = null;

			for (int i = 0; crl == null && i < uris.length; ++i) {
				try {
					InputStream inputStream = null;

					if (uris[i].substring(0, 5).equalsIgnoreCase("ldap:")) {
						try {
							String ldapUri = uris[i];

							if (uris[i].substring(5, 8).equals("///")) {
								if (defaultLdapHost == null) {
									for (int j = 0; j < uris.length; ++j) {
										if (uris[j].substring(0, 5)
												.equalsIgnoreCase("http:")) {
											try {
												URL httpUri = new URL(uris[j]);
												ldapUri = "ldap://"
														+ httpUri.getHost()
														+ uris[i].substring(7);
												break;
											} catch (MalformedURLException x) {
												// ignore
											}
										}
									}
								} else {
									ldapUri = "ldap://" + defaultLdapHost
											+ uris[i].substring(7);
								}
							}

							Hashtable env = new Properties();
							env.put("java.naming.factory.initial",
									"com.sun.jndi.ldap.LdapCtxFactory");
							env.put("java.naming.provider.url", ldapUri);

							// Construct a DirContext with hashtable and read
							// the CRL attribute, using reflection for the JNDI
							// interfaces.
							Class dirContextClass = Class
									.forName("javax.naming.directory.InitialDirContext");
							Class attributesClass = Class
									.forName("javax.naming.directory.Attributes");
							Class attributeClass = Class
									.forName("javax.naming.directory.Attribute");
							Method getAttributesMethod = dirContextClass
									.getMethod("getAttributes",
											new Class[] {
													(stringClass == null) ? (stringClass = loadClass("java.lang.String"))
															: stringClass,
													(stringArrayClass == null) ? (stringArrayClass = loadClass("[Ljava.lang.String;"))
															: stringArrayClass });
							Method getAttributeMethod = attributeClass
									.getMethod("get", new Class[] {});
							Method getMethod = attributesClass.getMethod(
									"get",
									new Class[] { (stringClass == null) ? (stringClass = loadClass("java.lang.String"))
											: stringClass });

							Object dirContext = dirContextClass
									.getConstructor(
											new Class[] { (hashtableClass == null) ? (hashtableClass = loadClass(
													"java.util.Hashtable")) : hashtableClass })
									.newInstance(new Object[] { env });

							Object attributes = getAttributesMethod
									.invoke(
											dirContext,
											new Object[] {
													"",
													new String[] { CRL_ATTRIBUTE_NAME } });

							if (attributes != null) {

								Object attribute = getMethod.invoke(
										attributes,
										new Object[] { CRL_ATTRIBUTE_NAME });
								if (attribute != null) {
									inputStream = new ByteArrayInputStream(
											(byte[]) getAttributeMethod.invoke(
													attribute, new Object[] {}));
								}
							}

						} catch (NoSuchMethodException x) {
							// Ignore
						} catch (ClassNotFoundException x) {
							// Ignore
						} catch (InstantiationException x) {
							// Ignore
						} catch (IllegalAccessException x) {
							// Ignore
						} catch (InvocationTargetException x) {
							if (x.getTargetException() instanceof IOException) {
								lastException = (IOException) x
										.getTargetException();
							}
						}
					} else {
						URL url = new URL(uris[i]);
						URLConnection urlConnection = url.openConnection();
						inputStream = urlConnection.getInputStream();
					}

					if (inputStream != null) {
						X509CRL crls[] = X509CertificateLoader
								.loadCRLs(inputStream);
						if (crls.length > 0) {
							crl = crls[0];
						}
						inputStream.close();

						if (cacheSubdirCache != null) {
							cacheSubdirCache.addCRL(crl, uris[i]);
						}
					}

				} catch (IOException x) {
					lastException = x;
				}
			}

			if (crl == null && lastException != null) {
				throw lastException;
			}
		}

		if (crl != null) {
			memoryCache.addCRL(crl, null);

			if (cacheSubdirCache != null) {
				memoryCache.purgeOldCRLs(PURGE_AGE_HOURS);
			}
		}

		return crl;
	}

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public void removeCRL(X509Certificate certificate) {
		memoryCache.removeCRL(certificate);

		if (cacheSubdirCache != null) {
			cacheSubdirCache.removeCRL(certificate);
		}
	}

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public void addCRL(X509CRL crl) throws IOException {
		secondaryMemoryCache.addCRL(crl, null);
	}

	/**
	 * Optionally sets a default LDAP host to be used where URIs of the form
	 * "ldap:///..." are found. If this is null, the host of an "http:" URI in
	 * the same list is used instead.
	 * 
	 * @param host
	 *            default LDAP host name
	 */
	public void setDefaultLDAPHost(String host) {
		defaultLdapHost = host;
	}

	/**
	 * Constructs a CertificateRevocationCache with no caching directories.
	 */
	public CertificateRevocationCache() {
	}

	/**
	 * Constructs a CertificateRevocationCache with a directory base. The base
	 * directory is checked first, followed by the cache/ subdirectory.
	 * 
	 * @param cacheDir
	 *            base cache directory
	 * 
	 * @throws IOException
	 */
	public CertificateRevocationCache(File cacheDir) throws IOException {
		this(cacheDir, new File(cacheDir, "cache"));
	}

	/**
	 * Constructs a CertificateRevocationCache with the specified directories.
	 * Both must be valid locations, but are not required to exist. The base
	 * directory is checked first, followed by the cache subdirectory.
	 * 
	 * @param cacheDir
	 *            base cache directory
	 * @param cacheSubDir
	 *            cache subdirectory
	 * 
	 * @throws IOException
	 */
	public CertificateRevocationCache(File cacheDir, File cacheSubDir)
			throws IOException {
		baseDirCache = new FileCertificateRevocationCache(cacheDir);
		cacheSubdirCache = new FileCertificateRevocationCache(cacheSubDir);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
