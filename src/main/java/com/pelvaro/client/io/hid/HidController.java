package com.pelvaro.client.io.hid;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

/**
 * Takes the keyboard and mouse input of the components it is attached to:
 * a hotkey runs its action, everything else goes to the head of the chain
 * of event sinks.
 */
public class HidController implements KeyListener, MouseListener, MouseMotionListener,
        MouseWheelListener
{
    private final KeyEventSink hotkeys = new KeyEventSink();
    private final Vector components = new Vector();
    private HidEventSink sink;
    /* the key of the hotkey last pressed, until it is released: no sink sees it */
    private int hotkeyCode = KeyEvent.VK_UNDEFINED;

    /**
     * @return the hotkeys of this controller
     */
    public KeyEventSink getHotkeys()
    {
        return hotkeys;
    }

    /**
     * Puts a sink at the head of the chain; the earlier head becomes its next.
     */
    public synchronized void setEventSink(HidEventSink eventSink)
    {
        eventSink.setNext(sink);
        sink = eventSink;
    }

    public synchronized void attach(Component component)
    {
        if (component == null || components.contains(component))
            return;
        components.addElement(component);
        component.addKeyListener(this);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
    }

    public synchronized void detach(Component component)
    {
        if (component == null || !components.removeElement(component))
            return;
        component.removeKeyListener(this);
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeMouseWheelListener(this);
    }

    /**
     * Drops the chain of sinks, when its session ends; the components stay attached for the
     * next session.
     */
    public synchronized void release()
    {
        sink = null;
    }

    private synchronized HidEventSink head()
    {
        return sink;
    }

    public void keyPressed(KeyEvent e)
    {
        if (hotkeys.perform(e))
        {
            hotkeyCode = e.getKeyCode();
            e.consume();
            return;
        }
        HidEventSink s = head();
        if (s != null)
            s.onKeyPressed(e.getSource(), e.getWhen(), 0, e.getKeyCode(), e.getKeyChar(), variantOf(e));
    }

    public void keyReleased(KeyEvent e)
    {
        if (e.getKeyCode() == hotkeyCode)
        {
            hotkeyCode = KeyEvent.VK_UNDEFINED;
            return;
        }
        HidEventSink s = head();
        if (s != null)
            s.onKeyReleased(e.getSource(), e.getWhen(), 0, e.getKeyCode(), e.getKeyChar(), variantOf(e));
    }

    /* the key variant the winstation's key map reads: 2 the right-hand key, 3 the keypad's */
    private static int variantOf(KeyEvent e)
    {
        if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
            return 2;
        return e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? 3 : 0;
    }

    public void keyTyped(KeyEvent e)
    {
        HidEventSink s = head();
        if (s != null && hotkeyCode == KeyEvent.VK_UNDEFINED)
            s.onKeyTyped(e.getSource(), e.getWhen(), 0, e.getKeyChar(), e.getModifiers());
    }

    /* 0 left, 1 middle, 2 right */
    private static int buttonOf(MouseEvent e)
    {
        int b = e.getButton();
        if (b == MouseEvent.BUTTON3)
            return 2;
        if (b == MouseEvent.BUTTON2)
            return 1;
        if (b != MouseEvent.NOBUTTON)
            return 0;
        int m = e.getModifiersEx();
        if ((m & InputEvent.BUTTON3_DOWN_MASK) != 0)
            return 2;
        if ((m & InputEvent.BUTTON2_DOWN_MASK) != 0)
            return 1;
        return 0;
    }

    public void mousePressed(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onMousePressed(e.getSource(), e.getWhen(), buttonOf(e), 1, e.getClickCount(), e.getPoint(), e.isPopupTrigger());
    }

    public void mouseReleased(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onMouseReleased(e.getSource(), e.getWhen(), buttonOf(e), 0, 1, e.getPoint(), e.isPopupTrigger());
    }

    /* moves go as pointer events: the winstation's sink sends them with its move flag */
    public void mouseDragged(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onPointerUp(e.getSource(), e.getWhen(), buttonOf(e), 0, e.getPoint(), false);
    }

    public void mouseMoved(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onPointerDown(e.getSource(), e.getWhen(), 0, 0, e.getPoint(), false);
    }

    public void mouseEntered(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onMouseEntered(e.getSource(), e.getWhen(), e.getPoint());
    }

    public void mouseExited(MouseEvent e)
    {
        HidEventSink s = head();
        if (s != null)
            s.onMouseExited(e.getSource(), e.getWhen(), e.getPoint());
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        HidEventSink s = head();
        if (s == null)
            return;
        int rotation = e.getWheelRotation();
        if (rotation < 0)
            s.onKeyDown(e.getSource(), e.getWhen(), -rotation * 120);
        else if (rotation > 0)
            s.onKeyUp(e.getSource(), e.getWhen(), -rotation * 120);
    }
}
