package com.pelvaro.client.util;

import java.awt.Component;
import java.awt.Window;

/**
 * A window or applet that shows a session, as seen by the input method handling.
 */
public interface Restorable
{
    /** The component that takes the session's input. */
    public Component getComponent();

    /** The top level window of that component. */
    public Window getWindow();
}
