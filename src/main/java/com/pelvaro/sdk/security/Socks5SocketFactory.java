package com.pelvaro.sdk.security;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.socks.client.Socks5ProxySocket;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This factory can create SOCKS v5 sockets based on existing sockets or absolutely.
*/
class Socks5SocketFactory
{
	/**
	 * Create a new, unconnected socket and connect it to a remote destination
	 * via a SOCKS server specified by <code>socksHost</code> and <code>socksPort</code>.
	 */
	public static java.net.Socket createSocket(String socksHost, int socksPort, String peerHost, int peerPort) throws
																									 UnknownHostException,
																									 IOException,
																									 Socks5Exception
	{
		return new Socks5ProxySocket(socksHost, socksPort, peerHost, peerPort);
	}

	/**
	 * Create a new Socket connected to a specified peer using the SOCKS v5
	 * protocol over an existing, connected socket.
	 *
	 * @param socket Underlying socket
	 * @param peerHost Peer hostname
	 * @param peerPort Peer port
	 * @return A newly connected SOCKS v5 socket
	 */
	public static java.net.Socket createSocket(java.net.Socket socket, String peerHost, int peerPort) throws
																					IOException,
																					Socks5Exception
	{
		return new Socks5ProxySocket(socket, peerHost, peerPort);
	}
}
