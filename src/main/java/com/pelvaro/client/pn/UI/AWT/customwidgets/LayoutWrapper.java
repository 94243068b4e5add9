package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel that holds one component inside margins and paints a decoration border around it.
 */
public class LayoutWrapper extends Panel {
    public static final int DEFAULT_HANDLE_SIDE = 2;
    public static final int DEFAULT_SIDE_SIZE = 2;

    protected int handleSide;
    protected int sideSize;
    protected int borderOffset = 0;

    private FocusPainterBase decoration;

    public LayoutWrapper(Component comp, int handleSide) {
        this(comp, handleSide, DEFAULT_SIDE_SIZE);
    }

    public LayoutWrapper(Component comp, int handleSide, int sideSize) {
        super(new BorderLayout());
        this.handleSide = handleSide;
        this.sideSize = sideSize;
        add(BorderLayout.CENTER, comp);
    }

    public void setDecoration(FocusPainterBase decoration) {
        decoration.setComponent(this);
        this.decoration = decoration;
        invalidate();
    }

    public void setPadding(FocusPainterBase padding) {
        setDecoration(padding);
    }

    public Insets getInsets() {
        int border = (decoration == null) ? 0 : decoration.getThickness();
        int side = border + handleSide;
        return new Insets(borderOffset + border + sideSize, side, side, side);
    }

    public void paint(Graphics g) {
        if (decoration != null) {
            Dimension size = getSize();
            decoration.setBounds(0, borderOffset, size.width, size.height - borderOffset);
            Graphics border = g.create();
            decoration.paintBorder(border);
            border.dispose();
        }
        super.paint(g);
    }
}
