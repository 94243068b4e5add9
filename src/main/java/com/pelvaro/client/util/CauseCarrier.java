package com.pelvaro.client.util;

/**
     * Implemented by exceptions that wrap a cause.
     */
    public interface CauseCarrier {
    	/**
    	 * LocalizedIOException's implementation never returns null, because its constructor
    	 * replaces a missing cause with a plain Exception.
    	 */
    	Throwable getWrappedCause();
    }
