/*
 * Holds the settings for an SSL connection: cipher suites, CA certificates, an identity file and
 * password, session reuse, revocation lookup and the allowed protocol versions. Subclasses fill
 * cipherSuites in their constructor and then allow protocols, and addAllowedProtocol accepts only
 * members of the static supported set, SSL 3.0 and TLS 1.0. CA certificates are kept in
 * certificatesByName under their subject names. caCertificates is rebuilt from that table's keys
 * after each successful load, so the two match unless setCACertificates later replaces the name
 * list. A clone gets its own protocol vector and certificate table but shares the arrays by
 * reference.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.certificate.X509Certificate;
import com.pelvaro.sdk.security.certificate.X509CertificateLoader;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* Holds SSL connection properties */
public abstract class ConnectionModel implements Cloneable {
	/**
	 * Has no default; each subclass constructor must set it, because hashCode, equals and the
	 * getters read its length or elements.
	 */
	protected String[] cipherSuites;
	
	/**
	 * Subject names of the CA certificates in use; getRawCACertificates looks each one up in
	 * certificatesByName.
	 */
	protected String[] caCertificates = new String[0];
	
	/**
	 * Maps a subject DN name to its loaded X509Certificate; a later certificate with the same
	 * subject replaces the earlier one.
	 */
	protected Hashtable certificatesByName = new Hashtable();
	
	protected File identityFile = null;
	
	protected String identityPassword = null;
	
	protected String commonName = null;
	
	protected boolean sessionReuseEnabled = true;
	
	protected SslRevocationLookup revocationLookup = null;
	
	protected int revocationPolicy = REVOCATION_POLICY_NO_CHECK;
	
	/**
	 * Shared by every instance and filled once by the static block; it bounds what
	 * addAllowedProtocol accepts.
	 */
	private static Vector supportedProtocols = new Vector();
		
	/**
	 * Ordered, duplicate-free subset of supportedProtocols; removeAllowedProtocol swaps in a new
	 * vector rather than editing this one.
	 */
	private Vector allowedProtocols = new Vector();
	
	/**
	 * Values for revocationPolicy, stored through setSslRevocationLookup; NO_CHECK is the default.
	 */
	public static final int REVOCATION_POLICY_NO_CHECK = 0;
	
	public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS = 1;
	
	public static final int REVOCATION_POLICY_CHECK = 2;
	
	public static final int REVOCATION_POLICY_MUST_CHECK = 3;
	
	/**
	 * Written only by setSessionDBPeerID and read only by equals.
	 */
	private Object sessionDbPeerId = null;
	
    protected ConnectionModel() {
    }
	
	public Object clone() {
		try {
			// super.clone copies fields by reference, so the two mutable collections are cloned
			// next so that protocol or certificate changes on the copy stay separate; the arrays
			// remain shared.
			ConnectionModel copy = (ConnectionModel) super.clone();
			copy.allowedProtocols = (Vector) allowedProtocols.clone();
			copy.certificatesByName = (Hashtable) certificatesByName.clone();
			return copy;
		} catch (CloneNotSupportedException cnse) {
			// should not happen
			throw new RuntimeException(cnse.getMessage());
		}
	}
	
	public int hashCode() {
		// Uses only sizes, which equals also requires to match, so equal models always hash alike;
		// for example 3 suites, 0 CA names and 2 protocols give 5.
		return cipherSuites.length + caCertificates.length + allowedProtocols.size();
	}
	
	/**
	 * Tests that two arrays have the same length and that every element
	 * of the first is found in the second, without regard to element order.
	 *
	 */
	private boolean containsAllElements(Object[] s1, Object[] s2) {
		// Each s1 element is checked against every s2 element with no early exit; with equal
		// lengths and no duplicates, as uniqueStrings gives the setters, this means both hold the
		// same set in any order.
		if (s1.length != s2.length) return false;
		
		for (int i = 0; i < s1.length; i++) {
			boolean foundIt = false;
			
			for (int j = 0; j < s2.length; j++) {
				foundIt |= s1[i].equals(s2[j]);
			}
			
			if (! foundIt) return false;
		}
		
		return true;
	}
	
	private boolean objectsEqual(Object o1, Object o2) {
		// Two nulls count as equal; otherwise the result comes from o1.equals.
		if (o1 == null)
			return o1 == o2;
		else
			return o1.equals(o2);
	}
	
	public boolean equals(Object o) {
		if (o == null || (! (o instanceof ConnectionModel))) return false;
		
		ConnectionModel cons = (ConnectionModel) o;
		
		// identityFile, certificate contents and the revocation settings are not compared, so
		// models differing only in those are equal.
		if (! objectsEqual(this.sessionDbPeerId, cons.sessionDbPeerId)) return false;
		if (! objectsEqual(this.identityPassword, cons.identityPassword)) return false;
		if (! objectsEqual(this.commonName, cons.commonName)) return false;
		if (this.sessionReuseEnabled != cons.sessionReuseEnabled) return false;
		if (! containsAllElements(cons.cipherSuites, this.cipherSuites)) return false;
		if (! containsAllElements(cons.caCertificates, this.caCertificates)) return false;

		// Size plus containment is enough because addAllowedProtocol never stores a duplicate; the
		// order of the protocols is ignored.
		if (this.allowedProtocols.size() != cons.allowedProtocols.size()) return false;
		
		for (Enumeration p = enumerateAllowedProtocols(); p.hasMoreElements(); ) {
			if (! cons.allowedProtocols.contains(p.nextElement())) return false;
		}
		
		return true;
	}
	
    public String[] getCipherSuites() {
        // Returns a copy so callers cannot change the model's array; getRawCipherSuites hands out
        // the array itself.
        return (String[])cipherSuites.clone();
    }

    public String[] getCACertificates() {
        return (String[])caCertificates.clone();
    }
    
    /**
     * Converts a String array to a String array with no duplicate entries
     * and returns it.
     * 
     * @param strings
     */
    private String[] uniqueStrings(String[] strings) {
    	// Keeps first occurrences in their original order; for example {A, B, A} becomes {A, B}.
    	Vector stringVector = new Vector();
		
    	for (int i = 0; i < strings.length; i++) {
    		if (! stringVector.contains(strings[i])) {
    			stringVector.addElement(strings[i]);
    		}
    	}
    	
    	String[] resultVector = new String[stringVector.size()];
    	stringVector.copyInto(resultVector);
    	
    	return resultVector;
    }

    public void setCipherSuites( String[] cipherSuites ) {
        this.cipherSuites = uniqueStrings(cipherSuites);
    }

    public void setCACertificates( String[] caCertificates ) {
        // Replaces only the name list; certificatesByName is untouched, so a name with no loaded
        // certificate is skipped by getRawCACertificates.
        this.caCertificates = uniqueStrings(caCertificates);
    }
    
    public void addCACertificate(byte[] bytes) throws SslCertificateException {
    	addCACertificate(new ByteArrayInputStream(bytes));
    }
    
    public void addCACertificate(InputStream in) throws SslCertificateException {
    	try {
    		// Every certificate in the stream is registered under its subject name before the name
    		// list is rebuilt once.
    		X509Certificate[] certs = X509CertificateLoader.loadCertificates(in);
    		
    		for (int i = 0; i < certs.length; i++) {
        		Principal subject = certs[i].getSubjectDN();
        		
        		certificatesByName.put(subject.getName(), certs[i]);
    		}
    		
			refreshCaCertificateNames();
    	} catch (SslCertificateException sce) {
    		// Loader errors pass through unchanged, and any other IOException is wrapped in an
    		// SslCertificateException built with code 7.
    		throw sce;
		} catch (IOException ioe) {
    		SslCertificateException e = new SslCertificateException(7);
    		e.setWrappedException(ioe);
    		throw e;
    	}
    }
    
    public void addCACertificate(File file) throws SslCertificateLoaderException {
    	final SslCertificateLoaderException exc = new SslCertificateLoaderException();
    	
    	// Failures are collected in exc rather than thrown per file; the method throws when
    	// nothing loaded, or when some file failed even though others loaded, and the certificates
    	// that did load stay registered.
    	final int count = loadCertificatesFrom(file, exc);
    	
    	if (0 == count) {
    		exc.setFailedToLoadAnyCertificates();
    		throw exc;
    	}
    	else if (exc.getCertificateFileNames().length != 0) {
    		throw exc;
    	}
    }
    
    /**
     * Loads the X509 certificates from the given file, or recursively from
     * the files of the given directory.
     * 
     * @param f a certificate file or directory
     * @param exc an <code>SslCertificateLoaderException</code> collecting the failed files
     * @return the number of certificates loaded
     */
    private int loadCertificatesFrom(final File f, final SslCertificateLoaderException exc) {
    	int count = 0;
    	
    	// A missing path is recorded with no cause and adds nothing to the count.
    	if (!f.exists()) {
    		exc.addCertificateFileName(f.getPath(), null);
    		return 0;
    	}
    	else if (f.isDirectory()) {
    		final String[] listing = f.list();
    		
    		// File.list returns null when the directory cannot be read, which is recorded as a
    		// failure.
    		if (null == listing) {
    			exc.addCertificateFileName(f.getPath(), null);
    			return 0;
    		}
    		else {
        		for (int i=0; i<listing.length; i++) {
        			// Recurses into every entry, subdirectories included, and sums the
        			// certificates each one yields.
        			count += loadCertificatesFrom(new File(f, listing[i]), exc);
        		}
        		
        		return count;
    		}
    	}
    	else {
        	InputStream in = null;
    		
			try {
				in = new FileInputStream(f);
        		X509Certificate[] certs = X509CertificateLoader.loadCertificates(in);
        		
        		for (int i = 0; i < certs.length; i++) {
            		final Principal subject = certs[i].getSubjectDN();
            		
            		certificatesByName.put(subject.getName(), certs[i]);
            		// Counts every certificate in the file, including any that replace an entry
            		// with the same subject, so count can exceed the growth of the table.
            		count += 1;
        		}
        		
        		refreshCaCertificateNames();
			} catch (IOException ioe) {
	    		// The exception is recorded with its file and not rethrown, so the walk continues
	    		// with the remaining files.
	    		exc.addCertificateFileName(f.getPath(), ioe);
        	} finally {
        		try {
	    			if (in != null) {
	    				in.close();
	    			}   			
	    		} catch (IOException ioe) {
		    		// A close failure is recorded too, so a file whose certificates did load can
		    		// still make addCACertificate throw.
		    		exc.addCertificateFileName(f.getPath(), ioe);
	    		}
        	}
    		
    		return count;
    	}
    }    
	
	public void addIdentity(File file, String password) throws SslCertificateException {
		// Only existence is checked; the file is not opened here, and getIdentity opens it later.
		if (!file.exists()) {
            SslCertificateLoaderException exc = new SslCertificateLoaderException();
            exc.addCertificateFileName(file.getName(), null);
            exc.setFailedToLoadAnyCertificates();
            throw exc;
		}
		else {
			identityFile = file;
			identityPassword = password;			
		}
	}
	
	public InputStream getIdentity() throws IOException {
		if (identityFile != null) {
			// Opens a new stream on each call, which the caller must close; returns null when no
			// identity was added.
			return new FileInputStream(identityFile);
		}
		
		return null;
	}
	
	public String getIdPass() {
		return identityPassword;
	}

	public Enumeration getRawCACertificates() {
		// Only names with a loaded certificate are included, so there can be fewer entries than
		// caCertificates, and Hashtable gives no fixed order.
		Hashtable certs = new Hashtable();
		for (int idx=0; idx<caCertificates.length; idx+=1) {
			Object cert = certificatesByName.get(caCertificates[idx]);
			if (cert != null) {
				certs.put(caCertificates[idx], cert);
			}
		}
		return certs.elements();
	}
	
	public String[] getRawCipherSuites() {
		return cipherSuites;
	}
	
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	
	public String getCommonName() {
		return commonName;
	}

	private void refreshCaCertificateNames() {
		Enumeration e = certificatesByName.keys();
		int numCerts = certificatesByName.size();
		
		// Overwrites any names set through setCACertificates with the table's keys, in Hashtable
		// order.
		caCertificates = new String[numCerts];
		
		for (int i = 0; i < caCertificates.length; i++) {
			caCertificates[i] = (String) e.nextElement();
		}
	}
	
	public static Enumeration enumerateSupportedProtocols() {
		return supportedProtocols.elements();
	}
	
	public Enumeration enumerateAllowedProtocols() {
		return allowedProtocols.elements();
	}
	
	public void addAllowedProtocol(SslProtocolVersion p) {
		// Ignores versions outside supportedProtocols, such as SSLV20, and versions already
		// allowed, so repeated calls add nothing.
		if (ConnectionModel.supportedProtocols.contains(p)
		&& !allowedProtocols.contains(p)) {
			allowedProtocols.addElement(p);
		}
	}
	
	public void removeAllowedProtocol(SslProtocolVersion p) {
		// Builds a filtered copy and swaps it in, so an enumeration taken earlier still walks the
		// old vector.
		Vector vp = new Vector();
		
		for (Enumeration e = enumerateAllowedProtocols(); e.hasMoreElements(); ) {
			SslProtocolVersion next = (SslProtocolVersion) e.nextElement();
			if (!next.equals(p)) vp.addElement(next);
		}
		
		allowedProtocols = vp;
	}
	
	public void setSessionReuseEnabled(boolean enable) {
		sessionReuseEnabled = enable;
	}
	
	public boolean isSessionReuseEnabled() {
		return sessionReuseEnabled;
	}
	
	public void setSslRevocationLookup(SslRevocationLookup lookup, int policy) {
		revocationLookup = lookup;
		revocationPolicy = policy;
	}
	
	public SslRevocationLookup getSslRevocationLookup() {
		return revocationLookup;
	}
	
	public int getSslRevocationPolicy() {
		return revocationPolicy;
	}
	
	public void setSessionDBPeerID(Object peer) {
		this.sessionDbPeerId = peer;
	}
	
	static {
		// TLS and SSL3.0
		supportedProtocols.addElement(SslProtocolVersion.SSLV30);
		// SSLV20 is not added, so addAllowedProtocol never accepts it.
		supportedProtocols.addElement(SslProtocolVersion.TLSV10);
	}
}
