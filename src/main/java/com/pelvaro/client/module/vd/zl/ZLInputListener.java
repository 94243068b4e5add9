/*
 * One link in a chain of HidEventSink filters. Each event goes on to next, and key presses, typed
 * keys and mouse presses are first reported to ZLVirtualDriver. Because the driver is called
 * before forwarding, an exception thrown there keeps the event from the rest of the chain.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.io.hid.HidEventSink;

import java.awt.Point;

/**
 * Shows each key and click to the text echo driver, then passes it on down the chain unchanged.
 */
class ZLInputListener implements HidEventSink
{
    private ZLVirtualDriver driver;
    /**
     * Null until setNext runs. Every event method calls it without a check, so the chain must be
     * linked before events arrive.
     */
    private HidEventSink next;

    public ZLInputListener(ZLVirtualDriver zlDriver) {
        driver = zlDriver;
    }

    public String getName() {
        return "ZLInput";
    }

    public HidEventSink getNext() {
        return next;
    }

    public void setNext(HidEventSink sink) {
        next = sink;
    }

    /**
     * The driver receives the modifiers, key code and char, but not the source, timestamp or scan
     * value.
     */
    public void onKeyPressed(Object source, long ts, int scan, int keyCode, char keyChar, int modifiers)
    {
        driver.sendChar(modifiers, keyCode, keyChar);
        next.onKeyPressed(source, ts, scan, keyCode, keyChar, modifiers);
    }

    /**
     * Releases, drags, enter and exit, pointer up and down, and key down and up events are only
     * forwarded; the driver never sees them.
     */
    public void onKeyReleased(Object source, long ts, int scan, int keyCode, char keyChar, int modifiers)
    {
        next.onKeyReleased(source, ts, scan, keyCode, keyChar, modifiers);
    }

    public void onKeyTyped(Object source, long ts, int scan, char keyChar, int modifiers)
    {
        driver.onKeyEvent(scan, keyChar, modifiers);
        next.onKeyTyped(source, ts, scan, keyChar, modifiers);
    }

    public void onMousePressed(Object source, long ts, int button, int buttonDown, int buttonUp, Point location, boolean popup)
    {
        // Only the location reaches the driver; the button, count and popup values go to the next
        // sink alone.
        driver.onPointerClick(location);
        next.onMousePressed(source, ts, button, buttonDown, buttonUp, location, popup);
    }

    public void onMouseReleased(Object source, long ts, int button, int buttonDown, int buttonUp, Point location, boolean popup)
    {
        next.onMouseReleased(source, ts, button, buttonDown, buttonUp, location, popup);
    }

    public void onMouseDragged(Object source, long ts, int button, int buttonDown, int buttonUp, Point location, boolean popup)
    {
        next.onMouseDragged(source, ts, button, buttonDown, buttonUp, location, popup);
    }

    public void onMouseEntered(Object source, long ts, Point location)
    {
        next.onMouseEntered(source, ts, location);
    }

    public void onMouseExited(Object source, long ts, Point location)
    {
        next.onMouseExited(source, ts, location);
    }

    public void onPointerDown(Object source, long ts, int count, int pressure, Point location, boolean popup)
    {
        next.onPointerDown(source, ts, count, pressure, location, popup);
    }

    public void onPointerUp(Object source, long ts, int count, int pressure, Point location, boolean popup)
    {
        next.onPointerUp(source, ts, count, pressure, location, popup);
    }

    public void onKeyDown(Object source, long ts, int delta)
    {
        next.onKeyDown(source, ts, delta);
    }

    public void onKeyUp(Object source, long ts, int delta)
    {
        next.onKeyUp(source, ts, delta);
    }
}
