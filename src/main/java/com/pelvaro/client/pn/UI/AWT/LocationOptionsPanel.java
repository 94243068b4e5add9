package com.pelvaro.client.pn.UI.AWT;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A row with the server location button, which opens the search dialog on the owner's server list.
 */
final class LocationOptionsPanel extends Panel implements ActionListener {
    private final KeyboardInput serverList;
    private final AppSetPanel owner;
    private AppSetSearchDialog dialog;

    LocationOptionsPanel(KeyboardInput serverList, AppSetPanel owner) {
        super(new FlowLayout(FlowLayout.RIGHT));
        this.serverList = serverList;
        this.owner = owner;
        Button button = new Button(WizardDialog.resources.getString("SERVER_LOCATION"));
        button.addActionListener(this);
        add(button);
    }

    public void actionPerformed(ActionEvent e) {
        if (dialog == null) {
            dialog = new AppSetSearchDialog(serverList, owner);
        }
        dialog.setVisible(true);
    }
}
