/*
 * Arranges visible children in rows like FlowLayout, starting a new row when the next child would
 * exceed the inner width, and aligns each row by the FlowLayout alignment. Uniform children all
 * get one cell size: the widest uniform preferred width and the tallest preferred height, each
 * raised to the minimum cell size. Until addUniformComponent is called every child counts as
 * uniform; afterwards only the registered ones do, and the rest keep their preferred size. The
 * size methods report a single-row estimate.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Hashtable;

public class WrapFlowLayout
    extends FlowLayout
{
    /**
     * Used as a set of registered components; null means that all children are uniform.
     */
    private Hashtable uniformComponents = null;
    private int minCellWidth = 0;
    private int minCellHeight = 0;


    public WrapFlowLayout()
    {
        this(FlowLayout.CENTER, 5, 5);
    }

    public WrapFlowLayout(int align)
    {
        this(align, 5, 5);
    }

    public WrapFlowLayout(int align, int hgap, int vgap)
    {
        super(align, hgap, vgap);
    }

    public WrapFlowLayout(int align, int hgap, int vgap, int minCellWidth, int minCellHeight)
    {
        super(align, hgap, vgap);
        this.minCellWidth = minCellWidth;
        this.minCellHeight = minCellHeight;
    }

    /**
     * Synchronized for the lazy table creation; adding the same component twice has no further
     * effect.
     */
    public synchronized void addUniformComponent(Component c)
    {
        if (uniformComponents == null)
        {
            uniformComponents = new Hashtable(10);
        }
        uniformComponents.put(c, c);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return computeLayoutSize(target, true);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return computeLayoutSize(target, false);
    }

    private Dimension computeLayoutSize(Container target, boolean preferred)
    {
        Dimension dim = new Dimension(0, 0);
        int nonUniformWidth = 0;
        int nUniformComponents = 0;
        int ncomponents = target.getComponentCount();

        for (int i = 0; i < ncomponents; i++)
        {
            Component m = target.getComponent(i);

            if (m.isVisible())
            {
                Dimension d = preferred ? m.getPreferredSize()
                    : m.getMinimumSize();

                d.width = Math.max(minCellWidth, d.width);
                d.height = Math.max(minCellHeight, d.height);

                dim.height = Math.max(dim.height, d.height);
                // Uniform widths take the maximum, which is later multiplied by their count; other
                // widths add up.
                if (uniformComponents == null
                    || uniformComponents.containsKey(m))
                {
                    dim.width = Math.max(dim.width, d.width);
                    // get the dimension of the widest uniform component
                    nUniformComponents++;
                }
                else
                {
                    nonUniformWidth += d.width;
                }
            }
        }

        // Example: three uniform children of widths 60, 80 and 70, with hgap 5 and no insets, give
        // 3 × 80 + 5 × 2 = 250, and the outer gaps below add 2 × 5 for 260.
        Dimension d = new Dimension(dim.width * nUniformComponents
            + nonUniformWidth + getHgap() * (ncomponents - 1), dim.height);
        Insets insets = target.getInsets();

        d.width += insets.left + insets.right + getHgap() * 2;
        d.height += insets.top + insets.bottom + getVgap() * 2;

        return d;
    }

    // Places the components of one row, shifting them by the slack according
    // to the alignment.
    private void layoutRow(Container target,
                           int xstart,
                           int y,
                           int slack,
                           int height,
                           int start,
                           int end)
    {
        int x = xstart;

        int align = getAlignment();

        // CENTER adds half the slack, so 35 gives 17; RIGHT adds all of it; other alignments keep
        // x at the start.
        switch (align)
        {
            case FlowLayout.CENTER:
                x += slack / 2;
                break;

            case FlowLayout.RIGHT:
                x += slack;
                break;

            default:
                break;
        }

        for (int i = start; i < end; i++)
        {
            Component m = target.getComponent(i);

            if (m.isVisible())
            {
                Dimension d = m.getSize();

                // Children shorter than the row are centred vertically within it.
                m.setLocation(x, y + (height - d.height) / 2);
                x += getHgap() + d.width;
            }
        }
    }


    public void layoutContainer(Container target)
    {
        Insets insets = target.getInsets();
        // Inner width left for rows after the insets and one hgap on each side.
        int maxwidth = target.getSize().width
            - (insets.left + insets.right + getHgap() * 2);
        int nmembers = target.getComponentCount();
        int rowWidth = 0;
        int y = insets.top + getVgap();
        int rowHeight = 0;
        int start = 0;
        Dimension d = new Dimension(0, 0);

        // The first pass fixes the shared cell: its height is the tallest visible child of any
        // kind, and its width is the widest uniform child.
        for (int i = 0; i < nmembers; i++)
        {
            Component m = target.getComponent(i);

            if (m.isVisible())
            {
                Dimension temp = m.getPreferredSize();

                d.height = Math
                    .max(Math.max(d.height, temp.height), minCellHeight);
                if (uniformComponents == null
                    || uniformComponents.containsKey(m))
                {
                    // get the dimension of the widest uniform component
                    d.width = Math.max(Math.max(d.width, temp.width),
                        minCellWidth);
                }
            }
        }

        for (int i = 0; i < nmembers; i++)
        {
            Component m = target.getComponent(i);

            if (m.isVisible())
            {
                int compwidth;

                if (uniformComponents == null
                    || uniformComponents.containsKey(m))
                {
                    // Sizes are set here, before layoutRow reads them with getSize to place each
                    // row.
                    m.setSize(d.width, d.height);
                    compwidth = d.width;
                }
                else
                {
                    Dimension pref = m.getPreferredSize();

                    m.setSize(pref.width, pref.height);
                    compwidth = pref.width;
                }

                // The rowWidth check gives a child wider than the row a row of its own. Example
                // with inner width 200, cells 80 wide and hgap 5: the row holds 80, then 165, and
                // the third cell gives 245 > 200, so that row is placed with 35 slack and the
                // third cell starts a new row.
                if ((rowWidth != 0) && ((rowWidth + compwidth) > maxwidth))
                {
                    layoutRow(target, insets.left + getHgap(), y, maxwidth
                        - rowWidth, rowHeight, start, i);
                    rowWidth = compwidth;
                    y += getVgap() + rowHeight;
                    // Every row uses the shared cell height, since that is the tallest of all
                    // visible children.
                    rowHeight = d.height;
                    start = i;
                }
                else
                {
                    if (rowWidth > 0)
                    {
                        rowWidth += getHgap();
                    }
                    rowWidth += compwidth;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
        }

        // Places the final row, which the loop never flushes.
        layoutRow(target, insets.left + getHgap(), y, maxwidth - rowWidth,
            rowHeight, start, nmembers);
    }
}
