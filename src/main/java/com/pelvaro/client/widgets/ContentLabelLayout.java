package com.pelvaro.client.widgets;

import java.awt.Dimension;
import java.awt.Insets;

class ContentLabelLayout
implements java.awt.LayoutManager
{
    /** Special key for an optional content pane. */
    static final String CONTENT_KEY = "CONTENT";

    /** Special key for the label component. */
    static final String LABEL_KEY = "LABEL";

    /** Content component. */
    java.awt.Component content;

    /** Label component. */
    java.awt.Component label;

    /**
     * Adds the specified component to the layout, using the specified
     * constraint object.
     * @param constraints <code>CONTENT</code> or <code>LABEL<code>
     */
    public void addLayoutComponent(String constraints,
        java.awt.Component comp)
    {
        // Only the CONTENT and LABEL keys are stored, and any other constraint is ignored. A null
        // constraint throws NullPointerException from equals.
        if (constraints.equals(CONTENT_KEY))
            content = comp;
        else if (constraints.equals(LABEL_KEY))
            label = comp;
    }

    /**
     * Removes a specified component from the layout.
     * @param comp Component to remove.
     */
    public void removeLayoutComponent(java.awt.Component comp)
    {
        // Components are matched by identity, so only the exact stored instance is cleared.
        if (comp == label)
            label = null;
        else if (comp == content)
            content = null;
    }

    /**
     * Calculates preferred layout size based on the preferred sizes of the
     * label and the content.
     */
    public java.awt.Dimension preferredLayoutSize(java.awt.Container parent)
    {
        Dimension d;

        synchronized (parent.getTreeLock()) {
            Dimension contentSize = content != null ?
                content.getPreferredSize() : new Dimension(0,0);
            Dimension labelSize = label != null ?
                label.getPreferredSize() : new Dimension(0,0);
            Insets insets = parent.getInsets();

            // Width fits the label inside doubled side insets, or the content inside single
            // insets. For example, insets 5+5 with label 40 give 60, and content 100 gives 110, so
            // 110 wins.
            int preferredWidth = Math.max(
                (insets.left + insets.right) * 2 + labelSize.width,
                contentSize.width + insets.left + insets.right);

            // Height leaves out the label, because the label is drawn over the top edge rather
            // than in its own row.
            int preferredHeight = insets.top + insets.bottom
                + contentSize.height;

            return new Dimension(preferredWidth, preferredHeight);
        }
    }

    /**
     * Calculates minimum dimensions using layout rules.
     */
    public java.awt.Dimension minimumLayoutSize(java.awt.Container parent)
    {
        // Minimum size is the same as the preferred size.
        return preferredLayoutSize(parent);
    }

    /**
     * Lays out the label at its minimum size along the top edge and the
     * content across the area inside the insets.
     */
    public void layoutContainer(java.awt.Container parent)
    {
        synchronized (parent.getTreeLock()) {
            Dimension parentSize = parent.getSize();
            Insets insets = parent.getInsets();

            int top = insets.top;
            int left = insets.left;
            int bottom = parentSize.height - insets.bottom;
            int right = parentSize.width - insets.right;

            if (label != null && label.isVisible()) {
                Dimension size = label.getMinimumSize();
                // The label sits at y 0, inside the top inset band and not below it, at its
                // minimum size.
                label.setBounds(left, 0, size.width, size.height);
            }

            if (content != null && content.isVisible()) {
                // Content fills everything inside the insets. A container smaller than its insets
                // gives a negative size.
                content.setBounds(left, top, right - left, bottom - top);
            }
        }
    }
}
