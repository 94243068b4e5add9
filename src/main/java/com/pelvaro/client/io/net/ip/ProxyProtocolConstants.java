/*
 * Shared constants for building and reading SOCKS packets: the version 5 byte, authentication
 * method codes, command codes, address-type codes, the success reply and reserved byte, and
 * several size, timeout and retry limits.
 */
package com.pelvaro.client.io.net.ip;

/**

   Constants used by proxy protocol handlers. 

 */

public interface ProxyProtocolConstants {
		
	/**
	 * Authentication method codes, offered and selected during the SOCKS method negotiation.
	 */
	public final static byte SOCKS_AUTH_GSSAPI = (byte)0x01;

	public final static byte SOCKS_AUTH_NONE = (byte)0x00;

	public final static byte SOCKS_AUTH_USERPASS = (byte)0x02;

	public final static byte SOCKS_CMD_CONNECT = (byte)0x01;

	public final static byte SOCKS_CMD_BIND = (byte)0x02;

	public final static byte SOCKS_CMD_UDP = (byte)0x03;

	public final static byte SOCKS_VERSION_5 = (byte)0x05;

	/**
	 * Address-type codes that tell how the following address field is encoded.
	 */
	public final static byte SOCKS_ATYP_IPV4 = (byte)0x01;

	public final static byte SOCKS_ATYP_DOMAIN = (byte)0x03;

	public final static byte SOCKS_ATYP_IPV6 = (byte)0x04;

	public final static byte SOCKS_REPLY_OK = (byte)0x00;

	public final static byte SOCKS_RESERVED = (byte)0x00;
	
	public static final int BUFFER_SIZE = 8;
	
	public static final int ADDR_LENGTH_IPV4 = 4;
	
	public final static int DEFAULT_SOCKS_VERSION = 10;
	
	public final static int PACKET_LIMIT = 262;
	
	public final static int TIMEOUT_SECONDS = 20;
	
	public final static int MAX_RETRIES = 2;

}
