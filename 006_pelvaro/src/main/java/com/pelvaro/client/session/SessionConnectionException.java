/*
 * A ConnectionException that is also an AuthenticationException. Only the message reaches the base
 * constructor; the other three arguments are null.
 */
package com.pelvaro.client.session;

public class SessionConnectionException extends com.pelvaro.client.util.ConnectionException implements com.pelvaro.client.util.AuthenticationException {

	public SessionConnectionException(final String message) {
		super(null, null, message, null);
	}

}
