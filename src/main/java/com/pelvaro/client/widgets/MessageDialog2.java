package com.pelvaro.client.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Informational or error dialog, with an optional icon and OK button.
 * 
 * It resizes to exactly fit its contents (plus the icon, if applicable),
 * and remains at that size.
 */
public 
final 
class MessageDialog2
extends Dialog 
implements PopupDialog, WindowListener 
{
	/**
	 * Action command of the OK button; handleAction compares against it and it also serves as the
	 * resource key for the button label.
	 */
	public static final String okCommand = "OK";

	/**
	 * Icons are loaded once on first use and shared by every instance of the dialog.
	 */
	private static Image questionIcon = null;
	private static Image warningIcon = null;
	private static Image errorIcon = null;

	protected static ResourceBundle messages;

	protected Component owner;
	protected final Button okButton = new Button();
	protected Container buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));

	private boolean confirmed = false;

	MultiParagraphCanvas helper;

	/**
	 * Constructor
	 * 
	 * @param owner  the component to trigger the dialog, or null for no source 
	 * @param contents  the component representing the contents of the dialog
	 * @param type  the icon type (0 none, 1 question, 2 warning, 3 error)
	 * 
	 * @exception IllegalArgumentException if 'type is invalid.
	 */
	public MessageDialog2(Component owner, String title, Component contents, int type) 
	{
		// The dialog is modal and parented to the nearest enclosing Dialog of the owner.
		super(StringUtils.getParentDialog(owner), title, true);
		initialize(owner, contents, type);
	}

	/**
	 * Constructor taking an owner frame.
	 */
	private MessageDialog2(Frame owner, String title, Component contents, int type) 
	{
		super(owner, title, true);
		initialize(owner, contents, type);
	}

	private void initialize(Component owner, Component contents, int type) 
	{
		// Contents go in first, then the button panel, then the icon, so "Center", "South" and
		// "West" are all filled before pack() measures them.
		addContent(contents);

		setupControls(owner);

		// possibly some icon
		ImageCanvas iconPanel = createIconPanel(type);
		if (iconPanel != null) 
		{
			add("West", iconPanel);
		}
		pack();
		// Centering happens after pack() so the final size is used; windowOpened repeats both
		// steps once the peer exists.
		centerOn(owner);
	}

	/**
	 * Set up controls in button panel.
	 * 
	 * @param owner  the component to trigger the dialog, or null for no source 
	 */
	protected void setupControls(Component owner) 
	{
		this.owner = owner;

		// first time only
		if (messages == null) 
		{
			// The bundle is looked up only when the static field is still null, so every later
			// dialog keeps the first bundle.
			messages = LocaleManager.engineStrings;
		}

		setBackground(SystemColor.control);

		if (owner != null) 
		{
			// With a null owner the dialog keeps its default locale.
			setLocale(owner.getLocale());
		}

		okButton.setLabel(messages.getString(okCommand));
		okButton.setActionCommand(okCommand);
		okButton.addActionListener(this);
		// Listening for keys on the button itself lets ENTER on the focused OK button run its
		// action command.
		okButton.addKeyListener(this);

		addWindowListener(this);

		buttonPanel.add(okButton);
		add("South", buttonPanel);
	}

	/**
	 * Add component representing the main page contents to the dialog.
	 * Default behaviour is to add it to the "Center".
	 */
	protected void addContent(Component contents) 
	{
		// Keys typed in the contents also reach keyPressed, so ESCAPE cancels from there too.
		contents.addKeyListener(this);
		add("Center", contents);
	}

	private ImageCanvas createIconPanel(int type) 
	{
		Image icon = null;

		switch (type) 
		{
		// Type 0 has no icon, yet an empty ImageCanvas is still returned below, so createIconPanel
		// never returns null for a valid type.
		case 0:
			icon = null;
			break;
		case 2:
			if (warningIcon == null) 
			{
				warningIcon = StringUtils.loadImage("com/pelvaro/client/warning.gif");
			}
			icon = warningIcon;
			break;
		case 3:
			if (errorIcon == null) 
			{
				errorIcon = StringUtils.loadImage("com/pelvaro/client/error.gif");
			}
			icon = errorIcon;
			break;
		case 1:
			if (questionIcon == null) 
			{
				questionIcon = StringUtils.loadImage("com/pelvaro/client/question.gif");
			}
			icon = questionIcon;
			break;
		default:
			// Any type outside 0..3 reaches here and the constructor fails before pack().
			throw new IllegalArgumentException(getClass().getName() + " - invalid dialog type " + type);
		}

		if (icon == null) 
		{
			return new ImageCanvas(null, 0, 0, false);
		} 
		else 
		{
			// A 33 by 33 area with a padding of 5 for the icon.
			return new ImageCanvas(icon, 33, 33, 5, false);
		}
	}

	//---------------------------------------------------------------
	//				public interface
	//---------------------------------------------------------------

	/**
	 * Create a popup dialog with the specified content.
	 * 
	 * @param owner  the component to trigger the dialog, or null for no source 
	 * @param contents  the component representing the contents of the dialog
	 * @param type  the icon type (0 none, 1 question, 2 warning, 3 error)
	 * 
	 * @exception IllegalArgumentException if 'type is invalid.
	 */
	public static PopupDialog create(Component owner, String title, Component contents, int type) 
	{
		// When the owner sits inside a Dialog, this class is used with that dialog as parent;
		// otherwise a MessageDialog is built on the enclosing Frame.
		Dialog dialog = StringUtils.getParentDialog(owner);
		if (dialog != null) 
		{
			return new MessageDialog2(dialog, title, contents, type);
		} 
		else 
		{
			return new MessageDialog(StringUtils.getParentFrame(owner), title, contents, type);
		}
	}

	/**
	 * @return  true if confirmed by user, false if cancelled
	 */
	public boolean isActive() 
	{
		return confirmed;
	}

	/**
	 * Add your own controls to this container.
	 */
	public Container getContainer() 
	{
		return buttonPanel;
	}

	/**
	 * Get a reference to the OK button.
	 */
	public Button getButton() 
	{
		return okButton;
	}

	//---------------------------------------------------------------
	//				private methods
	//---------------------------------------------------------------

	protected void confirm() 
	{
		confirmed = true;
		close();
	}

	protected void cancel() 
	{
		confirmed = false;
		close();
	}

	protected void close() 
	{
		dispose();
	}

	protected void centerOn(Component c) 
	{
		ScreenBounds.centerOnComponent(this, c);
	}

	/**
	 * Allows changing the bounds even when the dialog is not resizable.
	 */
	public void setBounds(int x, int y, int width, int height) 
	{
		if (isResizable()) 
		{
			super.setBounds(x, y, width, height);
		} 
		else 
		{
			// Resizable is switched on for the call and off again afterwards, so pack() and
			// centering still work after windowOpened has locked the size.
			this.setResizable(true);
			super.setBounds(x, y, width, height);
			this.setResizable(false);
		}
	}

	//---------------------------------------------------------------
	//				methods for ActionListener
	//---------------------------------------------------------------

	/** Map actionPerformed onto our own handleAction() */
	public final void actionPerformed(ActionEvent event) 
	{
		handleAction(event.getActionCommand());
	}

	/** Handles the OK and CANCEL commands; any other command is rejected
	 *  with an IllegalArgumentException.
	 */
	protected void handleAction(String command) 
	{
		// "CANCEL" is never assigned to the OK button here; it comes from controls callers add
		// through getContainer().
		if ("CANCEL".equals(command)) 
		{
			cancel();
		} 
		else if (okCommand.equals(command)) 
		{
			confirm();
		} 
		else 
		{
			// Commands of other added buttons must be handled by code that overrides this method,
			// or they fail here.
			throw new IllegalArgumentException("Unknown action: " + command);
		}
	}

	//---------------------------------------------------------------
	//				methods for KeyListener
	//---------------------------------------------------------------

	/**
	 * On 'ENTER key, behaves in the same way as clicking the button.
	 * On 'ESCAPE key, behaves in the same way as clicking the 'Cancel button.
	 */
	public final void keyPressed(KeyEvent event) 
	{
		switch (event.getKeyCode()) 
		{
		case KeyEvent.VK_ENTER:
			// ENTER runs the button's own command only when the key event comes from a Button;
			// from the contents it is consumed and does nothing.
			Object o = event.getSource();
			if (o instanceof Button) 
			{
				Button b = (Button)o;
				handleAction(b.getActionCommand());
			}
			event.consume();
			break;

		case KeyEvent.VK_ESCAPE:
			cancel();
			event.consume();
			break;
		}
	}

	public final void keyTyped(KeyEvent event) 
	{
		// de nada
	}

	public final void keyReleased(KeyEvent event) 
	{
		// de nada
	}

	//---------------------------------------------------------------
	//				methods for WindowListener
	//---------------------------------------------------------------

	/** Same as #actionPerformed(CANCEL). */
	@Override
	public final void windowClosing(WindowEvent event) 
	{
		// Closing the window counts as a cancel, so isActive() returns false.
		cancel();
	}

	/** Does nothing */
	@Override
	public final void windowClosed(WindowEvent event) 
	{}

	/**
	 * Runs once the window is shown: OK takes focus, the size is refitted, the dialog is centered
	 * again, and the size is then fixed.
	 */
	@Override
	public final void windowOpened(WindowEvent event) 
	{
		okButton.requestFocus();
		pack();			// adjust size
		centerOn(owner);
		setResizable(false);
		repaint();
	}

	/** Does nothing */
	@Override
	public final void windowIconified(WindowEvent event) 
	{}

	/** Does nothing */
	@Override
	public final void windowDeiconified(WindowEvent event) 
	{}

	/** Does nothing */
	@Override
	public final void windowActivated(WindowEvent event) 
	{}

	/** Does nothing */
	@Override
	public final void windowDeactivated(WindowEvent event) 
	{}

}
