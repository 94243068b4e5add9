/*
 * Tunnels through an HTTP proxy: connect writes a CONNECT request for the next hop on an already
 * open socket, reads the reply header block and, on status 200, hands back the same socket.
 * Credentials for the request come only from a static cache shared by all instances and keyed by
 * proxy address. A 407 reply fills or refreshes that cache, possibly by prompting through
 * ProxyDialogs, then throws ProxyAuthRequiredException so the caller can connect again and resend
 * CONNECT with the cached credentials.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.io.net.ip.DebugLog;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.NameValuePair;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxyDialogs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Http Proxy support for the socket implementation.
 *
 */

public class HttpProxyConnector extends CredentialProxyBase {

	// Constants for this HTTP protocol.
	//
	
	private static final byte CR = '\r';
	private static final byte LF = '\n';
	private static final String CRLF = "\r\n";
	
	private static final String CONNECT_METHOD = "CONNECT ";
	private static final String KEEP_ALIVE_HEADER = "Connection: Keep-Alive" + CRLF;
	private static final String HTTP10_SUFFIX = " HTTP/1.0"+ CRLF;
	private static final String ACCEPT_HEADER = "Accept: */*" + CRLF;
	private static final String HOST_HEADER = "Host: ";
	private static final String PROXY_AUTH_HEADER = "Proxy-Authorization:Basic ";
	private static final String PROXY_CONNECTION_HEADER = "Proxy-Connection: Keep-Alive"+ CRLF;
	private static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate:";
	private static final String REALM_PREFIX = "realm=\"";
	
	private static final String BASIC_SCHEME = "basic";
	private static final String HTTP_PREFIX = "HTTP/";
	
	// Valid HTTP response status codes
	//
	
	private static final int STATUS_OK = 200;
	private static final int STATUS_PROXY_AUTH_REQUIRED = 407;
	private static final int STATUS_NOT_FOUND = 404;
	private static final int STATUS_UNAVAILABLE = 503;
	private static final int STATUS_BAD_GATEWAY = 502;
	
	private String authRealm;
	
	// Cache credentials during the session.
	//
	
	private static final Hashtable credentialCache = new Hashtable();
	
	/**
	 * Static, so cached credentials outlive any one connector and are seen by every
	 * HttpProxyConnector talking to the same proxy address.
	 */
	protected Hashtable getCredentialCache() {
		return credentialCache;
	}
	
	public HttpProxyConnector(
		HostPort proxyAddress,
		ProxyDialogs connectionSettings,
		String username,
		String password
	) {
		super(proxyAddress, connectionSettings, username, password);
	}
	
	public Socket connect(Socket connection, HostPort target, ProxyCallback proxyCallback)
		throws ProxyException, ProxyAuthRequiredException
	{
		InputStream inputStream;
		OutputStream outputStream;
		
		try {
			inputStream = connection.getInputStream();
			outputStream = connection.getOutputStream();
		} catch (IOException e) {
			throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_TUNNEL_ERROR");
		}
		
		sendConnect(target, outputStream);
		
		if (!readResponse(inputStream)) {
			// Reached for 502 and 503 replies. The port is passed as a String so MessageFormat
			// inserts it verbatim; as an Integer it would get locale grouping, such as 8,080.
			throw new ProxyException("PRXY_CONNECTION_ERROR", new Object[] { target.host, String.valueOf(target.port) });
		}
		
		// The given socket is returned unchanged; after a 200 reply its stream carries the tunnel
		// to the target.
		return connection;
	}
	
	private void sendConnect(HostPort target, OutputStream outputStream)
		throws ProxyException
	{
		String username = null;
		String password = null;
		
		// Credentials come only from the cache, so a first CONNECT to a proxy carries no
		// Proxy-Authorization header even when the constructor got a username and password; those
		// go out only after a 407 has cached them.
		NameValuePair nvp = getCachedCredentials();
		
		if (nvp != null) {
			username = nvp.name;
			password = nvp.value;
		}
		
		sendConnectRequest(target, username, password, outputStream);
	}
	
	private void sendConnectRequest(
		HostPort target,
		String username,
		String password,
		OutputStream outputStream
	) throws ProxyException {
		String targetLiteral = target.toString();
		
		String connectString = CONNECT_METHOD + targetLiteral
			+ HTTP10_SUFFIX
			+ HOST_HEADER + targetLiteral + CRLF
			+ ACCEPT_HEADER
			+ KEEP_ALIVE_HEADER
			+ PROXY_CONNECTION_HEADER;
		
		// The logged copy of the request masks the credentials.
		//
		String loggedString = connectString;
		
		// The token is user:password in the platform default charset, Base64-encoded; for example
		// u and p give u:p, sent as dTpw.
		if ((username != null) && (password != null)) {
			// Encode username and password into requestString
			// using BasicAuth.
			String basicToken = username + ":" + password;
			String authHeader = Base64.getEncoder().encodeToString(basicToken.getBytes());
			
			connectString += (PROXY_AUTH_HEADER + authHeader + CRLF);
			loggedString += (PROXY_AUTH_HEADER + "********" + CRLF);
		}
		
		// The empty line ends the header block; without it the proxy keeps waiting for more
		// headers.
		connectString += CRLF;
		loggedString += CRLF;
		
		if (DebugLog.isEnabled()) {
			System.out.println("\n\nHTTPProxy.sendConnect() >>>>>> Connect String = " + loggedString);
		}
		
		writeString(connectString, outputStream);
	}
	
	private boolean readResponse(InputStream inputStream)
		throws ProxyException, ProxyAuthRequiredException
	{
		String[] headers = readHeaders(inputStream);
		int responseCode = parseStatusCode(headers[0]);
		
		if (DebugLog.isEnabled()) {
			System.out.println("HTTPProxy.readResponse() >>>>>> responseCode = " + responseCode);
		}
		
		switch (responseCode) {
			case STATUS_OK:
				if (DebugLog.isEnabled()) {
					System.out.println("\n\n\nHTTPProxy.readResponse() >>>>>> CONNECTION ESTABLISHED ");
				}
				
				return true;
				
			case STATUS_BAD_GATEWAY:
				// Reported as a connection error by the caller.
			case STATUS_UNAVAILABLE:
				return false;
				
			case STATUS_NOT_FOUND:
				throw new ProxyException("EXC_UNKNOWN_HOST", new Object[] { headers[0] });
				
			case STATUS_PROXY_AUTH_REQUIRED:
				// Only a Basic challenge with a realm is handled; any other challenge ends with
				// the unsupported-auth error.
				String realm = parseRealm(headers);
				
				if (realm == null) {
					throw new ProxyException("PRXY_UNSUPPORTED_HTTPAUTH", "PRXY_TUNNEL_ERROR", new Object[] { headers[0] });
				}
				
				// We didn't have credentials before.
				//
				if (getCachedCredentials() == null) {
					// First 407 for this proxy address: the constructor's username and password,
					// possibly empty strings, are cached without counting an attempt, and the
					// retry sends them.
					cacheCredentials(new NameValuePair(username, password));
				} else {
					// With an entry already cached, three accepted prompts on this instance bring
					// the count to 3, so the next 407 clears the entry and fails.
					if (hasExceededAttempts()) {
						clearCachedCredentials();
						throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
					}
					
					// The first prompt on an instance is shown without asking; later ones need
					// confirmRetry to return true, otherwise the entry is cleared and
					// authentication fails.
					if ((getAttempts() == 0) || connectionSettings.confirmRetry()) {
						NameValuePair nvp = connectionSettings.promptCredentials(realm, proxyAddress.toString());
						
						if (nvp == null) {
							clearCachedCredentials();
							throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
						} else {
							incrementAttempts();
							cacheCredentials(nvp);
						}
					} else {
						clearCachedCredentials();
						throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_TUNNEL_ERROR");
					}
				}
				
				// Signal for the retry
				//
				throw new ProxyAuthRequiredException();
				
			// Also reached for -1, which parseStatusCode returns for a status line with no space
			// and for any status it does not list, such as 403 or 500.
			default:
				throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", "PRXY_TUNNEL_ERROR", new Object[] { headers[0] });
		}

	}
	
	private void writeString(String requestString, OutputStream outputStream)
		throws ProxyException
	{
		try {
			byte[] stringBytes = null;
			
			try {
				// Latin1 maps each request character to one byte; if the alias is not supported
				// the platform default charset is used instead.
				stringBytes = requestString.getBytes(PlatformInfo.getEncodingAlias("Latin1"));
			}
			catch (UnsupportedEncodingException ignored) {
				stringBytes = requestString.getBytes();
			}
			
			outputStream.write(stringBytes);
			// Flushing pushes the whole request out before readResponse blocks waiting for the
			// reply.
			outputStream.flush();
		}
		catch (IOException e) {
			if (DebugLog.isEnabled()) {
				System.out.println("\n\n\nHTTPProxy.sendString >>>>>> Exception occured: " + e);
				e.printStackTrace();
			}
			
			throw new ProxyException("PRXY_WRITE_ERROR",e,"PRXY_TUNNEL_ERROR");
		}
	}
	
	private String[] readHeaders(InputStream inputStream)
		throws ProxyException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Vector headers = new Vector();
		String charSet = PlatformInfo.getEncodingAlias("Latin1");
		boolean done = false;
		
		try {
			int ret = 0;
			byte cur = 0, prev = 0;
			
			// Reading one byte at a time stops right after the blank line ending the headers, so
			// no tunnelled bytes that follow are taken from the stream.
			while (!done && (ret = inputStream.read()) != -1) {
				cur = (byte)ret;
				
				switch(cur) {
					// CR is not stored but is kept in prev, so the LF case can check that lines
					// end in CRLF.
					case CR:
						break;
						
					case LF:
						if (prev != CR) {
							throw new ProxyException("PRXY_READ_ERROR", "PRXY_TUNNEL_ERROR");
						}
						
						int size = buffer.size();
						
						// A non-empty line is one header; an empty one, meaning CRLF right after
						// CRLF, marks the end of the block.
						if (size > 0) {
							String readString = new String(buffer.toByteArray(), charSet);
							
							buffer.reset();
							headers.addElement(readString);
						}
						else {
							done = true;
						}
						
						break;
						
					default:
						buffer.write(cur);
						break;
				}
				
				prev = cur;
			}
		}
		catch (ProxyException ex) {
			// Passed through unchanged so the IOException handler below does not rewrap it.
			throw ex;
		}
		catch (IOException e) {
			if (DebugLog.isEnabled()) {
				System.out.println("HTTPProxy.readHTTPHeader() >>>>>> Exception occured "+e);
				e.printStackTrace();
			}
			
			throw new ProxyException("PRXY_READ_ERROR",e,"PRXY_TUNNEL_ERROR");
		}
		
		String[] strings = new String[headers.size()];
		
		for (int i = 0; i < headers.size(); i++) {
			strings[i] = (String)headers.elementAt(i);
			
			if (DebugLog.isEnabled()) {
				System.out.println("HTTPProxy.readHTTPHeader() >>>>>> header[" + i + "] = " + strings[i]);
			}
		}
		
		// End of stream before any line, for example a proxy that closes at once, yields no
		// headers and is a read error.
		if (strings.length < 1) {
			throw new ProxyException("PRXY_READ_ERROR", "PRXY_TUNNEL_ERROR");
		}
		
		strings[0] = strings[0].trim();
		
		if (!strings[0].startsWith(HTTP_PREFIX)) {
			throw new ProxyException("PRXY_UNSUPPORTED_PROXY", "PRXY_TUNNEL_ERROR", new Object[] { strings[0] });
		}
		
		return strings;
	}
	
	private int parseStatusCode(String statusString) {
		String stringAfterVersion;
		
		// The code follows the first space; for example HTTP/1.0 407 Proxy Authentication Required
		// leaves 407 Proxy Authentication Required, which starts with 407.
		int i = statusString.indexOf(' ');

		if (i < 0) {
			return -1;
		}
		
		stringAfterVersion = statusString.substring(i).trim();
		
		if (stringAfterVersion.startsWith(String.valueOf(STATUS_OK))) {
			return STATUS_OK;
		}
		
		if (stringAfterVersion.startsWith(String.valueOf(STATUS_PROXY_AUTH_REQUIRED))) {
			return STATUS_PROXY_AUTH_REQUIRED;
		}
		
		if (stringAfterVersion.startsWith(String.valueOf(STATUS_NOT_FOUND))) {
			return STATUS_NOT_FOUND;
		}
		
		if (stringAfterVersion.startsWith(String.valueOf(STATUS_UNAVAILABLE))) {
			return STATUS_UNAVAILABLE;
		}
		
		if (stringAfterVersion.startsWith(String.valueOf(STATUS_BAD_GATEWAY))) {
			return STATUS_BAD_GATEWAY;
		}
		
		return -1;
	}
	
	/**
	 * Returns the text between realm=" and the next quote in any Basic Proxy-Authenticate header
	 * after the status line. For
	 * example, 'Proxy-Authenticate: Basic realm="corp"' gives corp. The match must not start the
	 * trimmed header.
	 */
	private String parseRealm(String[] headerStrings) {
		//First entry is the status string hence skip it
		for (int i = 1; i < headerStrings.length; i++) {
			String header = headerStrings[i].trim();
			
			// Both the header name and the basic scheme are matched without regard to case, and
			// the scheme is checked after the text following the colon is trimmed.
			if (!header.regionMatches(true, 0, PROXY_AUTHENTICATE_HEADER, 0, PROXY_AUTHENTICATE_HEADER.length())
				|| !header.substring(PROXY_AUTHENTICATE_HEADER.length()).trim().regionMatches(true, 0, BASIC_SCHEME, 0, BASIC_SCHEME.length())) {
				continue;
			}
			
			// REALM_PREFIX is searched case-sensitively; a match at index 0 or no match gives 0,
			// and such headers are skipped.
			int startofEntry = headerStrings[i].trim().indexOf(REALM_PREFIX) > 0 ? headerStrings[i].trim().indexOf(REALM_PREFIX) : 0;
			
			if (startofEntry > 0) {
				String realmEntry = headerStrings[i].trim().substring(headerStrings[i].trim().indexOf(REALM_PREFIX) + REALM_PREFIX.length()).trim();
				
				// The realm ends at the first quote after the prefix, and the first qualifying
				// header wins.
				return realmEntry.substring(0, realmEntry.indexOf("\""));
			}
		}

		return null;
	}
	
}
