package com.pelvaro.sdk.security.socks;

/**
 * A server socket whose clients reach it through the SOCKS v5 protocol.
 */
public interface Socks5ServerSocket extends com.pelvaro.sdk.security.ServerSocket
{
}
