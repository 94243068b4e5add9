package com.pelvaro.client.Ui.j2settings.widgets;

import java.util.EventListener;

/**
 * An entity capable of receiving notifications about
 * setting changes.
 */
public interface SettingChangeListener extends EventListener {

    /**
     * Invoked when the change event is being notified.
     *
     * @param e The event to notify about.
     */
    public void onChanging(SettingChangeEvent e);

    /**
     * Invoked when the change event has been accepted and is final.
     *
     * @param e The event to notify about.
     */
    public void onChanged(SettingChangeEvent e);


}
