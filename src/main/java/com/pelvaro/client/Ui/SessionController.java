package com.pelvaro.client.Ui;

/**
 * Interface for passing messages for the user to the UI.
 */
public interface SessionController {
    /**
     * Indicates a message for the user.
     * @param s is a human-readable message string
     */
    public void onMessage(String s);
}
