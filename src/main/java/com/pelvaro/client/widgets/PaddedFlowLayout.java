/*
 * FlowLayout variant that can give chosen components one shared size and applies minimum width and
 * height floors. When no uniform component was registered, every component is treated as uniform.
 * layoutContainer first finds the common size over visible components, then sizes each one, wraps
 * them into rows within the available width, and hands each row to layoutRow to align horizontally
 * and centre vertically. The computed preferred and minimum sizes use the same rules.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * Customized FlowLayout which allows to optionally set a minimum width/height.
 * If you need buttons to be of equal size, call addUniformComponent() for every
 * such component. FlowLayout's alignment, hgap and vgap are supported.
 */
public class PaddedFlowLayout extends FlowLayout 
{
	/**
	 * Used as a set, with each component stored as both key and value. While it is null, every
	 * component counts as uniform.
	 */
	private Hashtable uniformComponents = null;
	private int minWidth = 0;
	private int minHeight = 0;

	public PaddedFlowLayout() 
	{
		this(CENTER, 5, 5);
	}

	public PaddedFlowLayout(int alignment) 
	{
		this(alignment, 5, 5);
	}

	public PaddedFlowLayout(int alignment, int hgap, int vgap) 
	{
		super(alignment, hgap, vgap);
	}

	public PaddedFlowLayout(int alignment, int hgap, int vgap, int minwidth, int minheight) 
	{
		super(alignment, hgap, vgap);
		this.minWidth = minwidth;
		this.minHeight = minheight;
	}

	public synchronized void addUniformComponent(Component com) 
	{
		if (uniformComponents == null)
			uniformComponents = new Hashtable(10);
		uniformComponents.put(com, com);
	}

	//= Layout implementation. ===========================================================================================
	//----------------------------------------------------------------------------------------------------------- Container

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

		Dimension ps = new Dimension(0, 0);
		int width = 0;
		int uniformCount = 0;

		int nCom = target.getComponentCount();
		for (int i = 0; i < nCom; i++) 
		{
			Component com = target.getComponent(i);
			if (com.isVisible()) 
			{
				Dimension diCom = (preferred ? com.getPreferredSize() : com.getMinimumSize());
				diCom.width = Math.max(minWidth, diCom.width);
				diCom.height = Math.max(minHeight, diCom.height);
				ps.height = Math.max(ps.height, diCom.height);
				// Uniform widths share the widest value times their count, and other widths are
				// summed.
				if (uniformComponents == null || uniformComponents.containsKey(com)) 
				{
					ps.width = Math.max(ps.width, diCom.width);
					uniformCount++;
				} 
				else 
				{
					width += diCom.width;
				}
			}
		}
		// For example, uniform widths 60 and 80 plus one other at 50, with hgap 5 and three
		// components, give 80*2+50+5*2 = 220 before insets. Gaps count every component, visible or
		// not.
		ps.width *= uniformCount;
		ps.width += width;
		ps.width += getHgap() * (nCom - 1);

		Insets insets = target.getInsets();
		ps.width += insets.left + insets.right + getHgap() * 2;
		ps.height += insets.top + insets.bottom + getVgap() * 2;
		return ps;
	}

	private void layoutRow(Container target, int x, int y, int freeSpace, int rowHeight, int start, int end) 
	{
		// LEADING and TRAILING place rows like LEFT, CENTER shifts by half the free space, and
		// RIGHT by all of it.
		switch (this.getAlignment()) 
		{
		case LEFT:
			break;
		case CENTER:
			x += freeSpace / 2;
			break;
		case RIGHT:
			x += freeSpace;
			break;
		case LEADING:
		case TRAILING:
			break;
		}
		for (int i = start; i < end; i++) 
		{
			Component com = target.getComponent(i);
			if (com.isVisible()) 
			{
				Dimension diCom = com.getSize();
				// Centres each component within the row height.
				com.setLocation(x, y + (rowHeight - diCom.height) / 2);
				x += getHgap() + diCom.width;
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------- Container

	public void layoutContainer(Container target) 
	{

		Insets insets = target.getInsets();
		int avWidth = target.getSize().width - (insets.left + insets.right + getHgap() * 2);

		int nCom = target.getComponentCount();
		int width = 0;
		int prevHeight;
		int y = insets.top + getVgap();
		int height = 0;
		int rowStart = 0;
		Dimension maxSize = new Dimension(0, 0);

		for (int i = 0; i < nCom; i++) 
		{
			Component com = target.getComponent(i);
			if (com.isVisible()) 
			{
				Dimension ps = com.getPreferredSize();
				// Height covers every visible component, so every row uses the tallest height,
				// while only uniform components affect the shared width.
				maxSize.height = Math.max(maxSize.height, ps.height);
				maxSize.height = Math.max(maxSize.height, minHeight);
				if (uniformComponents == null || uniformComponents.containsKey(com)) 
				{
					maxSize.width = Math.max(maxSize.width, ps.width);
					maxSize.width = Math.max(maxSize.width, minWidth);
				}
			}
		}

		for (int i = 0; i < nCom; i++) 
		{
			Component com = target.getComponent(i);
			if (com.isVisible()) 
			{
				int diComWidth = 0;
				if (uniformComponents == null || uniformComponents.containsKey(com)) 
				{
					// Uniform components are resized to the common size; others are sized to their
					// preferred size, whose width is used for wrapping.
					com.setSize(maxSize.width, maxSize.height);
					diComWidth = maxSize.width;
				} 
				else 
				{
					Dimension ps = com.getPreferredSize();
					com.setSize(ps.width, ps.height);
					diComWidth = ps.width;
				}
				// A row wraps only when it is non-empty, so a component wider than the available
				// width still gets its own row.
				if (width != 0 && width + diComWidth > avWidth) 
				{
					// For example, avWidth 200 with two 80-wide buttons and hgap 5 gives width
					// 165. A third button exceeds 200, so the row is laid out with free space 35,
					// centred at offset 17.
					layoutRow(target, insets.left + getHgap(), y, avWidth - width, height, rowStart, i);
					width = diComWidth;
					prevHeight = height;
					y += getVgap() + prevHeight;
					height = maxSize.height;
					rowStart = i;
				} 
				else 
				{
					if (width > 0) 
						width += getHgap();
					width += diComWidth;
					height = Math.max(height, maxSize.height);
				}
			}
		}
		// Lays out the last, unfinished row, which the loop never flushes.
		layoutRow(target, insets.left + getHgap(), y, avWidth - width, height, rowStart, nCom);
	}
}
