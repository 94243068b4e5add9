/*
 * Callback contract for receiving SessionEvent objects through onSession.
 */
package com.zalmerix.c.events;

import java.util.EventListener;

public interface SessionListener extends EventListener
{
    public abstract void onSession(SessionEvent sessionEvent);
}
