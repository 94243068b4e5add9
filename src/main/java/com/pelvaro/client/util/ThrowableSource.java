package com.pelvaro.client.util;

/**
 * Interface for classes that can provide a Throwable
 */
public interface ThrowableSource {
	
    /**
     * Return a Throwable instance
     */
    public Throwable getThrowable();
}
