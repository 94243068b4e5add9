package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * A vertical stack of components.
 *
 * Each component is placed in its own row and aligned to the left, center,
 * or right edge of the container, or stretched across its whole width.
 * Container insets are included in the computed sizes.
 *
 * Horizontal alignment values: 2 = left, 0 = center, 3 = right, 5 = stretch.
 * Vertical alignment values: 1 = top, 0 = center, 4 = bottom.
 */
public class AlignedStackLayout
    implements java.awt.LayoutManager
{
    /** Default spacing between each item in the stack. */
    private static int defaultGap = 5;

    /** Specific spacing between each item in the stack. */
    private int gap;

    /** Vertical alignment. */
    private int verticalAlign;
    /** Horizontal alignment. */
    private int horizontalAlign;

    /**
     * Constructor for centered StackLayout elements with default spacing.
     */
    public AlignedStackLayout()
    {
        this(0, 0, defaultGap);
    }

    /**
     * Constructor for centered StackLayout elements with the given spacing.
     */
    public AlignedStackLayout(int gap)
    {
        this(0, 0, gap);
    }

    /**
     * Constructor for default spacing of StackLayout elements.
     */
    public AlignedStackLayout(int horizontalAlign, int verticalAlign)
    {
        this(horizontalAlign, verticalAlign, defaultGap);
    }

    /**
     * Constructor for the StackLayout class.
     * @param gap Number of pixels between each component in stack.
     * @throws IllegalArgumentException Thrown if gap is a negative number or
     * an alignment value is invalid.
     */
    public AlignedStackLayout(int horizontalAlign, int verticalAlign, int gap)
    {
        // Gap must be zero or more, and each alignment must be one of the codes listed in the
        // class comment. Anything else is rejected here, so layout code never sees an unknown
        // code.
        if (gap < 0)
            throw new IllegalArgumentException("Bad gap: " + gap);
        if (horizontalAlign != 2
         && horizontalAlign != 0
         && horizontalAlign != 5
         && horizontalAlign != 3)
            throw new IllegalArgumentException("Invalid horizontal orientation: " + horizontalAlign);
        if (verticalAlign != 1
         && verticalAlign != 0
         && verticalAlign != 4)
            throw new IllegalArgumentException("Invalid vertical orientation: " + verticalAlign);

        this.gap = gap;
        this.verticalAlign = verticalAlign;
        this.horizontalAlign = horizontalAlign;
    }

    /**
     * The layout keeps no per-component state. Every pass reads the components straight from the
     * container.
     */
    public void addLayoutComponent(String msg, java.awt.Component comp)
    {
    }

    public void removeLayoutComponent(java.awt.Component comp)
    {
    }

    public java.awt.Dimension preferredLayoutSize(Container target)
    {
        return computeSize(target, true);
    }

    public java.awt.Dimension minimumLayoutSize(Container target)
    {
        return computeSize(target, false);
    }

    /**
     * Width is the widest visible child and height is the sum of child heights plus gaps, all plus
     * the insets. For example, heights 20 and 30 with gap 5 and zero insets give a height of 55.
     */
    private Dimension computeSize(Container target, boolean usePreferred)
    {
        Dimension result = new Dimension(0, 0);
        int count = target.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component component = target.getComponent(i);
            if (component.isVisible()) {
                Dimension preferred;
                if (usePreferred)
                    preferred = component.getPreferredSize();
                else
                    preferred = component.getMinimumSize();
                result.width = Math.max(preferred.width, result.width);
                result.height += preferred.height;
                // A gap is added before every row except index 0, since that index is treated as
                // the first row.
                if (i > 0)
                    result.height += gap;
            }
        }
        Insets insets = target.getInsets();
        result.width += insets.left + insets.right;
        result.height += insets.top + insets.bottom;
        return result;
    }

    public void layoutContainer(java.awt.Container target)
    {
        Insets frame = target.getInsets();
        int y = frame.top;
        int count = target.getComponentCount();
        Dimension preferred = preferredLayoutSize(target);
        Dimension size = target.getSize();

        // Centering splits the spare height evenly. With container height 200 and preferred height
        // 100, y becomes top + 50.
        if (verticalAlign == 0)
            y += (size.height/2) - (preferred.height/2);
        else if (verticalAlign == 4)
            y = size.height - preferred.height + frame.top;

        for (int i = 0; i < count; i++) {

            Component component = target.getComponent(i);

            if (component.isVisible()) {

                int x = frame.left;
                preferred = component.getPreferredSize();

                // stretched rows take the full inner width
                if (horizontalAlign == 5) {
                    preferred.width = size.width - x - frame.right;
                }
                // Centered x is measured from the full container width, not the inner width.
                // Stretched rows keep x at the left inset.
                if (horizontalAlign == 0) {
                    x = ((size.width)/2) - (preferred.width/2);
                } else if (horizontalAlign == 3) {
                    x = size.width - preferred.width - frame.right;
                }
                component.setBounds(x, y,
                    preferred.width, preferred.height);
                // The next row starts below this one plus the gap. The last row's trailing gap is
                // never used.
                y += preferred.height + gap;
            }
        }
    }

}
