/*
 * Shows one line of attributed text in a borderless, non-focusable window beside an anchor
 * component, with a sunken border and a vertical arrow line in a strip on its left. setText shows
 * or hides the window, and paint draws the frame and the text and then resizes the window to fit
 * the measured text, so the window's size is set by painting. The constructor starts the window at
 * zero size and places it just left of the owner's frame, level with the anchor. mousePressed
 * records the grab point that mouseDragged needs for moving the window, and focus and input-method
 * requests go to the anchor.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.EmptyArgs;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.ReflectorFactory;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;

public 
class BalloonWindow 
extends Window
implements MouseMotionListener, MouseListener 
{
	private static final EmptyArgs reflection = ReflectorFactory.getReflector();

	private static final Class[] methodArgTypes = {Boolean.TYPE};
	private static final Class windowClass = reflection.findClass("java.awt.Window");
	/**
	 * The constructor skips each reflective lookup that comes back null, so either method may be
	 * absent.
	 */
	private static final Method setFocusableWindowStateMethod = reflection.findMethod(windowClass, "setFocusableWindowState", methodArgTypes);
	private static final Method setFocusableMethod = reflection.findMethod(windowClass, "setFocusable", methodArgTypes);

	private static final int MIN_TOP = 0;
	private static final int MIN_LEFT = 0;
	/**
	 * Added to the parent frame's x in the constructor, so the window starts 20 pixels left of
	 * that frame.
	 */
	private static final int LEFT_OFFSET = -20;

	private AttributedCharacterIterator text;
	private int borderSize = 3;
	private int arrowWidth = 6;
	private Font font;
	private LineMetrics metrics;
	private Component anchor;	
	/**
	 * Queued on the event thread by every repaint() call instead of repainting directly.
	 */
	private Runnable repaintTask = new RepaintTask(this);
	private Point dragOffset;
	
	
	public BalloonWindow(Component owner, Component anchor) {
		super(StringUtils.getParentFrame(owner));
		
		this.anchor = anchor;
		
		// Both calls pass false to make the window non-focusable, and any reflective failure is
		// swallowed so construction still completes.
		try {
			Object[] args = {Boolean.FALSE};
			if(setFocusableWindowStateMethod != null)
				setFocusableWindowStateMethod.invoke(this, args);
			if(setFocusableMethod != null)
				setFocusableMethod.invoke(this, args);
		} catch (Exception e) {
			//Do nothing, just fall through to continue
		}
		setBackground(SystemColor.control);
		setForeground(SystemColor.controlText);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		// The window has zero size until the first paint with text sizes it.
		setSize(0,0);
		font = new Font("Serif",Font.PLAIN,12);
		Point slocation = StringUtils.getParentFrame(owner).getLocationOnScreen();
		Point alocation = anchor.getLocationOnScreen();
		if (slocation != null && alocation != null) {
			setLocation(slocation.x + LEFT_OFFSET, alocation.y);
			ScreenBounds.clampToScreen(this);
		}

	}
	public boolean isFocusTraversable() {
		return false;
	}
	
	public boolean isActivatable() {
		return false;
	}
	
	public boolean isFocusableState()
	{
	    return false;
	}
	public void toFront() {
		// When PlatformInfo.isJavaAtMost14() is true, raising the window is skipped entirely,
		// including the call in setText.
		if (PlatformInfo.isJavaAtMost14()) {
			return;
		} else {
			super.toFront();
		}
	}
	
	public void dispose() { 
		this.removeMouseListener(this);
		this.removeMouseMotionListener(this);
		super.dispose();
	}
	

    //################################################################################
    //	Public interface
    //--------------------------------------------------------------------------------

    public void setText(AttributedCharacterIterator text) {
        this.text = text;
        // Null hides the window. Non-null text only shows and raises it, and the text is measured
        // and the window sized in paint.
        if (text == null) {
            setVisible(false);
        } 
        else {
        	setVisible(true);
        	toFront();
        }
    }
  
    /**
     * Schedules the repaint task on the event thread.
     */
    public void repaint() 
    {
        EventQueueInvoker.invokeLater(repaintTask);
    }

    public void update(Graphics g) {
        super.update(g);
    }
    
    public void paint(Graphics g)  {  
    	super.paint(g);
        Insets insets = getInsets();
        // getInsets() adds the border and the arrow strip, and super.getInsets() gives the plain
        // window insets that the outer frame geometry uses.
        Insets parentInsets = super.getInsets();
        // The arrow strip is excluded from drawWidth. For example, a 100-pixel-wide window with
        // zero window insets gives drawWidth 94, and the outline adds arrowWidth back to span all
        // 100 pixels.
        int drawWidth = getWidth() - parentInsets.left - parentInsets.right - arrowWidth;
        int drawHeight = getHeight() - parentInsets.top - parentInsets.bottom; 
        
        if (text == null){
        	// With no text the window collapses to zero size instead of drawing.
        	setSize(0,0);
        	return;
        }
        
        Color storedForeground = getForeground();
        
        g.drawRect(parentInsets.left, parentInsets.top, drawWidth-1+arrowWidth, drawHeight-1);
        
        // Force redraw of arrow range
        g.setColor(getBackground());
        g.fillRect(parentInsets.left + 1, parentInsets.top + 1, arrowWidth - 1, drawHeight - 2);
 
        // Draws borderSize-1 sunken rectangles, each one pixel further in, right of the arrow
        // strip. With borderSize 3 that is i = 1 and 2.
        for (int i = 1; i < borderSize; i++) {
            g.draw3DRect(parentInsets.left + arrowWidth + i, parentInsets.top + i, drawWidth-1-2*i, drawHeight-1-2*i, false);
        }

        // draw the arrow.
        g.setColor(Color.black);
        // A vertical line at the strip's middle (x = left + 3) running from borderSize below the
        // top to borderSize above the bottom.
        g.drawLine(parentInsets.left + arrowWidth/2, parentInsets.top + borderSize, parentInsets.left + arrowWidth/2, parentInsets.top + borderSize + drawHeight-1 - borderSize*2);
        
        
        g.setColor(storedForeground);
        Graphics2D g2d = (Graphics2D) g;

        // get context for text
        FontRenderContext frc = g2d.getFontRenderContext();
        TextLayout textLayout = new TextLayout(text, frc);
        Rectangle2D r2d = textLayout.getBounds();

        int maxHeight = (int) r2d.getHeight();
        // The line height comes from getFont(), the window's font, not from the font field. The
        // taller of it and the glyph bounds is used.
        metrics = getFont().getLineMetrics(text,text.getBeginIndex(),text.getEndIndex(),frc);
        maxHeight = Math.max(maxHeight, (int)metrics.getHeight());
        float spacing = 1;
        int spacedMaxHeight = (int) (maxHeight * spacing);
        // Centres the text vertically. For example, height 30 with insets 3 and 3 and maxHeight 14
        // gives (30-6-14)/2 = 5, then adds the top inset 3 and the ascent to reach the baseline.
        int baseLine = (getHeight() - insets.top - insets.bottom - maxHeight) / 2;
        baseLine += insets.top + (int)textLayout.getAscent();
        int xwhere = insets.left;
        int ywhere = baseLine;
        
        // After drawing, the window is sized to the text width plus insets. With zero window
        // insets, 80-pixel text gives 80+9+3 = 92 wide.
        Point2D tWhere = new Point2D.Float(xwhere,ywhere);
        textLayout.draw(g2d, (float)tWhere.getX(), (float)tWhere.getY());
        
        // shrink the window to fit the text
        setSize(Math.max( 0, (int) r2d.getWidth() + insets.left + insets.right), 
        		Math.max( 0, spacedMaxHeight + insets.top + insets.bottom));
    }

    //################################################################################
    //	Public interface implemented for awt framework
    //--------------------------------------------------------------------------------

    public Insets getInsets() {
        // Adds borderSize on every side and the arrow strip on the left. With zero window insets
        // this is top 3, left 9, bottom 3, right 3.
        Insets insets = super.getInsets();
        return new Insets(insets.top + borderSize, 
                          insets.left + borderSize + arrowWidth, 
                          insets.bottom + borderSize, 
                          insets.right + borderSize);
    }
    
    public void mouseDragged(MouseEvent e) {
        Point mLocation = e.getPoint();
        Point wLocation = getLocationOnScreen();
        // The event point is relative to the window, so subtracting the press offset stored by
        // mousePressed gives the move delta, which is added to the on-screen location.
        mLocation.translate(-dragOffset.x, -dragOffset.y);
        wLocation.translate(mLocation.x, mLocation.y);
        setLocation(wLocation);
        toFront();
    }

    public void mouseMoved(MouseEvent e) {
        return;
    }

    public void mousePressed(MouseEvent e) {
        // Gives focus back to the anchor and stores the press point that mouseDragged uses.
        anchor.requestFocus();
        dragOffset = e.getPoint();
    }

	public void mouseClicked(MouseEvent e) {
   }
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	public InputMethodRequests getInputMethodRequests() {
		// Input-method requests go to the anchor, so composition is handled by the anchor.
		return anchor.getInputMethodRequests();
	}
}
