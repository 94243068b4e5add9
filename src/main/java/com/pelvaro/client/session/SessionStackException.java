/*
 * Fatal error raised while profile settings are validated or the driver stack is built; it also
 * implements NonRetryableException. The constructors mirror those of SessionFatalException and
 * forward their arguments to it unchanged.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.NonRetryableException;

/**
 * SessionStackException is thrown when a failure occurs
 * while building the protocol driver stack.
 */
public class SessionStackException extends SessionFatalException implements NonRetryableException
{
    protected SessionStackException(Exception e)
    {
        super(e.getMessage(), e);
    }

    public SessionStackException(String message)
    {
        super(message, null, null, null);
    }


    public SessionStackException(String message, Throwable rootException)
    {
        super(message, rootException, null, null);
    }

    public SessionStackException(String message, Throwable rootException, String keyForMessage)
    {
        super(message, rootException, keyForMessage, null );
    }

    /**
     * SessionStackBuilder calls this with a null message and cause, passing args such as the index
     * and expected count of a missing certificate.
     */
    public SessionStackException(String message, Throwable rootException, String keyForMessage, Object[] args)
    {
        super(message, rootException, keyForMessage, args);
    }
}
