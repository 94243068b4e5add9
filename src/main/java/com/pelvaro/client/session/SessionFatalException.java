/*
 * Signals an error that ends a session. The constructors forward a message, an optional cause and,
 * in the longer forms, a localization key and format arguments to LocalizedException.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizedException;

/**
 * Exception thrown when a fatal error occurs making it impossible to continue.
 */
public class SessionFatalException extends LocalizedException
{
    /**
     * SessionStackBuilder passes this key when the protocol or virtual driver lists cannot be
     * resolved.
     */
    final static String fatalStackKey = "EXC_FATAL_STACK";

    /**
     * The message comes from the wrapped exception, so e must be non-null.
     */
    protected SessionFatalException(Exception e)
    {
        super(e.getMessage(), e);
    }

    public SessionFatalException(String message)
    {
        super(message, null, null, null);
    }

    public SessionFatalException(String message, Throwable rootException)
    {
        super(message, rootException, null, null);
    }
    
    public SessionFatalException(String message, Throwable rootException, String keyForMessage)
    {
        super(message, rootException, keyForMessage, null);
    }

    public SessionFatalException(String message, Throwable rootException, String keyForMessage, Object[] args)
    {
        super(message, rootException, keyForMessage, args);
    }    
}
