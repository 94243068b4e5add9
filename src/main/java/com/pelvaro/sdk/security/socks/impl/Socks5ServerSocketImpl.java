package com.pelvaro.sdk.security.socks.impl;

import com.pelvaro.sdk.security.socks.Socks5ServerSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A SOCKS v5 server socket: each connection it accepts has had its greeting answered (no
 * authentication) and its connect request granted, so that what follows is the client's data.
 */
public class Socks5ServerSocketImpl extends java.net.ServerSocket implements Socks5ServerSocket
{
	public Socks5ServerSocketImpl(int port) throws IOException
	{
		super(port);
	}

	public Socket accept() throws IOException
	{
		Socket client = super.accept();
		DataInputStream in = new DataInputStream(client.getInputStream());
		OutputStream out = client.getOutputStream();
		// version 5, then the methods offered
		in.readUnsignedByte();
		in.readFully(new byte[in.readUnsignedByte()]);
		out.write(new byte[] { 5, 0 });
		out.flush();
		// version, command, reserved, address type, then the address and the port
		byte[] request = new byte[4];
		in.readFully(request);
		in.readFully(new byte[request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte()]);
		in.readUnsignedShort();
		byte[] address = client.getLocalAddress().getAddress();
		out.write(new byte[] { 5, 0, 0, (byte) (address.length == 4 ? 1 : 4) });
		out.write(address);
		out.write(new byte[] { (byte) (getLocalPort() >> 8), (byte) getLocalPort() });
		out.flush();
		return client;
	}
}
