package com.pelvaro.client.Ui.settings.widgets;

/**
 * <code>InputListener</code> receives new values for settings.
 */
public interface InputListener
{
    /**
     * Called with a new value for a setting.
     * 
     * @param key
     *            The setting identifier.
     * @param val
     *            The new typed value.
     */
    void setValue(String key, Object val);
}
