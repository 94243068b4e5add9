/*
 * Arranges navigation buttons with PanelLayout, lets the arrow keys and Ctrl+Tab move the owner's
 * selection among them, and paints shadows around each button. The selection lives in the owner:
 * the panel reads it through getSelectedTab and changes it only through selectKey with a button's
 * text, or through showNext and showPrevious. Arrow moves find the target by probing points 8
 * pixels beside the selected button and hit-testing them. Each added button reports its keys to
 * this panel before the owner, so the panel acts on a key and consumes it first.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A panel that holds a set of NavigationButtons that can be navigated to by using the arrow keys.
 * 
 */
final class KeyNavPanel extends Panel implements KeyListener {
    /** the container that controls this panel. */
    SinglePageView owner;

    private PanelLayout layout;
    /**
     * Returned by getInsets. The bottom value is negative, so a layout that subtracts insets gets
     * 2 pixels more height than the panel has.
     */
    private static final Insets PANEL_INSETS = new Insets(0, 0, -2, 0);

    /**
     * Constructor.
     * 
     * @param container the owner of this panel.
     */
    public KeyNavPanel(SinglePageView container) {
        owner = container;
        // The layout is built around the owner's content component, so the owner must have that
        // field set before this panel is constructed.
        layout = new PanelLayout(container.content);
        setLayout(layout);
    }

    /**
     * Add a button
     * 
     * @param text the button text
     * @param index the button index
     * @return the button added.
     */
    NavigationButton addButton(String text, int index) {
        NavigationButton button = new NavigationButton(text);
        // Button clicks go to the owner, and this panel never handles them.
        button.addActionListener(owner);
        button.addKeyListener(this); /* panel intercepts key events from buttons */
        // The owner is registered after the panel, so it receives each key after the panel has
        // acted on it and, for handled keys, consumed it.
        button.addKeyListener(owner);
        // The index fixes the component order, and moveLeft's last fallback relies on that order
        // to pick the final button.
        add(button, index);
        return button;
    }

    /**
     * Gets the default button
     * 
     * @return The default button
     */
    NavigationButton getDefaultButton() {
        // This may be null when the owner has no selected tab, and paint and every move method
        // check for that.
        return owner.getSelectedTab();
    }

    /**
     * Gets the insets
     * 
     * @return The insets
     */
    public Insets getInsets() {
        return PANEL_INSETS;
    }

    /**
     * Paints the panel and shadows behind the buttons
     */
    public void paint(Graphics g) {
        // The superclass paints first, so the shadows drawn below land on top of what it draws.
        super.paint(g);
        Color lightShadow = getBackground().brighter();
        Color darkShadow = getBackground().darker();
        Component defaultButton = getDefaultButton();
        Component[] c = getComponents();
        // This is the shadow width in pixels. Each loop below draws this many one-pixel lines per
        // side.
        int offset = 2;

        for (int i = 0; i < c.length; i++) {
            Component thisButton = c[i];
            if (thisButton != defaultButton) {
                // For a button at x=10 with width 40, rightEdge is 49, so the dark lines fall at
                // x=50 and x=51 and the light lines at x=9 and x=8.
                Rectangle r = thisButton.getBounds();
                int rightEdge = r.x + r.width - 1;
                int bottomEdge = r.y + r.height - 1;

                /* draw the dark shadow */
                g.setColor(darkShadow);
                int j;
                for (j = 1; j <= offset; j++)
                    g.drawLine(rightEdge + j, r.y - j, rightEdge + j, bottomEdge + offset);

                /* draw the light shadow */
                g.setColor(lightShadow);
                for (j = 1; j <= offset; j++) {
                    g.drawLine(r.x - j, r.y - j, r.x - j, bottomEdge + offset);
                    g.drawLine(r.x - j, r.y - j, rightEdge + j, r.y - j);
                }
            }
        }

        /* the default button's shadow reaches down to the bottom of the panel */

        if (defaultButton != null) {
            // The default button's shadow is pushed a further offset outward and runs to the
            // panel's full height. For rightEdge 49, the dark lines fall at x=52 and x=53.
            Dimension d = getSize();
            Rectangle r = defaultButton.getBounds();
            int rightEdge = r.x + r.width - 1;

            // draw the dark shadow
            g.setColor(darkShadow);
            int j;
            for (j = 1; j <= offset; j++)
                g.drawLine(rightEdge + j + offset, r.y - j, rightEdge + j + offset, d.height);

            // draw the light shadow
            g.setColor(lightShadow);
            for (j = 1; j <= offset; j++) {
                g.drawLine(r.x - j - offset, r.y - j, r.x - j - offset, d.height);
                g.drawLine(r.x - j - offset, r.y - j, rightEdge + j + offset, r.y - j);
            }

        }
    }

    // -----------------------------------
    // event handlers

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    /** handles key pressed events */
    public void keyPressed(KeyEvent e) {
        // Only the four arrows and Ctrl+Tab are consumed. Any other key, including Tab without
        // Ctrl, falls through unconsumed to the owner.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                moveLeft();
                e.consume();
                return;
            case KeyEvent.VK_UP:
                moveUp();
                e.consume();
                return;
            case KeyEvent.VK_RIGHT:
                moveRight();
                e.consume();
                return;
            case KeyEvent.VK_DOWN:
                moveDown();
                e.consume();
                return;
            case KeyEvent.VK_TAB:
                int modBit = e.getModifiers();
                if ((modBit & InputEvent.CTRL_MASK) != 0) {
                    // Ctrl+Shift+Tab steps back, and Ctrl+Tab alone steps forward.
                    if ((modBit & InputEvent.SHIFT_MASK) != 0) {
                        owner.showPrevious();
                    } else {
                        owner.showNext();
                    }
                    e.consume();
                    getDefaultButton().requestFocus(); /*
                                                        * need to do this to prevent 2 buttons with
                                                        * focus
                                                        */
                    return;
                }
            default:
                break;
        }
    }

    /**
     * This probes 8 pixels right of the selected button at its vertical middle. For bounds
     * (10,0,40,20), the probe is (58,10). If no button is there, it wraps to x=8 on the same row.
     */
    private void moveRight() {
        Component defaultButton = getDefaultButton();
        if (defaultButton == null) return;

        Rectangle r = defaultButton.getBounds();
        int x = r.x + r.width + 8;
        int y = (r.y + r.height / 2);
        Component c = getComponentAt(x, y);
        // getComponentAt returns the panel itself for a point inside it that hits no child, so the
        // instanceof test is what rejects gaps.
        if (c == null || !(c instanceof NavigationButton)) {
            c = getComponentAt(8, y);
        }
        if (c != null && c instanceof NavigationButton) {
            owner.selectKey(((NavigationButton) c).getText());
        }
    }

    /**
     * This probes 8 pixels left of the button's middle. If nothing is there, it wraps to 8 pixels
     * from the right edge on the same row, and finally falls back to the last component added.
     */
    private void moveLeft() {
        Component defaultButton = getDefaultButton();
        if (defaultButton == null) return;

        Rectangle r = defaultButton.getBounds();
        int x = r.x - 8;
        int y = (r.y + r.height / 2);
        Component c = getComponentAt(x, y);
        if (c == null || !(c instanceof NavigationButton)) {
            c = getComponentAt(getBounds().width - 8, y);
        }
        if (c == null || !(c instanceof NavigationButton)) {
            c = getComponent(getComponentCount() - 1);
        }
        if (c != null && c instanceof NavigationButton) {
            owner.selectKey(((NavigationButton) c).getText());
        }
    }

    private void moveDown() {
        Component defaultButton = getDefaultButton();
        if (defaultButton == null) return;

        Rectangle r = defaultButton.getBounds();
        // The probe uses the selected button's horizontal centre at y=8, so it picks whichever
        // button lies in that column near the top of the panel, with no row-by-row step.
        Component c = getComponentAt(r.x + r.width / 2, 8);

        if (c != null && c instanceof NavigationButton) {
            owner.selectKey(((NavigationButton) c).getText());
        }
    }

    private void moveUp() {
        Component defaultButton = getDefaultButton();
        if (defaultButton == null) return;

        Rectangle r = defaultButton.getBounds();
        int x = r.x + r.width / 2;
        int y = r.y - 8;
        // The contains check stops the probe for a button on the top row, so pressing up there
        // does nothing and does not wrap.
        if (contains(x, y)) {
            Component c = getComponentAt(x, y);
            if (c != null && c instanceof NavigationButton) {
                owner.selectKey(((NavigationButton) c).getText());
            }
        }
    }

}
