/*
 * Forwards mouse moves over a systray JLabel to the SystrayIcon held in its "systrayIcon" client
 * property, after shifting the coordinates from the label's own space to screen space.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;

import com.pelvaro.client.session.SystrayIcon;

/**
 * Forwards mouse moves to our systray icons.
 */
class SystrayMouseMotionListener extends MouseMotionAdapter {
    private final ConnectionCenterPanel owner;

    SystrayMouseMotionListener(ConnectionCenterPanel owner) {
        this.owner = owner;
    }

    public void mouseMoved(MouseEvent e) {
        JLabel label = (JLabel)e.getSource();
        SystrayIcon systrayIcon = (SystrayIcon)label.getClientProperty("systrayIcon");

        // The copy is what gets translated, so the event passed to other listeners keeps its
        // label-relative position.
        MouseEvent screenEvent = new MouseEvent((Component)e.getSource(), e.getID(),
            e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e
                .isPopupTrigger(), e.getButton());

        Point screenOffset = label.getLocationOnScreen();

        // For example, a move at (5, 3) over a label placed at screen (100, 700) is dispatched at
        // (105, 703).
        screenEvent.translatePoint(screenOffset.x, screenOffset.y);

        systrayIcon.dispatch(screenEvent);
    }
}
