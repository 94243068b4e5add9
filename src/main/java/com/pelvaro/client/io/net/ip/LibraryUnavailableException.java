/*
 * A Marker-tagged LibraryException whose constructor passes the code, message key and cause
 * straight to it.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.util.Marker;

/**
 * Subtype of LibraryException.
 */
public class LibraryUnavailableException extends LibraryException implements Marker {
    
    public LibraryUnavailableException(int code, String messageKey, Throwable cause) {
        super(code, messageKey, cause);
    }
}
