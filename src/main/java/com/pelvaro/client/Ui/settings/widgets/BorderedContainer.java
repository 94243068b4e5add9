package com.pelvaro.client.Ui.settings.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * BorderedContainer puts a border around an AWT Component.
 */
public class BorderedContainer extends Container
{
    /**
     * Border styles - can be lowered, raised, etched.
     */
    public static final int BORDER_LOWERED = 0;
    public static final int BORDER_RAISED = 1;
    public static final int BORDER_ETCHED_IN = 2;
    public static final int BORDER_ETCHED_OUT = 3;

    /**
     * layout - the BorderLayout that holds the content.
     */
    private LayoutManager layout;

    /**
     * content - Kid component we bound.
     */
    private Component content;

    /**
     * borderWidth - how wide the border will be
     */
    private int borderWidth = 2;

    /**
     * raised - are we a raised border?  This is true, false to lower.
     */
    private boolean raised;

    /**
     * borderStyle - one of the BORDER_ constants.
     */
    private int borderStyle;

    /**
     * Constructor makes a border around a component - lowered.
     */
    public BorderedContainer(Component component)
    {
        // The integer constructor is used, so this default is the lowered style.
        this(component, BORDER_LOWERED);
    }

    /**
     * Constructor makes a border around a component.
     */
    private BorderedContainer(Component content, boolean raised)
    {
        layout = new BorderLayout();
        setLayout(layout);
        this.content = content;
        this.borderStyle = raised ? BORDER_RAISED : BORDER_LOWERED;
        add("Center", this.content);
    }

    /**
     * Constructor makes a border around a component.
     */
    public BorderedContainer(Component content, int borderStyle)
    {
        layout = new BorderLayout();
        setLayout(layout);
        this.content = content;
        this.borderStyle = borderStyle;
        add("Center", this.content);
    }

    /**
     * Set the content in the BorderedContainer.
     */
    public void setContent(Component content)
    {
        // Assumes a current content exists, which every constructor guarantees.
        remove(this.content);
        this.content = content;
        add("Center", this.content);
    }

    /**
     * @return the Insets of what the window manager tells us about the edges
     * of this window, plus the border.
     */
    public Insets getInsets()
    {
        // Adding borderWidth on every side keeps the layout from placing content over the drawn
        // border.
        Insets foo = super.getInsets();
        foo.top += borderWidth;
        foo.left += borderWidth;
        foo.bottom += borderWidth;
        foo.right += borderWidth;
        return foo;
    }

    /**
     * Paint a Bordered Container - draw style border in control's background
     * color.
     */
    public void paint(Graphics gr)
    {
        // The base insets are used so the border is drawn just inside the window manager's edges,
        // in the space getInsets reserves.
        Insets insets = super.getInsets();
        int sx = insets.left, sy = insets.top, /* start */
         w = getSize().width - insets.left - insets.right,
         /* width */
         h = getSize().height - insets.top - insets.bottom;
        /* height */

        w--;
        // draw3DRect covers width + 1 by height + 1 pixels, so one is taken off to stay inside the
        // bounds.
        h--;

// Use Background color as default colour for border box.
        Color oldColor = gr.getColor();
        gr.setColor(getBackground());
        int i;

        // Each pass draws one ring one pixel further in, shrinking width and height by 2. With
        // borderWidth 2 that means two rings.
        if (borderStyle == BORDER_RAISED || borderStyle == BORDER_LOWERED)
        {
            for (i = 0; i < borderWidth; i++)
            {
                gr.draw3DRect(sx++, sy++, w, h, borderStyle == BORDER_RAISED);
                w -= 2;
                h -= 2;
            }
        }
        else
        {
            // Etched borders draw the outer half of the rings one way and the inner half the
            // opposite way. With borderWidth 2 that is one ring of each.
            int n = borderWidth / 2;
            for (i = 0; i < n; i++)
            {
                gr.draw3DRect(sx++, sy++, w, h, borderStyle == BORDER_ETCHED_OUT);
                w -= 2;
                h -= 2;
            }
            for (i = n; i < borderWidth; i++)
            {
                gr.draw3DRect(sx++, sy++, w, h, borderStyle != BORDER_ETCHED_OUT);
                w -= 2;
                h -= 2;
            }
        }
        gr.setColor(oldColor);
    }
}
