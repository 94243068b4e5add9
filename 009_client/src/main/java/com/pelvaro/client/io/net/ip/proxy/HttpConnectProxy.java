package com.pelvaro.client.io.net.ip.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import com.pelvaro.client.JvmCapabilities;
import com.pelvaro.client.io.net.ip.CredentialStore;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.Endpoint;
import com.pelvaro.client.io.net.ip.ProxySettings;

import sun.misc.BASE64Encoder;

/**
 * The HTTP CONNECT protocol.
 *
 * @exclude
 */
public class HttpConnectProxy extends AuthenticatingProxyConnector {

	private static final byte CR = 0x0D;
	private static final byte LF = 0x0A;

	private static final String CRLF = "\r\n";
	private static final String CONNECT_PREFIX = "CONNECT ";
	private static final String CONNECTION_KEEP_ALIVE_HEADER = "Connection: Keep-Alive\r\n";
	private static final String HTTP_VERSION_LINE = " HTTP/1.0\r\n";
	private static final String ACCEPT_HEADER = "Accept: */*\r\n";
	private static final String HOST_HEADER = "Host: ";
	private static final String PROXY_AUTH_HEADER = "Proxy-Authorization:Basic ";
	private static final String PROXY_CONNECTION_HEADER = "Proxy-Connection: Keep-Alive\r\n";
	private static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate:";
	private static final String REALM_PREFIX = "realm=\"";
	private static final String BASIC_SCHEME = "basic";
	private static final String HTTP_PREFIX = "HTTP/";

	private static final int HTTP_OK = 200;
	private static final int HTTP_PROXY_AUTH_REQUIRED = 407;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_SERVICE_UNAVAILABLE = 503;
	private static final int HTTP_BAD_GATEWAY = 502;

	private String pendingHeader;

	/**
	 * Cached authentication credentials.
	 *
	 * Stored in a static hashtable shared by all instances.
	 */
	private static final Hashtable SHARED_CREDENTIALS = new Hashtable();

	public HttpConnectProxy(Endpoint target, CredentialStore credentialStore, String username, String password) {
		super(target, credentialStore, username, password);
	}

	/**
	 * Connect to the server through the HTTP CONNECT proxy.
	 *
	 * @param socket The socket on which to send/receive proxy commands.
	 * @param serverName The target server for which to connect through the proxy.
	 * @param config The proxy settings.
	 * @return A connected socket connection to the target server.
	 * @throws ProxyException if the proxy returns a formal error.
	 * @throws ProxyRetryException to indicate that the negotiation with the
	 *						proxy server should be retried.
	 */
	public Socket connect(Socket socket, Endpoint serverName, ProxySettings config)
		throws ProxyException, ProxyRetryException {

		InputStream is;
		OutputStream os;

		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (IOException e) {
			throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_TUNNEL_ERROR");
		}

		// The request and its response are one exchange; on a 407 the caller retries, and the next
		// request picks up the credentials cached during this one.
		sendConnectRequest(serverName, os);
		
		if (!readConnectResponse(is)) {
			throw new ProxyException("PRXY_CONNECTION_ERROR", new Object[] {serverName.host, String.valueOf(serverName.port)});
		}

		// On success the same socket is returned, now tunnelled to the target.
		return socket;
	}

	/**
	 * Sends the CONNECT request to the proxy.
	 *
	 * @param serverName The target site to connect to.
	 * @param os Used to send the command to the proxy.
	 * @throws ProxyException if a communications error condition occurred.
	 */
	private void sendConnectRequest(	Endpoint serverName,
								OutputStream os) throws ProxyException {

		String username = null;
		String password = null;

		// Only cached credentials are sent; with no cache entry the request carries no
		// Proxy-Authorization header at all.
		Credentials credentials = getCredentials();
		if (credentials != null) {
			username = credentials.username;
			password = credentials.password;
		}

		writeConnectRequest(serverName, username, password, os);
	}

	/**
	 * Send the CONNECT request.
	 *
	 * @param serverName The target server and port.
	 * @param username The username to connect as.
	 * @param password The password for the username.
	 * @param os Used to send output to the proxy.
	 * @throws ProxyException if a communications error occurred.
	 */
	private void writeConnectRequest(	Endpoint serverName,
									String username,
									String password,
									OutputStream os) throws ProxyException {

		//
		// Send the CONNECT command, specifying the machine and port to
		// connect to...
		//
		String destHostPort = serverName.toString();
		String request =
				CONNECT_PREFIX + destHostPort + HTTP_VERSION_LINE +
				HOST_HEADER + destHostPort + CRLF +		/* Host line */
				ACCEPT_HEADER +
				CONNECTION_KEEP_ALIVE_HEADER +
				PROXY_CONNECTION_HEADER;

		// Send the credentials if provided.
		if (username != null && password != null) {

			String authString = username+":"+password;
			// Basic scheme: "user:pass" is Base64 encoded, e.g. "a:b" becomes "YTpi".
			String base64Creds = new BASE64Encoder().encode(authString.getBytes()).replaceAll("[\r\n]", "");
			request += PROXY_AUTH_HEADER + base64Creds + CRLF;
		}
		// The blank line ends the header block, and without it the proxy keeps waiting for more
		// headers.
		request += CRLF;

		writeRequestBytes(request, os);
	}

	/**
	 * Read the response from the proxy after sending the CONNECT command.
	 *
	 * @param is The stream from which the response is read.
	 * @return {@code true} if the proxy returned a success response.
	 * @throws ProxyException if a communications error occurred.
	 * @throws ProxyRetryException to indicate that the negotiation with the
	 *						proxy server should be retried.
	 */
	private boolean readConnectResponse(InputStream is) throws ProxyException, ProxyRetryException {
		String[] responseHeaders = readResponseHeaders(is);
		//
		// Check the response code.
		//
		switch (parseStatusCode(responseHeaders[0])) {
		case HTTP_OK:
			//
			// Successful response (the default).
			//
			return true;

		case HTTP_PROXY_AUTH_REQUIRED: {
			//
			// Authentication was required. Store the credentials to use
			// and request a retry, or throw an exception if
			// authentication cannot go on.
			//
			String realm = parseRealm(responseHeaders);
			if (realm == null) {
				throw new ProxyException(
						"PRXY_UNSUPPORTED_HTTPAUTH",
						"PRXY_TUNNEL_ERROR",
						new Object[] {responseHeaders[0]});
			}

			// Handle proxy authentication
			Credentials credentials = getCredentials();
			// The first 407 with no cache entry stores the constructor credentials and retries
			// without prompting the user.
			if (credentials == null) {
				putCredentials(new Credentials(username, password));
			} else {
				if (isRetryLimitReached()) {
					// The auth limit has been reached, remove the cached
					// credentials and throw an exception.
					removeCredentials();
					throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
				}else{

					// The first prompt is always allowed; later prompts need the store's
					// permission.
					if (getAttempts() == 0 || credentialStore.isRetryAllowed()) {
						credentials = credentialStore.requestCredentials(realm, target.toString());
						if (credentials == null) {
							// Remove any cached credentials for the site.
							removeCredentials();
							throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
						} else {
							// Counted before caching, so after three prompts the next 407 removes
							// the cache and fails.
							incrementAttempts();
							putCredentials(credentials);
						}
					} else {
						// Don't retry and remove any cached credentials for the site.
						removeCredentials();
						throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
					}
				}
			}
			// Every path that did not throw above ends in a retry request with new cached
			// credentials.
			throw new ProxyRetryException();
		}

		case HTTP_NOT_FOUND:
			//
			// The specified server could not be found. Throw a ProxyException
			// about this fact.
			//
			throw new ProxyException("EXC_UNKNOWN_HOST", new Object[] {responseHeaders[0]});

		case HTTP_SERVICE_UNAVAILABLE:
		case HTTP_BAD_GATEWAY:
			//
			// Since there's no specific exception for these errors return
			// false, which is converted to a more generic exception, to
			// indicate that the connect method call failed.
			//
			return false;

		default:
			//
			// Some other error status.
			// Throw a ProxyException to indicate this fact.
			//
			throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", "PRXY_TUNNEL_ERROR", new Object[] {responseHeaders[0]});
		}
	}

	/**
	 *
	 * Writes specified string to be output stream as bytes.
	 *
	 * @param s The text to write.
	 * @param os The stream to write to.
	 * @throws ProxyException if the write failed.
	 */
	private void writeRequestBytes(String s, OutputStream os) throws ProxyException {
		try{
			byte[] bytes;
			try{
				// Latin-1 maps each character to one byte, which suits HTTP header text.
				bytes = s.getBytes(JvmCapabilities.getEncodingFor("Latin1"));
			}catch(UnsupportedEncodingException e){
				//Default to platform if Latin1 is unavailable.
				bytes = s.getBytes();
			}
			os.write(bytes);
			os.flush();
		}catch(IOException e){
			throw new ProxyException("PRXY_WRITE_ERROR", e, "PRXY_TUNNEL_ERROR");
		}
	}

	/**
	 * Reads headers from the input stream.
	 *
	 * @param sis An input stream from which the response headers are read.
	 * @return The response headers.
	 * @throws ProxyException if an I/O error condition occurred or the response is malformed.
	 */
	private String[] readResponseHeaders(InputStream sis) throws ProxyException {

		ByteArrayOutputStream headerLineStream = new ByteArrayOutputStream();
		Vector headers = new Vector();
		String charsetEncoding = JvmCapabilities.getEncodingFor("Latin1");
		boolean receivedRequiredSeparator = false;
		
		try {
			int nb = 0;
			byte lastByte = 0;
			// Reading stops at the empty line, so no byte of tunnelled data after the headers is
			// consumed.
			while(!receivedRequiredSeparator && (nb = sis.read()) != -1) {
				byte b = (byte)nb;
				switch (b) {
				case CR:
					// Ignored here; line ends are handled on LF.
					break;
				case LF:
					// A bare LF not after CR is treated as a malformed response.
					if(lastByte == CR){
						// A non-empty line is a header; an empty CRLF line ends the header block.
						if (headerLineStream.size() > 0) {
							String header = new String(headerLineStream.toByteArray(),charsetEncoding);
							headerLineStream.reset();
							headers.addElement(header);
						}else{
							receivedRequiredSeparator = true;
						}
					}else{
						throw new ProxyException("PRXY_READ_ERROR", "PRXY_TUNNEL_ERROR");
					}
					break;
				default:
					headerLineStream.write(b);
				};
				lastByte= b;
			}
		} catch (ProxyException e) {
			throw e;
		} catch (IOException e) {
			throw new ProxyException("PRXY_READ_ERROR", e, "PRXY_TUNNEL_ERROR");
		}

		String[] retVal = new String[headers.size()];

		for (int i = 0; i < headers.size(); i++)
			retVal[i] = (String)headers.elementAt(i);

		// A stream that ends before any header line arrives is reported as malformed.
		if (retVal.length < 1) {
			//
			// The proxy response was malformed.
			// Throw a ProxyException to indicate this fact.
			//
			throw new ProxyException("PRXY_READ_ERROR", "PRXY_TUNNEL_ERROR");
		}

		retVal[0] = retVal[0].trim();
		if (!retVal[0].startsWith(HTTP_PREFIX)) {
			//
			// HTTP responses must begin with "HTTP/x.y" (where x and y represent
			// major and minor version numbers, respectively). If this is not
			// the case, throw a ProxyException indicating this fact.
			//
			throw new ProxyException("PRXY_UNSUPPORTED_PROXY", "PRXY_TUNNEL_ERROR", new Object[] {retVal[0]});
		}
		return retVal;
	}

	/**
	 * Parse the status code from the first line of the response headers.
	 *
	 * @param statusLine The first line of the response headers.
	 * @return The HTTP status code.
	 */
	private int parseStatusCode(String statusLine) {
		int firstSpace;
		//
		// extract the status code from the first line of the headers
		//
		if ((firstSpace = statusLine.indexOf(' ')) < 0)
			return -1;
		// For "HTTP/1.0 200 Connection established" this leaves "200 Connection established".
		statusLine = statusLine.substring(firstSpace).trim();

		//
		// NB: the only really important status codes for the CONNECT protocol
		// are the 2xx codes (all of which are successful) or 407, the
		// Proxy-Authenticate needed status.
		//
		if	(statusLine.startsWith(String.valueOf(HTTP_OK)))
				return HTTP_OK;
		if	(statusLine.startsWith(String.valueOf(HTTP_PROXY_AUTH_REQUIRED)))
				return HTTP_PROXY_AUTH_REQUIRED;
		if	(statusLine.startsWith(String.valueOf(HTTP_NOT_FOUND)))
				return HTTP_NOT_FOUND;
		if	(statusLine.startsWith(String.valueOf(HTTP_SERVICE_UNAVAILABLE)))
				return HTTP_SERVICE_UNAVAILABLE;
		if	(statusLine.startsWith(String.valueOf(HTTP_BAD_GATEWAY)))
				return HTTP_BAD_GATEWAY;
		return -1;
	}

	/**
	 * Parse the realm from the response headers.
	 *
	 * @param responseHeaders The response headers.
	 * @return The realm, or {@code null} if no Basic Proxy-Authenticate header holds a realm.
	 */
	private String parseRealm(String[] responseHeaders) {
		// Scan from the second line up to the last line.
		for (int i = 1; i < responseHeaders.length; i++) {
			int start;
			String header = responseHeaders[i].trim();

			if (!header.regionMatches(true, 0, PROXY_AUTHENTICATE_HEADER, 0, PROXY_AUTHENTICATE_HEADER.length())
				|| !header.substring(PROXY_AUTHENTICATE_HEADER.length()).trim().regionMatches(true, 0, BASIC_SCHEME, 0, BASIC_SCHEME.length())) {
				continue;
			}

			// The realm prefix must not start the header line.
			if	((start = responseHeaders[i].trim().indexOf(REALM_PREFIX)) <= 0) {
				continue;
			}

			String realm =
						responseHeaders[i].trim().substring(
								start + REALM_PREFIX.length()).trim();
			// Assumes a closing quote; the realm is the text between the quotes.
			return realm.substring(0, realm.indexOf("\""));
		}
		return null;
	}

	/**
	 * Get the shared credentials table.
	 */
	protected Hashtable getCredentialTable() {
		// One table for all HTTP instances, separate from the SOCKS 5 table.
		return SHARED_CREDENTIALS;
	}
}
