package com.pelvaro.client.io.hid;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * A key event that the client makes itself, such as a character committed by an input method.
 */
public class HidKeyEvent extends KeyEvent
{
    public HidKeyEvent(Component source, int id, long when, int modifiers, int keyCode, char keyChar)
    {
        super(source, id, when, modifiers, keyCode, keyChar);
    }
}
