/*
 * Byte codes and sizes DirectSocket uses for SOCKS 5: protocol version, connect command, address
 * types, auth methods, success code, request and reply lengths and the shared buffer size.
 */
package com.pelvaro.client.module.transport.tcp;

public interface SocksConstants
{
	byte ATYP_IPV4_VALUE  = 0x01;
	byte ATYP_DOMAIN_VALUE = 0x03;
	byte ATYP_IPV4_REPLY = 0x01;
	byte ATYP_DOMAIN_REPLY = 0x03;
	byte ATYP_IPV6 = 0x04;
	byte SOCKS_VERSION = 0x05;
	byte CMD_CONNECT = 0x01;
	byte AUTH_NONE = 0x00;
	byte RESERVED = 0x00;

	byte REPLY_SUCCESS = 0x00;

	byte AUTH_USERNAME_PASSWORD = 0x02;
	int IPV4_REPLY_LENGTH = 8;
	int REQUEST_LENGTH_IPV4 = 10;
	int BUFFER_SIZE = 262;
	int MAX_ADDRESS_LENGTH = 20;
}
