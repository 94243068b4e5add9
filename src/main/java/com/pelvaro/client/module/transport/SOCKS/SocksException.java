/*
 * Checked exception with a message, raised for malformed SOCKS credentials.
 */
package com.pelvaro.client.module.transport.SOCKS;

public class SocksException extends Exception {
    public SocksException(String msg) { super(msg); }
}
