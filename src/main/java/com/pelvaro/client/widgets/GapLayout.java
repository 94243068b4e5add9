package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * GapLayout lays out Components in a single Container. The Components are all
 * stacked vertically, each below the last, possibly with a gap between.
 */

public class GapLayout implements LayoutManager {
    /**
     * Default vertical spacing in pixels between stacked components.
     */
    private static int DEFAULT_GAP = 5;

    public GapLayout() {
        this(BorderPosition.CENTER, BorderPosition.CENTER, DEFAULT_GAP);
    }

    public GapLayout(int gap) {
        this(BorderPosition.CENTER, BorderPosition.CENTER, gap);
    }

    public GapLayout(BorderPosition horizontalAlign, BorderPosition verticalAlign) {
        this(horizontalAlign, verticalAlign, DEFAULT_GAP);
    }

    public GapLayout(BorderPosition horizontalAlign, BorderPosition verticalAlign, int gap) {
        if (gap < 0) {
            throw new IllegalArgumentException("Bad gap: " + gap);
        }

        // Horizontal alignment must be LEFT, CENTER, FILL or RIGHT; TOP and BOTTOM are rejected.
        if (horizontalAlign != BorderPosition.LEFT && horizontalAlign != BorderPosition.CENTER
            && horizontalAlign != BorderPosition.FILL && horizontalAlign != BorderPosition.RIGHT) {
            throw new IllegalArgumentException("Invalid horizontal orientation: " + horizontalAlign);
        }

        // Vertical alignment must be TOP, CENTER or BOTTOM; FILL is not supported for stacking.
        if (verticalAlign != BorderPosition.TOP && verticalAlign != BorderPosition.CENTER
            && verticalAlign != BorderPosition.BOTTOM) {
            throw new IllegalArgumentException("Invalid vertical orientation: " + verticalAlign);
        }

        this.gap = gap;
        this.verticalAlign = verticalAlign;
        this.horizontalAlign = horizontalAlign;
    }

    // add() not used in this layout
    public void addLayoutComponent(String name, Component comp) {
    }

    // remove() not used in this layout
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Returns the preferred dimensions for this layout, given the components in
     * the specified target container. The target component is typically the
     * container.
     * 
     * @param parent the container that needs to be laid out
     * @return the preferred dimensions to lay out the subcomponents of the
     *         specified container.
     * @see Container
     * @see GapLayout#minimumLayoutSize
     * @see Container#getPreferredSize
     */
    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        Dimension prefDim = new Dimension(0, 0);
        int nc = parent.getComponentCount();
        Component c;
        Dimension cDim;

        for (int i = 0; i < nc; i++) {
            c = parent.getComponent(i);
            if (c.isVisible()) {
                cDim = c.getPreferredSize();

                // The gap is skipped for index 0, not for the first visible component, so a hidden
                // first child still adds a gap before the next one.
                if (i > 0) { // don't incl gap if on first elem
                    prefDim.height += gap; // add in gap
                }

                prefDim.height += cDim.height;
                // Width is the widest visible child; for example, children 100x20 and 80x30 with a
                // gap of 5 give 100x55 before insets.
                prefDim.width = Math.max(cDim.width, prefDim.width);
            }
        }

        prefDim.width += insets.left + insets.right;
        prefDim.height += insets.top + insets.bottom;
        return prefDim;
    }

    /**
     * Returns the minimum dimensions needed to layout the components contained
     * in the specified target container.
     * 
     * @param target the container that needs to be laid out
     * @return the minimum dimensions to lay out the subcomponents of the
     *         specified container.
     * @see GapLayout#preferredLayoutSize
     * @see Container
     * @see Container#doLayout
     */
    public Dimension minimumLayoutSize(Container target) {
        Insets insets = target.getInsets();
        Dimension minDim = new Dimension(0, 0);

        int nc = target.getComponentCount();
        Component c;
        Dimension cDim;

        for (int i = 0; i < nc; i++) {
            c = target.getComponent(i);
            if (c.isVisible()) {
                cDim = c.getMinimumSize();
                minDim.width = Math.max(cDim.width, minDim.width);
                // Same sum as the preferred size, using minimum sizes; like there, the gap is
                // skipped only when i is 0.
                minDim.height += cDim.height;
                if (i > 0) {
                    minDim.height += gap;
                }
            }
        }

        minDim.width += insets.left + insets.right;
        minDim.height += insets.top + insets.bottom;
        return minDim;
    }

    /**
     * Lays out the components in this layout. The visible Components are
     * stacked vertically at their preferred heights, separated by the gap,
     * and placed according to the horizontal and vertical alignment.
     * 
     * @param target the container in which to do the layout
     * @see java.awt.Container
     * @see java.awt.Container#doLayout
     */
    public void layoutContainer(Container target) {
        Insets insets = target.getInsets();
        int top = insets.top;
        // left is reset for each child, because alignment is applied per component.
        int left = 0;
        int nc = target.getComponentCount();

        Component c;
        Dimension cDim;

        // The preferred height already includes the top and bottom insets, so centering subtracts
        // them along with the children.
        Dimension kidDim = preferredLayoutSize(target);
        Dimension targetDim = target.getSize();

        if (verticalAlign == BorderPosition.CENTER) {
            // For example, a height of 200, a preferred height of 60 and a top inset of 4 give top
            // = 4 + 100 - 30 = 74.
            top += targetDim.height / 2 - kidDim.height / 2;
        }
        else if (verticalAlign == BorderPosition.BOTTOM) {
            // If the container is shorter than the preferred height, top can become negative and
            // the children overflow at the top.
            top = targetDim.height - kidDim.height + insets.top;
        }

        for (int i = 0; i < nc; i++) {
            c = target.getComponent(i);
            left = insets.left;

            if (c.isVisible()) {
                cDim = c.getPreferredSize();
                if (horizontalAlign == BorderPosition.FILL) {
                    // FILL stretches each child to the inner width and keeps the left inset as its
                    // x position.
                    cDim.width = targetDim.width - left - insets.right;
                }
                if (horizontalAlign == BorderPosition.CENTER) {
                    // CENTER ignores the insets, so with unequal left and right insets the child
                    // is centered on the whole container.
                    left = targetDim.width / 2 - cDim.width / 2;
                }
                else if (horizontalAlign == BorderPosition.RIGHT) {
                    left = targetDim.width - cDim.width - insets.right;
                }
                c.setBounds(left, top, cDim.width, cDim.height);
                // The gap follows every visible child, which matters only for positions, not for
                // the total size.
                top += cDim.height + gap;
            }
        }
    }

    private int gap; // gap separating components
    private BorderPosition horizontalAlign; // used to place each
    // elem in horizonal direction
    private BorderPosition verticalAlign; // used to place all
    // elems in vertical direction
}
