package com.pelvaro.client.Ui.settings.widgets;

/**
 * <code>InputListener</code> receives new values for settings.
 */
public interface InputListener
{
    /**
     * Called with the text a user entered.
     * 
     * @param text
     *            The text entered.
     * @param source
     *            The object that identifies the request.
     */
    void inputEntered(String text, Object source);
}
