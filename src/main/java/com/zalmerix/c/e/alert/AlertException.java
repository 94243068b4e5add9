package com.zalmerix.c.e.alert;

import com.zalmerix.c.events.AlertEvent;

import java.io.IOException;

/**
 * IOException raised for an alert; carries the alert and whether it is fatal
 * and recoverable.
 */
public class AlertException extends IOException {

    private AlertEvent alert;
    private boolean fatal;
    private boolean recoverable;

    public AlertException(AlertEvent alert, boolean fatal, boolean recoverable) {
        this.alert = alert;
        this.fatal = fatal;
        this.recoverable = recoverable;
    }

    public AlertEvent getAlert() {
        return alert;
    }

    public boolean isFatal() {
        return fatal;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
