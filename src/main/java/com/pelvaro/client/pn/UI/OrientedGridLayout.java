/*
 * Places a container's children in a grid with a fixed number of columns, filled row by row, so
 * child i goes to column i % columns. Each column is as wide as its widest visible child and every
 * row is as tall as the tallest visible child. The whole grid is then shifted inside the container
 * by the horizontal and vertical anchors. The size pass stores columnWidths and rowHeight in
 * fields, and layoutContainer places children with whatever those fields hold, so a size pass must
 * run first.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.widgets.Anchor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.ScrollPane;

public class OrientedGridLayout implements LayoutManager
{
    private static int defaultGap = 5;
    private static int defaultColumns = 3;

    protected int gap;
    protected int columns;
    protected Anchor horizontalAlign;
    protected Anchor verticalAlign;

    /**
     * Filled by the size passes and read by layoutInternal; they are shared with subclasses, which
     * may reuse them across containers.
     */
    protected int[] columnWidths;
    protected int rowHeight;
    /**
     * Scratch cursor and cell width for the placement in progress, kept as fields so subclasses
     * can reach them.
     */
    protected int xPos;
    protected int cellWidth;
    protected int yPos;

    public OrientedGridLayout()
    {
        this(Anchor.CENTER, Anchor.CENTER, defaultGap, defaultColumns);
    }

    public OrientedGridLayout(final int gap)
    {
        this(Anchor.CENTER, Anchor.CENTER, gap, defaultColumns);
    }

    public OrientedGridLayout(final Anchor horizontalAlign, final Anchor verticalAlign)
    {
        this(horizontalAlign, verticalAlign, defaultGap, defaultColumns);
    }

    public OrientedGridLayout(final Anchor horizontalAlign, final Anchor verticalAlign, final int gap, final int columns)
    {
        // A columns value of 0 passes this check, but any later size pass with children then
        // throws ArithmeticException from i % columns.
        if (gap < 0 || columns < 0 ||
            !(horizontalAlign == Anchor.LEFT || horizontalAlign == Anchor.CENTER || horizontalAlign == Anchor.RIGHT) ||
            !(verticalAlign == Anchor.TOP || verticalAlign == Anchor.CENTER || verticalAlign == Anchor.BOTTOM))
            throw new IllegalArgumentException("bad gap, columns or orientation");

        this.gap = gap;
        this.columns = columns;
        this.verticalAlign = verticalAlign;
        this.horizontalAlign = horizontalAlign;
        // The array length is fixed here, so columns must not change after construction.
        columnWidths = new int[columns];
    }

    /**
     * Children are read from the container on every pass, so nothing needs tracking on add or
     * remove.
     */
    public void addLayoutComponent(final String name, final Component comp)
    {
    }

    public void removeLayoutComponent(final Component comp)
    {
    }

    public Dimension preferredLayoutSize(final Container parent)
    {
        final Insets insets = parent.getInsets();
        final int count = parent.getComponentCount();

        for (int i = 0; i < columnWidths.length; i++)
            columnWidths[i] = 0;

        return preferredSizeInternal(parent, insets, count);
    }

    protected Dimension preferredSizeInternal(final Container parent, final Insets insets, final int count)
    {
        final Dimension dim = new Dimension(0, 0);

        rowHeight = 0;

        // Invisible children still hold their slot: they are skipped when measuring but keep their
        // index, and layoutInternal still gives them bounds.
        for (int i = 0; i < count; i++)
        {
            int col = i % columns;
            Component child = parent.getComponent(i);
            if (child.isVisible())
            {
                Dimension d = child.getPreferredSize();
                columnWidths[col] = Math.max(d.width, columnWidths[col]);
                rowHeight = Math.max(d.height, rowHeight);
            }
        }

        // One gap is added after every column, the last included: widths 40, 60 and 50 with gap 5
        // give 165, plus insets.
        dim.width = 0;
        for (int i = 0; i < columns; i++)
            dim.width += columnWidths[i] + gap;

        dim.height = rowHeight;
        // Row count is ceiled: 4 children in 3 columns gives 2 rows, so a partial last
        // row is counted.
        dim.height *= (int) Math.ceil(((float) count) / ((float) columns));

        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;

        return dim;
    }

    public Dimension minimumLayoutSize(final Container parent)
    {
        final Insets insets = parent.getInsets();
        final int count = parent.getComponentCount();

        return minimumSizeInternal(parent, insets, count);
    }

    protected Dimension minimumSizeInternal(final Container parent, final Insets insets, final int count)
    {
        final Dimension dim = new Dimension(0, 0);

        // This pass resets columnWidths and rowHeight, so calling it between the preferred-size
        // pass and layoutContainer changes the values that placement uses.
        rowHeight = 0;

        for (int i = 0; i < columnWidths.length; i++)
            columnWidths[i] = 0;

        for (int i = 0; i < count; i++)
        {
            int col = i % columns;
            Component child = parent.getComponent(i);
            if (child.isVisible())
            {
                Dimension d = child.getMinimumSize();
                columnWidths[col] = Math.min(d.width, columnWidths[col]);
                rowHeight = Math.min(d.height, rowHeight);
            }
        }

        dim.width = 0;
        for (int i = 0; i < columns; i++)
            dim.width += columnWidths[i] + gap;

        dim.height = rowHeight;
        // Rounding is used here, so 4 children in 3 columns count as one row.
        dim.height *= Math.round(((float) count) / ((float) columns));

        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;

        return dim;
    }

    public void layoutContainer(final Container parent)
    {
        final Insets insets = parent.getInsets();
        // parent.getPreferredSize() runs the size pass when the container has no cached size, and
        // that pass fills the fields read during placement.
        layoutInternal(parent, insets, insets.top, 0, parent.getComponentCount(), parent.getPreferredSize(), parent.getSize());
    }

    protected void layoutInternal(final Container parent, final Insets insets, int top,
                                  int left, int count, Dimension layoutSize, Dimension size)
    {
        yPos = top;
        // Inside a ScrollPane the grid is aligned within the visible viewport, not the full pane
        // size.
        if (parent instanceof ScrollPane)
            size = ((ScrollPane) parent).getViewportSize();
        // Same ceiled row count as the size pass; with 5 children in 3 columns rc is 2 and
        // the partial last row stops at the child count.
        int rc = (int) Math.ceil(((float) count) / ((float) columns));

        // Centering example: a 400-wide container and a 165-wide grid give left = 200 - 82 = 118.
        // LEFT keeps the left value passed in.
        if (verticalAlign == Anchor.CENTER)
            yPos += size.height / 2 - layoutSize.height / 2;
        else if (verticalAlign == Anchor.BOTTOM)
            yPos = size.height - layoutSize.height + insets.top;

        if (horizontalAlign == Anchor.CENTER)
            left = size.width / 2 - layoutSize.width / 2;
        else if (horizontalAlign == Anchor.RIGHT)
            left = size.width - layoutSize.width - insets.right;

        for (int j = 0; j < rc; j++)
        {
            xPos = left;
            for (int i = 0; i < columns && j * columns + i < count; i++)
            {
                Component child = parent.getComponent(j * columns + i);
                cellWidth = columnWidths[i];
                child.setBounds(xPos, yPos, cellWidth, rowHeight);
                xPos += cellWidth + gap;
            }
            yPos += rowHeight;
        }
    }

    public int getColumns()
    {
        return columns;
    }
}
