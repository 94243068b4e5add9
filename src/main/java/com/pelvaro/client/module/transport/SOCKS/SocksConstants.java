package com.pelvaro.client.module.transport.SOCKS;

/**
 * Constants for the SOCKS protocol module.
 *
 */
final class SocksConstants
{
    // Address types defined within the SOCKS 5 protocol.
    static final byte ADDRESS_TYPE_IPV4 = 1;
    static final byte ADDRESS_TYPE_DOMAIN = 3;
    static final byte ADDRESS_TYPE_IPV6 = 4;                      

    static final int CONFIG_ERROR = 10;
    /**
     * 262 bytes is 4 header bytes, 1 length byte, a 255-byte domain name and a 2-byte port.
     */
    static final int MAX_REQUEST_LENGTH = 262;
    
    static final int DEFAULT_TIMEOUT            = 20;
}
