package com.pelvaro.sdk.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Declares the same names and signatures as the matching java.net.ServerSocket methods, and
 * accept() still returns a plain java.net.Socket.
 */
public interface ServerSocket
{
	/**
	 * Returns the address of the server.
	 */
	public InetAddress getInetAddress();

	/**
	 * Returns the port of the server.
	 */
	public int getLocalPort();

	/**
	 * Close this server socket.
	 */
	public void close() throws IOException;

	/**
	 * Enable or disable SO_TIMEOUT.
	 */
	public void setSoTimeout(int millis) throws SocketException;

	/**
	 * Get SO_TIMEOUT (the time in ms the server will wait for a connection
	 * before throwing an interrupted IO exception).
	 */
	public int getSoTimeout() throws IOException;

	/**
	 * Get a printable representation of this object.
	 */
	public String toString();

	/**
	 * Listen for a connection from a client.
	 */
	public java.net.Socket accept() throws IOException;
}
