package com.pelvaro.sdk.security;

import com.zalmerix.tls.j;
import com.pelvaro.zalmerix.certificate.a;
import com.pelvaro.zalmerix.certificate.g;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.exceptions.SslCryptographyException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslNetworkException;
import com.pelvaro.sdk.security.ssl.ConnectionModel;
import com.pelvaro.sdk.security.ssl.SslProtocolVersion;
import com.pelvaro.sdk.security.ssl.SslSocket;
import com.rsa.b.hk;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * A utility class for creating SSL/TLS sockets.
 * 
 * @see CitrixTrustManager
 */
class SslSocketFactory
{

  /** A random number generator cached here for efficiency. */
  private static hk m_Random = null;

  /** Initialise and presseed the random number generator. */
  public static void initialise() {
    // A seeding failure is swallowed here; createSslSocket calls preSeed again and reports the
    // failure there instead.
    try {	
      new j();
      preSeed();
    } catch(SslCryptographyException e) {
    }
  }
  /**
   * Initialise (pre-seed) the random number generator, if necessary.
   * 
   * @throws SslCryptographyException
   *           If a problem occurs initialising the random number generator.
   */
  public synchronized static void preSeed() throws SslCryptographyException {
    try {
      // The generator is built and seeded at most once; the field is set only after seeding
      // finishes, so no caller sees an unseeded instance.
      if (m_Random == null) {
          hk random = (hk)hk.getInstance("SHA1Random", "Java");
    	  random.h();
    	  random.a(2000);
    	  m_Random = random;
    	  
      }
    } catch (NoSuchAlgorithmException e) {
      // Left null so that the next call tries to build the generator again.
      m_Random = null;
      SslException ex = new SslCryptographyException(14);
      ex.setWrappedException(e);
      throw ex;
    }
  }

  /**
   * Create an SSL/TLS Socket connected to the given host and port.
   * 
   * @param host
   *          the host to connect to.
   * @param port
   *          the port to connect on.
   * @param connectionModel
   *          The <I>ConnectionModel</I> object, describing the user
   *          defineable SSL/TLS connection configuration.
   * 
   * @return An SSL/TLS Socket object.
   * 
   * @throws UnknownHostException
   *           If a problem occurs locating the host.
   * @throws IOException
   *           If a network error occurs.
   * @throws SslException
   *           If an SSL error occurs.
   */
  public static java.net.Socket createSocket(
          String host
          ,int port
          ,ConnectionModel connectionModel
    ) 
    throws UnknownHostException, IOException, SslException
  {
    // A null socket makes createSslSocket open its own TCP connection to host and port.
    return createSslSocket(null, connectionModel, host, port);
  }

  /**
   * Create an SSL/TLS Socket on top of an existing socket.
   * 
   * @param socket
   *          An existing TCP socket to wrap in an SSL/TLS layer.
   * @param connectionModel
   *          The <I>ConnectionModel</I> object, describing the user
   *          defineable SSL/TLS connection configuration.
   * 
   * @return An SSL/TLS Socket object.
   * 
   * @throws IOException
   *           If a network error occurs.
   * @throws SslException
   *           If an SSL error occurs.
   */
  public static java.net.Socket createSocket(
          java.net.Socket socket
          ,ConnectionModel connectionModel
  ) 
    throws IOException, SslException
  {
  // A null host and port 0 mean the given socket is used as is, so no host is available as a
  // fallback common name.
  return createSslSocket(socket, connectionModel, null, 0);
  }

  /**
   * Implementation for various public interfaces. Either takes an existing
   * socket, or a host and port.
   */
  private static java.net.Socket createSslSocket
  (
    java.net.Socket socket
    ,ConnectionModel connectionModel
    ,String host
    ,int port
  ) 
    throws IOException, SslException 
  {
  	java.net.Socket tcpSocket = null;
  	
  	// Callers must pass either an existing socket or both a host and a non-zero port.
  	if(socket == null && (host == null || port == 0))
  	{
  		throw new SslNetworkException(13);
  	}
  	
    j sslContext = new j();
    SslSocket sslSocket;

    boolean bSSLv3 = false; 
    boolean bTLSv1 = false; 
    // Get the allowed protocols from the connection model
    // and use them to set the context's protocol version.
    Enumeration protocols = connectionModel.enumerateAllowedProtocols();
    while (protocols.hasMoreElements()) {
      SslProtocolVersion protocol = (SslProtocolVersion) protocols.nextElement();
      if (protocol.equals(SslProtocolVersion.SSLV30))
        bSSLv3 = true;
      if (protocol.equals(SslProtocolVersion.TLSV10))
        bTLSv1 = true;
    }

    //Both SSLv3 and TLSv1 protocols are enabled

    String eProtocol = "";
    // Only SSLv3 and TLSv1 are examined: both give "TLS1", SSLv3 alone gives "SSL3-ONLY", and
    // TLSv1 alone gives "TLS1-ONLY".
    if( bSSLv3 & bTLSv1 )
    {
      eProtocol = "TLS1";
    }

    //Only SSLv3 protocol is enabled 

    else if (bSSLv3)
    {
      eProtocol = "SSL3-ONLY";
    }

    //Only TLSv1 protocol is enabled 

    else if (bTLSv1)
    {
      eProtocol = "TLS1-ONLY";

    }

    sslContext.c(eProtocol);


    // Set the common name used for the server certificate; fall back to
    // the host name if the connection model has none.
    String commonName = connectionModel.getCommonName();
    // When an existing socket is wrapped, host is null, so the connection model must supply a
    // common name or a NullPointerException is thrown.
    if (commonName == null)
      commonName = host;
    if (commonName == null) throw new NullPointerException("Commonname not set");
    sslContext.a().a(
      CitrixTrustManager.getTrustManager());
    sslContext.a().a(commonName);
    sslContext.a().a(
      connectionModel.getSslRevocationLookup(),
      connectionModel.getSslRevocationPolicy());

    // Cache the sessions as they are used.
    sslContext.a(CitrixSessionDB.getSessionDB(connectionModel));

    // Add CaCertificates.
    try {
      // An empty CA enumeration raises a loader exception before any connection is attempted.
      boolean failedToLoadAnyCerts = true;
      Enumeration caCertificates = connectionModel.getRawCACertificates();
      while (caCertificates.hasMoreElements()) {
        sslContext.a().b(
          (g) caCertificates.nextElement());
        failedToLoadAnyCerts = false;
      }
      if (failedToLoadAnyCerts) {
        SslCertificateLoaderException ex = new SslCertificateLoaderException();
        ex.setFailedToLoadAnyCertificates();
        throw ex;
      }
    } catch (a e) {
      SslException ex = new SslCertificateException(4);
      ex.setWrappedException(e);
      throw ex;
    }

    // Set any client identities.
    try {
      // getIdPass must be non-null whenever an identity is set, because it is converted with
      // toCharArray.
      if (connectionModel.getIdentity() != null) {
        sslContext.a().a(
          connectionModel.getIdentity(), connectionModel.getIdPass()
              .toCharArray());
        sslContext.b();
      }
    } catch (KeyManagementException e) {
      SslException ex = new SslCertificateException(4);
      ex.setWrappedException(e);
      throw ex;
    }

    // Make sure the random number generator is seeded and hand it over.
    preSeed();
    j.a(m_Random);

    tcpSocket = socket;
	
    if( tcpSocket == null){
      tcpSocket=new java.net.Socket(host, port);	
    }
    
    try
    {
      sslSocket = 
          new SslSocket(tcpSocket, sslContext, connectionModel.getRawCipherSuites());
    }
    catch(IOException ie){
      // Only a socket opened by this method is closed on failure; a socket passed in by the caller
      // stays the caller's to close.
      if( socket == null){
        tcpSocket.close();	
      }
      throw ie;
    }   
    return sslSocket;
	
  } // createSslSocket().

} // SslSocketFactory class.
