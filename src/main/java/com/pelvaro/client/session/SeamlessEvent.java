package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * A change of an application window of a seamless session: 0 created,
 * 1 destroyed, 2 title changed, 4 icon changed, 5 shown or hidden.
 */
public class SeamlessEvent extends EventObject
{
    private final int type;
    private final SessionWindow window;

    public SeamlessEvent(Object source, int type, SessionWindow window)
    {
        super(source);
        this.type = type;
        this.window = window;
    }

    public int getType()
    {
        return type;
    }

    public SessionWindow getWindow()
    {
        return window;
    }
}
