/*
 * Lays out a grid whose first row of components is a header. Body rows share one height, the
 * header row gets its own height that is never below it, and each column is as wide as its widest
 * visible child. A separate header container can be registered with setHeaderContainer; laying out
 * the body then also places that container's children with the same column widths, so header and
 * body columns line up. Because columnWidths, rowHeight and headerHeight carry over between calls,
 * the size pass has to run before placement.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.widgets.Anchor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ScrollPane;

public class HeaderGridLayout extends OrientedGridLayout 
{
    /**
     * Set through setHeaderContainer; while null, layoutContainer handles only the container it is
     * given.
     */
    private Container headerContainer;
    private int headerHeight;

    public HeaderGridLayout()
    {
        super();
    }

    public HeaderGridLayout(final int gap)
    {
        super(gap);
    }

    public HeaderGridLayout(final Anchor horizontalAlign, final Anchor verticalAlign)
    {
        super(horizontalAlign, verticalAlign); 
    }

    public HeaderGridLayout(final Anchor horizontalAlign, final Anchor verticalAlign, final int gap, final int columns)
    {
        super(horizontalAlign, verticalAlign, gap, columns);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        final Insets insets = parent.getInsets();
        final int count = parent.getComponentCount();
        
        // When this layout sizes the registered header container, the widths from the previous
        // body pass are kept, so each column grows to fit both header and body cells.
        if (parent != headerContainer)
            for (int i = 0; i < columnWidths.length; i++) 
                columnWidths[i] = 0;

        return preferredSizeInternal(parent, insets, count);
    }

    protected Dimension preferredSizeInternal(final Container parent, final Insets insets, final int count)
    {
        final Dimension dim = new Dimension(0, 0);
        
        rowHeight = 0;
        // Starting at index columns skips the header cells, so rowHeight covers body cells only.
        // For example, 9 children in 3 columns with body rows 20 high and a header 24 high give 20
        // * 3 + 24 = 84, plus insets.
        for (int i = columns; i < count; i++)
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

        dim.height = rowHeight;
        dim.height *= Math.round(((float) count) / ((float) columns));

        headerHeight = 0;

        for (int i = 0; i < columns; i++)
        {
            int col = i % columns;
            Component child = parent.getComponent(i);
            if (child.isVisible())
            {
                Dimension d = child.getPreferredSize();
                columnWidths[col] = Math.max(d.width, columnWidths[col]);
                // Header height is taken against rowHeight and the previous header height, so it
                // is never below the body row height.
                headerHeight = Math.max(Math.max(d.height, rowHeight), headerHeight);
            }
        }

        dim.height += headerHeight;

        dim.width = 0;
        for (int i = 0; i < columns; i++)
            dim.width += columnWidths[i] + gap;

        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;

        return dim;
    }

    protected Dimension minimumSizeInternal(final Container parent, final Insets insets, final int count)
    {
        // For the header container, the widths and rowHeight from the latest pass are reused
        // instead of measuring minimum sizes.
        if (headerContainer == parent)
        {
            int w = 0;
            for (int i = 0; i < columnWidths.length; i++)
                w += columnWidths[i] + gap;

            int h = rowHeight;
            h *= Math.round(((float) count) / ((float) columns));

            return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
        }
        else
        {
            return super.minimumSizeInternal(parent, insets, count);
        }
    }

    public void layoutContainer(Container parent)
    {
        Dimension layoutSize = preferredLayoutSize(parent);
        Dimension size = parent.getSize();

        if (headerContainer != null && headerContainer != parent)
        {
            Insets insets = parent.getInsets();
            // If the header container uses this layout, its getPreferredSize call reruns the size
            // pass and overwrites rowHeight, so the body value is saved and restored before the
            // body is placed.
            int bodyRowHeight = rowHeight;
            layoutInternal(headerContainer, insets, insets.top, 0, headerContainer.getComponentCount(), 
                           headerContainer.getPreferredSize(), headerContainer.getSize());
            rowHeight = bodyRowHeight;
        }
        
        Insets insets = parent.getInsets();
        layoutInternal(parent, insets, insets.top, 0, parent.getComponentCount(), layoutSize, size);
    }
    
    protected void layoutInternal(final Container parent, final Insets insets, int top,
                                  int left, int count, Dimension layoutSize, Dimension size)
    {
        yPos = top;
        if (parent instanceof ScrollPane)
            size = ((ScrollPane) parent).getViewportSize();
        // This is the integer ceiling of count / columns: 7 children in 3 columns give 3 rows, the
        // first of which is the header.
        int rc = (count + columns - 1) / columns;

        if (verticalAlign == Anchor.CENTER)
            yPos += size.height / 2 - layoutSize.height / 2;
        else if (verticalAlign == Anchor.BOTTOM)
            yPos = size.height - layoutSize.height + insets.top;

        if (horizontalAlign == Anchor.CENTER)
            left = size.width / 2 - layoutSize.width / 2;
        else if (horizontalAlign == Anchor.RIGHT)
            left = size.width - layoutSize.width - insets.right;

        // The first row is the header and uses its own height
        xPos = left;
        // Assumes at least columns children; with fewer, getComponent throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columns; i++)
        {
            Component child = parent.getComponent(i);
            cellWidth = columnWidths[i];
            child.setBounds(xPos, yPos, cellWidth, headerHeight);
            xPos += cellWidth + gap;
        }
        yPos += headerHeight;

        // Body rows start at j = 1 and stop at the child count, so the last row may be partial.
        for (int j = 1; j < rc; j++)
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
    
    public void setHeaderContainer(Container header)
    {
        headerContainer = header;
    }
}
