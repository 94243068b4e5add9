package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.SocketFactory;
import com.pelvaro.sdk.security.certificate.X509Certificate;
import com.pelvaro.sdk.security.certificate.X509CertificateLoader;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Defines the required interfaces for CertificateParseException connection model to be used for
 * SSL connection management.  Several presets can be used already created
 * to define relationships beteen particuar connections.
 */
public abstract class ConnectionModel implements Cloneable
{
  /** List of supported ciphersuites allowed by this model **/
  protected String [] cipherSuites;

  /** Names of the trusted CA certificates **/
  protected String [] caCertificates = new String[0];

  /** List of supported protocols **/
  private static Vector supportedProtocols=new Vector();

  /** List of allowed protocols **/
  private Vector allowedProtocols=new Vector();

  /** this is name of the client certificate file being used **/
  protected String clientCertificateName = null;

  /** the client identity's file, read afresh for each connection **/
  protected File identityFile = null;

  /** passphrase to use for the client identity **/
  protected String idPassword = null;

  /** the console's friendly name. **/
  protected String commonName = null;

  /** map of CA certificate names to their decoded objects **/
  protected Hashtable caCertificatesByName = new Hashtable();

  /** Whether session reuse should be allowed or disabled for connections made using this model. */
  protected boolean sessionReuseEnabled=true;

  /** Revocation policies: no check; a check without fetching from the certificates' URLs; a check
   * where a revocation list can be had; a check that refuses a certificate without one. */
  public static final int REVOCATION_POLICY_NO_CHECK = 0;
  public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS = 1;
  public static final int REVOCATION_POLICY_CHECK = 2;
  public static final int REVOCATION_POLICY_MUST_CHECK = 3;

  /** Where the revocation lists of the server's certificate issuers are found, and the policy **/
  protected SslRevocationLookup revocationLookup = null;
  protected int revocationPolicy = REVOCATION_POLICY_NO_CHECK;

  static
  {
    // These are the protocols we support in the list returned by enumerateSupportedProtocols()
    supportedProtocols.addElement(SslProtocolVersion.SSLV30);
    supportedProtocols.addElement(SslProtocolVersion.TLSV10);
  }

  /** This constructor is only supported through subclasses */
  protected ConnectionModel()
  {
  }

  public Object clone()
  {
    try {
      ConnectionModel copy = (ConnectionModel) super.clone();
      copy.allowedProtocols = (Vector) allowedProtocols.clone();
      copy.caCertificatesByName = (Hashtable) caCertificatesByName.clone();
      return copy;
    } catch (CloneNotSupportedException cnse) {
      // should not happen
      throw new RuntimeException(cnse.getMessage());
    }
  }

    /**
    Generates CertificateParseException hash-code for this object
    */
  public int hashCode()
  {
    return cipherSuites.length + caCertificates.length + allowedProtocols.size();
  }
  
  /**
    Compare two connection model objects for equality. 
    Two models are considered equal if all the following conditions are met:
    <ul><li>They have the same cipher suites</li>
    <li>They have the same CA certificates</li>
    <li>They allow the same protocols</li>
    <li>They have the same identity password</li>
    <li>They have the same common name</li>
    <li>They both have or don't have session re-use enabled</li></ul>
    <p>The following aspects do NOT affect the result of this  comparison:
    <ul><li>The identity to use</li>
    </ul>
   *@param o the object to compare with the current connection model
   *@return true if objects represent equal connection models
  */
  public boolean equals(Object o)
  {
  	if(o==null || !(o instanceof ConnectionModel))
  		return false;
  		
  	ConnectionModel cm=(ConnectionModel) o;
  	
  	String [] comparedCiphers=cm.getCipherSuites();
  	if(cipherSuites.length!=comparedCiphers.length)
  		return false;
	boolean ciphersEqual=true;	
	for(int i=0;i<cipherSuites.length;i++)
	{
		boolean equal=false;
		for(int j=0;j<comparedCiphers.length;j++)
			equal|=cipherSuites[i].equals(comparedCiphers[j]);
		ciphersEqual&=equal;
	}
	if(!ciphersEqual)
		return false;

	String [] comparedCerts=cm.getCACertificates();
  	if(caCertificates.length!=comparedCerts.length)
  		return false;
	boolean certsEqual=true;	
	for(int i=0;i<caCertificates.length;i++)
	{
		boolean equal=false;
		for(int j=0;j<comparedCerts.length;j++)
			equal|=caCertificates[i].equals(comparedCerts[j]);
		certsEqual&=equal;
	}
	if(!certsEqual)
		return false;

	if(allowedProtocols.size()!=cm.allowedProtocols.size())
  		return false;
	boolean allowedProtocolsEqual=true;	
	Enumeration enumeration = enumerateAllowedProtocols();
	while(enumeration.hasMoreElements())
	{
		allowedProtocolsEqual&=cm.allowedProtocols.contains(enumeration.nextElement());
	}
	if(!allowedProtocolsEqual)
	  		return false;

	if((idPassword!=null && !idPassword.equals(cm.idPassword)) ||
	   (idPassword==null && cm.idPassword!=null))
   		return false;

	if((commonName!=null && !commonName.equals(cm.commonName)) ||
	   (commonName==null && cm.commonName!=null))
  		return false;

  	if(isSessionReuseEnabled()!=cm.isSessionReuseEnabled())
  		return false;

  	return true;
  }

  public String [] getCipherSuites()
  {
  	return cipherSuites.clone();
  }
  
  public String [] getCACertificates()
  {
  	return caCertificates.clone();
  }

  /** The strings given, each once, in their order **/
  private String[] uniqueStrings(String[] strings)
  {
    Vector unique = new Vector();
    for (int i = 0; i < strings.length; i++)
      if (!unique.contains(strings[i]))
        unique.addElement(strings[i]);
    String[] result = new String[unique.size()];
    unique.copyInto(result);
    return result;
  }
  
  /** Set the list of ciphersuites to be supported by this connection model.
   * @param cipherSuites an array of strings representing valid ciphersuites
   */
  public void setCipherSuites(String [] cipherSuites)
  {
    this.cipherSuites=uniqueStrings(cipherSuites);
  }

  /** Set the list of CA certificates to be supported by this connection model.
   * @param certificates list of CA certificates to be supported by this connection model
   */
  public void setCACertificates(String [] certificates)
  {
    this.caCertificates=uniqueStrings(certificates);
  }

  /**
   Add trusted CA certificates to this connection model.
   @param certData Binary blob containing the certificate.
   */
  public void addCACertificate(byte [] certData) throws SslCertificateException
  {
    addCACertificate(new ByteArrayInputStream(certData));
  }

  /**
   Add trusted CA certificates to this connection model: each certificate in the stream.
   @param inputStream InputStream containing the certificate data.
   */
  public void addCACertificate(InputStream inputStream) throws SslCertificateException
  {
    try
    {
      addCertificates(X509CertificateLoader.loadCertificates(inputStream));
    }
    catch(SslCertificateException sce) {
      throw sce;
    }
    catch(IOException ioe) {
      SslCertificateException wrapped = new SslCertificateException(7);
      wrapped.setWrappedException(ioe);
      throw wrapped;
    }
  }

  private int addCertificates(X509Certificate[] certs)
  {
    for (int i = 0; i < certs.length; i++)
      caCertificatesByName.put(certs[i].getSubjectDN().getName(), certs[i]);
    updateCACertificates();
    return certs.length;
  }

  /**
   Add trusted CA certificates to this connection model.
   @param certLocation File object representing either the certificate or
                       a directory, whose files and subdirectories hold the certificates to be added.
   @throws SslCertificateLoaderException naming each file that failed
   */
  public void addCACertificate(File certLocation) throws SslCertificateLoaderException
  {
    SslCertificateLoaderException failed = new SslCertificateLoaderException();
    if (loadCertificatesFrom(certLocation, failed) == 0)
      failed.setFailedToLoadAnyCertificates();
    if (failed.failedToLoadAnyCertificates() || failed.getCertificateFileNames().length != 0)
      throw failed;
  }

  /** Adds the certificates of the file, or of the folder's files and subfolders; returns their count. */
  private int loadCertificatesFrom(File f, SslCertificateLoaderException failed)
  {
    String [] files = f.list();
    if (files != null) {
      int count = 0;
      for (int i = 0; i < files.length; i++)
        count += loadCertificatesFrom(new File(f, files[i]), failed);
      return count;
    }
    try (InputStream in = new FileInputStream(f)) {
      return addCertificates(X509CertificateLoader.loadCertificates(in));
    }
    catch (IOException ioe) {
      failed.addCertificateFileName(f.getPath(), ioe);
      return 0;
    }
  }

  public void addIdentity(File certFile, String password) throws SslCertificateException
  {
    try {
      new FileInputStream(certFile).close();
      clientCertificateName = certFile.getName();
      identityFile = certFile;
      idPassword = password;
    } catch (IOException fnf) {
      SslCertificateException wrapped = new SslCertificateException(4);
      wrapped.setWrappedException(fnf);
      throw wrapped;
    }
  }

  public InputStream getIdentity() throws IOException {
    return identityFile == null ? null : new FileInputStream(identityFile);
  }

  public String getIdPass() {
    return idPassword;
  }

  public Enumeration getRawCACertificates()
  {
    Hashtable byName = new Hashtable();

    for (int i = 0; i < caCertificates.length; i++) {
      Object certificate = caCertificatesByName.get(caCertificates[i]);
      if (certificate != null)
        byName.put(caCertificates[i], certificate);
    }

    return byName.elements();
  }

  public String[] getRawCipherSuites()
  {
    return cipherSuites;
  }

  /**
   * Set the common name (friendly name) of the resource represented by this
   * connection model
   */
  public void setCommonName(String name)
  {
    commonName = name;
  }

  /**
   * Get the common name (friendly name) of the resource represented by this
   * connection model
   */
  public String getCommonName()
  {
    return commonName;
  }

  private void updateCACertificates()
  {
    int newLen = caCertificatesByName.size();
    Enumeration e = caCertificatesByName.keys();

    caCertificates = new String[newLen];

    for (int i = 0; i < caCertificates.length; i++)
      caCertificates[i] = (String)e.nextElement();

  }

  /**
   Return an enumeration of the protocols supported by the classes of this library
   @return Enumeration of <code>SslProtocolVersion</code> objects representing the supported protocols
   @see #addAllowedProtocol(SslProtocolVersion)
   @see #removeAllowedProtocol(SslProtocolVersion)
   */
  public static Enumeration enumerateSupportedProtocols()
  {
    return supportedProtocols.elements();
  }

  /**
   Return an enumeration of the protocols allowed by this connection model.
   @return Enumeration of allowed protocols
   @see #addAllowedProtocol(SslProtocolVersion)
   @see #removeAllowedProtocol(SslProtocolVersion)
   @see com.pelvaro.sdk.security.ssl.SslProtocolVersion
   */
  public Enumeration enumerateAllowedProtocols()
  {
    return allowedProtocols.elements();
  }

  /**
   Allow the specified protocol from this connection model
   <p>
   A protocol is added to the list of allowed protocols if it is supported by this library, and if it is not already in the list of allowed protocols.
   @param protocolVersion Representation of the protocol to add to the list
   @see #enumerateAllowedProtocols()
   @see #removeAllowedProtocol(SslProtocolVersion)
   @see com.pelvaro.sdk.security.ssl.SslProtocolVersion
   */
  public void addAllowedProtocol(SslProtocolVersion protocolVersion)
  {
    if (supportedProtocols.contains(protocolVersion) && !allowedProtocols.contains(protocolVersion))
      allowedProtocols.addElement(protocolVersion);
  }

  /**
   Prevent the specified protocol from being allowed in this connection model
   @param protocolVersion Representation of the protocol to remove from the list of allowed protocols
   @see #enumerateAllowedProtocols()
   @see #addAllowedProtocol(SslProtocolVersion)
   @see com.pelvaro.sdk.security.ssl.SslProtocolVersion
   */
  public void removeAllowedProtocol(SslProtocolVersion protocolVersion)
  {
    Vector v = new Vector();
    Enumeration protocols = enumerateAllowedProtocols();
    while (protocols.hasMoreElements()) {
      SslProtocolVersion sslpv = (SslProtocolVersion)protocols.nextElement();
      if (!sslpv.equals(protocolVersion))
        v.addElement(sslpv);
    }
    allowedProtocols = v;
  }

  /**
   Enables or disables session reuse for connections made using this model.
   <p>Session reuse is enabled by default.
   @param sessionReuseEnabled true if session reuse is to be enabled; false otherwise.
   */
  public void setSessionReuseEnabled(boolean sessionReuseEnabled)
  {
  	this.sessionReuseEnabled=sessionReuseEnabled;
  }
  
  /**
   Returns whether session reuse is enabled for connections made using this connection model.
   @return true if session reuse is enabled; false otherwise
   */
  public boolean isSessionReuseEnabled()
  {
  	return sessionReuseEnabled;
  }

  /**
    Clears the SSL session database for connections made using this connection model.
  */
  public void clearSessionDatabase() {
    SocketFactory.clearSessionDatabase(this);
  }

  /**
   Sets where the revocation lists of the server certificate's issuers are found, and the policy.
   @param policy one of the REVOCATION_POLICY_* values
   */
  public void setSslRevocationLookup(SslRevocationLookup lookup, int policy)
  {
    revocationLookup = lookup;
    revocationPolicy = policy;
  }

  public SslRevocationLookup getSslRevocationLookup()
  {
    return revocationLookup;
  }

  public int getSslRevocationPolicy()
  {
    return revocationPolicy;
  }

  public String toString()
  {
    String temp = "Root Certificates:\n";

    for (int i = 0; caCertificates != null && i < caCertificates.length; i++)
      temp += "  " + caCertificates[i] + "\n";

    temp += "\nCipherSuite:\n";

    for (int i = 0; cipherSuites != null && i < cipherSuites.length; i++)
      temp +=
        "  " + cipherSuites[i] + "\n";

    temp += "\nProtocols:\n";

    Enumeration protocols=enumerateAllowedProtocols();
    while (protocols.hasMoreElements()) {
      temp +="  "+protocols.nextElement().toString()+"\n";
    }

    if (clientCertificateName != null)
      temp += "\nClient Certificate:\n  " + clientCertificateName + "\n";

    if (!sessionReuseEnabled)
      temp+= "\nNo session reuse.\n";

    return temp;
  }
}
