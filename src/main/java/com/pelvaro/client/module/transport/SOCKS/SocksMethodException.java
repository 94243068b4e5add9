package com.pelvaro.client.module.transport.SOCKS;

/**
 * An exception thrown when a SOCKS method cannot be created by a SocksMethodFactory.
 */
public class SocksMethodException extends Exception
    {
    /**
     * Thrown by createMethod for a method id that has no class.
     */
    public SocksMethodException(String message)
        {
        super(message);
        }
    }
