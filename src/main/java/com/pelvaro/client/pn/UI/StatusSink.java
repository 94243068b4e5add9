package com.pelvaro.client.pn.UI;

/**
 * Receives status text; the two-argument form flags error messages.
 */
public interface StatusSink 
{
    void showMessage(String message);
    void showMessage(String message, boolean isError);
}
