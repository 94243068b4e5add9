/*
 * Lays out a container's visible children top to bottom, in order and at preferred height,
 * separated by a fixed gap. The whole stack is placed at the top, centre or bottom of the
 * container. Each child is placed left, centred or right, or stretched to the inner width. It
 * reads the children directly from the container, so it keeps no per-component state and ignores
 * add and remove notifications.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class StackLayout
    implements LayoutManager
{
    /**
     * Pixel gap used by the constructors that take no gap.
     */
    private static int DEFAULT_GAP = 5;
    private int gap;
    private Position horizontalAlign;
    private Position verticalAlign;


    public StackLayout()
    {
        this(Position.CENTER, Position.CENTER, DEFAULT_GAP);
    }

    public StackLayout(int pixelGap)
    {
        this(Position.CENTER, Position.CENTER, pixelGap);
    }

    public StackLayout(Position alignHorizontal, Position alignVertical)
    {
        this(alignHorizontal, alignVertical, DEFAULT_GAP);
    }


    public StackLayout(Position alignHorizontal,
                       Position alignVertical,
                       int pixelGap)
    {
        // Negative gaps and alignments outside the allowed sets are rejected here, so
        // layoutContainer need not handle them.
        if (pixelGap < 0)
        {
            throw new IllegalArgumentException("Bad gap: "
                + Integer.toString(pixelGap));
        }
        if ((alignHorizontal != Position.LEFT)
            && (alignHorizontal != Position.CENTER)
            && (alignHorizontal != Position.FILL)
            && (alignHorizontal != Position.RIGHT))
        {
            throw new IllegalArgumentException(
                "Invalid horizontal orientation: " + alignHorizontal);
        }
        if ((alignVertical != Position.TOP) && (alignVertical != Position.CENTER)
            && (alignVertical != Position.BOTTOM))
        {
            throw new IllegalArgumentException("Invalid vertical orientation: "
                + alignVertical);
        }
        gap = pixelGap;
        verticalAlign = alignVertical;
        horizontalAlign = alignHorizontal;
    }

    public void addLayoutComponent(String key, Component comp)
    {
        // do nothing
    }

    public void removeLayoutComponent(Component comp)
    {
        // do nothing
    }


    public Dimension preferredLayoutSize(Container parent)
    {
        return computeSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return computeSize(parent, false);
    }

    private Dimension computeSize(Container parent, boolean preferred)
    {
        Dimension dim = new Dimension(0, 0);
        // Width is the widest child and height the sum of heights; invisible children contribute
        // nothing.
        int n = parent.getComponentCount();

        for (int i = 0; i < n; i++)
        {
            Component comp = parent.getComponent(i);

            if (comp.isVisible())
            {
                Dimension d = preferred ? comp.getPreferredSize() : comp
                    .getMinimumSize();

                dim.width = Math.max(d.width, dim.width);
                dim.height += d.height;
                // The gap goes before each visible child after index 0; for example, visible
                // heights 20 and 30 with gap 5 and no insets give 55.
                if (i > 0)
                {
                    dim.height += this.gap;
                }
            }
        }
        Insets insets = parent.getInsets();

        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;
        return dim;
    }

    public void layoutContainer(Container parent)
    {
        Insets insets = parent.getInsets();
        int y = insets.top;
        int x = 0;

        int n = parent.getComponentCount();
        Dimension pd = preferredLayoutSize(parent);
        Dimension d = parent.getSize();

        // Centring example: a container height of 200 and a preferred height of 100 start the
        // first child 50 below the top inset. Children keep their preferred height even if the
        // container is shorter.
        if (this.verticalAlign == Position.CENTER)
        {
            y += d.height / 2 - pd.height / 2;
        }
        else if (this.verticalAlign == Position.BOTTOM)
        {
            // Bottom alignment puts the stack's lower edge at the container's bottom, less the
            // bottom inset.
            y = d.height - pd.height + insets.top;
        }
        for (int i = 0; i < n; i++)
        {
            Component comp = parent.getComponent(i);

            if (comp.isVisible())
            {
                x = insets.left;

                Dimension c = comp.getPreferredSize();

                if (this.horizontalAlign == Position.FILL)
                {
                    // FILL stretches the width to the space between the insets and keeps x at the
                    // left inset.
                    c.width = d.width - x - insets.right;
                }
                if (this.horizontalAlign == Position.CENTER)
                {
                    // Centring uses the full container width and ignores the insets.
                    x = d.width / 2 - c.width / 2;
                }
                else if (this.horizontalAlign == Position.RIGHT)
                {
                    x = d.width - c.width - insets.right;
                }
                comp.setBounds(x, y, c.width, c.height);
                y += c.height + this.gap;
            }
        }
    }



}
