/*
 * Hides a ReconnectFrame when any of its actions fires, marking it dismissed first; a CANCEL
 * command also updates its cancel-request state.
 */
package com.pelvaro.client.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener {

    private final ReconnectFrame dialog;

    /**
     * Private, so instances are created only through the tagged constructor below.
     */
    private DialogActionListener(ReconnectFrame dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        ReconnectFrame.setDismissed(dialog, true);
        dialog.setVisible(false);
        // Case-sensitive match; a null action command would throw here.
        if (actionCommand.equals("CANCEL")) {
            ReconnectFrame.setCancelRequested(dialog, false);
        }
    }

    // Access constructor; the marker argument only selects this overload.
    DialogActionListener(ReconnectFrame dialog, ConstructorAccessTag tag) {
        this(dialog);
    }
}
