package com.pelvaro.client.browse.http;

/**
 * BrowserException represents a endpoint exception.
 *
 */
public class BrowserException extends Exception {
    /**
     * The constructor is package-private, so only the http package creates these.
     */
    BrowserException(String message) {
        super(message);
    }

}
