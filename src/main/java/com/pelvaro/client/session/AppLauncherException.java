package com.pelvaro.client.session;

/**
 * AppLauncherException is a base class for exceptions thrown to signal
 * session errors.
 */
public class AppLauncherException extends Exception 
{
    /**
     * Protected, so instances come from subclasses or classes in this package.
     */
    protected AppLauncherException(String reason) 
    {
        super(reason);
    }
}
