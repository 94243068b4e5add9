package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.util.NonRetryableException;

/**
 * Indicates a fatal network exception. This exception is considered
 * not to be retryable.
 *
 */

public class IpConnectionException extends LocalizedIpException implements NonRetryableException {
	
	/**
	 * entryName is a key in the engine strings, and category is a CATEGORY_ constant.
	 */
	public IpConnectionException(int category, String entryName, Throwable cause) {
		super(category, entryName, cause);
	}
	
}
