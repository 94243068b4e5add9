package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * PanelFlowLayout is a modified FlowLayout which supports additional
 * mechanisms for sizing the layout and/or the components of a panel.
 *
 * By adding {@link #addUnsizedComponent(Component) components} to the 
 * 'unsized components' list, it is possible to control the sizing of the
 * laid out components (and of the container's preferred and minimum sizes).
 *
 * @see FlowLayout
 */
public class PanelFlowLayout extends FlowLayout
{
    // created on-the-fly
    private Hashtable unsizedComponents = null;
    /**
     * Zero means no minimum, because every size is at least zero anyway.
     */
    private int minWidth = 0, minHeight = 0;

    /**
     * Construct a new PanelFlowLayout with the default formatting properties.
     */
    public PanelFlowLayout() 
    { 
        this(FlowLayout.CENTER, 5, 5); 
    }

    /**
     * Construct a new PanelFlowLayout with the specified alignment and the
     * default formatting properties for the gap.
     *
     * @param alignment the alignment of each row in the layout.
     *
     * @see FlowLayout#setAlignment(int)
     */
    public PanelFlowLayout(int alignment) 
    { 
        this(alignment, 5, 5); 
    }

    /**
     * Construct a new PanelFlowLayout with the specified formatting properties.
     */
    public PanelFlowLayout(int alignment, int hgap, int vgap) 
    { 
        super(alignment, hgap, vgap); 
    }

    /**
     * Construct a new PanelFlowLayout with the specified formatting properties.
     *
     * @param alignment  the alignment of each row in the layout.
     * @param hgap       horizontal gap between components
     * @param vgap       vertical gap between components
     * @param minWidth   minimum laid out width of the container (or -1 for no minimum)
     * @param minHeight  minimum laid out height of the container (or -1 for no minimum)
     *
     * @see FlowLayout#setAlignment
     */
    public PanelFlowLayout(int alignment, int hgap, int vgap, int minWidth, int minHeight) 
    { 
        super(alignment, hgap, vgap); 
	
	this.minWidth = minWidth;
	this.minHeight = minHeight;
    }


    // Registers a component to be sized to the largest registered size; once any
    // component is registered, the others keep their preferred width.
    public synchronized void addUnsizedComponent(Component c)
    {
        if(unsizedComponents == null)
            unsizedComponents = new Hashtable(10);

        unsizedComponents.put(c,c);
    }

    public Dimension preferredLayoutSize (Container target) 
    {
        return computeLayoutSize(target, true);
    }

    public Dimension minimumLayoutSize (Container target) 
    {
        return computeLayoutSize(target, false);
    }

    // Called by preferredLayout() or minimumLayoutSize(), depending on
    // whether preferred is true or false.
    private Dimension computeLayoutSize(Container target, boolean preferred)
    {
        // All components are measured as one row; wrapping is not taken into account.
        Dimension dim = new Dimension(0, 0);

        int ncomponents = target.getComponentCount();
        int unsizedTotal = 0, unsizedCount = 0;
        
        for (int i = 0; i < ncomponents; i++) 
        {
            Component component = target.getComponent(i);
            if (component.isVisible()) 
            {
		Dimension componentDim = preferred ? component.getPreferredSize() : component.getMinimumSize();
		// The minimums apply to each component, not to the container as a whole.
		componentDim.width = Math.max(minWidth, componentDim.width);
		componentDim.height = Math.max(minHeight, componentDim.height);
		
                dim.height = Math.max(dim.height, componentDim.height);
		
		if(unsizedComponents == null || unsizedComponents.containsKey(component))
		{
		    dim.width = Math.max(dim.width, componentDim.width);
		    unsizedCount++;
		}
		else
                    unsizedTotal += componentDim.width;
            }
        }

        // For example, with 3 registered components at most 80 wide, one other 50 wide, and hgap
        // 5, the width is 80*3 + 50 + 5*3 = 305 before insets. The gap count uses all components,
        // including hidden ones.
        dim.width = dim.width * unsizedCount + unsizedTotal + getHgap() * (ncomponents - 1);
        Insets insets = target.getInsets();
        dim.width += insets.left + insets.right + getHgap()*2;
        dim.height += insets.top + insets.bottom + getVgap()*2;
        return dim;
    }

    // Called by layoutContainer() to lay out a single row of
    // components within the rectangle [x, y, width_of_row, height].
    private void layoutRow(Container target, int x, int y, int width, int height, int start, int end)
    {
        // Align components within a row.
        switch (getAlignment()) 
        {
            case LEFT:
                break;
            case CENTER:
                // Here width is the leftover space in the row, so CENTER shifts by half of it.
                x += width / 2;
                break;
            case RIGHT:
                x += width;
                break;
        }

        // Place each component within the row, and center
        // vertically in its space.
        for (int i = start; i < end; i++) 
        {
            Component c = target.getComponent(i);
            if (c.isVisible()) 
            {
                // Uses the size already set, so registered components must be sized before this
                // runs.
                Dimension d = c.getSize();
                c.setLocation(x, y + (height - d.height) / 2);
                x += getHgap() + d.width;
            }
        }
    }

    /**
     * Lay out the container.
     */
    public void layoutContainer(Container target) 
    {
        Insets insets = target.getInsets();
        // Edge gaps are reserved on both sides, matching computeLayoutSize.
        int maxAvailableWidth = target.getSize().width - (insets.left + insets.right + getHgap() * 2);
        int nmembers = target.getComponentCount();

        int rowWidth = 0, rowY = insets.top + getVgap(), rowHeight = 0, rowStartIndex = 0;
	Dimension maxSize = new Dimension(0,0);
	
	// first compute the maximum required size...
	for (int i = 0 ; i < nmembers ; i++) 
        {
            Component component = target.getComponent(i);
            if (component.isVisible()) 
            {
                Dimension d = component.getPreferredSize();
		// Row height always uses the tallest component overall, so every row has the same height.
		maxSize.height = Math.max(Math.max(maxSize.height, d.height), minHeight);
		
		if(unsizedComponents == null || unsizedComponents.containsKey(component))
		    maxSize.width  = Math.max(Math.max(maxSize.width, d.width), minWidth);
            }
        }
	
	// the first row is a "forced" break if the first component is bigger
        // than the available width
        for (int i = 0 ; i < nmembers ; i++) 
        {
            Component component = target.getComponent(i);
            if (component.isVisible()) 
            {
		int widthToUse;

                // Components that are not registered are sized to their own preferred size.
                if(unsizedComponents != null && !unsizedComponents.containsKey(component))
                {
                    Dimension d = component.getPreferredSize();
                    component.setSize(d.width, d.height);
                    widthToUse = d.width;
                }
                else
                {
                    widthToUse = maxSize.width;
                    component.setSize(maxSize.width, maxSize.height);
                }
		
                // A row always takes at least one component, even when that component is wider
                // than the available space.
                if ((rowWidth != 0) && (rowWidth + widthToUse) > maxAvailableWidth)
		{
                    // current row is just right
                    layoutRow(target, insets.left + getHgap(), rowY, 
			maxAvailableWidth - rowWidth, rowHeight, rowStartIndex, i);
		    
		    rowWidth = widthToUse;
		    rowY += getVgap() + rowHeight;
		    // The height reset assumes uniform rows, which holds because maxSize.height is the
		    // same for every row.
		    rowHeight = maxSize.height;
		    rowStartIndex = i;
		}
		else 
		{
		    if (rowWidth > 0)
			rowWidth += getHgap();
		    
		    rowWidth += widthToUse;
		    rowHeight = Math.max(rowHeight, maxSize.height);
		}
            }
        }
	
        layoutRow(target, insets.left + getHgap(), rowY, maxAvailableWidth - rowWidth,
	          rowHeight, rowStartIndex, nmembers);
    }
}
