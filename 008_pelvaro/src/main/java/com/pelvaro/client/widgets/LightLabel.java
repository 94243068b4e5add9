package com.pelvaro.client.widgets;

import com.pelvaro.client.Platform;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Much lighter than a label, paints by drawString and requires
 * fewer resources.
 *
 */

public class LightLabel extends Component
{
    /** @serial If true then a background colour has been set and is painted */
    private boolean backgroundSet;

    /** @serial The label text */
    private String text;

    /** @serial The horizontal alignment */
    private int horizontalAlignment;

    /** @serial The vertical alignment */
    private int verticalAlignment;

    /** The font */
    private Font font = null;

    /** The font metrics */
    private FontMetrics fontMetrics = null;

    /** @serial Used to pad during size calculation and painting **/
    private int padding = 0;

    /**
     * H_CENTER has the value 1, so it also serves as the vertical centre value.
     */
    public static final int H_LEFT = 0;
    public static final int H_CENTER = 1;
    public static final int H_RIGHT = 2;

    public static final int V_TOP = 0;
    public static final int V_BOTTOM = 2;

    public LightLabel() 
    {
	this(null);

    }

    public LightLabel(String l)
    {
	this(l, H_LEFT);
    }

    public LightLabel(String l, int alignment) 
    {
	// The value 1 centres vertically, as paint falls through to its default case.
	this(l, alignment, 1); // vertically centred
    }

    public LightLabel(String l, int horizontalAlignment, int verticalAlignment) {
	this(l, horizontalAlignment, verticalAlignment, 2);
    }

    public LightLabel(String l, int horizontalAlignment, int verticalAlignment, int padding)
    {

	super();


	// The vertical check accepts H_CENTER as its centre value since there is no V_CENTER.
	if (horizontalAlignment != H_CENTER && horizontalAlignment != H_LEFT
	    && horizontalAlignment != H_RIGHT)
	    throw new IllegalArgumentException("Invalid LightLabel horizontal alignment");
	if (verticalAlignment != H_CENTER && verticalAlignment != V_TOP
	    && verticalAlignment != V_BOTTOM)
	    throw new IllegalArgumentException("Invalid LightLabel vertical alignment");

	this.text = l;
	this.horizontalAlignment = horizontalAlignment;
	this.verticalAlignment = verticalAlignment;
	this.padding = padding;

    }

    // get the font and font metrics:
    private void ensureMetrics(Graphics g) 
    {
	// Takes metrics from the first Graphics seen; later setFont calls replace them via updateFont.
	if (font == null) 
	{
	    if (g != null) 
	    {
		font = g.getFont();
		fontMetrics = g.getFontMetrics(font);
	    }
	}
    }

    // check if the font is same as previous or if it is app font
    // if not, then save off this new font and update font metrics
    private void updateFont(Font f)
    {
       // An application font is never stored, so metrics stay from the earlier font.
       if (((font == null) || (! font.equals(f))) && (! Platform.isApplicationFont(f)))
       {
          this.font = f;
          this.fontMetrics = getFontMetrics(font); 
       }
    }


    // set font:
    public void setFont(Font f) 
    {
        super.setFont(f);
      
	updateFont(f);
    }


   /**
    * Once set, backgroundSet stays true for the life of the label, even when c is null.
    */
   public void setBackground(Color c)
   {
	super.setBackground(c);

	// If already set and the colour is unchanged then ignore.
	if ((backgroundSet == false) || (c == null) || (getBackground() == null) ||
		    (c.getRGB() != getBackground().getRGB()))
	{
	   backgroundSet = true;
	}
   
   } 

   public void paint(Graphics g)
   {
	// Draws with the component font, while the stored metrics may belong to an earlier font.
	g.setFont(getFont());
	ensureMetrics(g);
	Dimension d = getSize();
	
	int x = 0;
        int y = 0;

	// paint background only if we have a background set
	if (backgroundSet == true)
	{
	  // If given clipping bounds then use those as a guide but if not then use size of object.
	  // Graphics does not always give a valid Clip bounds.
	  Rectangle b = g.getClipBounds();
          // Without a clip the whole component is filled.
          if (b == null)
          {
                b = new Rectangle(0, 0, d.width, d.height);
          }

	  // Save the current colour (restored after the fill).
	  Color temp = g.getColor();
	  g.setColor(this.getBackground());
          
          // Fill only the clip bounds.
	  g.fillRect(b.x, b.y, b.width, b.height);
	  
	  // restore original colour
	  g.setColor(temp);
	}



	
	// Check if there is text to paint or not.
	if (text == null)
	{
	   return;
	}

	switch (horizontalAlignment) {
	case H_LEFT:
	default:
	    x = padding;
	    break;
	case H_RIGHT:
	    // Right alignment keeps padding from the right edge and may go negative for text wider
	    // than the label.
	    x = d.width - fontMetrics.stringWidth(text) - padding;
	    break;
	case H_CENTER:
	    x = (d.width - fontMetrics.stringWidth(text))/2;
	    break;
	}

	//Remember drawString is done from baseline

	switch (verticalAlignment) {
	case V_TOP:
	    y = padding + fontMetrics.getAscent();
	    break;
	default:
	    y =  (d.height - fontMetrics.getHeight())/2 + fontMetrics.getAscent();
	    break;
	case V_BOTTOM:
	    // Bottom baseline leaves room for descent, leading and padding.
	    y = d.height - fontMetrics.getMaxDescent() - fontMetrics.getLeading() - padding;
	    break;
	}

	g.setColor(getForeground());
	g.drawString(text, x, y);


	// Completed the painting
    }


    // try to make size as minimum needed to display label
    public Dimension getMinimumSize()
    {
	// try to get the metrics from a graphics context first
	if (fontMetrics == null)
	{
        // Tries a Graphics first, which yields null before the component is displayable.
        Graphics g = getGraphics();
        ensureMetrics(g);
        if (g != null)
        {
	       g.dispose();  // we got the graphic but we will not be do painting here.
	    }
	}

	// If after getting the context we still don't have metrics, then we are lost and should try the component call.
	// If this fails then we give up and return a default size.
	if (fontMetrics == null)
	{
	   updateFont(this.getFont());
	}
	
	// Check again, if null then return default.
	if (fontMetrics == null)
	{
	   // Without any metrics a fixed 30 by 30 fallback is returned.
	   return new Dimension(30, 30);
	}
	
	int strWidth = 0; if (text != null) strWidth = fontMetrics.stringWidth(text);
	// Vertical padding is counted twice, once each side, like the width.
	int strHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + fontMetrics.getLeading() + 2*padding; 
		    
	return new Dimension(strWidth + 2*padding, strHeight);
    }

  
    public Dimension getPreferredSize()
    {
	return getMinimumSize();
    }

    /**
     * Takes any value without the constructor's check; unknown values paint as left aligned.
     */
    public void setHorizontalAlignment(int alignment) 
    {
	horizontalAlignment = alignment;
    }

    public int getHorizontalAlignment() 
    {
	return horizontalAlignment;
    }

    /**
     * Does not repaint or invalidate; the caller must trigger a redraw.
     */
    public void setText (String text) 
    {
        this.text = text;
    }

    public String getText() 
    {
	return this.text;
    }
   




    


}
