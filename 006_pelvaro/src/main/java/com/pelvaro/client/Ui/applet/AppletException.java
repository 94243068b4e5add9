/*
 * Applet error type that also implements AuthenticationException; each constructor forwards its
 * message, an optional cause and optional arguments to BaseException.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.util.AuthenticationException;
import com.pelvaro.client.util.BaseException;

/**
 * Signals an error with the applet
 */
public class AppletException extends BaseException implements AuthenticationException {
    public AppletException(String message, Throwable cause, Object[] args) {
        super(message, cause, args);
    }

    public AppletException(String message, Throwable cause) {
        // Without arguments, null is passed for args.
        super(message, cause, null);
    }

    public AppletException(String message) {
        // Both cause and args are passed as null.
        super(message, null, null);
    }
}
