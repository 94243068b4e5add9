/*
 * Holds one tray entry's icon and tooltip for the session, with package-private setters that the
 * manager uses for updates. Actions and mouse events go back to the owning manager, tagged with
 * the tray id and item id the entry was created with.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import com.pelvaro.client.session.SystrayIcon;

public class TwiSystrayItem implements SystrayIcon {

    private TwiSystrayManager owner;
    private int trayId;
    private int itemId;
    private ImageIcon icon;
    private String tooltip;

    TwiSystrayItem(TwiSystrayManager minder, int trayId, int itemId, ImageIcon icon, String tooltip) {
        owner = minder;
        this.trayId = trayId;
        this.itemId = itemId;
        this.icon = icon;
        this.tooltip = tooltip;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public String getTooltip() {
        return tooltip;
    }

    void setIcon(ImageIcon icon2) {
        icon = icon2;
    }

    void setTooltip(String tooltip2) {
        tooltip = tooltip2;
    }

    public void onAction(int code) {
        owner.forwardCustom(trayId, itemId, code);
    }

    public void onMouse(MouseEvent evt) {
        owner.forwardMouse(trayId, itemId, evt);
    }
}
