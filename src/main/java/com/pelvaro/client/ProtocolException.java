/*
 * Checked exception that carries an int error code and an optional detail object. ModuleHost uses
 * its EVENT_ constants as the codes and the module class name as the detail.
 */
package com.pelvaro.client;

/**
 * Engine error carrying an error code and an optional detail.
 *
 */
public class ProtocolException extends Exception {

    private Object detail;

    private int errorCode;

    /**
     * The detail is null for this constructor.
     */
    public ProtocolException(int errorCode) {
        this(errorCode, null);
    }

    public ProtocolException(int errorCode, Object detail) {
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getDetail() {
        return detail;
    }
}
