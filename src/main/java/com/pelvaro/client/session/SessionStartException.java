package com.pelvaro.client.session;

/**
 * The session stack could not be started.
 */
public class SessionStartException extends Exception
{
    public SessionStartException(String message)
    {
        super(message);
    }
}
