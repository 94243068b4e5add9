/*
 * Arranges children in equal cells that fill left to right and wrap to a new row when a row is
 * full. Every cell takes the largest preferred width and height among visible children, and the
 * column count is however many such cells fit the available width. One component can be left out
 * of sizing and placement through setExcludedComponent. Both the size query and layoutContainer go
 * through layoutGrid, which also stores rows and columns for the getters.
 */
package com.pelvaro.client.pn.UI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.ScrollPane;

public class WrapLayout implements LayoutManager
{
    private int hgap;
    private int vgap;
    /**
     * Results of the latest layoutGrid call; they stay zero until one runs.
     */
    private int rows;
    private int columns;

    private Component excludedComponent;

    public WrapLayout()
    {
        this(2, 2);
    }

    public WrapLayout(int hgap, int vgap)
    {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void addLayoutComponent(String name, Component comp) { }

    public void removeLayoutComponent(Component comp) { }

    public Dimension layoutGrid(Container target, boolean layout)
    {
        synchronized (target.getTreeLock())
        {
            int nmembers = target.getComponentCount();
            int ncomponents = target.getComponentCount();
            Container parent = target.getParent();
            
            // The child count drives the row count, so the excluded component is taken off it.
            // Invisible children are not taken off and still add to rows.
            if (excludedComponent != null && target.isAncestorOf(excludedComponent))
                ncomponents--;

            int wwidth = 0;
            int wheight = 0;

            // Inside a ScrollPane the width is the viewport minus the vertical scrollbar, so cells
            // don't run under the scrollbar.
            if (parent instanceof ScrollPane)
            {
                ScrollPane pane = ((ScrollPane) parent);
                wwidth = pane.getViewportSize().width - pane.getVScrollbarWidth();
                wheight = pane.getViewportSize().height - (2 * vgap);
            }
            else
            {
                wwidth = target.getSize().width;
                wheight = target.getSize().height;
            }

            int wcomponent = 0, hcomponent = 0;
            for (int i = 0; i < nmembers; i++)
            {
                Component m = target.getComponent(i);
                if (m.isVisible() && m != excludedComponent)
                {
                    Dimension d = m.getPreferredSize();
                    wcomponent = Math.max(d.width, wcomponent);
                    hcomponent = Math.max(d.height, hcomponent);
                }
            }

            // Cells include their gaps: a widest child of 60 with hgap 2 makes wcomponent 62. A
            // 400-wide area then gives (400 - 2) / 62 = 6 columns, and 13 children give 3 rows.
            wcomponent += hgap;
            hcomponent += vgap;

            // Keeps the divisor nonzero when there are no visible children and hgap is 0.
            wcomponent = Math.max(wcomponent, 1);
            columns = (wwidth - hgap) / wcomponent;
            // At least one column is kept even when the area is narrower than a cell, so the row
            // division never divides by zero.
            columns = Math.max(columns, 1);
            
            rows = (ncomponents / columns);
            if((ncomponents % columns) != 0) rows++;

            if (layout)
            {
                int x = 0, y = 0;
                
                for (int c = 0; c < nmembers; c++)
                {
                    Component m = target.getComponent(c);

                    if (m.isVisible() && m != excludedComponent)
                    {
                        m.getPreferredSize();

                        m.setSize(wcomponent - hgap, hcomponent - vgap);
                        // Each cell starts after a leading gap, so the first column sits at x =
                        // hgap.
                        m.setLocation(x * wcomponent + hgap, y * hcomponent + vgap);

                        x++;
                    }
                    // The wrap test runs for every child, but x only moves for placed ones, so
                    // skipped children never start a new row.
                    if (x == columns)
                    {
                        x = 0;
                        y++;
                    }
                }
            }
            
            // The size includes one trailing gap on each axis.
            return new Dimension((wcomponent * columns) + hgap, (rows * hcomponent) + vgap);
        }
    }
    
    public int getRows()
    {
        return rows;
    }

    public int getColumns()
    {
        return columns;
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return layoutGrid(target, false);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        // A fixed size that does not depend on the children.
        return new Dimension(50, 50);
    }

    public void layoutContainer(Container target)
    {
        layoutGrid(target, true);
    }

    public String toString() 
    {
        return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + "]";
    }

    /**
     * Returns the previously excluded component so a caller can restore it later.
     */
    public Component setExcludedComponent(Component exclude)
    {
        Component tmp = excludedComponent;
        excludedComponent = exclude;
        return tmp;
    }
}
