package com.pelvaro.client.session;

/**
 * The session was closed while its stack was being built or started.
 */
public class SessionClosedException extends SessionStartException
{
    public SessionClosedException()
    {
        super("session closed");
    }
}
