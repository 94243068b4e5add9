/*
 * Opens an HTTP/1.0 CONNECT tunnel over a socket connected to the host given at construction,
 * naming the host and port passed to connectTunnel, and answers proxy authentication challenges.
 * connectTunnel sends the request through writeRequest, reads the reply header block with
 * readStatusLine, and maps the status line to a code with parseStatusCode. On a 407 with a Basic
 * challenge, credentials come from the static per-"host:port" cache, from the TunnelConfig, or
 * from a ProxyDialogs prompt, and sendCredentials retries on a fresh connection. The attempt
 * counter and stored user name and password live in the TunnelConfig passed in, so connectTunnel
 * must run before any helper that reads it.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.util.StringSplitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Hashtable;

import sun.misc.BASE64Encoder;

public class ProxySocket extends Socket {

	private static final String CRLF = "\r\n";

	private static final String CONNECT_METHOD = "CONNECT ";

	private static final String KEEP_ALIVE_HEADER = "Connection: " + "Keep-Alive" + CRLF;

	private static final String HTTP_VERSION_SUFFIX = " HTTP/1.0" + CRLF;

	private static final String ACCEPT_HEADER = "Accept: */*" + CRLF;

	private static final String HOST_HEADER = "Host: ";

	private static final String PROXY_AUTH_HEADER = "Proxy-Authorization:" + "Basic ";

	private static final String PROXY_CONNECTION_HEADER = "Proxy-Connection: "
			+ "Keep-Alive" + CRLF;

	private static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate:";

	private static final String REALM_PREFIX = "realm=";

	private static final String BASIC_SCHEME = "basic";

	private static final String HTTP_PREFIX = "HTTP/";

	private static final int HTTP_OK = 200;

	private static final int HTTP_PROXY_AUTH_REQUIRED = 407;

	private static final int HTTP_NOT_FOUND = 404;

	private static final int HTTP_UNAVAILABLE = 503;

	private static final int HTTP_BAD_GATEWAY = 502;

	private static final int MAX_AUTH_ATTEMPTS = 3;

	/**
	 * Stream returned by getInputStream; it starts as this socket's own stream and is rebound by
	 * readStatusLine to the stream of whichever socket that method reads from.
	 */
	private InputStream inputStream;

	/**
	 * Stream returned by getOutputStream; it starts as this socket's own stream and is rebound by
	 * writeRequest, so after sendCredentials it belongs to the authenticated connection.
	 */
	private OutputStream outputStream;

	private String targetHost;

	private String proxyHost;

	private String realm;

	private int targetPort;

	/**
	 * Stays -1 until connectTunnel records the port named in the CONNECT line.
	 */
	private int proxyPort = -1;

	private ProxyCredentials credentials;

	/**
	 * Holds the attempt counter, reset and unsupported flags, and stored proxy user and password;
	 * every credential helper reads it, so it must be set by connectTunnel first.
	 */
	private TunnelConfig authState;

	private ProxyDialogs credentialsProvider;

	/**
	 * Every non-empty line of the last reply with CR and LF removed, joined with no separator;
	 * supportsBasicAuth splits this text on the header name.
	 */
	private String responseHeaders;

	/**
	 * Second connection opened by sendCredentials; kept so close() can shut it too.
	 */
	private Socket authenticatedSocket;

	/**
	 * Shared by all instances and keyed by "targetHost:targetPort"; the stored ProxyCredentials
	 * objects are changed in place by the helpers below.
	 */
	private static Hashtable CREDENTIAL_CACHE = new Hashtable(4);

	public ProxySocket(String ip, int port, ProxyDialogs authenticationProvider)
			throws IOException {

		super(ip, port);
		// Trimmed so the cache keys built from it match between calls.
		this.targetHost = ip.trim();
		this.targetPort = port;
		this.credentialsProvider = authenticationProvider;

		// Captured once here because the overridden getters return these fields, not the
		// superclass streams.
		this.inputStream = super.getInputStream();
		this.outputStream = super.getOutputStream();
	}

	public ProxySocket(InetAddress ip, int port, InetAddress localAddr,
			int localPort, ProxyDialogs authenticationProvider)
			throws IOException {

		super(ip, port, localAddr, localPort);
		this.targetHost = ip.getHostName();
		this.targetPort = port;
		this.credentialsProvider = authenticationProvider;

		this.inputStream = super.getInputStream();
		this.outputStream = super.getOutputStream();
	}

	public InputStream getInputStream() {

		return this.inputStream;
	}

	public OutputStream getOutputStream() {

		return this.outputStream;
	}

	/**
	 * Also closes the connection that a successful sendCredentials opened, whose streams this
	 * socket hands out.
	 */
	public synchronized void close() throws IOException {

		if (this.authenticatedSocket != null) {
			this.authenticatedSocket.close();
		}
		super.close();
	}

	public ProxyDialogs getCredentialsProvider() {

		return this.credentialsProvider;
	}

	public void connectTunnel(String proxyHost, int proxyPort,
			TunnelConfig connection) throws IOException {

		this.authState = connection;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;

		// For example, a proxy host h and port 443 give the request line "CONNECT h:443 HTTP/1.0"
		// and the same value in the Host header.
		String address = this.proxyHost + ":" + this.proxyPort;
		StringBuffer request = new StringBuffer();
		// Request line, Host, Accept, Connection and Proxy-Connection headers, then an empty line
		// that ends the header block.
		request.append(CONNECT_METHOD).append(address).append(HTTP_VERSION_SUFFIX)
				.append(HOST_HEADER).append(address).append(CRLF).append(
						ACCEPT_HEADER).append(KEEP_ALIVE_HEADER).append(
						PROXY_CONNECTION_HEADER).append(CRLF);

		writeRequest(request.toString(), this);

		String responseStatus = readStatusLine(this);

		// A reply that does not begin with "HTTP/" is rejected before any status parsing.
		if (!responseStatus.trim().startsWith(HTTP_PREFIX)) {
			throw new LocalizedProxyException("PRXY_UNSUPPORTED_PROXY",
					"PRXY_TUNNEL_ERROR", new Object[] { responseStatus });
		}

		// parseStatusCode yields -1 for any code other than 200, 404, 407, 502 and 503, which then
		// lands in the final branch.
		int status = parseStatusCode(responseStatus.trim());

		// Returns before any status is examined, leaving the socket open whatever the proxy
		// answered.
		if (this.authState.skipStatusCheck()) {
			return;
		} else if (status == HTTP_PROXY_AUTH_REQUIRED && !supportsBasicAuth()) {

			// Reached only when the challenge is not Basic; the flag lets the caller tell this
			// apart from other tunnel errors.
			this.authState.setAuthUnsupported(true);
			throw new LocalizedProxyException("PRXY_UNSUPPORTED_HTTPAUTH",
					"PRXY_TUNNEL_ERROR", new Object[] { responseStatus });
		} else if (status == HTTP_PROXY_AUTH_REQUIRED) {

			// By the time this branch runs, supportsBasicAuth has already been evaluated in the
			// previous condition, so realm holds the challenge's realm for the prompt.
			if (!fillCredentialsFromProxy()) {

				// A prompt happens only when the cached credentials are not marked cancelled and
				// fewer than three attempts have been counted.
				if (!hasValidCredentials() && checkRetryLimit()) {
					this.credentials = this.credentialsProvider.promptCredentials(
							this.realm, this.targetHost + ":" + this.targetPort);
					this.authState.incrementAuthAttempts();
					// Cached so later connections to the same host and port skip the prompt, and
					// also copied into authState by storeCredentials.
					CREDENTIAL_CACHE.put((this.targetHost + ":" + this.targetPort).trim(),
							this.credentials);
					storeCredentials();
				}
			}

			// Runs whether or not a prompt happened, using whatever the helpers left in the
			// credentials field.
			sendCredentials(this.credentials.getUserName(), this.credentials.getPassword());
		} else if (status == HTTP_NOT_FOUND) {

			// 404 closes this socket before reporting an unknown host.
			close();
			throw new LocalizedProxyException("EXC_UNKNOWN_HOST", new Object[] { 
					responseStatus });
		} else if (status == HTTP_BAD_GATEWAY || status == HTTP_UNAVAILABLE) {

			close();
			throw new LocalizedProxyException("PRXY_CONNECTION_ERROR", new Throwable(
					responseStatus), new Object[] { this.proxyHost,
					String.valueOf(this.proxyPort) });
		} else if (status != HTTP_OK) {

			// Any other code, including -1 from an unrecognised status, is a general tunnel error.
			close();
			throw new LocalizedProxyException("PRXY_GENERAL_CONNECTION_ERROR",
					"PRXY_TUNNEL_ERROR", new Object[] { responseStatus });
		}
	}

	/**
	 * Looks for a Basic challenge in the response headers and takes its quoted realm.
	 */
	private boolean supportsBasicAuth() {

		boolean basic = false;

		String[] authenticate = StringSplitter.split(this.responseHeaders,
				PROXY_AUTHENTICATE_HEADER);

		for (int i = 0; i < authenticate.length; i++) {
	
			// Case-insensitive match of the first five characters against "basic"; only the first
			// Basic challenge is used.
			if (authenticate[i].trim().regionMatches(true, 0, BASIC_SCHEME, 0, 5)) {

				basic = true;

				// 0 stands for "no realm found", because a value that starts with the scheme name
				// cannot hold "realm=" at index 0.
				int realmIndex = authenticate[i].trim().indexOf(REALM_PREFIX) > 0 ? 
						authenticate[i].trim().indexOf(REALM_PREFIX) : 0;

				if (realmIndex > 0) {

					// Skips "realm=" plus one more character for the opening quote, then cuts at
					// the next quote; for basic realm="Corp", this gives Corp.
					this.realm = authenticate[i].trim().substring(
							authenticate[i].trim().indexOf(REALM_PREFIX) + REALM_PREFIX.length() + 1)
							.trim();
					this.realm = this.realm.substring(0, this.realm.indexOf("\""));
				}
	
				break;
			}
		} 

		return basic;
	}

	private int parseStatusCode(String status) {

		// Each branch checks whether the text after the first space starts with a known code;
		// "HTTP/1.0 407 Proxy Authentication Required" gives 407, and "HTTP/1.1 403 Forbidden"
		// gives -1.
		int space = status.indexOf(' ');

		if (status.startsWith(HTTP_PREFIX) && space > 0
				&& status.substring(space).trim().startsWith(String.valueOf(HTTP_OK))) {

			return HTTP_OK;
		} else if (status.startsWith(HTTP_PREFIX) && space > 0
				&& status.substring(space).trim().startsWith(String.valueOf(HTTP_PROXY_AUTH_REQUIRED))) {

			return HTTP_PROXY_AUTH_REQUIRED;
		} else if (status.startsWith(HTTP_PREFIX) && space > 0
				&& status.substring(space).trim().startsWith(String.valueOf(HTTP_NOT_FOUND))) {

			return HTTP_NOT_FOUND;
		} else if (status.startsWith(HTTP_PREFIX) && space > 0
				&& status.substring(space).trim().startsWith(String.valueOf(HTTP_UNAVAILABLE))) {

			return HTTP_UNAVAILABLE;
		} else if (status.startsWith(HTTP_PREFIX) && space > 0
				&& status.substring(space).trim().startsWith(String.valueOf(HTTP_BAD_GATEWAY))) {

			return HTTP_BAD_GATEWAY;
		}

		return -1;
	}

	/**
	 * Fills the provider's message pattern with {0} as the realm and {1} as
	 * "targetHost:targetPort".
	 */
	private String formatAuthMessage() {

		String[] authArgs = new String[2];
		authArgs[0] = this.realm;
		authArgs[1] = this.targetHost + ":" + this.targetPort;

		return MessageFormat.format(this.credentialsProvider.getHttpsAuthMessage(),
				authArgs);
	}

	private void sendCredentials(String username, String password)
			throws IOException {

		// "user:password" in Base64 is the Basic scheme value; getBytes here uses the platform
		// default charset.
		String credentials = username + ":" + password;
		String encoding = new BASE64Encoder().encode(credentials.getBytes());

		// Opens a new connection to the same host and port; the retry runs on it while this
		// socket's own connection stays open until close().
		ProxySocket secure = new ProxySocket(this.targetHost,
				this.targetPort, this.credentialsProvider);
		this.authenticatedSocket = secure;
		this.credentialsProvider = secure.getCredentialsProvider();

		String address = this.proxyHost + ":" + this.proxyPort;
		StringBuffer request = new StringBuffer();
		// Same request as in connectTunnel, plus a Proxy-Authorization line that carries the
		// encoded credentials.
		request.append(CONNECT_METHOD).append(address).append(HTTP_VERSION_SUFFIX)
				.append(HOST_HEADER).append(address).append(CRLF).append(
						PROXY_AUTH_HEADER).append(encoding).append(CRLF)
				.append(ACCEPT_HEADER).append(KEEP_ALIVE_HEADER).append(
						PROXY_CONNECTION_HEADER).append(CRLF);

		// writeRequest and readStatusLine rebind this socket's stream fields to the new
		// connection, so a 200 leaves callers on it.
		writeRequest(request.toString(), secure);

		String status = readStatusLine(secure);
		int responseStatus = parseStatusCode(status);

		// Each accepted retry prompt adds one attempt and recurses on yet another connection; once
		// the count reaches 3, checkRetryLimit returns false and this branch throws instead.
		if (responseStatus == HTTP_PROXY_AUTH_REQUIRED) {

			if (!hasValidCredentials() && checkRetryLimit()) {

				if (this.credentialsProvider.showRetryPrompt()) {

					this.credentials = this.credentialsProvider.promptCredentials(this.realm, this.targetHost
							+ ":" + this.targetPort);
					this.authState.incrementAuthAttempts();
					CREDENTIAL_CACHE.put(this.targetHost + ":" + this.targetPort, this.credentials);

					secure.close();
					sendCredentials(this.credentials.getUserName(), this.credentials.getPassword());
					return;
				}

				// The user declined to retry: the blank, cancelled credentials are cached, so
				// later calls see them as cancelled and do not prompt.
				this.credentials.setUserName("");
				this.authState.setAuthAttempts(0);
				this.credentials.setPassword("");
				this.credentials.setCancelled(true);

				CREDENTIAL_CACHE.put(this.targetHost + ":" + this.targetPort, this.credentials);
			}

			// Reached whether or not a prompt was offered; a repeated 407 that is not retried
			// always ends in PRXY_BAD_CREDENTIALS.
			secure.close();
			throw new LocalizedProxyException("PRXY_BAD_CREDENTIALS", "PRXY_TUNNEL_ERROR",
					new Object[] { status });
		} else if (responseStatus == HTTP_NOT_FOUND) {

			secure.close();
			throw new LocalizedProxyException("EXC_UNKNOWN_HOST", new Object[] { 
					status });
		} else if (responseStatus == HTTP_BAD_GATEWAY || responseStatus == HTTP_UNAVAILABLE) {

			secure.close();
			throw new LocalizedProxyException("PRXY_CONNECTION_ERROR", new Object[] { 
					this.proxyHost, String.valueOf(this.proxyPort) });
		} else if (responseStatus != HTTP_OK) {

			secure.close();
			throw new LocalizedProxyException("PRXY_GENERAL_CONNECTION_ERROR",
					"PRXY_TUNNEL_ERROR", new Object[] { status });
		}
	}

	private void writeRequest(String request, ProxySocket secure)
			throws IOException {
		byte[] requestBytes;
		try {

			try {

				// ASCII through the platform's encoding alias, falling back to the default charset
				// if that alias is not supported.
				requestBytes = request.getBytes(Platform.getEncodingAlias("ASCII"));
			} catch (UnsupportedEncodingException e) {
				requestBytes = request.getBytes();
			}

			// When the socket passed in is this one, its getter returns this same field, so
			// nothing changes.
			this.outputStream = secure.getOutputStream();
			this.outputStream.write(requestBytes);
			this.outputStream.flush();
		} catch (IOException e) {
			throw new LocalizedProxyException("PRXY_WRITE_ERROR", e,
					"PRXY_TUNNEL_ERROR");
		}
	}

	/**
	 * Reads the response up to the first empty line. Returns the status line and
	 * keeps all header text in responseHeaders.
	 */
	private String readStatusLine(ProxySocket secure) throws IOException {
		try {
			this.inputStream = secure.getInputStream();

			// body keeps only the first line, the status line, while save keeps every byte except
			// CR and LF.
			byte[] body = new byte[512];
			byte[] save = new byte[512];
			int bodyLen = 0;
			int saveLen = 0;
			// Both buffers grow by 512 bytes whenever they fill up.
			int incr = 512;

			int rslt = 0;
			boolean eol = false;

			// rslt counts consecutive LFs; CRs are skipped without resetting it, so "\r\n\r\n"
			// counts as two and ends the loop at the blank line.
			while (rslt < 2) {

				int ch = this.inputStream.read();

				if (ch >= 0) {
					if (ch != 10) {
						if (ch == 13) {
							continue;
						}

						rslt = 0;

						if (!eol) {

							if (bodyLen >= body.length) {

								byte[] newBody = new byte[body.length + incr];
								System.arraycopy(body, 0, newBody, 0, body.length);
								body = newBody;
							}

							body[bodyLen++] = (byte) ch;
						}

						if (saveLen >= save.length) {

							byte[] newSave = new byte[save.length + incr];
							System.arraycopy(save, 0, newSave, 0, save.length);
							save = newSave;
						}

						save[saveLen++] = (byte) ch;
					} else {

						// After the first LF, later bytes go only to save.
						eol = true;
						rslt++;
					}
				} else {
					// A stream that ends before the blank line fails here, and the catch below
					// wraps the failure as PRXY_READ_ERROR.
					throw new IOException("PRXY_UNEXPECTED_EOF");
				}
			} // while
					
			try {

				this.responseHeaders = new String(save, 0, saveLen, Platform.getEncodingAlias("ASCII"));

				return new String(body, 0, bodyLen, Platform.getEncodingAlias("ASCII"));
			} catch (UnsupportedEncodingException e) {

				this.responseHeaders = new String(save, 0, saveLen);

				return new String(body, 0, bodyLen);
			}

		} catch (Exception e) {
			throw new LocalizedProxyException("PRXY_READ_ERROR", e, "PRXY_TUNNEL_ERROR");
		}
	}

	/**
	 * Copies the prompted credentials into authState, where fillCredentialsFromProxy can pick them
	 * up on later calls.
	 */
	private void storeCredentials() {

		this.authState.setProxyUserName(this.credentials.getUserName());
		this.authState.setProxyPassword(this.credentials.getPassword());
	}

	/**
	 * A non-empty cache replaces the field with the entry for this host and port, which is null
	 * when that key is missing; an empty cache keeps the current field. Either way, a null result
	 * becomes fresh empty credentials.
	 */
	private void loadCredentials() {

		if (CREDENTIAL_CACHE.size() > 0) {

			this.credentials = (ProxyCredentials) CREDENTIAL_CACHE.get(this.targetHost
					+ ":" + this.targetPort);
		}

		if (this.credentials == null) {
			this.credentials = new ProxyCredentials();
		}
	}

	/**
	 * Returns false once three or more attempts are counted, after resetting the counter and
	 * caching blank, cancelled credentials.
	 */
	private boolean checkRetryLimit() {

		loadCredentials();

		if (this.authState.getAuthAttempts() >= MAX_AUTH_ATTEMPTS) {

			this.authState.setAuthAttempts(0);
			this.credentials.setUserName("");
			this.credentials.setCancelled(true);
			this.credentials.setPassword("");
			CREDENTIAL_CACHE.put(this.targetHost + ":" + this.targetPort, this.credentials);
			return false;
		}

		return true;
	}

	/**
	 * Returns the cancelled flag, so true means the user cancelled or the limit was hit; a pending
	 * reset request first clears the flag, the counter and the stored strings, which allows
	 * prompting again.
	 */
	private boolean hasValidCredentials() {

		loadCredentials();

		if (this.authState.isCredentialResetRequested()) {

			this.credentials.setCancelled(false);
			this.authState.setCredentialResetRequested(false);
			this.authState.setAuthAttempts(0);
			this.credentials.setUserName("");
			this.credentials.setPassword("");
			CREDENTIAL_CACHE.put(this.targetHost + ":" + this.targetPort, this.credentials);
		}

		return this.credentials.isCancelled();
	}

	/**
	 * True when the cached credentials already have a user name, or when authState supplies one,
	 * which is then copied and cached together with its password; false leaves the caller to
	 * prompt.
	 */
	private boolean fillCredentialsFromProxy() {

		loadCredentials();

		if (!StringUtil.isEmpty(this.credentials.getUserName())) {
			return true;
		}

		String proxyName = this.authState.getProxyUserName();

		if (!StringUtil.isEmpty(proxyName)) {

			this.credentials.setUserName(proxyName);
			this.credentials.setPassword(this.authState.getProxyPassword());
			CREDENTIAL_CACHE.put(this.targetHost + ":" + this.targetPort, this.credentials);

			return true;
		}

		return false;
	}
}
