package com.pelvaro.client.gui.conncenter;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.gui.CenterView;
import com.pelvaro.client.gui.MessagePanel;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Connection center panel that shows status and messages in a bordered
 * message panel, centered vertically.
 */
public class ConnectionCenterPanel2 extends Box implements CenterView {
    /**
     * Used only by onDisconnect.
     */
    ConnectionCenter connectionCenter;
    final MessagePanel view;

    public ConnectionCenterPanel2(ConnectionCenter connectionCenter) {
        super(BoxLayout.Y_AXIS);
        this.connectionCenter = connectionCenter;
        setBackground(Color.white);

        view = new MessagePanel(null);
        view.setBorder(BorderFactory.createLineBorder(Color.black, 2));

        // The glue above and below the view keeps it vertically centered, and dropping either pins
        // it to an edge.
        add(Box.createVerticalGlue());
        add(view);
        add(Box.createVerticalGlue());
    }

    /**
     * Shows a message with a corresponding status.
     * 
     * @param iStatus
     *            status code
     * @param sMsg
     *            message text
     */
    public void showStatus(int iStatus, String sMsg) {
        view.showStatus(iStatus, sMsg);
    }

    /**
     * Shows a message.
     * 
     * @param sMsg
     *            message text
     */
    public void showMessage(String sMsg) {
        view.showMessage(sMsg);
    }

    /**
     * Clear
     */
    public void clear() {
        view.clear();
    }

    /**
     * Ends the busy state and, unless running standalone, disconnects the
     * connection center.
     */
    public void onDisconnect() {
        // Busy is cleared in standalone mode too. Only the disconnect is skipped there.
        view.setBusy(false);
        if (!ClientConfig.isStandalone()) {
            connectionCenter.disconnect();
        }
    }

    /**
     * No cleanup runs here, and the view and connection center stay referenced.
     */
    @Override
    public void dispose() {
    }

    @Override
    public void addActionListener(ActionListener listener) {
        // Listeners are registered on the message panel, so they receive its action events, not
        // this box's.
        view.addActionListener(listener);
    }

    @Override
    public void onShown() {
    }

    /**
     * Only forwards to the view. Unlike onDisconnect, it never disconnects.
     */
    public void setBusy(boolean busy) {
        view.setBusy(busy);
    }
}
