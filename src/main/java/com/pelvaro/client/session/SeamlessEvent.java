package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * An event of a seamless window of the session.
 */
public class SeamlessEvent extends EventObject
{
    public SeamlessEvent(Object source)
    {
        super(source);
    }
}
