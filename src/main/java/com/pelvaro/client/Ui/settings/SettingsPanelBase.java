package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Ui.settings.widgets.AbstractCardPanel;
import com.pelvaro.client.Ui.settings.widgets.ButtonDialog;
import com.pelvaro.client.Ui.settings.widgets.TabbedPanel;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A base class for a general settings window. This class is intended
 * for implementing window with a settings panel (created by using one of the 
 * <code>createPanel</code> methods) and a set of buttons.
 */
public abstract class SettingsPanelBase extends ButtonDialog
{
	protected AbstractCardPanel widgetPanel = null;

	public SettingsPanelBase( Component parent )
	{
		this( parent, true );
	}
	
	public SettingsPanelBase( Component parent, boolean modal )
	{
		super( parent, modal ); 			
	}
	
	/**
	 * Builds the card panel with no page-change listener, so no validation runs on page switches.
	 */
	protected Container createDefaultPanel()
	{
		return createPanel( (ChangeListener) null );		
	}
	
	/**
	 * Creates a new settings panel and adds it to the window with default parameters.
	 *
	 * @param listener A ChangeListener implementation that is notified when a
	 *                 user leaves a page, thus allowing for
     *                 a validation of the settings.
	 */	
	protected Container createPanel( ChangeListener listener )
	{
		// Replaces any earlier panel. Buttons are laid out after the panel is added, and the
		// dialog listens for keys on it so Ctrl shortcuts work from inside.
		widgetPanel = new TabbedPanel( 10 );
		if (listener != null)
			widgetPanel.addChangeListener( listener );

		add( BorderLayout.CENTER, widgetPanel );
		
		layoutButtons();		
		widgetPanel.addKeyListener( this );	
		return widgetPanel;
	}	
	
	/**
	 * @return A key of the settings panel that is displayed currently
	 */
	protected String getCurrentKey()
	{
		// Null before createPanel has been called.
		return widgetPanel != null ? widgetPanel.getCurrentName() : null;
	}	

	/**
	 * Shows an error dialog that is a child of this window.
	 *
	 * @param msg The error message
	 */
	protected void showError(String msg)
	{
		showMessage( BaseDialog.resources.getString( "ERROR" ), msg );
	}

	/**
	 * Shows a notice dialog that is a child of this window.
	 *
	 * @param title The message title
	 * @param msg The message
	 */
	protected void showMessage(String title, String msg)
	{
		Dialogs.showNotice( this, title, msg );
	}

	/**
	 * Sets focus to the first control of the previous setting window card
	 */
	protected void focusPrevious()
	{
		if (widgetPanel != null) {
			widgetPanel.showPrevious();
			// Focus goes to the first focus-traversable component found depth-first in the newly
			// shown card.
			focusFirst( widgetPanel.getCurrentComponent() );
		}
	}

	/**
	 * Sets focus to the first control of the next setting window card
	 */
	protected void focusNext()
	{
		if (widgetPanel != null) {
			widgetPanel.showNext();
			focusFirst( widgetPanel.getCurrentComponent() );		
		}
	}	
	
	// ==========================================================================
	// Overridden								
	// ==========================================================================		

	/**
	 * Override keypressed for better control over Ctrl+Tab keypresses
	 */
	public void keyPressed(KeyEvent evt)
	{
		// Ctrl+Tab and Ctrl+PageDown go to the next card, Ctrl+Shift+Tab and Ctrl+PageUp to the
		// previous; the event is consumed so it goes no further. Without Ctrl these keys are not
		// passed to the superclass.
		int key = evt.getKeyCode();
		int mods = evt.getModifiers();

		switch (key)
		{
		case KeyEvent.VK_TAB:
			if ((mods & InputEvent.CTRL_MASK) != 0)
			{
				if ((mods & InputEvent.SHIFT_MASK) != 0)
					focusPrevious();
				else
					focusNext();
				
				evt.consume();
			}
			break;
	
		case KeyEvent.VK_PAGE_UP:			
			if ((mods & InputEvent.CTRL_MASK) != 0)
			{
				focusPrevious();						
				evt.consume();
			}
			break;
			
		case KeyEvent.VK_PAGE_DOWN:
			if ((mods & InputEvent.CTRL_MASK) != 0)
			{
				focusNext();						
				evt.consume();
			}
			break;			
			
		default:
			super.keyPressed(evt);
		}
	}		

	// ==========================================================================
	// Private							
	// ==========================================================================
	
	private boolean focusFirst(Component component)
	{
		// Depth-first search; returns true once focus has been requested so the caller stops at
		// the first match.
		if (component.isFocusTraversable())
		{
			component.requestFocus();
			return true;
		}
		else if (component instanceof Container)
		{
			Container container = (Container) component;
			Component [] components = container.getComponents();
						
			for (int i = 0; i < components.length; i++)
			{
				if (focusFirst(components[i]))			
					return true;			
			}
			
			return false;
		}
		else
			return false;
	}
}
