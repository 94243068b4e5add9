package com.pelvaro.client.session;

import com.pelvaro.client.io.hid.HotkeyAction;

/**
 * The session's own hotkey: switches the display to its next state, between
 * the window and the seamless or full screen display.
 */
class HotkeyListener implements HotkeyAction
{
    private final Session session;

    HotkeyListener(Session session)
    {
        this.session = session;
    }

    public void perform()
    {
        session.updateConnectionState();
    }
}
