package com.pelvaro.client.util;

/**
 * An empty marker interface.
 */
public interface Marker {
}
