/*
 * Opens the conncenter.html help page in the locale Resources currently reports whenever the
 * button fires; nothing in the event affects which page is shown.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.Help;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HelpActionListener implements ActionListener {

    private final ConnectionCenterPanel panel;

    HelpActionListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        Help.showPage("conncenter.html", Resources.getLocale());
    }
}
