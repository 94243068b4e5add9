/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.pelvaro.client.module.transport.SOCKS;

public class SocksServerException extends Exception
    {
    public SocksServerException(String message)
        {
        super(message);
        }
    }
