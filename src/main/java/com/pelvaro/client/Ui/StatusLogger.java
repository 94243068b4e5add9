package com.pelvaro.client.Ui;

/**
 * Interface for receiving status messages.
 */
public interface StatusLogger {
    
    /**
     * Reports a status message.
     * @param s is a human readable status string
     * @param toSession indicates this is only a relevant status when the user
     * is in a session
     * @param severity is a number which indicates the severity of the string
     */
    public void onStatus (String s, boolean toSession, int severity);
}
