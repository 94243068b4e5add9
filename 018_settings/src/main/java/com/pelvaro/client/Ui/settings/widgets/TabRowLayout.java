/*
 * Lays out tab headers in one or more rows whose width is bounded by a target component. When all
 * tabs fit, they share one row; otherwise partition chooses row breaks with a branch-and-bound
 * search. computeSize both reports the resulting size and, when called from layoutContainer, sets
 * each tab's bounds. Rows are placed bottom-up starting with the selected tab's row, and the
 * selected tab is raised by gap pixels. Sizing and placement run under the parent's tree lock.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

final class TabRowLayout
implements LayoutManager {
    /**
     * Only its preferred or minimum width is read, to cap each row.
     */
    private Component target;
    /**
     * Added on each side of every tab, subtracted from the pane width, and used to raise the
     * selected tab.
     */
    static int gap = 2;
    private static final boolean debug = false;
    private static final String logPrefix = "TabRowLayout> ";

    public TabRowLayout(Component target) {
        this.target = target;
    }

    /**
     * Nothing is recorded here, because children are read from the parent on every call.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * existing selects the placement pass and compact picks minimum over preferred sizes; the
     * returned size does not depend on existing.
     */
    private Dimension computeSize(Container parent, boolean existing, boolean compact) {
        Object object = parent.getTreeLock();
        synchronized (object) {
            TabItem selected = null;
            if (parent instanceof DirectoryPicker) {
                selected = ((DirectoryPicker)parent).getSelectedTab();
            }
            Insets insets = parent.getInsets();
            Dimension size = parent.getSize();
            Dimension paneSize = compact ? this.target.getMinimumSize() : this.target.getPreferredSize();
            int paneWidth = paneSize.width - insets.left - insets.right - 2 * gap;
            int selectedIndex = 0;
            Component[] components = parent.getComponents();
            int nTabs = components.length;
            int tabHeight = 0;
            int[] tabWidths = new int[nTabs];
            int minNeeded = 0;
            for (int i = 0; i < nTabs; ++i) {
                Component tab = components[i];
                if (tab == selected) {
                    selectedIndex = i;
                }
                // A hidden tab keeps width 0 but still holds its index, so the row bounds stay
                // aligned with the child array.
                if (!tab.isVisible()) continue;
                Dimension tabSize = compact ? tab.getMinimumSize() : tab.getPreferredSize();
                tabHeight = Math.max(tabHeight, tabSize.height);
                // E.g. a tab with a preferred width of 40 counts as 44 with gap 2.
                tabWidths[i] = tabSize.width + 2 * gap;
                minNeeded += tabWidths[i];
            }
            int nRows = 1;
            int selectedRow = 0;
            int[] bounds = new int[]{0, nTabs};
            Dimension structuredSize = null;
            // E.g. tabs of 44, 54 and 64 need 162; with paneWidth 120 they split into rows {44,
            // 54} and {64}, giving nRows 2 and width 98.
            if (minNeeded > paneWidth) {
                bounds = TabRowLayout.partition(tabWidths, paneWidth);
                int maxWidth = 0;
                nRows = 0;
                // bounds lists each row's start index and then nTabs; the scan stops at the first
                // entry that reaches nTabs.
                while (bounds[nRows] >= 0 && bounds[nRows] < tabWidths.length) {
                    int sum = 0;
                    for (int j = bounds[nRows]; j < bounds[nRows + 1]; ++j) {
                        sum += tabWidths[j];
                    }
                    maxWidth = Math.max(maxWidth, sum);
                    if (bounds[nRows] <= selectedIndex && selectedIndex < bounds[nRows + 1]) {
                        selectedRow = nRows;
                    }
                    ++nRows;
                }
                structuredSize = new Dimension(maxWidth, nRows * (tabHeight + 2 * gap));
            } else {
                structuredSize = new Dimension(minNeeded, tabHeight + 2 * gap);
            }
            Dimension minSize = new Dimension(structuredSize.width + insets.left + insets.right + 2 * gap, structuredSize.height + insets.top + insets.bottom);
            if (existing) {
                Dimension available = new Dimension(size.width - insets.left - insets.right - 2 * gap, size.height - insets.top - insets.bottom);
                // When the panel is shorter than the rows need, every row is squeezed equally.
                if (structuredSize.height > available.height) {
                    tabHeight = available.height / nRows;
                }
                // Rows are laid out bottom-up, starting with the row holding the selected tab.
                for (int row = 0; row < nRows; ++row) {
                    int workingRow = (selectedRow + row) % nRows;
                    int top = size.height - (row + 1) * tabHeight - insets.bottom;
                    int left = bounds[workingRow];
                    int tabsInRow = bounds[workingRow + 1] - left;
                    int reqWidth = 0;
                    for (int i2 = 0; i2 < tabsInRow; ++i2) {
                        reqWidth += tabWidths[left + i2];
                    }
                    // Spare or missing width is shared equally by the row's tabs; a single row
                    // keeps natural widths when there is room but still shrinks when short.
                    int padding = available.width - reqWidth;
                    if (nRows == 1 && padding > 0) {
                        padding = 0;
                    }
                    int x = insets.left + gap;
                    for (int i3 = 0; i3 < tabsInRow; ++i3) {
                        Component tab = components[left + i3];
                        // The selected tab sits gap pixels higher than the rest of its row.
                        int y = left + i3 == selectedIndex ? top - gap : top;
                        // With several rows, the last tab stretches to the row's right end. E.g.
                        // available 200 and tabs 44 and 54 give padding 102, so the first width is
                        // 44+51=95.
                        int width = i3 == tabsInRow - 1 && nRows != 1 ? available.width - x + gap : tabWidths[left + i3] + padding / tabsInRow;
                        tab.setBounds(x + gap, y, width - 2 * gap, tabHeight - 2 * gap);
                        x += width;
                    }
                }
            }
            return minSize;
        }
    }

    /**
     * Returns row start indices followed by size.length, and later entries stay unset; sizes 44,
     * 54, 64 with target 120 give 0, 2, 3.
     */
    private static int[] partition(int[] size, int targetArea) {
        int[] divisions = new int[size.length + 1];
        divisions[0] = 0;
        TabRowLayout.searchPartition(size, targetArea, divisions, 0, Integer.MAX_VALUE);
        return divisions;
    }

    // Picks row breaks that minimise the summed squared shortfall of each row against the target width.
    private static int searchPartition(int[] size, int targetArea, int[] divisions, int index, int bestSum) {
        // A row starting at or past the last tab closes the list.
        if (index >= divisions.length || divisions[index] >= size.length) {
            divisions[index] = size.length;
            return Integer.MAX_VALUE;
        }
        // A tab wider than the target gets a row to itself and adds no cost here.
        if (size[divisions[index]] > targetArea) {
            divisions[index + 1] = divisions[index] + 1;
            return TabRowLayout.searchPartition(size, targetArea, divisions, index + 1, bestSum);
        }
        int extra = 0;
        int startAt = divisions[index];
        int sum = 0;
        // Takes tabs greedily until the row reaches the target or the tabs run out; e.g. 44, 54,
        // 64 against 120 take all three, so extra is 162.
        while (extra < targetArea && startAt + sum < size.length) {
            extra += size[startAt + sum];
            ++sum;
        }
        // The remaining tabs fit under the target and form the last row, costed by its squared
        // shortfall; e.g. 64 against 120 costs 3136.
        if (extra < targetArea) {
            divisions[index + 1] = size.length;
            return (targetArea - extra) * (targetArea - extra);
        }
        int bestCost = bestSum;
        int[] bestDivisions = divisions;
        // Tries rows one tab shorter each time, first dropping only the tab that crossed the
        // target; e.g. dropping 64 leaves 98, which costs 484.
        while (--sum > 0) {
            extra -= size[startAt + sum];
            int area = (targetArea - extra) * (targetArea - extra);
            // Shorter rows only raise this row's cost, so the loop stops once it exceeds the best
            // total; e.g. a row of 44 alone costs 5776, above 3620.
            if (area > bestCost) break;
            divisions[index + 1] = divisions[index] + sum;
            // The remaining budget is passed down so that deeper rows can stop early too.
            int restCost = TabRowLayout.searchPartition(size, targetArea, divisions, index + 1, bestCost - area);
            int totalCost = area + restCost;
            if (totalCost >= bestCost) continue;
            bestCost = totalCost;
            // Cloned because later recursive calls overwrite the shared array.
            bestDivisions = (int[])divisions.clone();
        }
        // Copies the best split back into the caller's array.
        System.arraycopy(bestDivisions, 0, divisions, 0, bestDivisions.length);
        return bestCost;
    }

    /**
     * All three entry points share computeSize; only layoutContainer sets bounds, and it ignores
     * the returned size.
     */
    public Dimension preferredLayoutSize(Container parent) {
        return this.computeSize(parent, false, false);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return this.computeSize(parent, false, true);
    }

    public void layoutContainer(Container parent) {
        this.computeSize(parent, true, false);
    }
}
