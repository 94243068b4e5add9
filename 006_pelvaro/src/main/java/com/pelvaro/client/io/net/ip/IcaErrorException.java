/*
 * An IcaException that is also an AuthenticationException; all three constructor arguments pass
 * unchanged to IcaException.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.util.AuthenticationException;

public class IcaErrorException extends IcaException implements AuthenticationException {
	public IcaErrorException(int category, String messageKey, Throwable cause) {
		super(category, messageKey, cause);	
	}
}
