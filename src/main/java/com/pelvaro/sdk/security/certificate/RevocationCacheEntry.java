package com.pelvaro.sdk.security.certificate;

import java.util.Date;

/**
 * Simple container class for CertificateRevocationCache cache entries.
 */
class RevocationCacheEntry {

	X509CRL crl;

	Date lastUsed;

	String url;

	public X509CRL getCRL() {
		return crl;
	}

	public void updateLastUsed() {
		lastUsed = new Date();
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public String getUrl() {
		return url;
	}

	public RevocationCacheEntry(X509CRL crl, String url) {
		this.crl = crl;
		this.url = url;
		// Setting lastUsed at construction means purgeOldCRLs never sees a null date.
		updateLastUsed();
	}

	/**
	 * equals method, overrides the Object class method.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof RevocationCacheEntry))
			return false;

		RevocationCacheEntry other = (RevocationCacheEntry) o;

		// Entries are equal only when crl, lastUsed and url all match; url may be null on both
		// sides.
		return (this.hashCode() == other.hashCode()
				&& crl.equals(other.crl)
				&& lastUsed.equals(other.lastUsed)
				&& (url != null && url.equals(other.url) || url == null
						&& other.url == null)
				);
	}

	/**
	 * hashCode method, overrides the Object class method.
	 */
	public int hashCode() {
		// A null url adds 0; crl and lastUsed must be non-null.
		return crl.hashCode() + lastUsed.hashCode()
				+ ((url == null) ? 0 : url.hashCode());
	}
}
