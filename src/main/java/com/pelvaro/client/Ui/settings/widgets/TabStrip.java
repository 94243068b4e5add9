/*
 * Holds the tab labels of a TabbedPanel, laid out by BorderStyle against the width of the owner's
 * content panel, so tabs wrap into several rows. createTab adds each ClickableLabelPanel and wires
 * its clicks to the owner and its keys to both this strip and the owner. paint adds raised edges
 * around each unselected tab and a wider outline around the selected one that runs down to the
 * strip's bottom. Selection is held by the owner: key handlers only call showCard, and the tab
 * becomes selected when the content reports the change back. Arrow keys find neighbours by
 * hit-testing points 8 pixels outside the selected tab.
 */
package com.pelvaro.client.Ui.settings.widgets;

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
 * <code>TabStrip</code> is a multi-row panel for tabs.
 */
final class TabStrip extends Panel implements KeyListener
{
    TabbedPanel owner;
    /**
     * The layout is bound to owner.content, so the owner must create its content before this
     * strip.
     */
    private BorderStyle layout;

    // The padding negative pixels at the bottom of the tab strip so that
    // its bottom edge sits directly on the content.
    private static final Insets PADDING = new Insets(0, 0, -TabbedPanel.BORDER_WIDTH, 0);

    public TabStrip(TabbedPanel owner)
    {
        super();
        this.owner = owner;
        this.layout = new BorderStyle(owner.content);
        setLayout(this.layout);
    }

    ClickableLabelPanel createTab(String name, int index)
    {
        // The tab text is the card name; the key handlers below pass it back to showCard.
        ClickableLabelPanel tab = new ClickableLabelPanel(name);
        tab.addClickListener(this.owner);
        tab.addKeyListener(this);
        // The strip handles navigation keys, while the owner re-dispatches only F1, Escape and
        // Enter.
        tab.addKeyListener(this.owner);
        // The same index is used for the card in the content, keeping tab order and card order
        // aligned.
        add(tab, index);
        return tab;
    }

    ClickableLabelPanel getSelectedTab()
    {
        // Returns null until the owner has activated its first tab.
        return this.owner.getSelectedTab();
    }

    public Insets getInsets()
    {
        // The negative bottom inset makes BorderStyle place rows lower: with BORDER_WIDTH 2, the
        // bottom row's y grows by 2, so tabs touch the content border.
        return PADDING;
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        Color lite = getBackground().brighter();
        Color dark = getBackground().darker();

        Component selected = getSelectedTab();

        //
        // Draw outlines for non-selected tabs
        //

        Component[] tabs = getComponents();

        for (int i = 0; i < tabs.length; i++)
        {
            Component c = tabs[i];
            if (c != selected)
            {
                Rectangle r = c.getBounds();
                int left = r.x;
                int right = r.x + r.width - 1;
                int top = r.y;
                int bottom = r.y + r.height - 1;

                // Shadow on right

                g.setColor(dark);
                for (int j = 1; j <= TabbedPanel.BORDER_WIDTH; j++)
                {
                    // With BORDER_WIDTH 2 this draws dark lines at right+1 and right+2, each
                    // running from top-j down to bottom+2.
                    g.drawLine(right + j, top - j, right + j, bottom + 2);
                }

                // Lite on left and top.

                g.setColor(lite);
                for (int j = 1; j <= TabbedPanel.BORDER_WIDTH; j++)
                {
                    g.drawLine(left - j, top - j, left - j, bottom + 2);
                    g.drawLine(left - j, top - j, right + j, top - j);
                }
            }
        }

        //
        // Draw for selected tab
        //

        if (selected != null)
        {
            // The selected tab's outline sits one extra BORDER_WIDTH further out, since
            // BorderStyle lifts that tab by one gap, and it runs to the strip's full height to
            // meet the content border.
            Dimension size = getSize();
            Rectangle r = selected.getBounds();
            int left = r.x;
            int right = r.x + r.width - 1;
            int top = r.y;
            int bottom = r.y + r.height - 1;

            g.setColor(dark);
            for (int j = 1; j <= TabbedPanel.BORDER_WIDTH; j++)
            {
                g.drawLine(
                    right + j + TabbedPanel.BORDER_WIDTH,
                    top - j,
                    right + j + TabbedPanel.BORDER_WIDTH,
                    size.height);
            }

            g.setColor(lite);
            for (int j = 1; j <= TabbedPanel.BORDER_WIDTH; j++)
            {
                g.drawLine(
                    left - j - TabbedPanel.BORDER_WIDTH,
                    top - j,
                    left - j - TabbedPanel.BORDER_WIDTH,
                    size.height);
                g.drawLine(
                    left - j - TabbedPanel.BORDER_WIDTH,
                    top - j,
                    right + j + TabbedPanel.BORDER_WIDTH,
                    top - j);
            }
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyPressed(KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            // Ctrl+Tab and Ctrl+Shift+Tab page through the cards
            case KeyEvent.VK_TAB :
            {
                int mod = e.getModifiers();

                // Only Ctrl+Tab pages cards; a plain Tab is left unconsumed for normal focus
                // traversal.
                if ((mod & (InputEvent.CTRL_MASK)) != 0)
                {
                    if ((mod & InputEvent.SHIFT_MASK) != 0)
                        this.owner.showPrevious();
                    else
                        this.owner.showNext();
                    e.consume();
                    getSelectedTab().requestFocus();
                }
                break;
            }

            case KeyEvent.VK_PAGE_UP :
                if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
                {
                    this.owner.showPrevious();
                    e.consume();
                }
                break;

            case KeyEvent.VK_PAGE_DOWN :
                if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0)
                {
                    this.owner.showNext();
                    e.consume();
                }
                break;

            // Arrow keys are always consumed, even when no other tab is found.
            case KeyEvent.VK_RIGHT :
                focusNextTab();
                e.consume();
                break;

            case KeyEvent.VK_LEFT :
                focusPreviousTab();
                e.consume();
                break;

            case KeyEvent.VK_DOWN :
                focusTabBelow();
                e.consume();
                break;

            case KeyEvent.VK_UP :
                focusTabAbove();
                e.consume();
                break;
        }
    }

    /** Shows the tab to the right of the selected one, wrapping around. */
    private void focusNextTab()
    {
        Component selected = getSelectedTab();
        if (selected == null)
            return;

        // Select tab to the right
        final Rectangle r = selected.getBounds();
        // A point 8 pixels past the right edge at mid-height lands in the next tab of the same
        // row; at the row's end it misses, and x=8 wraps to the row's first tab.
        final int x = r.x + r.width + 8;
        final int y = r.y + r.height / 2;
        Component c = getComponentAt(x, y);
        if (c == null || !(c instanceof ClickableLabelPanel))
        {
            // Wraparound
            c = getComponentAt(8, y);
        }

        if (c != null && c instanceof ClickableLabelPanel)
        {
            // Only the card changes here; the tab highlight follows once the content reports the
            // change.
            this.owner.showCard(((ClickableLabelPanel)c).getText());
        }
    }

    /** Shows the tab to the left of the selected one, wrapping around. */
    private void focusPreviousTab()
    {
        Component selected = getSelectedTab();
        if (selected == null)
            return;

        // Select tab to the left
        final Rectangle r = selected.getBounds();
        // At the left end of a row the probe wraps to 8 pixels from the strip's right edge, which
        // misses when the row is shorter than the strip.
        final int x = r.x - 8;
        final int y = r.y + r.height / 2;
        Component c = getComponentAt(x, y);
        if (c == null || !(c instanceof ClickableLabelPanel))
        {
            // Wraparound
            c = getComponentAt(getBounds().width - 8, y);
        }
        if (c == null || !(c instanceof ClickableLabelPanel))
        {
            // This fallback picks the last tab in component order, which may sit on another row.
            c = getComponent(getComponentCount() - 1);
        }

        if (c != null && c instanceof ClickableLabelPanel)
        {
            this.owner.showCard(((ClickableLabelPanel)c).getText());
        }
    }

    private void focusTabBelow()
    {
        Component selected = getSelectedTab();
        if (selected == null)
            return;

        // Select the tab at the same horizontal position near the top of the strip
        final Rectangle r = selected.getBounds();
        final int x = r.x + r.width / 2;
        // Because BorderStyle always puts the selected row at the bottom, y=8 picks from the top
        // row; that row moves to the bottom when activateTab relays out the strip.
        Component c = getComponentAt(x, 8);

        if (c != null && c instanceof ClickableLabelPanel)
        {
            this.owner.showCard(((ClickableLabelPanel)c).getText());
        }
    }

    private void focusTabAbove()
    {
        Component selected = getSelectedTab();
        if (selected == null)
            return;

        // Select a tab in the previous row up
        final Rectangle r = selected.getBounds();
        final int x = r.x + r.width / 2;
        final int y = r.y - 8;
        // From the top row the probe falls outside the strip, so Up does nothing there.
        if (!contains(x, y))
            return;

        Component c = getComponentAt(x, y);
        if (c != null && c instanceof ClickableLabelPanel)
        {
            this.owner.showCard(((ClickableLabelPanel)c).getText());
        }
    }
}
