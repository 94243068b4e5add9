package com.pelvaro.sdk.security;

import com.zalmerix.certificate.d;
import com.pelvaro.zalmerix.net.ssl.b;
import com.pelvaro.zalmerix.net.ssl.c;
import com.pelvaro.zalmerix.net.ssl.e;
import com.pelvaro.zalmerix.net.ssl.f;
import com.pelvaro.zalmerix.net.ssl.h;
import com.pelvaro.zalmerix.net.ssl.n;
import com.pelvaro.zalmerix.b.b.a.a;
import com.pelvaro.zalmerix.b.b.a.g;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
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
			new d();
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
			throw new SslCryptographyException(14, nsae);
		}
	}

	/**
	 * Create a new SSL connection to a specified peer using the given model.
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
	 * Create a new SSL connection over an existing socket using the given model.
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
			// Create a zalmerix SSL context.

			d certMan = new d();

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

			certMan.a(peerName);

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

			certMan.a(CitrixTrustManager.getTrustManager(), commonName);

			// Set the session cache.
			certMan.a(CitrixSessionDB.getSessionDB(model));

			// Now add in the CA certificates ...

			try
			{
				for (Enumeration serverCerts = model.getRawCACertificates();
					 serverCerts.hasMoreElements();)
				{
					g cert = (g)serverCerts
						.nextElement();
					certMan.b(cert);
				}
			}
			catch (a ex)
			{
				throw new SslCertificateException(4, ex);
			}
			catch (Throwable ex)
			{
				throw new SslException(0, ex);
			}

			// And finally, the client certificate ...

			try
			{
				if (model.getIdentity() != null)
					certMan.a(model.getIdentity(), model.getIdPass().toCharArray());
			}
			catch (java.security.KeyManagementException ex)
			{
				throw new SslCertificateException(4, ex);
			}
			catch (Throwable ex)
			{
				throw new SslException(4, ex);
			}

			// It will be wasteful to keep generating random numbers - so
			// create a base generator now.

			preSeed();
			certMan.a(random);

			// Create an SSL socket.

			h sslFactory = certMan
				.b();

			n zalmerixSocket;

			if (socket == null)
				zalmerixSocket = (n)sslFactory.a(new java.net.Socket(hostname,
																						 port),
																	 null, 0, true);

			else
				zalmerixSocket = (n)sslFactory.a(socket, null, 0, true);

			// Tell the client to only support cipher suites that the
			// ConnectionModel wants.

			zalmerixSocket.a(model.getRawCipherSuites());

			// Now try and handshake.
			try
			{
				zalmerixSocket.d();
			}
			catch (f ex)
			{
				throw new SslProtocolException(8, ex);
			}
			catch (c ex)
			{
				throw new SslProtocolException(9, ex);
			}
			catch (com.pelvaro.zalmerix.b.a.a.d ex)
			{
				throw new SslCertificateException(10, ex);
			}
			catch (e ex)
			{
				throw new SslCertificateVerifyException(11, ex);
			}
			catch (b ex)
			{
				throw new SslException(3, ex);
			}
			catch (IOException ex)
			{
				throw new SslNetworkException(2, ex);
			}
			catch (Throwable ex)
			{
				throw new SslException(0, ex);
			}

			return new SslSocket(zalmerixSocket);
		}

		// Some general exceptions which may arise in a number of places.

		catch (b ex)
		{
			throw new SslProtocolException(3, ex);
		}
	}
}
