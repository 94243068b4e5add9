/*
 * Contract for a yes-or-no check on a string value.
 */
package com.pelvaro.client.Ui.settings.widgets;

public interface PathValidator {
    public boolean isValid(String value);
}
