package com.pelvaro.client.Ui.settings.widgets;

/**
 *  A callback invoked to check the validity of user-specified string
 *  data.
 */
public interface InputValidator
{
    /**
     * Returns whether text is valid.
     *
     * @param text  The text entered by the user.
     */
    boolean isValid(String text);
}
