package com.pelvaro.client.gui;

import javax.swing.JPanel;

/**
 * The header strip at the top of the Swing connection centre's small layout
 * (`gui.conncenter.ConnectionCenterPanel`). No part holds its 9.5 original;
 * its caller only places it, so it is an empty panel.
 */
public class HeaderPanel extends JPanel {
}
