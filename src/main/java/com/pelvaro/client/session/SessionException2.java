package com.pelvaro.client.session;

/**
 * SessionException2 is a base class for exceptions thrown to signal
 * session errors.
 */
public class SessionException2 extends Exception 
{
    /**
     * Protected, so instances come from subclasses or classes in this package.
     */
    protected SessionException2(String reason) 
    {
        super(reason);
    }
}
