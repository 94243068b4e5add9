/*
 * Callback contract for receiving AlertEvent objects through onAlert.
 */
package com.zalmerix.c.events;

import java.util.EventListener;

public interface AlertListener extends EventListener
{
    public abstract void onAlert(AlertEvent event);
}
