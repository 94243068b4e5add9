/*
 * Keeps the tray entries announced by the server in a RectangleCache keyed by item id, and reports
 * each add, update or removal to the session as a TwiSystrayIconEvent. Input on an entry flows
 * back through this class. Mouse events are clamped into the tray bounds, passed to the HID sink,
 * and then announced to the server with sendCustom; entry actions also go out through sendCustom.
 * updateBounds replaces the rectangle used for clamping.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import com.pelvaro.client.io.hid.HidEvent;
import com.pelvaro.client.session.TwiSystrayIconEvent;
import com.pelvaro.client.util.RectangleCache;

public class TwiSystrayManager {

    private Toolkit toolkit;
    private SessionContext sink;
    private HidEvent mouseSink;
    private EventSink protocol;
    private RectangleCache items = new RectangleCache();
    private Rectangle bounds;

    public TwiSystrayManager(SessionContext session, HidEvent keySink, Rectangle b) {
        this.sink = session;
        mouseSink = keySink;
        bounds = b;
        protocol = new EventSink(session);
        toolkit = Toolkit.getDefaultToolkit();
    }

    /**
     * A changeType of 0 adds an entry and ignores an id already present, 1 updates an entry or
     * creates it when missing, and 2 removes an entry and ignores an unknown id; the event carries
     * the same code. Any other value leaves item and changes null and ends in
     * IllegalArgumentException. className becomes the item's tray id.
     */
    void updateItem(int className, int changeType, int id, WindowGraphic i, String hint) {
        TwiSystrayItem item = null;
        TwiSystrayIconEvent changes = null;
        ImageIcon icon = i == null ? null : new ImageIcon(i.createImage(toolkit));
        switch (changeType) {
            case 0:// add
                item = (TwiSystrayItem) items.get(id);
                if (item != null) {
                    return;
                }
                item = new TwiSystrayItem(this, className, id, icon, hint);
                items.put(id, item);
                changes = new TwiSystrayIconEvent(item, 0);
                break;
            case 1:// update
                item = (TwiSystrayItem) items.get(id);
                if (item == null) {
                    item = new TwiSystrayItem(this, className, id, icon, hint);
                    items.put(id, item);
                } else {
                    item.setIcon(icon);
                    item.setTooltip(hint);
                }
                changes = new TwiSystrayIconEvent(item, 1);
                break;
            case 2:// delete
                item = (TwiSystrayItem) items.get(id);
                if (item == null) {
                    return;
                }
                items.remove(id);
                changes = new TwiSystrayIconEvent(item, 2);
                break;
        }
        if (item == null || changes == null) {
            throw new IllegalArgumentException("TWISystrayManager");
        }
        sink.fireSystrayEvent(changes);
    }

    void forwardCustom(int id, int messageId, int key) {
        protocol.sendCustom(id, messageId, key);
    }

    void forwardMouse(int id, int messageId, MouseEvent event) {
        // clamp the event coordinates into the tray bounds
        int mX = event.getX();
        int mY = event.getY();
        // Example: with bounds x 100 and width 50, an event at x 130 maps to 30, so the point
        // moves by -100. An event at x 200 maps to 100, which is capped to 50, and x 80 maps to
        // -20, which is raised to 0.
        event.translatePoint(Math.max(Math.min(bounds.width, mX-bounds.x), 0)-mX,// x
                Math.max(Math.min(bounds.height, mY-bounds.y), 0)-mY);// y
        mouseSink.handleMouseEvent(event);
        protocol.sendCustom(id, messageId, 0x200 /* WM_MOUSEMOVE */);
    }

    void updateBounds(Rectangle b) {
        bounds = b;
    }

    /**
     * Fires a removal event for every cached entry but leaves the entries in the cache.
     */
    void removeAll() {
        for (Enumeration en = items.elements(); en.hasMoreElements();) {
            TwiSystrayItem item = (TwiSystrayItem) en.nextElement();
            TwiSystrayIconEvent changes = new TwiSystrayIconEvent(item, 2);
            sink.fireSystrayEvent(changes);
        }
    }

}
