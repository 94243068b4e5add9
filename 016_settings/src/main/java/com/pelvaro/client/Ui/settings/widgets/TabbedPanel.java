package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.widgets.PaddedLabel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

/**
 * A tabbed panel uses tabs to organize components in a panel. Each tabbed panel
 * is composed of a tab bar and a card panel holding the tab contents.
 */
public final class TabbedPanel extends AbstractCardPanel implements ActionListener, KeyListener, TabListener {

    // the width of the border around the tabs
    final static int BORDER = 2;

    AbstractCardPanel tabs;

    TabBar tabBar;

    TabLabel selectedTab = null;

    private Hashtable tabsByName = new Hashtable();

    public TabbedPanel() {
        this(new CardPanel());
    }

    public TabbedPanel(int currentIndex) {
        this(new CardPanel(currentIndex));
    }

    private TabbedPanel(AbstractCardPanel tabs) {
        this.tabs = tabs;
        this.tabBar = new TabBar(this);

        // the root contains the tab bar and the selected area
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        setLayout(layout);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Calls the superclass addImpl because this class's own addImpl treats additions as tabs
        // and needs a String name.
        super.addImpl(tabBar, null, -1); // null == no constraints
        layout.setConstraints(tabBar, constraints);

        constraints.weighty = 1.0;
        constraints.insets = new Insets(BORDER, BORDER, BORDER, BORDER);
        super.addImpl(this.tabs, null, -1);
        layout.setConstraints(this.tabs, constraints);

        this.tabs.addTabListener(this);
    }

    /**
     * Draws a raised border around the content, leaving a gap under the selected tab so it looks
     * joined. Draws no border while no tab is selected.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (getSelectedTab() == null) {
            return;
        }
        Color b = getBackground().brighter();
        Color d = getBackground().darker();
        Rectangle tabAreaBounds = tabs.getBounds();
        int endx = tabAreaBounds.x + tabAreaBounds.width - 1;
        int endy = tabAreaBounds.y + tabAreaBounds.height - 1;

        // Paint border of selected tab to overwrite the bottom
        // of the tabbed area
        Point location = tabBar.getLocation();
        Rectangle selectedBounds = getSelectedTab().getBounds();
        selectedBounds.translate(location.x, location.y);
        // The selected tab's horizontal extent, widened by BORDER on each side, in this panel's
        // coordinates.
        int startv = selectedBounds.x - BORDER;
        int endv = selectedBounds.x + selectedBounds.width - 1 + BORDER;

        // paint shadow
        g.setColor(d);
        for (int i = 1; i <= BORDER; i++) {
            g.drawLine(endx + i, tabAreaBounds.y - BORDER, endx + i, endy + i);
            g.drawLine(endv + i, tabAreaBounds.y - (2 * BORDER), endv + i,
                    tabAreaBounds.y - i);
            g.drawLine(tabAreaBounds.x - i, endy + i, endx + i, endy + i);
        }
        // paint light color
        g.setColor(b);
        for (int i = 1; i <= BORDER; i++) {
            g.drawLine(tabAreaBounds.x - i, tabAreaBounds.y - BORDER,
                    tabAreaBounds.x - i, endy + i);
            if (tabAreaBounds.x < startv) {
                g.drawLine(tabAreaBounds.x, tabAreaBounds.y - i, startv - i,
                        tabAreaBounds.y - i);
            }
            if (endv < endx) {
                g.drawLine(endv + i, tabAreaBounds.y - i, endx + i,
                        tabAreaBounds.y - i);
            }
            g.drawLine(startv - i, tabAreaBounds.y - (2 * BORDER), startv - i,
                    tabAreaBounds.y - i);
        }
    }

    public void keyTyped(KeyEvent e) {
        handleKey(e);
    }

    public void keyReleased(KeyEvent e) {
        handleKey(e);
    }

    public void keyPressed(KeyEvent e) {
        handleKey(e);
    }

    private void handleKey(KeyEvent event) {
        int type = event.getID();
        // KEY_TYPED events carry no key code, so only press and release are acted on.
        if (type != KeyEvent.KEY_PRESSED
                && type != KeyEvent.KEY_RELEASED) {
            return;
        }

        int code = event.getKeyCode();

        switch (code) {
        // enter, esc and F1 key events are dispatched to this container
        case KeyEvent.VK_ENTER:
        case KeyEvent.VK_ESCAPE:
        case KeyEvent.VK_F1:
            dispatchEvent(event);
            return;

        // all remaining events are left alone
        default:
            return;
       }
    }

    /**
     * Selects the specified tab, repaints the area
     */
    void selectTab(TabLabel tabLabel) {
        // Only the selected tab can take focus, so tabbing lands on one tab.
        if (selectedTab != null) {
            selectedTab.setFocusTraversable(false);
        }
        selectedTab = tabLabel;
        selectedTab.setFocusTraversable(true);
        // layout and paint the tab bar
        tabBar.doLayout();
        tabBar.repaint();

        // focus the current selected tab
        tabLabel.requestFocus();

        // force repaint of the border
        repaint();
    }

    /**
     * Returns the currently selected tab.
     */
    TabLabel getSelectedTab() {
        return selectedTab;
    }

    /**
     * Returns the name of the selected tab or <code>null</code> if no tab is
     * selected.
     */
    public String getSelectedTabName() {
        PaddedLabel selected = getSelectedTab();
        return (selected == null) ? null : selected.getLabelText();
    }

    /**
     * Called when a tab in the tab bar was selected
     */
    public void actionPerformed(ActionEvent event) {
        String tabName = event.getActionCommand();
        handleTabCommand(tabName);
    }

    /**
     * Selects the specified tab by name
     */
    public void selectTabByName(String name) {
        // Names are the strings passed to add; an unknown name throws.
        TabLabel label = (TabLabel) tabsByName.get(name);
        if (label == null) {
            throw new IllegalArgumentException("Tab not found: " + name);
        }
        selectTab(label);
    }

    public Insets getInsets() {
        return new Insets(5, 5, 5, 5);
    }

    /**
     * Each component must be added with a String tab name; it goes into the card panel and gets a
     * tab label, both at the same position.
     */
    protected void addImpl(Component component, Object constraints, int location) {
        if (constraints == null) {
            throw new IllegalArgumentException();
        }
        if (!(constraints instanceof String)) {
            throw new IllegalArgumentException(constraints.toString());
        }
        String name = (String) constraints;
        TabLabel label;
        synchronized (getTreeLock()) {
            tabs.add(component, name, location);
            label = tabBar.addTab(name, location);
        }
        // A repeated name replaces the earlier label in this map.
        tabsByName.put(name, label);

        // select the first added tab initially
        if (selectedTab == null) {
            selectTab(label);
        }
    }

    public void addTabListener(TabListener listener) {
        tabs.addTabListener(listener);
    }

    public void removeTabListener(TabListener listener) {
        tabs.removeTabListener(listener);
    }

    public boolean isEmpty() {
        return tabs.isEmpty();
    }

    public void handleTabCommand(String command) {
        tabs.handleTabCommand(command);
    }

    public void selectTabAt(int index) {
        tabs.selectTabAt(index);
    }

    public void selectNextTab() {
        tabs.selectNextTab();
    }

    public void selectPreviousTab() {
        tabs.selectPreviousTab();
    }

    public Component getCurrentComponent() {
        return tabs.getCurrentComponent();
    }

    public String getCurrentTabName() {
        return tabs.getCurrentTabName();
    }

    public int getTabCount() {
        return tabs.getTabCount();
    }

    public int getSelectedIndex() {
        return tabs.getSelectedIndex();
    }

    public void onTabChanged(TabEvent event) {
        // Nothing to do here
    }

    /**
     * Keeps the tab bar in step when the card panel changes tab on its own.
     */
    public void onTabEvent(TabEvent event) {
        this.selectTabByName(event.getTabName());
    }
}
