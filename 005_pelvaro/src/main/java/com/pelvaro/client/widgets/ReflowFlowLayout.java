package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * A flow layout class which supports 'equal size components' and reflowing the components when
 * resized. The 'equal size components' are those that are all made the same size of the largest
 * component to be used. Any components which aren't marked equal size are left at their preferred
 * size. If no component has been marked, all components are treated as equal size.
 */

public class ReflowFlowLayout extends FlowLayout {
	private Hashtable equalSizeComponents;

	/**
	 * Constructs a new ReflowFlowLayout with a centered alignment and a
	 * default 5-unit horizontal and vertical gap.
	 */
	public ReflowFlowLayout() {
		this(CENTER, 5, 5);
	}

	/**
	 * Constructs a new ReflowFlowLayout with the specified alignment and a
	 * default 5-unit horizontal and vertical gap.
	 * The value of the alignment argument must be one of
	 * <code>ReflowFlowLayout.LEFT</code>, <code>ReflowFlowLayout.CENTER</code>,
	 * <code>ReflowFlowLayout.RIGHT</code>, <code>ReflowFlowLayout.LEADING</code>.
	 * or <code>ReflowFlowLayout.TRAILING</code>.
	 * @param align the alignment value
	 */
	public ReflowFlowLayout(int align) {
		this(align, 5, 5);
	}

	/**
	 * Creates a new flow layout manager with the indicated alignment
	 * and the indicated horizontal and vertical gaps.
	 * <p>
	 * The value of the alignment argument must be one of
	 * <code>ReflowFlowLayout.LEFT</code>, <code>ReflowFlowLayout.CENTER</code>,
	 * <code>ReflowFlowLayout.RIGHT</code>, <code>ReflowFlowLayout.LEADING</code>,
	 * or <code>ReflowFlowLayout.TRAILING</code>.
	 * @param align the alignment value
	 * @param hgap the horizontal gap between components
	 * @param vgap the vertical gap between components
	 */
	public ReflowFlowLayout(int align,int hgap,int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Marks a component as equal size. While a layout manager is active,
	 * any marked components will be made the same size as the largest
	 * marked component.
	 */
	public synchronized void markEqualSize(Component c)
	{
		if (equalSizeComponents == null) {
			// Until the first component is marked, the table is null, and then every visible
			// component is treated as equal size.
			equalSizeComponents = new Hashtable(10);
		}

		equalSizeComponents.put(c,c);
	}

	/**
	 * Returns the preferred dimensions for this layout given the components
	 * in the specified target container.
	 * @param target the component which needs to be laid out
	 * @see Container
	 * @see #minimumLayoutSize(Container)
	 */
	public Dimension preferredLayoutSize(Container target) {
		return computeSize(target, true);
	}

	/**
	 * Returns the minimum dimensions needed to layout the components
	 * contained in the specified target container.
	 * @param target the component which needs to be laid out
	 * @see #preferredLayoutSize(Container)
	 */
	public Dimension minimumLayoutSize(Container target) {
		return computeSize(target, false);
	}

	/*
	 * Internal method for decomposing common operation of preferred and
	 * minimum layout calculations.
	 */

	private Dimension computeSize(Container target, boolean wantPreferredSize) {
		Dimension size = new Dimension(0, 0);
		int equalComponentWidth = 0;
		int equalComponentCount = 0;

		int componentCount = target.getComponentCount();

		for (int i = 0; i < componentCount; i++) {
			Component component = target.getComponent(i);

			if (component.isVisible())
			{
			    Dimension componentSize = wantPreferredSize?component.getPreferredSize():component.getMinimumSize();

                size.height = Math.max(size.height, componentSize.height);

				// Unmarked components add their own width; marked ones, or all of them when
				// nothing is marked, share the widest width.
				if ((equalSizeComponents != null) && (equalSizeComponents.containsKey(component)) == false)
				{
					//
					// This component is not marked equal size, use its own width
					//
					equalComponentWidth += componentSize.width;
				}
				else
				{
					//
					// This component is marked equal size, track the maximum width
					//
					equalComponentCount++;
					// size.width holds the largest equal-size width until the final combine step
					// below.
					size.width = Math.max(size.width, componentSize.width);
				}
			}
		}

		//
		// each component width is the width of equalSizeComponent
		//

		size = new Dimension(size.width*equalComponentCount +
						 equalComponentWidth +
						 getHgap()* (componentCount - 1),
						 size.height);

		Insets insets = target.getInsets();

		size.width += insets.left + insets.right + getHgap() * 2;
		size.height += insets.top + insets.bottom + getVgap() * 2;

		return size;
	}

	/*
	 * A new row has been completed.  Use the dimensions of this row
	 * to move the components in the row horizontally according to
	 * the components alignment.
	 */
	private void moveComponents(Container target, int x, int y, int width, int height,
					int rowStart, int rowEnd) {

		switch (getAlignment()) {
		case LEFT:
			// nothing to do
			break;

		case CENTER:
			// width is the slack left on the row, so CENTER shifts the row by half of it and RIGHT
			// by all of it.
			x += width / 2;
			break;

		case RIGHT:
			x += width;
			break;
		}

		for (int i = rowStart ; i < rowEnd ; i++) {
			Component component = target.getComponent(i);

			if (component.isVisible()) {
				Dimension componentSize = component.getSize();

				// Each component is centred vertically within the row height.
				component.setLocation(x, y + (height - componentSize.height) / 2);
				x += getHgap() + componentSize.width;
			}
		}
	}

	/**
	 * Centers the given components according to the Flow Layout alignment
	 * property. This method is invoked when the component is resized.
	 */
	public void layoutContainer(Container target) {
		Insets insets = target.getInsets();
		Dimension size = target.getSize();
		int maxWidth = size.width - (insets.left + insets.right + getHgap()*2);
		int nComponentCount = target.getComponentCount();
		int x = 0;
		int y = insets.top + getVgap();
		int rowh = 0;
		int start = 0;

		Dimension equalSize = new Dimension(0, 0);

		//
		// first find the equal size in the y and x direction for each group of components
		//
		for (int i = 0 ; i < nComponentCount ; i++) {
			Component m = target.getComponent(i);
			if (m.isVisible())
			{
			    Dimension d = m.getPreferredSize();
			    equalSize.height = Math.max(equalSize.height, d.height);
			    // The shared height applies to every visible component; the shared width comes
			    // only from equal-size ones.
			    if ((equalSizeComponents == null) || (equalSizeComponents.containsKey(m)) == true)
			    {
			        //
			        // This equal size, track the maximum width
			        //
			    	equalSize.width = Math.max(equalSize.width, d.width);
			    }
			}
		}

		for (int i = 0 ; i < nComponentCount ; i++) {
			Component m = target.getComponent(i);

			if (m.isVisible()) {
				Dimension d;

				if ((equalSizeComponents == null) || (equalSizeComponents.containsKey(m)) == true)
				{
				    //
				    // Equal size, override height/width
				    //
					m.setSize(equalSize.width, equalSize.height);
					d = equalSize;
				}
				else
				{
					d = m.getPreferredSize();
					m.setSize(d.width, d.height);
				}

				// The first component of a row is always placed, even when it is wider than
				// maxWidth.
				if ((x == 0) || ((x + d.width) <= maxWidth)) {
					if (x > 0) {
						x += getHgap();
					}
					x += d.width;
					// The row height always uses the shared tallest height, whatever the
					// component's own size.
					rowh = Math.max(rowh, equalSize.height);
				} else {
					// The finished row is positioned before component i starts the next row.
					moveComponents(target, insets.left + getHgap(), y,
						   maxWidth - x, rowh, start, i);
					x = d.width;
					y += getVgap() + rowh;
					rowh = equalSize.height;
					start = i;
				}
			}
		}

		// The last row is positioned after the loop, since no later component triggers it.
		moveComponents(target, insets.left + getHgap(), y,
			       maxWidth - x, rowh, start, nComponentCount);
	}
}
