/*
 * Draws and drives the row or rows of TabItem headers belonging to a TabController. Tabs are
 * inserted through addTab, placed by a TabRowLayout sized against the owner's contentPane, and
 * painted with two-pixel bevels that set the selected tab apart. The selected tab is always read
 * from the owner and never stored here. Key presses on any tab reach both this panel and the
 * owner. Here, Ctrl with Page Up, Page Down or Tab steps through tabs, and the arrow keys pick the
 * tab that lies next to the selected one on screen.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class DirectoryPicker
extends Panel
implements KeyListener {
    TabController owner;
    private TabRowLayout layout;
    /**
     * A bottom inset of -2 moves every row 2 pixels lower, because TabRowLayout computes row tops
     * as the height minus the row heights minus insets.bottom.
     */
    private static final Insets padding = new Insets(0, 0, -2, 0);

    public DirectoryPicker(TabController owner) {
        this.owner = owner;
        this.layout = new TabRowLayout(owner.contentPane);
        this.setLayout(this.layout);
    }

    /**
     * The container index also fixes the tab's order for TabRowLayout; both this panel and the
     * owner listen for keys on the new tab.
     */
    TabItem addTab(String title, int index) {
        TabItem tab = new TabItem(title);
        tab.setController(this.owner);
        tab.addKeyListener(this);
        tab.addKeyListener(this.owner);
        this.add(tab, index);
        return tab;
    }

    TabItem getSelectedTab() {
        return this.owner.getSelectedTab();
    }

    public Insets getInsets() {
        return padding;
    }

    public void paint(Graphics g) {
        super.paint(g);
        Color highlight = this.getBackground().brighter();
        Color shadow = this.getBackground().darker();
        Component selected = this.getSelectedTab();
        Component[] components = this.getComponents();
        for (int i = 0; i < components.length; ++i) {
            Component c = components[i];
            // Unselected tabs are drawn first, so the selected tab's wider bevel is painted over
            // them.
            if (c == selected) continue;
            Rectangle bounds = c.getBounds();
            // right and bottom are the last pixels inside the bounds; the bevel lies 1 and 2
            // pixels outside, with shadow on the right and highlight on the left and top.
            int right = bounds.x + bounds.width - 1;
            int bottom = bounds.y + bounds.height - 1;
            g.setColor(shadow);
            for (int j = 1; j <= 2; ++j) {
                g.drawLine(right + j, bounds.y - j, right + j, bottom + 2);
            }
            g.setColor(highlight);
            for (int j = 1; j <= 2; ++j) {
                g.drawLine(bounds.x - j, bounds.y - j, bounds.x - j, bottom + 2);
                g.drawLine(bounds.x - j, bounds.y - j, right + j, bounds.y - j);
            }
        }
        // The selected tab's bevel sits 2 pixels further out and runs to the panel's full height;
        // e.g. x=10, width=50 give right=59, shadow at x 62 and 63, and highlight at x 7 and 6.
        if (selected != null) {
            Dimension size = this.getSize();
            Rectangle bounds = selected.getBounds();
            int right = bounds.x + bounds.width - 1;
            int bottom = bounds.y + bounds.height - 1;
            g.setColor(shadow);
            for (int j = 1; j <= 2; ++j) {
                g.drawLine(right + j + 2, bounds.y - j, right + j + 2, size.height);
            }
            g.setColor(highlight);
            for (int j = 1; j <= 2; ++j) {
                g.drawLine(bounds.x - j - 2, bounds.y - j, bounds.x - j - 2, size.height);
                g.drawLine(bounds.x - j - 2, bounds.y - j, right + j + 2, bounds.y - j);
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * The codes are KeyEvent's VK_PAGE_UP (33), VK_PAGE_DOWN (34), VK_TAB (9) and the arrows 37 to
     * 40; modifier bit 2 is CTRL_MASK and bit 1 is SHIFT_MASK. Without Ctrl, Page Up, Page Down
     * and Tab are left unconsumed.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case 33: {
                if ((e.getModifiers() & 2) == 0) break;
                this.owner.selectPrevious();
                e.consume();
                break;
            }
            case 34: {
                if ((e.getModifiers() & 2) == 0) break;
                this.owner.selectNext();
                e.consume();
                break;
            }
            case 9: {
                int modifier = e.getModifiers();
                if ((modifier & 2) == 0) break;
                if ((modifier & 1) != 0) {
                    this.owner.selectPrevious();
                } else {
                    this.owner.selectNext();
                }
                e.consume();
                // Moves keyboard focus onto the tab that has just been selected.
                this.getSelectedTab().requestFocus();
                break;
            }
            case 37: {
                this.focusLeft();
                e.consume();
                break;
            }
            case 38: {
                this.focusUp();
                e.consume();
                break;
            }
            case 39: {
                this.focusRight();
                e.consume();
                break;
            }
            case 40: {
                this.focusDown();
                e.consume();
            }
        }
    }

    /**
     * Probes 8 pixels right of the selected tab, at its vertical middle; e.g. x=100, width=60,
     * y=0, height=20 give (168, 10). If no TabItem is there, it wraps to x=8 on the same row.
     */
    private void focusRight() {
        TabItem target;
        Component selected = this.getSelectedTab();
        if (selected == null) {
            return;
        }
        Rectangle bounds = selected.getBounds();
        int x = bounds.x + bounds.width + 8;
        int y = bounds.y + bounds.height / 2;
        Component c = this.getComponentAt(x, y);
        if (c == null || !(c instanceof TabItem)) {
            c = this.getComponentAt(8, y);
        }
        if (c != null && c instanceof TabItem && (target = (TabItem)c) != null) {
            this.owner.selectTab(target.getTabId());
        }
    }

    /**
     * Probes 8 pixels left of the selected tab. Past the row's start it wraps to 8 pixels from the
     * panel's right edge, and failing that it tries the last child, which is used only if it is a
     * TabItem.
     */
    private void focusLeft() {
        TabItem target;
        Component selected = this.getSelectedTab();
        if (selected == null) {
            return;
        }
        Rectangle bounds = selected.getBounds();
        int x = bounds.x - 8;
        int y = bounds.y + bounds.height / 2;
        Component c = this.getComponentAt(x, y);
        if (c == null || !(c instanceof TabItem)) {
            c = this.getComponentAt(this.getBounds().width - 8, y);
        }
        if (c == null || !(c instanceof TabItem)) {
            c = this.getComponent(this.getComponentCount() - 1);
        }
        if (c != null && c instanceof TabItem && (target = (TabItem)c) != null) {
            this.owner.selectTab(target.getTabId());
        }
    }

    /**
     * Probes at y=8, the panel's top, under the selected tab's centre. TabRowLayout puts the
     * selected tab's row at the bottom, so this jumps to the topmost row.
     */
    private void focusDown() {
        TabItem target;
        Component selected = this.getSelectedTab();
        if (selected == null) {
            return;
        }
        Rectangle bounds = selected.getBounds();
        int x = bounds.x + bounds.width / 2;
        int y = 8;
        Component c = this.getComponentAt(x, y);
        if (c != null && c instanceof TabItem && (target = (TabItem)c) != null) {
            this.owner.selectTab(target.getTabId());
        }
    }

    /**
     * Probes 8 pixels above the selected tab's centre, which reaches the row drawn just above it.
     */
    private void focusUp() {
        Component selected = this.getSelectedTab();
        if (selected == null) {
            return;
        }
        Rectangle bounds = selected.getBounds();
        int x = bounds.x + bounds.width / 2;
        int y = bounds.y - 8;
        // No wrap: moves only when the probe point lies within the panel.
        if (this.contains(x, y)) {
            Component c = this.getComponentAt(x, y);
            if (c != null && c instanceof TabItem) {
                TabItem target = (TabItem)c;
                if (target != null) {
                    this.owner.selectTab(target.getTabId());
                }
            }
        }
    }

}
