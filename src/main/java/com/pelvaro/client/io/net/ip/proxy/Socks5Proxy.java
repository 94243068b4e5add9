package com.pelvaro.client.io.net.ip.proxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.io.net.ip.NameValuePair;
import com.pelvaro.client.io.net.ip.ProxyDialogs;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.ProxyCallback;

/**
 * The SOCKS 5 protocol.
 *
 * @exclude
 */
public final class Socks5Proxy extends CredentialProxyBase {

	/** CONNECT (1) the target server. */
	private static final byte SOCKS_CMD_CONNECT = 1;
	/** BIND (3) to a port on the target server. */
	private static final byte SOCKS_CMD_BIND = 3;

	/** 32-bit IPv4 address type. */
	private static final byte SOCKS_ATYP_IPV4 = 1;
	/** 128-bit IP address - not supported by Socks5Proxy though allowed by the RFCs. */
	private static final byte SOCKS_ATYP_IPV6 = 4;
	/** Domain-name address type. */
	private static final byte SOCKS_ATYP_DOMAIN = 3;

	/** The SOCKS 5 version indicator. */
	private static final byte SOCKS_VERSION = 5;

	/** No authentication procedure. */
	private static final byte SOCKS_AUTH_NONE	 = 0;
	/** GSSAPI authentication procedure. */
	private static final byte SOCKS_AUTH_GSSAPI = 1;
	/** Username and password authentication procedure. */
	private static final byte SOCKS_AUTH_USERPASS = 2;

	/** A value for the reply byte indicating a successful request. */
	private static final byte SOCKS_REPLY_SUCCEEDED = 0;
	/** Reply byte reporting request not allowed. */
	private static final byte SOCKS_REPLY_NOT_ALLOWED = 2;

	/** Reserved RSV byte. */
	private static final byte SOCKS_RSV_RESERVED = 0;

	/** Length of a SOCKS 4 reply message - for detecting a SOCKS 4 server. */
	private static final int SOCKS4_REPLY_LENGTH = 8;
	/** The SOCKS 4 version indicator. */
	private static final int SOCKS_VERSION_4 = 4;

	/** The length of an IPV4 connect request. */
	private static final int IPV4_REQUEST_LENGTH = 10;
	/** The size of the buffer for a CONNECT request. */
	private static final int MAX_REQUEST_LENGTH = 262;

	private static final int DEFAULT_TIMEOUT = 20;

	/** The number of authentication methods the client will present to the server. */
	private static final int SOCKS_AUTH_METHODS_LENGTH = 2;

	/** The length in bytes of the acknowledgment message from the SOCKS server. */
	private static final int GREETING_SIZE = 3;

	private static final String SOCKS_LABEL = "SOCKS";

	/**
	 * Credentials shared by all SOCKS 5 connectors.
	 */
	private static final Hashtable SHARED_CREDENTIALS = new Hashtable();

	/**
	 * Create a new instance.
	 */
	public Socks5Proxy(HostPort target, ProxyDialogs credentialStore, String username, String password) {
		super(target, credentialStore, username, password);
	}

	/**
	 * Connect to the server through the SOCKS 5 proxy.
	 *
	 * @param socket The socket on which to send/receive proxy commands.
	 * @param serverName The target server for which to connect through the proxy.
	 * @param config The proxy settings.
	 * @return A connected socket connection to the target server.
	 * @throws ProxyException if the proxy returns a formal error.
	 * @throws ProxyAuthRequiredException to indicate that the negotiation with the
	 *						proxy server should be retried.
	 */
	public Socket connect(Socket socket, HostPort serverName, ProxyCallback config)
		throws ProxyException, ProxyAuthRequiredException {

		InputStream is;
		OutputStream os;
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (IOException e) {
			throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_SOCKS_ERROR");
		}

		// Offer the supported authentication methods.
		sendMethodSelection(os);

		// A false result means a SOCKS 4 style reply, which is reported as a connection error.
		if (!readMethodSelectionReply(is, os)) {
			throw new ProxyException("PRXY_CONNECTION_ERROR", new Object[] {serverName.host, String.valueOf(serverName.port)});
		}

		try {
			// The CONNECT request is sent only after method selection and any authentication
			// succeed.
			sendSocksConnectRequest(os, serverName);
		} catch (IOException e1) {
			throw new ProxyException("PRXY_WRITE_ERROR", e1, "PRXY_SOCKS_ERROR");
		}

		if (!readConnectReply(is)) {
			throw new ProxyException("PRXY_CONNECTION_ERROR", new Object[] {serverName.host, String.valueOf(serverName.port)});
		}
		// All done!
		return socket;
	}

	/**
	 * Create and send the proxy negotiation request for method selection.
	 *
	 * @throws ProxyException if a socks error occurred when sending the greeting.
	 */
	private void sendMethodSelection(OutputStream os) throws ProxyException {

		// Layout: version, method count, then one byte per method, 4 bytes in all.
		byte[] data = new byte[2 + SOCKS_AUTH_METHODS_LENGTH];

		int offset = 0;
		//version selection
		data[offset++] = SOCKS_VERSION;
		//number of authentication methods
		data[offset++] = (byte)SOCKS_AUTH_METHODS_LENGTH;
		//for authentication methods selection, the current implementation only includes
		//no auth and user/pass authentication
		data[offset++] = SOCKS_AUTH_NONE;
		data[offset++] = SOCKS_AUTH_USERPASS;

		try {
			os.write(data,0,offset);
		} catch (IOException e) {
			throw new ProxyException("PRXY_WRITE_ERROR", e, "PRXY_SOCKS_ERROR");
		}
	}

	/**
	 * Read the reply from the socks server on the previously sent method selection request.
	 * The reply indicates which authentication method the server has selected.
	 * If the server selects none, no further authentication is necessary.
	 *
	 * @return true if the negotiation may go on, false if a SOCKS 4 server replied.
	 * @throws ProxyException if a socks error occured during authentication.
	 * @throws ProxyAuthRequiredException to indicate that the negotiation with the proxy server
	 * should be retried.
	 */
	private boolean readMethodSelectionReply(InputStream is, OutputStream os) throws ProxyException, ProxyAuthRequiredException {
		byte[] data = new byte[256];
		int bytesRead;
		try {
			// A single read is taken as the whole reply; the reply length is what tells SOCKS 4
			// and SOCKS 5 apart.
			bytesRead = is.read(data);
		} catch (IOException e) {
			throw new ProxyException("PRXY_READ_ERROR", e, "PRXY_SOCKS_ERROR");
		}

		//option to detect socks 4 server.
		if(bytesRead == SOCKS4_REPLY_LENGTH){
			if(data[0] == SOCKS_RSV_RESERVED){
				//First byte should be null, indicating a socks 4 server.
				//If these are the 8 bytes sent upon failure, then
				//a socks 4 server is assumed as a socks 5 failure reply
				//is shorter.
				return false;
			}else{
				throw new ProxyException("PRXY_SOCKS_BAD_RESP", "PRXY_SOCKS_ERROR");
			}
		}else if(bytesRead == GREETING_SIZE-1){
			if(data[0] != SOCKS_VERSION){
				throw new ProxyException("PRXY_SOCKS_BAD_RESP", "PRXY_SOCKS_ERROR");
			}
		}else{
			throw new ProxyException("PRXY_SOCKS_SERVER_NOT_LISTENING", "PRXY_SOCKS_ERROR");
		}

		// Index 1 holds the method the server chose.
		switch(data[SOCKS_AUTH_METHODS_LENGTH-1]){
			case SOCKS_AUTH_USERPASS:
				NameValuePair credentials;
				// The first attempt uses the constructor credentials; later attempts prompt the
				// store.
				if (getCachedCredentials() == null) {
					credentials = new NameValuePair(username, password);
					cacheCredentials(credentials);
				} else {
					credentials = connectionSettings.promptCredentials(SOCKS_LABEL, proxyAddress.toString());
					if (credentials == null) {
						// Remove any cached credentials for the site.
						clearCachedCredentials();
						throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_SOCKS_ERROR");
					} else {
						incrementAttempts();
						cacheCredentials(credentials);
					}
				}

				sendUserPassAuth(os, credentials);
				if(!readAuthReply(is)){
					// A failed login gives up once the limit is reached, or after any prompt if
					// the store forbids more prompts; otherwise the caller retries.
					if (hasExceededAttempts() || (hasRetried() && !connectionSettings.confirmRetry())) {
						clearCachedCredentials();
						throw new ProxyAuthException("PRXY_AUTH_FAILED_ERROR", "PRXY_SOCKS_ERROR");
					}
					throw new ProxyAuthRequiredException();
				}

				return true;
			case SOCKS_AUTH_NONE:
				return true;
			default:
				// The server chose a method that was not offered, including the 0xFF no acceptable
				// method reply.
				throw new ProxyException("PRXY_SOCKS_SERVER_NOT_LISTENING", "PRXY_SOCKS_ERROR");
			}
	}

	private void sendUserPassAuth(OutputStream os, NameValuePair credentials) throws ProxyException{
		//The username and password fields are each limited to 255 bytes.
		byte[] data = new byte[514];

		byte[] username = credentials.name.getBytes();
		byte[] password = credentials.value.getBytes();
		// Longer values are cut to 255 bytes because each length is a single byte.
		int usernameLength = Math.min(username.length,255);
		int passwordLength = Math.min(password.length,255);

		int offset = 0;
		// Version 1 of the username and password subnegotiation.
		data[offset++] = 1;
		data[offset++] = (byte)usernameLength;
		System.arraycopy(username, 0,data,offset,usernameLength);
		offset += usernameLength;
		data[offset++] = (byte)passwordLength;
		System.arraycopy(password,0,data,offset,passwordLength);
		offset += passwordLength;

		try {
			os.write(data,0,offset);
		} catch (IOException e) {
			throw new ProxyException("PRXY_WRITE_ERROR", e, "PRXY_SOCKS_ERROR");
		}
	}

	private boolean readAuthReply(InputStream is) throws ProxyException {
		byte[] data = new byte[2];

		try {
			// A short or failed read counts as a login failure, not an I/O error, so it can lead
			// to a retry.
			if (readFully(is, data, 0, 2) != 2)
				return false;
		} catch (IOException e) {
			return false;
		}

		//The second byte holds the status; zero means success.
		if(data[1] == 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Create and send the proxy negotiation CONNECT command.
	 *
	 * @param os The stream into which the command is written.
	 * @param serverName The server and port to create a connection to.
	 */
	private void sendSocksConnectRequest(OutputStream os, HostPort serverName) throws IOException {

		// 262 covers the 4-byte header, a length byte, a 255-byte name and a 2-byte port.
		byte[] data = new byte[MAX_REQUEST_LENGTH];

		// Format: byte version; byte cmd; byte res;
		data[0] = SOCKS_VERSION;
		data[1] = SOCKS_CMD_CONNECT;
		data[2] = SOCKS_RSV_RESERVED;
		if (StringUtils.isValidIpv4(serverName.host)) {
			// For IPV4 (SOCKS_ATYP_IPV4): byte atype; byte[4] address (network byte ordering); 2-byte port.
			data[3] = SOCKS_ATYP_IPV4;
			// Network byte order for the address and port is big endian, so no need to do anything.
			System.arraycopy(InetAddress.getByName(serverName.host).getAddress(), 0, data, 4, 4);
			// Port in big-endian order, e.g. 1494 is 0x05D6, giving bytes 0x05 and 0xD6.
			data[8] = (byte)(serverName.port>>8);
			data[9] = (byte)serverName.port;
			// 10 bytes: 4 header bytes, 4 address bytes and 2 port bytes.
			os.write(data,0,IPV4_REQUEST_LENGTH);
		} else {
			// Format (SOCKS_ATYP_DOMAIN): byte atype; byte dlen; char[] domain; 2-byte port.
			data[3] = SOCKS_ATYP_DOMAIN;

			String charsetEncoding = PlatformInfo.getEncodingAlias("ASCII");
			int offset = 0;
			byte bytes[] = serverName.host.getBytes(charsetEncoding);
			int bytesLen = Math.min(bytes.length, 255);
			data[4] = (byte)bytesLen;
			offset += 4;
			// The name starts at index 5, after the length byte at index 4.
			System.arraycopy(bytes, 0, data, offset+1, bytesLen);
			offset += bytesLen;
			// Network byte order for the address and port is big endian, so no need to do anything.
			data[++offset] = (byte)(serverName.port>>8);
			data[++offset] = (byte)(serverName.port);
			os.write(data,0,offset+1);
		}
	}

	/**
	 * Read the response from the proxy after sending the CONNECT command.
	 *
	 * @param is The stream from which the response is read.
	 * @return {@code true} if the proxy returned a success response.
	 * @throws ProxyException if a communications error occurred.
	 */
	private boolean readConnectReply(InputStream is) throws ProxyException {
	    int offset = 0;
	    byte[] data = new byte[GREETING_SIZE];

	    try {
		    // The first three bytes are version, reply code and reserved; the address type
		    // follows.
		    if (readFully(is, data, offset, GREETING_SIZE) != GREETING_SIZE)
		    	throw new ProxyException("PRXY_READ_ERROR", "PRXY_SOCKS_ERROR");

		    switch(data[1]) {
			    case SOCKS_REPLY_SUCCEEDED:
					// The rest of the reply must be read so none of it is left on the socket as
					// target data.
					skipBoundAddress(is);
					readBindPort(is);
					return true;
			    case SOCKS_REPLY_NOT_ALLOWED:
			    default:
			    	return false;
		    }
	    } catch (IOException e) {
	    	throw new ProxyException("PRXY_READ_ERROR", e, "PRXY_SOCKS_ERROR");
	    }
	}

	/**
	 * Skip the bound address from the response headers.
	 *
	 * @param is The stream from which the address is read.
	 * @throws IOException if the address cannot be read or has an unsupported type.
	 */
	private void skipBoundAddress(InputStream is) throws IOException {
		//Scratch buffer for the discarded address bytes.
		byte[] data = new byte[512];

		int atype = is.read();
		switch (atype) {
			case SOCKS_ATYP_IPV4:
				if (readFully(is, data, 0, 4) != 4)
					throw new SocketException("Error in read IPV4 address.");
				return;
			case SOCKS_ATYP_IPV6:
				throw new SocketException("IPv6 not supported for SOCKS.");
			case SOCKS_ATYP_DOMAIN:
				// A domain reply carries a length byte before the name, 0 to 255.
				int dlen = is.read();
				if (dlen == -1)
					throw new EOFException();
				if (readFully(is, data, 0, dlen) != dlen)
					throw new SocketException("Error in read domain name address.");
				return;
			case -1:
				throw new EOFException();
			default:
				throw new SocketException("Unrecognised SOCKS address type: " + atype);
		}
	}

	/**
	 * Read the port of the bound address from the response headers.
	 *
	 * @param is The stream from which the port is read.
	 * @throws IOException if the port cannot be read.
	 */
	private void readBindPort(InputStream is) throws IOException {
		byte[] data = new byte[2];
		if (readFully(is, data, 0, 2) != 2)
			throw new ProxyException("PRXY_READ_ERROR", "PRXY_SOCKS_ERROR");
		return;
	}

	private boolean hasRetried() {
		return getAttempts() != 0;
	}

	/**
	 * Get the shared credentials table.
	 */
	protected Hashtable getCredentialCache() {
		return SHARED_CREDENTIALS;
	}
}
