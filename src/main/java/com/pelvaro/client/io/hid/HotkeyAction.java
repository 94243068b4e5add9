package com.pelvaro.client.io.hid;

/**
 * Runs when its hotkey is pressed in the session window.
 */
public interface HotkeyAction
{
    public void perform();
}
