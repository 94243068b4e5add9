package com.pelvaro.client.io.hid;

import java.awt.Point;

/**
 * One link of the chain that receives the keyboard and mouse input of the
 * session window; each sink may pass an event on to the next one.
 */
public interface HidEventSink
{
    public String getName();

    public HidEventSink getNext();

    public void setNext(HidEventSink sink);

    /** button: 0 left, 1 middle, 2 right. */
    public void onMousePressed(Object source, long when, int button, int buttonDown, int buttonUp,
            Point location, boolean popupTrigger);

    public void onMouseReleased(Object source, long when, int button, int buttonDown, int buttonUp,
            Point location, boolean popupTrigger);

    public void onMouseDragged(Object source, long when, int button, int buttonDown, int buttonUp,
            Point location, boolean popupTrigger);

    public void onMouseEntered(Object source, long when, Point location);

    public void onMouseExited(Object source, long when, Point location);

    public void onPointerDown(Object source, long when, int count, int pressure, Point location,
            boolean popupTrigger);

    public void onPointerUp(Object source, long when, int count, int pressure, Point location,
            boolean popupTrigger);

    /** A turn of the mouse wheel away from the user. */
    public void onKeyDown(Object source, long when, int delta);

    /** A turn of the mouse wheel towards the user. */
    public void onKeyUp(Object source, long when, int delta);

    public void onKeyPressed(Object source, long when, int scan, int keyCode, char keyChar,
            int modifiers);

    public void onKeyReleased(Object source, long when, int scan, int keyCode, char keyChar,
            int modifiers);

    public void onKeyTyped(Object source, long when, int scan, char keyChar, int modifiers);
}
