package com.pelvaro.client.io.hid;

import com.pelvaro.client.ConfigurableItem;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * The hotkeys of a session window: a modifier ("Shift", "Ctrl", "Alt" or
 * "(none)") with a key, bound to an action.
 */
public class KeyEventSink
{
    private final Vector hotkeys = new Vector();

    /**
     * Binds a key named as in the profile ("F1" to "F12", "plus", "minus",
     * "star", "esc", "tab") to the action; an unknown name binds nothing.
     */
    public void addHotkey(String shift, String keyName, HotkeyAction action)
    {
        int keyCode = keyCodeOf(keyName);
        if (keyCode != KeyEvent.VK_UNDEFINED)
        {
            addHotkey(shift, keyCode, action);
        }
    }

    /**
     * Binds a key code to the action, before any earlier binding of the same keys (a session
     * started again in the window binds its hotkeys anew).
     */
    public synchronized void addHotkey(String shift, int keyCode, HotkeyAction action)
    {
        hotkeys.insertElementAt(new Object[] { new Integer(modifiersOf(shift)), new Integer(keyCode), action }, 0);
    }

    /**
     * Runs the action bound to a pressed key, if there is one.
     *
     * @return true if a hotkey took the key
     */
    synchronized boolean perform(KeyEvent e)
    {
        int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
        for (int i = 0; i < hotkeys.size(); i++)
        {
            Object[] hotkey = (Object[]) hotkeys.elementAt(i);
            if (((Integer) hotkey[1]).intValue() == e.getKeyCode()
                    && ((Integer) hotkey[0]).intValue() == (e.getModifiers() & mask))
            {
                ((HotkeyAction) hotkey[2]).perform();
                return true;
            }
        }
        return false;
    }

    /**
     * @return the input event mask of a modifier named as in the profile, 0 for "(none)"
     */
    public static int modifiersOf(String shift)
    {
        if ("Shift".equalsIgnoreCase(shift))
            return InputEvent.SHIFT_MASK;
        if ("Ctrl".equalsIgnoreCase(shift))
            return InputEvent.CTRL_MASK;
        if ("Alt".equalsIgnoreCase(shift))
            return InputEvent.ALT_MASK;
        return 0;
    }

    private static int keyCodeOf(String name)
    {
        if (name == null)
            return KeyEvent.VK_UNDEFINED;
        if (name.length() > 1 && (name.charAt(0) == 'F' || name.charAt(0) == 'f'))
        {
            try
            {
                int n = Integer.parseInt(name.substring(1));
                if (n >= 1 && n <= 12)
                    return KeyEvent.VK_F1 + n - 1;
            }
            catch (NumberFormatException e)
            {
                // not a function key
            }
        }
        if (name.equalsIgnoreCase(ConfigurableItem.plusKey))
            return KeyEvent.VK_ADD;
        if (name.equalsIgnoreCase(ConfigurableItem.minusKey))
            return KeyEvent.VK_SUBTRACT;
        if (name.equalsIgnoreCase(ConfigurableItem.starKey))
            return KeyEvent.VK_MULTIPLY;
        if (name.equalsIgnoreCase(ConfigurableItem.escKey))
            return KeyEvent.VK_ESCAPE;
        if (name.equalsIgnoreCase(ConfigurableItem.tabKey))
            return KeyEvent.VK_TAB;
        return KeyEvent.VK_UNDEFINED;
    }
}
