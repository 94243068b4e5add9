/*
 * Shows a text label that sends an ActionEvent carrying that text to its click listeners whenever
 * the mouse is pressed on it, and draws a darker rectangle while it has focus. Focus traversal
 * stays off until setTraversable(true) is called, but mouse presses still request focus.
 * focusGained and focusLost set fFocus and repaint, and paint chooses the rectangle colour from
 * fFocus and isFocusable.
 */
package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.widgets.LightLabel;

import java.awt.AWTEventMulticaster;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
*	Label that reports mouse presses to its action listeners
*	and can show a focus rectangle.
*/
final class ClickableLabelPanel extends LightLabel
                                implements MouseListener, FocusListener
{
	private ActionListener actionListener;
	private String label;
	
	/** does this panel want to be traversable. defaults to false */
    private boolean isFocusable = false;
    
    /** If the widget is focused, set to true */
	private boolean fFocus = false;

	public ClickableLabelPanel(String label)
	{
		super(label, 1, 1, BorderStyle.GAP);
		this.label = label;

	    addMouseListener( this );
	    addFocusListener( this );
	}

	public boolean isFocusTraversable()
	{
	    return this.isFocusable;
	}

	/**
	* disabling hides the label
	*/
	public void setEnabled(boolean enabled)
	{
		// Disabling hides the label rather than greying it, and super.setEnabled is never called,
		// so isEnabled keeps its old value.
		setVisible(enabled);
	}

	/**
	* update doesn't clear, so just paint it
	*/
	public void update(Graphics g)
	{
		paint(g);
	}


    public void paint( Graphics g )
    {
        Rectangle r = getBounds();
		// When not traversable or not focused, a rectangle in the background colour is drawn over
		// the spot where the focus rectangle goes, erasing any earlier one, because update does
		// not clear first.
		if (!this.isFocusable || !fFocus)
        {
        	g.setColor( getBackground() );
			g.drawRect( 2, 2, r.width - 4, r.height - 4 );
        }
        super.paint( g );
        if ( this.isFocusable && fFocus )
        {
            requestFocus();
 	   		g.setColor( getBackground().darker() );
            g.drawRect(2, 2, r.width - 4, r.height - 4);
        }
    }


	void setTraversable(boolean tr)
	{
		this.isFocusable = tr;
	}

    public void addClickListener(ActionListener listener)
    {
		    actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void removeClickListener(ActionListener listener)
    {
        actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }

    public void requestFocus()
	{
	    this.fFocus = true;
	    super.requestFocus();
	}


    ////////////////////////////////////////////////////////////////////////////
    //	FocusListener interface

    public void focusGained( FocusEvent e )
    {
    	this.fFocus = true;
    	this.repaint();
    }

    public void focusLost( FocusEvent e )
    {
    	this.fFocus = false;
    	this.repaint();
    }

    ////////////////////////////////////////////////////////////////////////////
    //	MouseListener interface

	public void mousePressed(MouseEvent e)
	{
       	// Focus is requested before listeners are notified, and the action command is the label
       	// text given at construction.
       	this.requestFocus();
       	if (actionListener != null)
	     	actionListener.actionPerformed(
	        	new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

}
