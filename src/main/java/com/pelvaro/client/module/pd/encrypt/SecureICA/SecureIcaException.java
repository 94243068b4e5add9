/*
 * Checked exception that adds the cause's text to its message as "msg: cause" and, when a cause is
 * given, prints the cause's stack trace in place of its own.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import java.io.PrintStream;

/**
 * Wrapper exception for secure ICA that keeps the original error cause.
 *
 */
class SecureIcaException extends Exception {
    /**
     * Kept in this field only; the constructors call just super(String), so the Throwable cause
     * chain is not set here.
     */
    final Exception cause;

    public SecureIcaException(String msg) {
        super(msg);
        cause = null;
    }

    public SecureIcaException(String msg, Exception cause) {
        super(formatMessage(msg, cause));
        this.cause = cause;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * With no cause, falls back to this exception's own trace.
     */
    public void printStackTrace(PrintStream out) {
        if (cause != null)
            cause.printStackTrace(out);
        else
            super.printStackTrace(out);
    }

    private static String formatMessage(String msg, Exception cause) {
        if (cause == null) {
            return msg;
        } else {
            return msg + ": " + cause;
        }
    }
}
