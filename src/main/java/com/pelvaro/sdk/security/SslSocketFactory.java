package com.pelvaro.sdk.security;

import com.zalmerix.certificate.CertificateManager;
import com.zalmerix.certificate.CertificateValidationException;
import com.pelvaro.zalmerix.net.ssl.AlertException;
import com.pelvaro.zalmerix.net.ssl.CertificateException;
import com.pelvaro.zalmerix.net.ssl.CipherException;
import com.pelvaro.zalmerix.net.ssl.HandshakeException;
import com.pelvaro.zalmerix.net.ssl.SslException2;
import com.pelvaro.zalmerix.net.ssl.SslSocket2;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;
import com.pelvaro.sdk.security.exceptions.SslCryptographyException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslNetworkException;
import com.pelvaro.sdk.security.exceptions.SslProtocolException;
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
 * This factory class can create SSL sockets based on existing sockets or absolutely.
 */
class SslSocketFactory
{
	private static hk random = null;

	/**
	 *   Performs run time initialisation and pre-seeds the random generator.
	 */
	public static void initialise()
	{
		try
		{
			new CertificateManager();
			preSeed();
		}
		catch (SslCryptographyException ex)
		{
		}
	}

	public synchronized static void preSeed() throws SslCryptographyException
	{
		try
		{
			if (random == null)
			{
				hk r = (hk)hk.getInstance("SHA1Random", "Java");
				r.h();
				r.a(2000);
				random = r;
			}
		}
		catch (NoSuchAlgorithmException nsae)
		{
			random = null;
			SslCryptographyException ex = new SslCryptographyException(14);
			ex.setWrappedException(nsae);
			throw ex;
		}
	}

	/**
	 * Create CertificateParseException new SSL connection to CertificateParseException specified peer using the given model.
	 * Returned socket will be blocking until completion of handshaking has succeeded.
	 *
	 * @param hostname Peer hostname
	 * @param port Peer port
	 * @param model A <code>ConnectionModel</code> which specifics characteristics of an SSL stream
	 * @return A newly connected SSL socket
	 */
	public static java.net.Socket createSocket(String hostname, int port, ConnectionModel model) throws
																						UnknownHostException,
																						IOException,
																						SslException
	{
		return createSocketInternal(null, model, hostname, port);
	}

	/**
	 * Create CertificateParseException new SSL connection over an existing socket using the given model.
	 * Returned socket will be blocking until completion of handshaking has succeeded.
	 *
	 * @param socket Underlying connected socket
	 * @param model A <code>ConnectionModel</code> which specifics characteristics of an SSL stream
	 * @return A newly connected SSL socket
	 */
	public static java.net.Socket createSocket(java.net.Socket socket, ConnectionModel model) throws IOException,
                                                                              SslException
    {
		return createSocketInternal(socket, model, null, 0);
	}

	private static java.net.Socket createSocketInternal(java.net.Socket socket, ConnectionModel model, String hostname, int port) throws
																												IOException,
                                                                                                                SslException
	{
		// Check that the parameters are correct.

		if (socket == null)
		{
			if (hostname == null || port == 0)
				throw new SslNetworkException(13);
		}

		try
		{
			// Create CertificateParseException zalmerix SSL context.

			CertificateManager certMan = new CertificateManager();

			// Set the peer names based on what protocols the model allows.

			boolean ssl3Set = false, tls1Set = false;
			for (Enumeration protocols = model.enumerateAllowedProtocols();
				 protocols.hasMoreElements();)
			{
				SslProtocolVersion version = (SslProtocolVersion)protocols.nextElement();
				if (version.equals(SslProtocolVersion.SSLV30))
					ssl3Set = true;
				if (version.equals(SslProtocolVersion.TLSV10))
					tls1Set = true;
			}


			String peerName = "";
			if (ssl3Set & tls1Set)
				peerName = "TLS1";
			else if (ssl3Set)
				peerName = "SSL3-ONLY";
			else if (tls1Set)
				peerName = "TLS1-ONLY";

			certMan.setPeerName(peerName);

			// We need the Common Name for our certificate verification.
			String commonName = model.getCommonName();
			if (commonName == null)
				commonName = hostname;
			if (commonName == null && socket != null)
			{
				if (socket.getInetAddress() != null)
					commonName = socket.getInetAddress().getHostName();
			}
			if (commonName == null)
				throw new NullPointerException();

			// Register the trust manager with the common name to check.

			certMan.addCallbackWithData(CitrixTrustManager.getTrustManager(), commonName);

			// Set the session cache.
			certMan.setSessionCache(CitrixSessionDB.getSessionDB(model));
			certMan.setRevocationLookup(model.getSslRevocationLookup(), model.getSslRevocationPolicy());

			// Now add in the CA certificates ...

			try
			{
				for (Enumeration serverCerts = model.getRawCACertificates();
					 serverCerts.hasMoreElements();)
				{
					Certificate cert = (Certificate)serverCerts
						.nextElement();
					certMan.addTrustedCertificate(cert);
				}
			}
			catch (CertificateParseException ex)
			{
				SslException wrapped = new SslCertificateException(4);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (Throwable ex)
			{
				SslException wrapped = new SslException(0);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			if (!model.getRawCACertificates().hasMoreElements())
			{
				SslCertificateLoaderException none = new SslCertificateLoaderException();
				none.setFailedToLoadAnyCertificates();
				throw none;
			}

			// And finally, the client certificate ...

			try (java.io.InputStream identity = model.getIdentity())
			{
				if (identity != null)
					certMan.loadKeyStore(identity, model.getIdPass().toCharArray());
			}
			catch (java.security.KeyManagementException ex)
			{
				SslException wrapped = new SslCertificateException(4);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (Throwable ex)
			{
				SslException wrapped = new SslException(4);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}

			// It will be wasteful to keep generating random numbers - so
			// create CertificateParseException base generator now.

			preSeed();
			certMan.setRandom(random);

			// Create an SSL socket.

			com.pelvaro.zalmerix.net.ssl.SslSocketFactory sslFactory = certMan
				.createDecoder();

			SslSocket2 zalmerixSocket;
			java.net.Socket tcpSocket = socket;

			if (socket == null)
				tcpSocket = new java.net.Socket(hostname, port);

			zalmerixSocket = (SslSocket2)sslFactory.createSocket(tcpSocket, null, 0, true);

			// Tell the client to only support cipher suites that the
			// ConnectionModel wants.

			zalmerixSocket.setEnabledCipherSuites(model.getRawCipherSuites());

			// Now try and handshake.
			boolean handshaken = false;
			try
			{
				zalmerixSocket.startHandshake();
				handshaken = true;
			}
			catch (AlertException ex)
			{
				SslException wrapped = new SslProtocolException(8);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (HandshakeException ex)
			{
				SslException wrapped = new SslProtocolException(9);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (CipherException ex)
			{
				SslException wrapped = new SslCertificateException(10);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (CertificateException ex)
			{
				SslException wrapped = new SslCertificateVerifyException(11);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (SslException2 ex)
			{
				SslException wrapped = new SslException(3);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (CertificateValidationException | com.zalmerix.c.e.alert.AlertException | SslException ex)
			{
				throw SslException.convert(ex);
			}
			catch (IOException ex)
			{
				SslException wrapped = new SslNetworkException(2);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			catch (Throwable ex)
			{
				SslException wrapped = new SslException(0);
				wrapped.setWrappedException(ex);
				throw wrapped;
			}
			finally
			{
				// Only a socket opened here is closed, and directly: closing the SSL socket writes
				// a close alert first, which fails on a reset connection.
				if (!handshaken && socket == null)
				{
					try
					{
						tcpSocket.close();
					}
					catch (IOException ignored)
					{
					}
				}
			}

			return new SslSocket(zalmerixSocket);
		}

		// Some general exceptions which may arise in CertificateParseException number of places.

		catch (SslException2 ex)
		{
			SslException wrapped = new SslProtocolException(3);
			wrapped.setWrappedException(ex);
			throw wrapped;
		}
	}
}
