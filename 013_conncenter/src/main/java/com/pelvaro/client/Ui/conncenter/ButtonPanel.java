/*
 * An AWT panel that keeps its contents 8 pixels in from every edge.
 */
package com.pelvaro.client.Ui.conncenter;

import java.awt.Insets;
import java.awt.Panel;

class ButtonPanel extends Panel {

    private final ConnectionCenterPanel panel;

    ButtonPanel(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public Insets getInsets() {
        return new Insets(8, 8, 8, 8);
    }
}
