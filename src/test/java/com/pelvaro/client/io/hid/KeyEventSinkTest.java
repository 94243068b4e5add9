package com.pelvaro.client.io.hid;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.Test;

public class KeyEventSinkTest {
    /** A session started again in the same window binds its hotkeys anew: the new binding acts. */
    @Test
    public void laterBindingOfTheSameKeysTakesThem() {
        final StringBuilder ran = new StringBuilder();
        KeyEventSink keys = new KeyEventSink();
        keys.addHotkey("Ctrl", "F2", () -> ran.append("first session"));
        keys.addHotkey("Ctrl", "F2", () -> ran.append("second session"));
        keys.perform(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_F2, '\uffff'));
        assertEquals("second session", ran.toString());
    }
}
