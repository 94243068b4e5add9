package com.pelvaro.client.util;

/**
 * Marker interface identifying fatal exceptions.
 * This interface has no methods.
 */
public interface NonRetryableException
{
}
