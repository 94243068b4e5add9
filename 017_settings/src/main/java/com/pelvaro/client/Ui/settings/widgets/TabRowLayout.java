package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A layout class that handles the scenario where several labels are to be
 * displayed in one or more rows.  The labels are split into rows according to
 * their widths.
 */
final class TabRowLayout implements LayoutManager {
	
	//============================================================= State
	private Component target;
	
	static int PADDING = 2;
	
	private static final boolean DEBUG = false;
	
	private static final String LOG_PREFIX = "TabRowLayout> ";
	
	//========================================================== Behaviour
	/**
	 * Create a layout whose rows are bounded by the width of the given
	 * component.
	 * 
	 * @param host The component whose size limits the width of a row.
	 */
	public TabRowLayout(Component host) {
		target = host;
	}

	//===================================================== LayoutManager
	public void addLayoutComponent(String hint, Component added) {}
	public void removeLayoutComponent(Component removed) {}
	
	private Dimension computeSize(
			Container effective, boolean shouldLayout, boolean forMinimum) {
		synchronized (effective.getTreeLock()) {
			
			ClickableLabel selectedTab = null;
			// The selected tab is known only when laying out a TabRow; otherwise index 0 is
			// treated as selected.
			if (effective instanceof TabRow) {
				selectedTab = ((TabRow) effective).getSelectedTab();
			}
			
			// Figure out what the perfect container size should be.
			final Insets insets = effective.getInsets();
			final Dimension currentSize = effective.getSize();
			final Dimension targetSize =
				forMinimum ? target.getMinimumSize() : target.getPreferredSize();
			// Rows are limited by the width of the card stack, not by the width of the container
			// being laid out.
			final int maxAvailableWidth = targetSize.width
					- insets.left - insets.right - PADDING * 2;
			final Component[] components = effective.getComponents();
			final int[] widths = new int[components.length];
			
			int selectedIndex = 0;
			int actualWidth = 0;
			int height = 0;
			for (int i = 0; i < components.length; i += 1) {
				final Component current = components[i];
				if (current == selectedTab) selectedIndex = i;
				if (current.isVisible() == false) continue;
				
				final Dimension currentDimension = forMinimum
						? current.getMinimumSize() : current.getPreferredSize();
				
				height = Math.max(height, currentDimension.height);
				// Hidden tabs keep a width of 0, so they do not count toward the row width.
				widths[i] = currentDimension.width + PADDING * 2;
				actualWidth += widths[i];
			}
			
			Dimension contentSize;
			Dimension recommendedSize;
			int bestSelectedRow = 0;
			
			// When the tabs do not fit in one row, set up a break table that
			// splits them into rows of about the same width, and remember
			// the row holding the selected tab.
			int rows;
			int[] breaks = { 0, widths.length };
			if (actualWidth > maxAvailableWidth) {
				breaks = computeBreaks(widths, maxAvailableWidth);
				int width = 0;
				int maxWidth = 0;
				
				// Rows are counted until a break reaches widths.length; computeBreaks sets that
				// end marker.
				for (rows = 0; breaks[rows] >= 0 && breaks[rows] < widths.length; rows += 1) {
					width = 0;
					for (int i = breaks[rows]; i < breaks[rows + 1]; i += 1) {
						width += widths[i];
					}
					maxWidth = Math.max(maxWidth, width);
					if (breaks[rows] <= selectedIndex && selectedIndex < breaks[rows + 1]) {
						bestSelectedRow = rows;
					}
				}
				contentSize = new Dimension(
						maxWidth, rows * (height + 2 * PADDING)); 

			} else {
				rows = 1;
				contentSize = new Dimension(actualWidth, height + PADDING * 2);
			}
			
			recommendedSize = new Dimension(
					contentSize.width + insets.left + insets.right + 2 * PADDING,
					contentSize.height + insets.top + insets.bottom);

			if (!shouldLayout) return recommendedSize;
			
			final Dimension size = new Dimension(
					currentSize.width - insets.left - insets.right - PADDING * 2,
					currentSize.height - insets.top - insets.bottom);

			// Shrink the rows evenly if they do not all fit.
			if (contentSize.height > size.height) height = size.height / rows;
			int start;
			int count;
			int y;
			for (int c = 0; c < rows; c += 1) {
				// The row of the selected tab is placed at the bottom, next
				// to the cards; the others follow upwards in order.
				final int row = (bestSelectedRow + c) % rows;
				y = (currentSize.height - (c + 1) * height) - insets.bottom;
				
				start = breaks[row];
				count = breaks[row + 1] - start;
				int rowWidth = 0;
				for (int i = 0; i < count; i += 1) {
					rowWidth += widths[start + i];
				}
				int optimizedWidthDeficit = size.width - rowWidth;
				if (rows == 1 && optimizedWidthDeficit > 0) {
					// Don't expand tabs when a single row is displayed.
					optimizedWidthDeficit = 0;
				}
				
				int x = insets.left + PADDING;
				for (int j = 0; j < count; j += 1) {
					final Component component =
							components[start + j];
					// The selected tab is raised by PADDING so that it stands out above the
					// others.
					final int boundedY = start + j == selectedIndex
							? y - PADDING : y;
					// With more than one row, the last tab is stretched so the row fills the
					// width.
					final int boundedWidth = j == count - 1 && rows != 1 ?
							// Fill remaining space up to the last item, if any.
							size.width - x + PADDING :
							widths[start + j] + optimizedWidthDeficit / count;
						
					component.setBounds(
							x + PADDING, boundedY,
							boundedWidth - 2 * PADDING, height - 2 * PADDING);
					x += boundedWidth;
				}
			}
			return recommendedSize;
		}
	}
	
	private static int[] computeBreaks(int[] layouts, int maxWidth) {
		// This algorithm isn't perfect, but a reasonable guess when used with
		// a reasonable number of widgets.
		final int[] breaks = new int[layouts.length + 1];
		breaks[0] = 0;
		findBreaks(layouts, maxWidth, breaks, 0, Integer.MAX_VALUE);
		return breaks;
	}

	private static int findBreaks(int[] layouts, int maxWidth, int[] breaks, int from, int minCost) {
		// Cost is the sum of the squared widths left unused in each row,
		// the last row excepted.
		int cost = Integer.MAX_VALUE;
		
		// The table runs out when every tab is placed; the end marker is set to layouts.length.
		if (from >= breaks.length || breaks[from] >= layouts.length) {
			breaks[from] = layouts.length;
			return cost;
		}
		// A tab wider than a row gets a row of its own instead of recursing forever.
		if (layouts[breaks[from]] > maxWidth) {
			// This tab cannot fit in any row, so it gets a row of its own.
			breaks[from + 1] = breaks[from] + 1;
			return findBreaks(layouts, maxWidth, breaks, from + 1, minCost);
		}

		int currentWidth = 0;
		int start = breaks[from];
		int count = 0;
		while (currentWidth < maxWidth && start + count < layouts.length) {
			currentWidth += layouts[start + count];
			count += 1;
		}
		if (currentWidth >= maxWidth) {
			// The remaining tabs do not fit in this row: try each break that
			// fits and keep the cheapest.
			int[] bestTree = breaks;
			while (--count > 0) {
				currentWidth -= layouts[start + count];
				// The cost is the squared unused width. Example: maxWidth 100 and a row 80 wide
				// cost 400.
				cost = (maxWidth - currentWidth) * (maxWidth - currentWidth);
				// Branches already dearer than the best found so far are cut off.
				if (cost > minCost) break;

				breaks[from + 1] = breaks[from] + count;
				final int delegatedCost = cost
						+ findBreaks(layouts, maxWidth, breaks, from + 1, minCost - cost);
				if (delegatedCost < minCost) {
					// Make a copy.
					minCost = delegatedCost;
					// The table is copied because later attempts overwrite breaks in place.
					bestTree = (int[]) breaks.clone();
				}
			}
			// Overwrite the result table with the best breaks found.
			System.arraycopy(bestTree, 0, breaks, 0, bestTree.length);
			cost = minCost;
		} else {
			// The remaining tabs fit in this row, which is the last one.
			breaks[from + 1] = layouts.length;
			// The last row's cost is recorded but not added to the earlier rows' cost.
			cost = (maxWidth - currentWidth) * (maxWidth - currentWidth);
			minCost = cost;
		}
		return minCost;
	}
	
	public Dimension preferredLayoutSize(Container c) {
		return computeSize(c, false, false);
	}

	public Dimension minimumLayoutSize(Container c) {
		return computeSize(c, false, true);
	}

	public void layoutContainer(Container c) { computeSize(c, true, false); }

}
