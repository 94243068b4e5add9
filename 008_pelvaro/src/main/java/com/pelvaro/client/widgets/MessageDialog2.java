/*
 * Declares what message dialogs offer: a result after closing, visibility control, their button
 * panel and main button, and handling of button actions and keys.
 */
package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

/**
 * Common interface of the message dialogs created by MessageDialogs.
 */
public interface MessageDialog2
    extends ActionListener,
            KeyListener
{
    public static final String CANCEL_COMMAND = "CANCEL";

    boolean getResult();

    void show();

    void hide();

    void setVisible(boolean visible);

    public Container getPanel();

    public Button getYesButton();
}
