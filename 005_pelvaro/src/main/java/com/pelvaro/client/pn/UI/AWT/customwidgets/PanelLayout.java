package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out navigation buttons in rows no wider than the reference component, with the row holding
 * the default button placed at the bottom.
 */
final class PanelLayout implements LayoutManager{
	
	private Component referenceComponent;

	/**
	 * Spacing used on each side of every button; NavigationButton also passes it to its base
	 * class.
	 */
	static int gap = 2;

	private static final boolean DEBUG = false;
	private static final String LOG_PREFIX = "TabRowLayout> ";

	public PanelLayout(Component tabLabel) {
		this.referenceComponent = tabLabel;
	}
	public void addLayoutComponent(String name, Component component) {}
	public void removeLayoutComponent(Component component) {}

	private Dimension layoutRows(Container container, boolean doLayout, boolean doMinimum) {
		synchronized (container.getTreeLock()) {

			NavigationButton defaultButton = null;
			if (container instanceof KeyNavPanel) {
				defaultButton = ((KeyNavPanel) container).getDefaultButton();
			}

			Insets insetSpace = container.getInsets();
			Dimension panelSize = container.getSize();

			Dimension tabLabelSize = doMinimum ? this.referenceComponent.getMinimumSize() : this.referenceComponent.getPreferredSize();

			// Example: a reference width of 200, insets 5 and 5 and gap 2 give 200 - 10 - 4 = 186
			// per row.
			int maxAvailWidthPerRow = tabLabelSize.width - insetSpace.left - insetSpace.right - (2 * gap);

			//get components in panel
			Component[] components = container.getComponents();
			int[] tabWidths = new int[components.length];
			int defaultPlane = 0;
			int totPrefWidth = 0, maxPrefHeight = 0;

			for (int itr = 0; itr < components.length; itr++) {
				Component comp = components[itr];
				// Recorded even when invisible, so an invisible default button still decides which
				// row is placed at the bottom.
				if (comp == defaultButton) {
					defaultPlane = itr;
				}

				if (!comp.isVisible()) {
					continue;
				}

				Dimension cmpPrefSize = doMinimum ? comp.getMinimumSize() : comp.getPreferredSize();

				maxPrefHeight = Math.max(maxPrefHeight, cmpPrefSize.height);
				// Invisible components keep width 0 and so take no space in a row.
				tabWidths[itr] = cmpPrefSize.width + (2 * gap);
				totPrefWidth += tabWidths[itr];
			}
			int defaultPlaneRow = 0;
		
			Dimension dimension;
			// Single row covering every component; computeRowBreaks replaces it when the total
			// width overflows.
			int[] splitRowBeginAt = {0, tabWidths.length};
			int totalRows = 1;
			
			if (totPrefWidth > maxAvailWidthPerRow) {
				// need to add rows
				splitRowBeginAt = computeRowBreaks(tabWidths, maxAvailWidthPerRow);
				totalRows = 0;
				int maxRowWidth = 0;
				
				// Breaks end at the first value equal to the component count, so totalRows counts
				// the rows that start before it.
				while (splitRowBeginAt[totalRows] >= 0 && splitRowBeginAt[totalRows] < tabWidths.length) {
					int rowWidth = 0;
					for (int k = splitRowBeginAt[totalRows]; k < splitRowBeginAt[totalRows + 1]; k++) {
						rowWidth += tabWidths[k];
					}
					
					maxRowWidth = Math.max(maxRowWidth, rowWidth);
					
					if (splitRowBeginAt[totalRows] <= defaultPlane && defaultPlane < splitRowBeginAt[totalRows + 1]) {
						defaultPlaneRow = totalRows;
					}
					totalRows++;
				}
				
				dimension = new Dimension(maxRowWidth, totalRows * (maxPrefHeight + (2 * gap)));
			} else {
				totalRows = 1;
				dimension = new Dimension(totPrefWidth, maxPrefHeight + (2 * gap));			
			}

			Dimension totalSize = new Dimension(dimension.width + insetSpace.left + insetSpace.right + 2 * gap,
					dimension.height + insetSpace.top + insetSpace.bottom);

			if (doLayout) {
				// leave space for insets and gap used in tab positioning
				Dimension availablePanelSize = new Dimension(panelSize.width - insetSpace.left - insetSpace.right - 2 * gap, panelSize.height
						- insetSpace.top - insetSpace.bottom);
				if (dimension.height > availablePanelSize.height) {
					//available height for each tab too small, so shrink tab
					maxPrefHeight = availablePanelSize.height / totalRows;
				}
				for (int row = 0; row < totalRows; row++) {

					// Rows are drawn from the bottom up starting with the default button's row, so
					// that row sits at the bottom.
					int absRowIndex = (defaultPlaneRow + row) % totalRows;

					int rowTop = panelSize.height - ((row + 1) * maxPrefHeight) - insetSpace.bottom;
					int tabBeginPos = splitRowBeginAt[absRowIndex];
					int tabCount = splitRowBeginAt[absRowIndex + 1] - tabBeginPos;
					int availWidth = 0;
					for (int i1 = 0; i1 < tabCount; i1++) {
						availWidth += tabWidths[tabBeginPos + i1];
					}
					availWidth = availablePanelSize.width - availWidth;
					// a single row is only shrunk to fit, never stretched
					if (totalRows == 1 && availWidth > 0) {
						availWidth = 0;
					}
					int xPos = insetSpace.left + gap;
					for (int tabPos = 0; tabPos < tabCount; tabPos++) {
						Component component = components[tabBeginPos + tabPos];

						int yPos = rowTop;
						if ((tabBeginPos + tabPos == defaultPlane)) {
							// raise the default button by the gap
							yPos -= gap;
						}
						int componentWidth = 0;
						if(!(tabPos == (tabCount - 1)) || (totalRows == 1)){
							componentWidth = tabWidths[tabBeginPos + tabPos] + (availWidth / tabCount);
						}else{
							// The last button of a row takes all the width left, absorbing what
							// the integer division of the slack drops.
							componentWidth = availablePanelSize.width - xPos + gap ;
						}
						component.setBounds((xPos + gap), yPos, (componentWidth - 2 * gap), (maxPrefHeight - 2 * gap));
						xPos += componentWidth;
					}
				}
			}
			return totalSize;
		}
	}
	//splits the widths into rows so that the squared unused space of the rows is minimal;
	//the result holds the index at which each row begins
	private static int[] computeRowBreaks(int[] widths, int lineWidth) {
		// One slot per possible row plus one for the end marker, since each row holds at least one
		// component.
		int[] best = new int[widths.length + 1];
		best[0] = 0;
		searchRowBreaks(widths, lineWidth, best, 0, Integer.MAX_VALUE);
		return best;
	}
	/**
	 * Fills best from index on and returns the summed squared slack of those rows; the last row
	 * counts its own slack too. bestDist prunes any branch that already costs more.
	 */
	private static int searchRowBreaks(int[] widths, int lineWidth, int[] best, int index, int bestDist) {
		if (index >= best.length || best[index] >= widths.length) {
			best[index] = widths.length;
			// Past the last component no further rows follow; MAX_VALUE here is never reported as
			// cost, since every caller on this path has already placed a final row.
			return Integer.MAX_VALUE;
		}
		/*a component wider than the line gets a row of its own*/
		if (widths[best[index]] > lineWidth){
			best[index + 1] = best[index] + 1;
			return searchRowBreaks(widths, lineWidth, best, index + 1, bestDist);
		}
		
		int linePos = 0;
		int componentBeginPos = best[index];
		int componentPos;

		/*pack as many as possible and get the next break point*/
		for (componentPos = 0; (linePos < lineWidth) && (componentBeginPos + componentPos < widths.length); componentPos++){
			linePos += widths[componentBeginPos + componentPos];
		}

		if (linePos >= lineWidth) {
			// no room left on this line, try moving components to the following rows
			int[] bestBreaks = best;

			// Tries every break that still leaves at least one component on this row, shortest
			// slack first.
			for (int tab = componentPos; --tab > 0; ) {
				linePos -= widths[componentBeginPos + tab];

				// distance from optimal line usage 
				int dist = (lineWidth - linePos) * (lineWidth - linePos);
				if (dist > bestDist) {
					/*if the current combination is worst, no point in looking for other combinations*/
					break;
				}

				best[index + 1] = best[index] + tab;
				int remDist = searchRowBreaks(widths, lineWidth, best, index + 1, bestDist - dist);

				/* check to see if we have a better configuration*/
				if (dist + remDist < bestDist){
					bestDist = dist + remDist;
					// Deeper calls overwrite best, so the winning breaks are cloned before the
					// next try.
					bestBreaks = (int[]) best.clone();
				}
			}
			// copy back the best to actual container
			System.arraycopy(bestBreaks, 0, best, 0, bestBreaks.length);
			return bestDist;
		}
		//all components in the line can fit in preferred width no more lines required
		best[index + 1] = widths.length;
		return (lineWidth - linePos) * (lineWidth - linePos);
	}

	public Dimension preferredLayoutSize(Container container) {
		return layoutRows(container, false, false);
	}

	public Dimension minimumLayoutSize(Container container) {
		return layoutRows(container, false, true);
	}

	public void layoutContainer(Container container) {
		layoutRows(container, true, false);
	}
}
