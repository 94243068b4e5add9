/*
 * A session error that is also an AuthenticationException. The constructors fill the base class's
 * message, cause, key and values, and leave any value not supplied as null.
 */
package com.pelvaro.client.session;

/**
 *  Exception thrown for session errors
 */
public class SessionException extends SessionErrorBase implements com.pelvaro.client.util.AuthenticationException {

	/**
	 * Copies the wrapped exception's message and keeps that exception as the cause, through a
	 * two-argument base constructor.
	 */
	protected SessionException(final Exception exception) {
		super(exception.getMessage(), exception);
	}

	public SessionException(final String string) {
		super(string, null, null, null);
	}

	public SessionException(final String message, final Throwable cause) {
		super(message, cause, null, null);
	}

	public SessionException(final String message, final Throwable cause, final String key) {
		super(message, cause, key, null);
	}

	public SessionException(final String message, final Throwable cause, final String key, final Object[] values) {
		super(message, cause, key, values);
	}

}
