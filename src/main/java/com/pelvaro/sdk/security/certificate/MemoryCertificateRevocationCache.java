/*
 * Keeps CRLs in one static Vector, so every instance of this class reads and changes the same
 * entries. Lookups return only CRLs that are currently valid, additions skip duplicates, and
 * purging drops entries by their last-used time.
 */
package com.pelvaro.sdk.security.certificate;

import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A MemoryCertificateRevocationCache is simple a collection of in-memory CRLs.
 */
class MemoryCertificateRevocationCache implements SslRevocationLookup {

	/** Simple in-memory cache. */
	private static Vector entries = new Vector();

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public X509CRL getCRL(X509Certificate certificate, String[] uris)
			throws SslCertificateLoaderException, IOException {
		X509CRL crl = null;

		// Lookup in the cache
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			RevocationCacheEntry entry = (RevocationCacheEntry) e
					.nextElement();

			// The scan does not stop at a match, so if several current CRLs match, the last one in
			// the Vector wins.
			if (entry.getCRL().isCrlForCertificate(certificate)) {
				Date boundary = new Date();
				// A CRL counts only while now lies strictly between thisUpdate and nextUpdate;
				// otherwise null is returned.
				if (entry.getCRL().getNextUpdate().after(boundary)
						&& entry.getCRL().getThisUpdate().before(boundary)) {
					crl = entry.getCRL();
				}
			}
		}

		return crl;
	}

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public void removeCRL(X509Certificate certificate) {
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			RevocationCacheEntry entry = (RevocationCacheEntry) e
					.nextElement();

			if (entry.getCRL().isCrlForCertificate(certificate)) {
				// Only the first matching entry is removed, and the break ends the Enumeration
				// right after the Vector changes.
				entries.removeElement(entry);
				break;
			}
		}
	}

	/**
	 * Implementation of SslRevocationLookup.
	 */
	public void addCRL(X509CRL crl, String uri) {
		RevocationCacheEntry entry = null;

		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			RevocationCacheEntry en = (RevocationCacheEntry) e
					.nextElement();
			// A CRL already present, by its own equals, is not added again, so its stored uri and
			// last-used time are kept.
			if (en.getCRL().equals(crl)) {
				entry = en;
				break;
			}
		}

		if (entry == null) {
			entries.addElement(new RevocationCacheEntry(crl, uri));
		}
	}

	/**
	 * Purges CRLs in the cache whose last-used time is older than
	 * <maxAgeInHours> hours.
	 * 
	 * @param maxAgeInHours    maximum permitted age of CRLs not to be purged
	 */
	public void purgeOldCRLs(int maxAgeInHours) {
		Calendar oldestAllowed = new GregorianCalendar();
		oldestAllowed.setTime(new Date());
		// With maxAgeInHours 2, an entry last used three hours ago is removed and one used an hour
		// ago is kept.
		oldestAllowed.add(Calendar.HOUR, -maxAgeInHours);

		Date oldestDate = oldestAllowed.getTime();
		boolean again;

		do {
			again = false;

			for (Enumeration e = entries.elements(); e.hasMoreElements();) {
				RevocationCacheEntry entry = (RevocationCacheEntry) e
						.nextElement();
				if (entry.getLastUsed().before(oldestDate)) {
					again = true;
					// Each removal restarts the scan on a fresh Enumeration; the loop ends after a
					// full pass removes nothing.
					entries.removeElement(entry);
					break;
				}
			}
		} while (again);
	}
}
