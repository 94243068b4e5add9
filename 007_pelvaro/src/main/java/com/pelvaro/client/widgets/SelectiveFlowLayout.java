/*
 * Flows visible components into rows like FlowLayout, but gives a chosen set one common width, the
 * widest preferred width among them. Every component gets the tallest preferred height. Once any
 * component is registered through ignoreComponent, only registered components share the width;
 * before that, every component does. layoutContainer sizes the components and wraps them into
 * rows, handing each finished row to placeRow, which shifts it by the alignment and centres
 * components vertically.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * Lays out components like FlowLayout, but gives components a common width.
 * Once any component has been registered, only registered components get the
 * common width; the others keep their own width.
 */
public class SelectiveFlowLayout extends FlowLayout {
    /**
     * This works as a set of registered components. Null means none are registered, in which case
     * every visible component gets the common width.
     */
    private java.util.Hashtable ignoredComponents;

    public SelectiveFlowLayout() {
        this(FlowLayout.CENTER, 5, 5);
    }

    public SelectiveFlowLayout(int align) {
        this(align, 5, 5);
    }

    public SelectiveFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * Registers a component to be sized to the common width of the registered
     * components.
     */
    public synchronized void ignoreComponent(Component comp) {
        // Registering the same component twice just overwrites its entry.
        if (ignoredComponents == null)
            ignoredComponents = new Hashtable(10);
        ignoredComponents.put(comp, comp);
    }

    public Dimension preferredLayoutSize(Container target) {
        return computeLayoutSize(target, true);
    }

    public Dimension minimumLayoutSize(Container target) {
        return computeLayoutSize(target, false);
    }

    private Dimension computeLayoutSize(Container target, boolean preferred) {
        Dimension result = new Dimension(0, 0);
        Dimension size;
        int fixedWidth = 0;
        int paddingSlots = 0;

        int components = target.getComponentCount();
        for (int i = 0; i < components; i++) {
            Component component = target.getComponent(i);
            if (!component.isVisible()) {
                continue;
            }
            if (preferred) {
                size = component.getPreferredSize();
            } else {
                size = component.getMinimumSize();
            }
            result.height = Math.max(result.height, size.height);
            // Unregistered components add their own width. Registered ones only raise the common
            // width and each claim one slot of it.
            if (ignoredComponents != null && !ignoredComponents.containsKey(component)) {
                fixedWidth += size.width;
            } else {
                result.width = Math.max(result.width, size.width);
                paddingSlots++;
            }
        }
        // Example with hgap 5 and no insets: registered widths 60 and 80 plus one unregistered
        // width 50 give 80*2 + 50 + 5*2 = 220. The outer gaps below add 10 more, making 230.
        result.width = result.width * paddingSlots + fixedWidth + getHgap() * (components - 1);

        Insets insets = target.getInsets();
        // One hgap and one vgap of margin are added on each side, matching the start offsets in
        // layoutContainer.
        result.width += insets.left + insets.right + getHgap() * 2;
        result.height += insets.top + insets.bottom + getVgap() * 2;
        return result;
    }

    /** Places the components of one row, shifted into the slack by the alignment. */
    private void placeRow(Container target, int x, int y, int slack, int height, int start, int end) {
        // LEFT, and any alignment other than CENTER or RIGHT, leaves the row flush at x. With
        // CENTER, a slack of 40 shifts the row by 20.
        int dx = 0;
        switch (getAlignment()) {
        case FlowLayout.CENTER:
            dx = slack / 2;
            break;

        case FlowLayout.RIGHT:
            dx = slack;
            break;
        }
        x += dx;
        for (int i = start; i < end; i++) {
            Component component = target.getComponent(i);
            if (!component.isVisible()) {
                continue;
            }
            Dimension size = component.getSize();
            // Sizes were already set by layoutContainer. Each component is centred vertically
            // within the row height.
            component.setLocation(x, y + (height - size.height) / 2);
            x += getHgap() + size.width;
        }
    }

    public void layoutContainer(Container target) {
        Insets insets = target.getInsets();
        Dimension targetSize = target.getSize();
        // This is the usable row width between the insets and the outer horizontal gaps.
        int maxwidth = targetSize.width - (insets.left + insets.right + getHgap() * 2);
        int components = target.getComponentCount();
        int x = 0, y = insets.top + getVgap();
        int rowheight = 0;
        int start = 0;

        Dimension maxComponentSize = new Dimension(0, 0);
        // In this first pass, the tallest visible component sets the height for all. The widest
        // registered component sets the common width, or the widest of all when none are
        // registered.
        for (int i = 0; i < components; i++) {
            Component component = target.getComponent(i);
            if (component.isVisible()) {
                Dimension componentSize = component.getPreferredSize();
                maxComponentSize.height = Math.max(maxComponentSize.height, componentSize.height);
                if (ignoredComponents == null || ignoredComponents.containsKey(component)) {
                    maxComponentSize.width = Math.max(maxComponentSize.width, componentSize.width);
                }
            }
        }
        for (int i = 0; i < components; i++) {
            Component component = target.getComponent(i);
            if (component.isVisible()) {
                int dx;
                if (ignoredComponents == null || ignoredComponents.containsKey(component)) {
                    dx = maxComponentSize.width;
                    component.setSize(maxComponentSize.width, maxComponentSize.height);
                } else {
                    dx = component.getPreferredSize().width;
                    component.setSize(component.getPreferredSize());
                }
                // The first component of a row is always placed, even when it is wider than
                // maxwidth, so no row is empty. Later components wrap when x + dx would exceed
                // maxwidth.
                if (x == 0 || x + dx <= maxwidth) {
                    if (x > 0) {
                        x += getHgap();
                    }
                    x += dx;
                    // Every row gets the same height, since all components were sized to the
                    // common height.
                    rowheight = Math.max(rowheight, maxComponentSize.height);
                } else {
                    // This flushes the finished row from start up to but not including i, with the
                    // unused width as slack. The component that did not fit then starts the next
                    // row.
                    placeRow(target, insets.left + getHgap(), y, maxwidth - x, rowheight, start, i);
                    x = dx;
                    y += getVgap() + rowheight;
                    rowheight = maxComponentSize.height;
                    start = i;
                }
            }
        }
        // This places the last row, which the loop never flushes itself.
        placeRow(target, insets.left + getHgap(), y, maxwidth - x, rowheight, start, components);
    }
}
