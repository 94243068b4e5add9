package com.pelvaro.sdk.security.socks;

/**
 * A socket tunnelled to its destination through a SOCKS v5 server.
 */
public interface Socks5Socket extends com.pelvaro.sdk.security.Socket
{
}
