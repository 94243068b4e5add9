package com.pelvaro.client.io.hid;

import static org.junit.Assert.assertEquals;

import java.awt.Canvas;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;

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

    /** A left click with Alt held reaches the sinks as the left button. */
    @Test
    public void leftClickWithAltHeldIsTheLeftButton() {
        final int[] button = {-1};
        HidController controller = new HidController();
        controller.setEventSink((HidEventSink) Proxy.newProxyInstance(HidEventSink.class.getClassLoader(),
                new Class<?>[] {HidEventSink.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMousePressed"))
                        button[0] = (Integer) args[2];
                    return null;
                }));
        controller.mousePressed(new MouseEvent(new Canvas(), MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(0, button[0]);
    }
}
