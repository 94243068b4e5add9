/*
 * Turns presses, releases and left double-clicks on a JLabel into numeric ids dispatched to the
 * SystrayIcon stored under the label's "systrayIcon" client property. One handler serves press and
 * release: it picks a button-down id, then adds one for a release.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.session.SystrayIcon;

/**
 * Translates mouse events into hooks for our systray icons.
 */
class SystrayMouseListener extends MouseAdapter {
    private final ConnectionCenterPanel owner;

    SystrayMouseListener(ConnectionCenterPanel owner) {
        this.owner = owner;
    }

    private void handleButton(MouseEvent e, boolean isPress) {
        JLabel label = (JLabel)e.getSource();
        SystrayIcon systrayIcon = (SystrayIcon)label.getClientProperty("systrayIcon");

        // Button-down message ids; the matching release id is one higher.
        int id;

        switch (e.getButton()) {
        case MouseEvent.BUTTON1:
            // The left press becomes 516 only when alt-click is enabled in the config and META is
            // held.
            if (ClientConfig.isAltClickEnabled() && ((e.getModifiers() & InputEvent.META_MASK) != 0))
            {
                // With the modifier held, a left press counts as a right-button press.
                id = 516;
            }
            else
                id = 513;
            break;
        case MouseEvent.BUTTON2:
            id = 519;
            break;
        case MouseEvent.BUTTON3:
            id = 516;
            break;
        // Other buttons are ignored and nothing is dispatched.
        default:
            return;
        }

        // For example, a right-button release gives 516 + 1 = 517, and a middle release gives 520.
        if (!isPress)
            id++;

        systrayIcon.dispatch(id);
    }

    public void mousePressed(MouseEvent e) {
        handleButton(e, true);
    }

    public void mouseReleased(MouseEvent e) {
        handleButton(e, false);
    }

    public void mouseClicked(MouseEvent e) {
        // A left double-click also sends 515, on top of the press and release ids that the other
        // handlers send.
        if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
            SystrayIcon systrayIcon = (SystrayIcon)((JLabel)e.getSource()).getClientProperty("systrayIcon");
            systrayIcon.dispatch(515);
        }
    }
}
