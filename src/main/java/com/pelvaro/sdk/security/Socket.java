package com.pelvaro.sdk.security;

/**
 * What the sockets of this SDK offer beyond java.net.Socket.
 */
public interface Socket
{
	/**
	 * Returns the number of bytes the socket adds to each frame of application data.
	 */
	public int getFramingOverhead();

	/**
	 * Clears the stored SSL sessions, so that the next connection makes a full handshake.
	 */
	public void clearSessionDatabase();
}
