package com.pelvaro.client.pn.UI.AWT.customwidgets;


import com.pelvaro.client.PlatformInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

/**
 * A panel with a label on one side defining the purpose of the panel.
 */
 
public class TitledPanel extends LayoutWrapper {
	private static final int LABEL_INSET = 2;
	private static final int LABEL_INDENT = 10;

	protected String label;
	
	// computed from label
	protected int fontHeight;
	/**
	 * -1 means not measured yet. Once it is set, updateFontMetrics does nothing, so later fonts
	 * keep the first metrics.
	 */
	protected int labelWidth = -1;
	protected int ascent;
    
    private Font labelFont; // Font we're showing metrics for
    private FontMetrics fontMetrics; // as of last setFont
    
    public TitledPanel( Component comp, String newLabel ) {
		this( comp, LayoutWrapper.DEFAULT_HANDLE_SIDE, LayoutWrapper.DEFAULT_SIDE_SIZE, newLabel );
	}
        
    public TitledPanel( Component comp, int newHandleSide, String newLabel ) {
        this( comp, newHandleSide, LayoutWrapper.DEFAULT_SIDE_SIZE, newLabel );
    }
     
    public TitledPanel( Component comp, int newHandleSide, int sideSize, String newLabel ) {
		super( comp, newHandleSide, sideSize );

		label = newLabel;
    }

	/**
	 * Return a valid set of insets
	 */
	public Insets getInsets() {
        // Measurement waits until the panel is showing.
        if ((labelFont == null || fontMetrics == null) && isShowing()) {
		    updateFontMetrics();
        }

		return super.getInsets();
	}

	public void setFont( Font font ) {
		super.setFont( font );

        updateFontMetrics();
	}

    private synchronized void updateFontMetrics() {
        if (labelWidth < 0) {
            // Label font will be used for super.setFont whenever we have one
            labelFont = super.getFont();
		    if (labelFont != null) {
                // Leaves the panel unmeasured so a later call can retry.
                if (PlatformInfo.isApplicationFont(labelFont)
                    && Font.getFont("Dialog") == null) {
                    labelFont = null;
                    return;
                }

                // Push the label font through to the superclass
                super.setFont( labelFont );
			
                fontMetrics = getFontMetrics( labelFont );
                fontHeight = fontMetrics.getHeight();
                labelWidth = fontMetrics.stringWidth( label );
                ascent = fontMetrics.getAscent();
            
                // Make sure label height clears handle
        		borderOffset = fontHeight / 2 + 1;  // Round up
		        if (sideSize < borderOffset) {
			        sideSize = borderOffset;
                }
            } else {
    		    // No label font so no label.
                borderOffset = 7;
			    sideSize = 7;
            }
        }
    }
    
    public Font getFont() {
        Font requestedFont = super.getFont();
	    // Asking for a font that differs from the measured one triggers measurement.
	    if (requestedFont != null && !requestedFont.equals(labelFont)) {
	        // Try to compute metrics for the current font
            updateFontMetrics();
        }
        return requestedFont;
    }

	/**
	 * Screen paint handler
	 */
	public void paint( Graphics g ) {
        Font requestedFont = super.getFont();
	    // The parent is laid out again because the insets depend on borderOffset from the
	    // measurement.
	    if (labelFont == null || fontMetrics == null || !labelFont.equals(requestedFont)) {
            updateFontMetrics();
            invalidate();
            getParent().doLayout();
        }

		// Paint subcomponents and borders first
        super.paint( g );

	    int x = super.getInsets().left + LABEL_INDENT;

		// Clear a space for the text
		g.clearRect( x - LABEL_INSET, 0, labelWidth + ( 2 * LABEL_INSET ), fontHeight );

		// Paint text
		g.drawString( label, x, ascent );
	}
}
