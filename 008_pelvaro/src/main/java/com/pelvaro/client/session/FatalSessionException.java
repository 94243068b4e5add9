/*
 * A SessionException that is also marked Unrecoverable. Each public constructor passes the text,
 * cause, message key and format arguments straight through. The protected one takes its message
 * and cause from an existing exception.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.Unrecoverable;

public class FatalSessionException extends SessionException implements Unrecoverable
{
    protected FatalSessionException(final Exception e) {
        super(e.getMessage(), e);
    }

    public FatalSessionException(final String text) {
        super(text, null, null, null);
    }

    public FatalSessionException(final String text, final Throwable nested) {
        super(text, nested, null, null);
    }

    public FatalSessionException(final String text, final Throwable nested, final String stringKey) {
        super(text, nested, stringKey, null);
    }

    public FatalSessionException(final String text, final Throwable nested, final String stringKey, final Object[] args) {
        super(text, nested, stringKey, args);
    }
}
