package com.pelvaro.client.Ui.settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * Panel whose width follows the scroll pane viewport so that it only
 * scrolls vertically. Used by the drive mapping sheet.
 */
class ScrollContentPanel extends Panel {

    private final DriveMappingPanel owner;

    /**
     * Wrapper constructor.
     */
    public ScrollContentPanel(DriveMappingPanel o)
    {
        super();
        this.owner = o;
    }


    /**
     * Wrapper constructor.
     */
    public ScrollContentPanel(DriveMappingPanel o, LayoutManager l)
    {
        super(l);
        this.owner = o;
    }

    
    public Dimension getMaximumSize()
    {
        Dimension d = null;
        
        // Takes the viewport width when inside a ScrollPane so the content never grows wider than
        // the visible area; the height stays the layout's natural height.
        Component parent = super.getParent();
        if (parent instanceof ScrollPane) {
            d = ((ScrollPane) parent).getViewportSize();
        }
        else {
            d = parent.getSize();
        }
        
        int preferredHeight =
            super.getPreferredSize().height;
        Dimension realSize =
            new Dimension(d.width, preferredHeight);

        return realSize;
    }


    public Dimension getPreferredSize()
    {
        // Preferred and maximum sizes are the same, so the scroll pane sizes this panel to the
        // viewport width.
        return getMaximumSize();
    }
}
