package com.pelvaro.client.module.transport.SOCKS;

/**
 * Builds a SocksAuthMethod for a method byte and reports failure by throwing SocksMethodException.
 */
public interface SocksMethodFactory {
    /** get available socks methods */
    byte[] getSupportedMethods();

    /** create concrete SocksAuthMethod */
    SocksAuthMethod createMethod( byte method, SocksConfig config ) 
        throws SocksMethodException;

}
