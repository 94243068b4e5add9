/*
 * Paints a rectangular border and fills the area inside it on a component, using this Rectangle's
 * own bounds as the painted area. The border is thickness nested one-pixel rectangles, and the
 * fill covers the bounds minus that border. Border and fill colors default to values taken from
 * the component's background and are cached once found. Methods without a Graphics argument draw
 * through component.getGraphics() and do nothing when it returns null.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public class FocusPainterBase extends Rectangle
{
    protected static int DEFAULT_THICKNESS = 2;
    protected Component component;

    private int thickness;
    private Color borderColor;
    private Color fillColor;

    public FocusPainterBase(Component component)
    {
        this(component, DEFAULT_THICKNESS, 0, 0, 0, 0);
    }

    public FocusPainterBase(Component component, int thickness)
    {
        this(component, thickness, 0, 0, 0, 0);
    }

    public FocusPainterBase(Component component, int x, int y, int width, int height)
    {
        this(component, DEFAULT_THICKNESS, x, y, width, height);
    }

    public FocusPainterBase(Component component, int thickness, int x, int y, int width, int height)
    {
        this.component = component;
        this.thickness = thickness;
        this.setBounds(x, y, width, height);
    }

    //component
    public Component getComponent()
    {
        return component;
    }

    public void setComponent(Component comp)
    {
        component = comp;
    }

    public int getThickness()
    {
        return thickness;
    }

    public void setThickness(int newthickness)
    {
        thickness = newthickness;
    }

    public void setBorderColor(Color color)
    {
        borderColor = color;
    }

    public void setFillColor(Color color)
    {
        fillColor = color;
    }

    public void fill()
    {
    	fill(getFillColor());
    }

    //border color
    public Color getBorderColor()
    {
    	// The darker color is cached only when the component has a background; otherwise null is
    	// returned and the lookup is tried again on the next call.
    	if (borderColor == null) {
    		if (component.getBackground() != null) {
    			borderColor = component.getBackground().darker();
    		}
        }
        return borderColor;
    }

    public Color getFillColor()
    {
    	// Once a background color is stored here, later changes to the component's background are
    	// not picked up.
    	if (fillColor == null) {
    		fillColor = component.getBackground();
        }
        return fillColor;
    }

    public Rectangle getInnerBounds()
    {
    	// Example: bounds (0, 0, 20, 10) with thickness 2 give an inner rectangle of (2, 2, 16,
    	// 6).
    	return new Rectangle(x+thickness, y+thickness, width-(thickness*2), height-(thickness*2));
    }

    //paint functions
    public void paintBorder(Graphics g)
    {
    	drawBorderWith(g, getBorderColor());
    }

    private void drawBorderWith(Graphics g, Color color)
    {
        if (g != null)
        {
			g.setColor(color);
			for(int i = 0; i < thickness; i++)
			{
				 // drawRect covers width + 1 pixels, hence the -1. Ring i is inset i pixels on
				 // each side, so a 20-pixel-wide area draws rings 20 and then 18 pixels wide.
				 g.drawRect(x+i, y+i, width - 2*i - 1, height - 2*i - 1);
			}
        }
    }

    public void fillWithBackground()
    {
        fill(component.getBackground());
    }

    public void fillWithBackground(Graphics g)
    {
        fill(component.getBackground(), g);
    }

    public void drawWithBackground()
    {
        drawBorderWith(component.getGraphics(), component.getBackground());
    }

    public void drawWithBackground(Graphics g)
    {
        drawBorderWith(g, component.getBackground());
    }

    /**
     * Paints border and inner area in the component's background, erasing what was drawn there;
     * the background also becomes the stored fill color.
     */
    public void redraw()
    {
        drawWithBackground();
        fillWithBackground();
    }

	public void fill(Color color)
	{
        fill(color, component.getGraphics());
    }

	public void fill(Color color, Graphics g)
	{
	    if (g != null)
	    {
            Rectangle c = this.getInnerBounds();
            g.setColor(color);
	    	g.fillRect(c.x, c.y, c.width, c.height);
	    	// The color just used becomes the fill color, so fill() with no argument repeats the
	    	// last fill.
	    	setFillColor(color);
	    }
	}

    public String toString()
    {
    	return super.toString() + "[" + this.describe() + "]";
    }

    public String describe()
    {
    	return ("color=" + this.getBorderColor() +
    	        ",thickness=" + thickness+
    	        ",fillColor=" + this.getFillColor());
    }

    protected Color getHighlightColor()
    {
        return this.getBorderColor().brighter().brighter().brighter();
    }

}
