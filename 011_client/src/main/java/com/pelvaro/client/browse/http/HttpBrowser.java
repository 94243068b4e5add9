package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseAllFailedException;
import com.pelvaro.client.io.net.ip.NetworkLink;
import com.pelvaro.client.io.net.ip.NetworkMonitor;
import com.pelvaro.client.module.td.tcp.ResolvedAddress;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A client for an NFuse HTTP browser
 * 
 */
class HttpBrowser {
	/**
	 * Open a connection to an HTTP browser. Browser addresses are contained in
	 * an array because the client may need to try sequentially more than one
	 * browser address. Each string in the array is a host name, optionally
	 * followed by a colon and a port number.
	 */
	static HttpBrowser open(String[] browserAddresses, NetworkLink link,
			NetworkMonitor monitor) throws IOException {

		if (browserAddresses == null) {
			throw new IllegalArgumentException("No HTTP browser addresses");
		}

		localHostName = InetAddress.getLocalHost().getHostName();
		HttpConnection connection = null;
		Throwable[] errors = null;
		String browserAddress;

		for (int i = 0; i < browserAddresses.length && connection == null; i++) {
			browserAddress = browserAddresses[i];
			if (isValidAddress(browserAddress)) {
				String host = hostOf(browserAddress);
				int port = parsePort(browserAddress);

				try {
					connection = HttpBrowser.connect(host, port, link, monitor);
					if (connection != null)
						break;
				} catch (IOException e) {
					if (errors == null)
						errors = new Throwable[browserAddresses.length];
					errors[i] = e;
				}
			}
		}
		if (connection != null)
			return new HttpBrowser(connection);

		if (errors != null) {
			throw new BrowseAllFailedException(browserAddresses, errors);
		}

		return null;
	}

	private final HttpConnection connection;

	HttpBrowser(HttpConnection connection) {
		this.connection = connection;
	}

	ResolvedAddress resolve(String name, boolean useAlt,
			String clientHostname, AuthInfo credentials)
			throws IOException {
		if (clientHostname == null) {
			clientHostname = localHostName;
		}

		if (connection == null)
			return null;

		AddressResponse r = sendRequest(AddressRequest.newAddressRequest(
				name, 
				useAlt, 
				clientHostname,
				credentials));

		r.throwIfError();

		// Extract fields from the response result
		String[][] values = r.getValues();
		String address = values[0][0];
		String relayAddress = (values[1] != null) ? values[1][0] : "";
		String cgpAddress = (values[2] != null) ? values[2][0] : null;

		return new ResolvedAddress(address, relayAddress, cgpAddress);
	}

	private AddressResponse sendRequest(AddressRequest request)
	throws IOException
	{
		connection.send(request);
		AddressResponse response = connection.receive();

		return response;
	}

	/**
	 * Send a request, and parse and return the response.
	 */
	private static AddressResponse exchange(HttpConnection connection,
			AddressRequest request) throws IOException {
		AddressResponse response = null;
		connection.send(request);
		response = connection.receive();
		String errorID = response.getErrorId();
		if (errorID != null && errorID.equals("version-mismatch")) {
			// try again with an alternate version of the protocol
			NFuseMessage.toggleProtocolVersion();
			connection.send(request);
			response = connection.receive();
		}

		return response;
	}

	/**
	 * Open a connection to an HTTP server
	 * 
	 * @param host
	 *            host name
	 * @param port
	 *            port number
	 * @return the connection
	 * @throws IOException
	 */
	private static HttpConnection connect(String host, int port,
			NetworkLink link, NetworkMonitor monitor)
	throws IOException
	{
		HttpConnection connection = new HttpConnection(host, port, link, monitor);
		AddressResponse r = exchange(connection, AddressRequest
				.protocolInfoRequest());

		r.throwIfError();

		return connection;
	}

	/**
	 * Reject bogus addresses
	 */
	private static boolean isValidAddress(String browserAddress) {
		if (browserAddress == null) {
			return false;
		}
		if (hostOf(browserAddress).equals("-----")) {
			return false;
		}
		return true;
	}

	private static int parsePort(String browserAddress) {
		final int DEFAULT_PORT = 80;
		int port = DEFAULT_PORT;

		// Use default port if any conversion errors occur
		int colonIndex = browserAddress.indexOf(':');
		if (colonIndex != -1) {
			String portString = browserAddress.substring(colonIndex + 1);
			try {
				port = Integer.parseInt(portString);
			} catch (NumberFormatException e) {
			}
		}
		return port;
	}

	private static String hostOf(String browserAddress) {
		int colonIndex = browserAddress.indexOf(':');
		if (colonIndex == -1) {
			return browserAddress;
		}
		return browserAddress.substring(0, colonIndex);
	}

	private static String localHostName = null;
}
