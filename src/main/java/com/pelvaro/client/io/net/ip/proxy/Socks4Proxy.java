package com.pelvaro.client.io.net.ip.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.ProxyCallback;

/**
 * The SOCKS 4a protocol.
 *
 * @exclude
 */
public final class Socks4Proxy extends SocketProxy {

	private static final byte SOCKS4_VERSION = 4;

	private static final byte SOCKS4_CMD_CONNECT = 1;
	private static final byte SOCKS4_NULL = 0;
	private static final byte SOCKS4_REQUEST_GRANTED = 90;
	private static final byte SOCKS4_REQUEST_REJECTED = 91;
	private static final byte SOCKS4_REJECTED_NO_IDENTD = 92;
	private static final byte SOCKS4_REJECTED_BAD_USERID = 93;

	/**
	 * Create a new instance.
	 */
	public Socks4Proxy(HostPort target) {
		super(target);
	}

	/**
	 * Connect to the server through the SOCKS4a proxy.
	 *
	 * @param socket The socket on which to send/receive proxy commands.
	 * @param serverName The target server for which to connect through the proxy.
	 * @param config The proxy settings.
	 * @return A connected socket connection to the target server.
	 * @throws ProxyException if the proxy returns a formal error.
	 */
	public Socket connect(Socket socket, HostPort serverName, ProxyCallback config) throws ProxyException {

		InputStream is;
		OutputStream os;
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (IOException e) {
			throw new ProxyException("PRXY_GENERAL_CONNECTION_ERROR", e, "PRXY_SOCKS_ERROR");
		}

		try {
			writeConnectRequest(os, serverName);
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
	 * Create and send the proxy negotiation CONNECT command.
	 *
	 * @param os The stream into which the command is written.
	 * @param serverName The server and port to create a connection to.
	 */
	private void writeConnectRequest(OutputStream os, HostPort serverName) throws IOException {

		// 9 header bytes, up to 255 name bytes and a terminator fit in 262.
		byte[] data = new byte[262];
		// Header: byte vn; byte cd; byte[2] dstport;
		// Version of the client - this implementation uses SOCKS version 4.x.
		data[0] = SOCKS4_VERSION;
		data[1] = SOCKS4_CMD_CONNECT;
		// Network byte order for the port is big endian, so no need to do anything.
		data[2] = (byte)(serverName.port>>8);
		data[3] = (byte)serverName.port;

		// Request data should be sent over in one message.
		if (StringUtils.isValidIpv4(serverName.host)) {
			// For IPV4 format: byte vn; byte cd; byte[2] dstport; byte[4] dstip (network byte order); byte[] userid (ASCII); byte Null.
			// Network byte order for the address is big endian, so no need to do anything.
			System.arraycopy(InetAddress.getByName(serverName.host).getAddress(), 0, data, 4, 4);
			// User ID is not supported - leave zero length string.
			data[8] = SOCKS4_NULL;
			// 9 bytes: header, address and the empty user ID's terminator.
			os.write(data,0,9);
		} else {
			// For domain name format: byte vn; byte cd; byte[2] dstport; byte[4] Invalid Destination IP (0.0.0.x); byte[] userid (ASCII); byte Null; byte[] domain name (ASCII); byte Null.
			data[4] = 0;
			data[5] = 0;
			data[6] = 0;
			// An address of the form 0.0.0.x with x non-zero tells a SOCKS 4a proxy that a domain
			// name follows.
			data[7] = 1;
			// User ID is not supported - leave zero length string.
			data[8] = SOCKS4_NULL;

			String charsetEncoding = PlatformInfo.getEncodingAlias("ASCII");
			byte[] bytes = serverName.host.getBytes(charsetEncoding);
			int len = Math.min(bytes.length, 255);
			System.arraycopy(bytes, 0, data, 9, len);
			// The name is ended by a zero byte, after the empty user ID's own zero at index 8.
			data[9 + len] = SOCKS4_NULL;

			os.write(data,0,9+len+1);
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
		//Buffer for the eight-byte reply.
		byte[] data = new byte[8];
		int bytesRead;

		try {
			bytesRead = readFully(is,data,0,8);
		} catch (IOException e) {
			throw new ProxyException("PRXY_READ_ERROR", e, "PRXY_SOCKS_ERROR");
		}

		// A SOCKS 4 reply is 8 bytes with a zero version byte; anything else is malformed.
		if (bytesRead != 8 || data[0] != SOCKS4_NULL)
			throw new ProxyException("PRXY_READ_ERROR", "PRXY_SOCKS_ERROR");

		// Only code 90 grants the request; every rejection becomes the generic connection error.
		switch(data[1]) {
		case SOCKS4_REQUEST_GRANTED:
			return true;
		case SOCKS4_REQUEST_REJECTED:
		case SOCKS4_REJECTED_NO_IDENTD:
		case SOCKS4_REJECTED_BAD_USERID:
		default:
			return false;
		}
	}
}
