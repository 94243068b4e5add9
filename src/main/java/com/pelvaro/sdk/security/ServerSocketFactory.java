package com.pelvaro.sdk.security;

import com.pelvaro.sdk.security.socks.Socks5ServerSocket;
import com.pelvaro.sdk.security.socks.impl.Socks5ServerSocketImpl;

import java.io.IOException;

public class ServerSocketFactory
{
	/**
	 * Create a SOCKS v5 server socket on the specified port.
	 */
	public static Socks5ServerSocket createSocks5ServerSocket(int port) throws IOException
	{
		// Every call builds a new instance; nothing is cached or shared.
		return new Socks5ServerSocketImpl(port);
	}
}
