/*
 * Mirrors systray icon events into Swing labels on the connection center. Each icon gets one
 * JLabel, kept in a table keyed by the icon, and later events use that table to reconfigure or
 * remove the label. Every label made on the add path shares the mouse and motion listeners passed
 * in, while the panel configures and places it.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JLabel;

import com.pelvaro.client.session.MessageEvent;
import com.pelvaro.client.session.SystrayEvent;
import com.pelvaro.client.session.SystrayIcon;

/**
 * Keeps the systray labels in step with the systray icon events.
 */
class SystrayIconListener implements MessageEvent {
    /**
     * Maps each SystrayIcon to the JLabel shown for it; the reconfigure and remove paths find
     * their label only through this table.
     */
    private Hashtable labelsByConnection;
    private final MouseListener mouseListener;
    private final MouseMotionListener mouseMotionListener;
    private final ConnectionCenterPanel connectionCenter;

    SystrayIconListener(final ConnectionCenterPanel connectionCenter, final MouseListener mouseListener,
            final MouseMotionListener mouseMotionListener) {
        this.connectionCenter = connectionCenter;
        this.mouseListener = mouseListener;
        this.mouseMotionListener = mouseMotionListener;
        labelsByConnection = new Hashtable();
    }

    public void handleSystrayEvent(SystrayEvent ste) {
        SystrayIcon systrayIcon = ste.getIcon();

        switch (ste.getType()) {
        case 0:
            // The shared listeners are attached before configuring, and the label is recorded
            // before it joins the systray.
            JLabel label = new JLabel();
            label.addMouseListener(this.mouseListener);
            label.addMouseMotionListener(this.mouseMotionListener);
            connectionCenter.configureLabel(label, systrayIcon);
            labelsByConnection.put(systrayIcon, label);
            connectionCenter.addToSystray(label);
            break;
        case 1:
            label = (JLabel) labelsByConnection.get(systrayIcon);
            // A label made here is only stored and configured; it gets neither the mouse listeners
            // nor a place in the systray.
            if (label == null) {
                // Change Icon even before
                // Add Icon? Create a JLabel,
                // to avoid null pointer exception.
                label = new JLabel();
                labelsByConnection.put(systrayIcon, label);
            }
            connectionCenter.configureLabel(label, systrayIcon);
            break;
        case 2:
            label = (JLabel) labelsByConnection.get(systrayIcon);
            if (label != null) {
                labelsByConnection.remove(systrayIcon);
                // Clears the label's "systrayIcon" client property before the panel removes the
                // label.
                label.putClientProperty("systrayIcon", null);
                connectionCenter.removeFromSystray(label);
            } else {
                // Removing an icon that has no label is thrown as an error rather than ignored.
                throw new IllegalStateException("ConnectionCenterUI: SYSTRAY_DELETE: null label");
            }
            break;
        }
    }

}
