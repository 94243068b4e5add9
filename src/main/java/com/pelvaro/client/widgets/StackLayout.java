package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 Arranges components into a vertical stack.
*/
public class StackLayout implements LayoutManager {

    /**
     * Not final, so this shared default can be changed for every layout built afterwards.
     */
    private static int DEFAULT_GAP = 5;
	
	private int gap;
	private Anchor horizontalAlign;
	private Anchor verticalAlign;
		
	public StackLayout() {
		this(Anchor.CENTER, Anchor.CENTER, DEFAULT_GAP);
	}
	
	public StackLayout(int gap) {
		this(Anchor.CENTER, Anchor.CENTER, gap);
	}
	
	public StackLayout(Anchor horizAlign, Anchor vertAlign) {
		this(horizAlign, vertAlign, DEFAULT_GAP);
	}
	
	public StackLayout(Anchor horizAlign, Anchor vertAlign, int nGap) {
		// Horizontal alignment accepts FILL; vertical accepts only TOP, CENTER or BOTTOM.
		if (nGap < 0 || 
			!(horizAlign == Anchor.LEFT || horizAlign == Anchor.CENTER || horizAlign == Anchor.RIGHT || horizAlign == Anchor.FILL) || 
			!(vertAlign == Anchor.TOP || vertAlign == Anchor.CENTER || vertAlign == Anchor.BOTTOM))
			throw new IllegalArgumentException("bad gap or orientation");
		gap = nGap;
		verticalAlign = vertAlign;
		horizontalAlign = horizAlign;
	}
	
	/**
	 * Adds the specified component with the specified name to
	 * the layout.
	 * @param name the component name
	 * @param comp the component to be added
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	/**
	 * Removes the specified component from the layout.
	 * @param comp the component to be removed
	 */
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Calculates the preferred size dimensions for the specified 
	 * container, given the components it contains.
	 * @param target the component to be laid out
	 * @see #minimumLayoutSize
	 */
	public Dimension preferredLayoutSize(Container target) {
		
		Insets insets = target.getInsets();
		Dimension prefSize = new Dimension(0,0);

		int nCount = target.getComponentCount();
		
		for (int i = 0; i < nCount; i++) {
			Component c = target.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// The gap is added whenever i > 0, even if earlier components were hidden, so a
				// hidden first component still adds a gap.
				if (i > 0) prefSize.height += gap;
				prefSize.height += d.height;
				prefSize.width = Math.max(d.width, prefSize.width); 
			}
		}
			
		prefSize.width += insets.left + insets.right;
		prefSize.height += insets.top + insets.bottom;
		
		return prefSize;
	}

	/**
	 * Calculates the minimum size dimensions for the specified 
	 * container, given the components it contains.
	 * @param target the component to be laid out
	 * @see #preferredLayoutSize
	 */
	public Dimension minimumLayoutSize(Container target) {
		
		Insets insets = target.getInsets();
		Dimension minSize = new Dimension(0,0);

		int nCount = target.getComponentCount();
		
		for (int i = 0; i < nCount; i++) {
			Component c = target.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getMinimumSize();
				minSize.width = Math.max(d.width, minSize.width); 
				minSize.height += d.height;
				if (i > 0) minSize.height += gap;
			}
		}
		minSize.width += insets.left + insets.right;
		minSize.height += insets.top + insets.bottom;
		
		return minSize;
	}

	/**
	 * Lays out the container in the specified panel.  
	 * @param target the component which needs to be laid out 
	 */
	public void layoutContainer(Container target) {
		
		Insets insets = target.getInsets();
		// componentX holds the running vertical position despite its name; it starts at the top
		// inset.
		int componentX = insets.top;
		int componentY = 0;
		int nCount = target.getComponentCount();
		
		Dimension prefSize = preferredLayoutSize(target);
		
		Dimension containerSize = target.getSize();
		
		// With CENTER, a container of height 200 and a preferred height of 120 puts the first
		// component at top inset + 40.
		if (verticalAlign == Anchor.CENTER) componentX += (containerSize.height / 2) - (prefSize.height / 2);
		else if (verticalAlign == Anchor.BOTTOM) componentX = (containerSize.height - prefSize.height) + insets.top;
		
		for (int i = 0; i < nCount; i++) {
			Component c = target.getComponent(i);
			
			
			// Reset for every component, so each row starts from the left inset on its own.
			int lastComponentX = insets.left;
			
			
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				// FILL stretches each component to the width inside the left and right insets.
				if (horizontalAlign == Anchor.FILL)
					d.width = containerSize.width - lastComponentX - insets.right;
					
				if (horizontalAlign == Anchor.CENTER) {
					// CENTER ignores the insets and centres on the full container width.
					lastComponentX = (containerSize.width / 2) - (d.width / 2); 
				} else if (horizontalAlign == Anchor.RIGHT) {
					lastComponentX = (containerSize.width - d.width) - insets.right; 
				}			
				
				c.setBounds(lastComponentX, componentX, d.width, d.height);
				componentX += d.height + gap;
			}
		}
	}	
}
