/*
 * A LocalizedException for session setup failures. It carries a text, an optional cause, a message
 * key and format arguments, and the protected constructor reuses an existing exception's message.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.LocalizedException;

public class SessionException extends LocalizedException
{
    /**
     * Key for fatal driver-stack errors; SessionHandler writes the same string inline.
     */
    static final String FATAL_STACK_FLAG = "EXC_FATAL_STACK";

    protected SessionException(final Exception e)
    {
        super(e.getMessage(), e);
    }

    public SessionException(final String text)
    {
        super(text, null, null, null);
    }

    public SessionException(final String text, final Throwable nested)
    {
        super(text, nested, null, null);
    }

    public SessionException(final String text, final Throwable nested, final String stringKey)
    {
        super(text, nested, stringKey, null);
    }

    public SessionException(final String text, final Throwable nested, final String stringKey, final Object[] args)
    {
        super(text, nested, stringKey, args);
    }
}
