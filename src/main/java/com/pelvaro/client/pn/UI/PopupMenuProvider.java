package com.pelvaro.client.pn.UI;

import java.awt.Component;
import java.awt.PopupMenu;

/**
 * Supplies the popup menus for the various selection contexts and shows one at a point.
 */
public interface PopupMenuProvider
{
    PopupMenu buildPopupMenu(boolean filter);
    PopupMenu getNodeMenu();
    PopupMenu getFolderMenu();
    PopupMenu getDefaultMenu();
    PopupMenu getEmptyMenu();
    PopupMenu getSelectionMenu();
    void setPopupMenu(PopupMenu popup);
    void showPopup(Component c, int x, int y);
}
