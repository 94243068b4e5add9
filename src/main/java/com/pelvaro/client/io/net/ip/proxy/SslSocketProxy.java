package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.LibraryException;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.SslConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * The last layer of a chain when SSL is enabled: the socket reaches the SSL relay, and the SSL
 * SDK (looked up by name, like SslConfig does) wraps it and asks the relay for the target.
 */
public class SslSocketProxy extends SocketProxy {

	private static boolean seeded = false;

	private final SslConfig config;
	private final ProxyCallback callback;

	public SslSocketProxy(SslConfig config, String proxyHost, ProxyCallback callback) {
		super(new HostPort(proxyHost, config.getProxyPort(), false));

		this.config = config;
		this.callback = callback;
	}

	public Socket connect(Socket connection, HostPort target, ProxyCallback proxyCallback)
		throws ProxyException
	{
		Method preSeed;
		Method wrap;

		try {
			Class factory = Class.forName("com.pelvaro.sdk.security.SocketFactory");
			Class model = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");

			preSeed = factory.getMethod("preSeed", new Class[0]);
			wrap = factory.getMethod("createMultiplexedSslSocket",
				new Class[] { Socket.class, String.class, Integer.TYPE, model });
		}
		catch (ClassNotFoundException e) {
			throw new LibraryException(1, "EXC_LIBRARY_NOT_AVAILABLE", e);
		}
		catch (NoSuchMethodException e) {
			throw new LibraryException(1, "EXC_LIBRARY_NOT_AVAILABLE", e);
		}

		try {
			synchronized (SslSocketProxy.class) {
				if (!seeded) {
					if (callback != null) {
						callback.setHost("SSL_INIT");
					}
					preSeed.invoke(null, new Object[0]);
					seeded = true;
				}
			}

			return (Socket) wrap.invoke(null, new Object[] {
				connection, target.host, new Integer(target.port), config.createConnectionModel() });
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();

			// the SDK's own failure (handshake, certificate, relay) is the message's {0}
			if (cause.getClass().getName().startsWith("com.pelvaro.sdk.security.exceptions.")) {
				throw new ProxyException("PRXY_SSL_ERROR", cause, (Object[]) null);
			}
			if (cause instanceof IOException) {
				throw new ProxyException("PRXY_CONNECTION_ERROR", cause,
					new Object[] { target.host, String.valueOf(target.port) });
			}
			throw new LibraryException(0, "EXC_LIBRARY_INVALID", cause);
		}
		catch (IllegalAccessException e) {
			throw new LibraryException(2, "EXC_LIBRARY_INVALID", e);
		}
		catch (IOException e) {
			// createConnectionModel: a CA certificate could not be added
			throw new ProxyException("PRXY_CONNECTION_ERROR", e,
				new Object[] { target.host, String.valueOf(target.port) });
		}
	}
}
