package com.pelvaro.client.io.net.ip.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import com.pelvaro.client.io.net.ip.Endpoint;
import com.pelvaro.client.io.net.ip.ProxySettings;

/**
 * The abstract base class for all proxy connectors.
 *
 * @exclude
 */
public abstract class ProxyConnector {
	/** The target server for which the proxy connection is being made. */
	public final Endpoint target;
	
	/** Proxy connectors cannot be instantiated directly. */
	protected ProxyConnector (Endpoint target) {
		// Kept for the life of the connector; subclasses key shared state off it.
		this.target = target;
	}

	/**
	 * Connect to the server through the proxy.
	 *
	 * @param socket The socket on which to send/receive proxy commands.
	 * @param target The target server for which to connect through the proxy.
	 * @param settings The proxy settings.
	 * @return A connected socket connection to the target server.
	 * @throws ProxyException if the proxy returns a formal error.
	 * @throws ProxyRetryException to indicate that the negotiation with the
	 *						proxy server should be retried.
	 */
	public abstract Socket connect (Socket socket, Endpoint target, ProxySettings settings)
		throws ProxyException, ProxyRetryException;

	//--------------------------------------------------------------------------
	// Utility Methods
	//--------------------------------------------------------------------------

	/**
	 * Read specified number of bytes from the stream.
	 */
	protected final int readFully (InputStream is, byte b[], int off, int len) throws IOException {
		// Returns fewer than len bytes only when the stream ends first, so callers must compare
		// the result with len; a zero len reads nothing and returns 0.
		int totalRead = 0;
		int remaining = len;
		while (totalRead < len) {
			// Reads into the unfilled tail only, so a short read never overwrites bytes already
			// received.
			int read = is.read(b, off, remaining);
			if (read == -1)
				break;
			totalRead += read;
			off += read;
			remaining -= read;
		}
		return totalRead;
	}
}
