package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * <code>BorderStyle</code> manages the layout of tabs in a tab strip.
 */
final class BorderStyle implements LayoutManager
{
    /**
     * The component whose minimum or preferred width limits each tab row.
     */
    private Component target;

    // Gap around each tab.
    static int GAP = TabbedPanel.BORDER_WIDTH;

    private final static boolean DEBUG = false;

    private final static String LOG_PREFIX = "TabRowLayout> ";


    /**
     * Construct a tab layout manager.
     * 
     * @param target
     *            The component whose width limits the tab rows.
     */
    public BorderStyle(Component target)
    {
        super();
        this.target = target;
    }


    public void addLayoutComponent(String name, Component c)
    {
    }


    public void removeLayoutComponent(Component c)
    {
    }


    //
    // Bounds computation
    //

    /** Computes the various layout size-related properties. */
    private Dimension computeLayoutSize(
        Container parent,
        boolean layout,
        boolean minimum)
    {
        synchronized (parent.getTreeLock())
        {
            ClickableLabelPanel selected = null;
            if (parent instanceof TabStrip)
            {
                selected = ((TabStrip)parent).getSelectedTab();
            }

            // Determine overall maximum width
            Insets pin = parent.getInsets();
            Dimension s = parent.getSize();
            // Rows are bounded by the target's width, not the strip's own width, so tabs wrap to
            // the content's width.
            Dimension d = minimum ? target.getMinimumSize() : target.getPreferredSize();
            // Example: a target 400 wide with zero insets and GAP 2 gives maxWidth 396.
            int maxWidth = d.width - pin.left - pin.right - GAP * 2;

            Component[] cs = parent.getComponents();
            int[] widths = new int[cs.length];
            // If no tab is selected, the first one is treated as selected.
            int selectedIndex = 0;

            // Get total minimum width needed to fit the components,
            // assuming nothing wrapped; track maximum height as well,
            // since it will be the height of all rows.
            int totalWidth = 0;
            int maxHeight = 0;
            for (int i = 0; i < cs.length; i++)
            {
                Component c = cs[i];

                if (c == selected)
                {
                    selectedIndex = i;
                }

                // Invisible tabs keep width 0 but still count as slots in breaks.
                if (c.isVisible())
                {
                    // Accumulate maximum component height
                    d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                    maxHeight = Math.max(maxHeight, d.height);

                    // Accumulate total width with gap
                    widths[i] = d.width + GAP * 2;
                    totalWidth += widths[i];
                }
            }

            // Row containing the selected tab
            int startRow = 0;

            // Default: a single row holding all tabs
            int[] breaks = { 0, widths.length };
            int rows = 1;

            // If all in one line
            if (totalWidth <= maxWidth)
            {
                d = new Dimension(totalWidth, maxHeight + GAP * 2);
            }

            // If wrapped
            else
            {
                // Break into lines as needed
                breaks = computeBreaks(widths, maxWidth);

                int maxRowWidth = 0;

                // Determine actual height from number of rows,
                // determining actual total width of parent from the
                // width of the widest row.
                rows = 0;
                // The row list ends at the first break that is negative or at least widths.length.
                while (breaks[rows] >= 0 && breaks[rows] < widths.length)
                {
                    int rowWidth = 0;
                    for (int i = breaks[rows]; i < breaks[rows + 1]; i++)
                        rowWidth += widths[i];
                    maxRowWidth = Math.max(maxRowWidth, rowWidth);

                    // Determine the row on which the selected tab starts
                    if (breaks[rows] <= selectedIndex && selectedIndex < breaks[rows + 1])
                        startRow = rows;

                    rows++;
                }

                d = new Dimension(maxRowWidth, rows * (maxHeight + GAP * 2));
            }

            // Add in insets.
            Dimension total = new Dimension(
                d.width + pin.left + pin.right + GAP * 2,
                d.height + pin.top + pin.bottom);

            // If just being queried about size, return
            if (!layout)
                return total;

            //
            // Laying out the container
            //

            Dimension avail = new Dimension(s.width - pin.left - pin.right - GAP * 2, s.height - pin.top
                - pin.bottom);

            // If the rows don't fit, shrink them
            if (d.height > avail.height)
                maxHeight = avail.height / rows;

            // For each row
            for (int row = 0; row < rows; row++)
            {
                //
                // Layout the row.
                //

                // Rotate rows so the row holding the selected tab is laid
                // out first, at the bottom.
                int r = (startRow + row) % rows;

                // Rows are placed from the bottom up. The row holding the selected tab comes
                // first, so it sits against the content.
                int y = s.height - (row + 1) * maxHeight - pin.bottom;
                int start = breaks[r];
                int wid = breaks[r + 1] - start;
                int rowWidth = 0;

                for (int i = 0; i < wid; i++)
                    rowWidth += widths[start + i];

                // In wrapped rows, the spare width is shared out evenly among the row's tabs.
                int extraForRow = avail.width - rowWidth;

                // Extra space in a single row is left unused
                if (rows == 1 && extraForRow > 0)
                    extraForRow = 0;

                int x = pin.left + GAP;

                for (int i = 0; i < wid; i++)
                {
                    Component c = cs[start + i];
                    // The selected tab is raised by GAP so it stands out from its row.
                    int yRow = start + i == selectedIndex ? y - GAP : y;

                    int xWidth = widths[start + i] + extraForRow / wid;
                    if (i == wid - 1 && rows != 1)
                    {
                        // The last tab of a wrapped row stretches to the right edge, absorbing the
                        // remainder of the integer division.
                        xWidth = avail.width - x + GAP;
                    }

                    // Bounds are inset by GAP on each side, so the visible tab is xWidth - 2*GAP
                    // wide.
                    c.setBounds(x + GAP, yRow, xWidth - GAP * 2, maxHeight - GAP * 2);
                    x += xWidth;
                }
            }

            return total;
        }
    }


    /**
     * breaks[k] is the first index of row k, and each row ends at the next entry. The list ends
     * with widths.length.
     */
    private static int[] computeBreaks(int[] widths, int maxWidth)
    {
        int[] breaks = new int[widths.length + 1];
        breaks[0] = 0;

        // The search starts with no cost limit.
        searchBreaks(widths, maxWidth, breaks, 0, Integer.MAX_VALUE);
        return breaks;
    }

    
    /**
     * Cost is the sum over rows of the squared unused width. Example: maxWidth 100 with a row
     * using 90 costs 100. Branches whose cost reaches minCost are cut short.
     */
    private static int searchBreaks(
        int[] widths,
        int maxWidth,
        int[] breaks,
        int level,
        int minCost)
    {
        // Compute the size of the row at this level of breaks[]. If this
        // row requires the next row, recurse. If not, try each possible
        // break for the next row and recursively compute a new cost
        // estimate, keeping the lowest.

        if (level < breaks.length && breaks[level] < widths.length)
        {
            // A single component too wide for a row gets a row of its own
            if (widths[breaks[level]] > maxWidth)
            {
                // A tab wider than a row gets a row of its own and adds no cost.
                breaks[level + 1] = breaks[level] + 1;
                return searchBreaks(widths, maxWidth, breaks, level + 1, minCost);
            }

            // Accumulate maximum number of components that will fit
            int w = 0;
            int firstCol = breaks[level];
            int colspanMax = 0;
            // Greedy fill. The last tab added may push w past maxWidth.
            while (w < maxWidth && firstCol + colspanMax < widths.length)
            {
                w += widths[firstCol + colspanMax];
                colspanMax++;
            }

            // If the remaining components overflow this row, search for
            // the cheapest break
            if (w >= maxWidth)
            {
                int[] bestBreaks = breaks;
                int bestCost = minCost;
                int colspan = colspanMax;

                // Each pass drops one more tab from the end of this row, trying shorter rows.
                while (--colspan > 0)
                {
                    w -= widths[firstCol + colspan];
                    final int cost = (maxWidth - w) * (maxWidth - w);
                    // Cost only grows as tabs are dropped, so the search stops once this row alone
                    // costs more than the best found.
                    if (cost > bestCost)
                        break;

                    // Compute next level estimate
                    breaks[level + 1] = breaks[level] + colspan;
                    int nextCost =
                        cost
                            + searchBreaks(widths, maxWidth, breaks, level + 1, bestCost - cost);

                    // Keep track of new lowest cost estimate
                    if (nextCost < bestCost)
                    {
                        bestCost = nextCost;
                        // The result is snapshotted because later passes overwrite breaks in
                        // place.
                        bestBreaks = breaks.clone();
                    }
                }

                // Keep new minimum by assigning to old array.
                System.arraycopy(bestBreaks, 0, breaks, 0, bestBreaks.length);
                return bestCost;
            }

            // If all components fit
            breaks[level + 1] = widths.length;
            // All remaining tabs fit on this last row, whose unused width is still counted.
            return (maxWidth - w) * (maxWidth - w);
        }

        // This model of breaks calls for more breaks than we have
        // components, which is not a good estimate.
        breaks[level] = widths.length;
        return Integer.MAX_VALUE;
    }


    public Dimension preferredLayoutSize(Container parent)
    {
        return computeLayoutSize(parent, false, false);
    }


    public Dimension minimumLayoutSize(Container parent)
    {
        return computeLayoutSize(parent, false, true);
    }


    public void layoutContainer(Container parent)
    {
        // Layout and size queries share one computation, so they always agree.
        computeLayoutSize(parent, true, false);
    }
}
