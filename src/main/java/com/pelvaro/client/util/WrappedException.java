package com.pelvaro.client.util;

/**
 * Exception marker interface that indicates that the exception has a cause
 * returnable through getCause().
 */
public interface WrappedException
{
	/**
	 * Same signature as Throwable.getCause, so implementing exceptions satisfy it by overriding
	 * that method.
	 */
	public Throwable getCause();
}
