package com.pelvaro.client.widgets;

import com.pelvaro.client.util.WindowLayout;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;

/**
 * CancelableFrame is a frame containing a message and a cancel button.
 *
 * It should be used for displaying cancelable messsages modelessly. The frame
 * implements the CancelableWindow interface to allow various listeners to wait for
 * cancel actions.
 */
public final class CancelableFrame extends Frame implements CancelableWindow
{
    /**
     * The icon size matches the message dialogs.
     */
    private static final int ICON_WIDTH = 33;
    private static final int ICON_HEIGHT = 33;

    private MessagePanel messagePanel = new MessagePanel();

    private Button cancelButton = new Button();

    /**
     * Registered listeners are kept so that reset can detach exactly those listeners from the
     * button.
     */
    private java.util.Hashtable listeners = new java.util.Hashtable();
    private Component owner = null;

    /**
     * Construct a cancelable frame with an single cancel listener and the
     * specified title.
     *
     * @param listener the listener to add to the frame's cancel button.
     * @param title the title to give the frame
     */
    public CancelableFrame(java.awt.event.ActionListener listener, String title)
    {
        super(title);
	
	Image image = com.pelvaro.client.ProxyUtils.getAppIcon();
       	// The application icon is used both as the window icon and as the large icon beside the
       	// message.
       	setIconImage(image);
	
        // force the background to control
        setBackground(SystemColor.control);

	java.util.ResourceBundle bundle = com.pelvaro.client.LocaleResources.engineStrings;
        cancelButton.setLabel(bundle.getString("CANCEL"));
        cancelButton.setActionCommand("CANCEL");
        addCancelListener(listener);
	
	// add the icon
	IconPanel iconPanel = new IconPanel(image, ICON_WIDTH, ICON_HEIGHT, false);
	Container iconContainer = new Panel(new FlowLayout(FlowLayout.CENTER, 8, 0));
	iconContainer.add(iconPanel);

        // use border layout and we expand message to fill the frame
        add("West", iconContainer);
        add("Center", messagePanel);
	Container buttonContainer = new Panel(new FlowLayout(FlowLayout.CENTER));
	buttonContainer.add(cancelButton);
        add("South", buttonContainer);

	// pack the message
	pack();

        // center the frame on the screen
        WindowLayout.position(this, null);
	
	// pack again after positioning
	pack();
    }

    /**
     * Construct a cancelable frame with an single cancel listener and the
     * specified title.
     *
     * Also positions the frame on the specified owner when shown.
     *
     * @param owner the parent of this frame (used for positioning it).
     * @param listener the listener to add to the frame's cancel button.
     * @param title the title to give the frame
     */
    public CancelableFrame(Component owner, java.awt.event.ActionListener listener, String title)
    {
	this(listener, title);
	// The owner is set after the base constructor has already positioned the frame on the screen;
	// it only takes effect from show().
	this.owner = owner;
    }

    /**
     * Passes both arguments unchanged to the message panel.
     */
    public void setMessage(int nbrBytes, String achieve)
    {
        messagePanel.setMessage(nbrBytes, achieve);
    }

    public void setMessage(String message)
    {
        messagePanel.setMessage(message);
    }

    /**
     * Resets messageText 
     * removes listeners
     **/
    public void reset()
    {
        messagePanel.reset();
        removeListeners();
    }

    /**
     * Appends a message to the cancel frame.
     *
     * @param message the new message to append to the frame
     */
    public void appendMessage(String message)
    {
        messagePanel.appendMessage(message);
    }

    /**
     * The frame is hidden before reset, so listeners are removed only once it is no longer
     * visible.
     */
    public void hideAndReset()
    {
        setVisible(false);
        reset();
    }

    /**
     * The frame is restored before showing, so an iconified frame reappears. It is positioned
     * before and after showing, because the size or insets may only be known once it is visible.
     */
    public void show()
    {
	// Deicon
	setIconified(false);
	
	// get the position of the parent
        if(owner != null && owner.isShowing())
            WindowLayout.position(this, owner);

	// show it
        super.show();

	// position it again
        if(owner != null && owner.isShowing())
            WindowLayout.position(this, owner);
    }

    /**
     * Adds a cancel listener to the frame's cancel button.
     *
     * @param listener the listener to add to the cancel button.
     */
    public void addCancelListener(java.awt.event.ActionListener listener)
    {
        // The Hashtable key makes the stored set free of duplicates, but the button still receives
        // a listener added twice twice.
        listeners.put(listener,listener);
        cancelButton.addActionListener(listener);
    }

    /**
     * Displays the cancelable frame.
     *
     * @see #show
     */
    public void display()
    {
        show();
    }

    /**
     * Removes all cancel listener from the frame's cancel button.
     */
    private void removeListeners()
    {
        java.util.Enumeration elements = listeners.elements();
        while(elements.hasMoreElements())
        {
            java.awt.event.ActionListener listener =  (java.awt.event.ActionListener)elements.nextElement();
            cancelButton.removeActionListener(listener);
        }
        // Cleared after detaching, so later reset calls do nothing.
        listeners.clear();
    }

    /**
     * Used call Frame.setState(ICONIFIED) or Frame.setState(NORMAL) on platforms
     * that support it.
     */
    private void setIconified(boolean iconified)
    {
	try
	{
	    // setState and its constants are found reflectively so the code still runs where Frame
	    // lacks them. Any failure is ignored and the state is left unchanged.
	    Class frameClass = classFrame == null ? (classFrame = classForName("java.awt.Frame")) : classFrame;
	    java.lang.reflect.Method setStateMethod = frameClass.getMethod("setState", new Class[] { Integer.TYPE });
	    java.lang.reflect.Field field = frameClass.getField(iconified ? "ICONIFIED" : "NORMAL");

	    setStateMethod.invoke(this, new Object[] { new Integer(field.getInt(null)) });
	}
	catch (Exception e) { ; }
    }

    static Class classFrame;
        

    public java.awt.Insets getInsets()
    {
        java.awt.Insets insets = super.getInsets();
        // Adds 6 pixels of margin at the top and right, for example insets 20/4/4/4 become
        // 26/4/4/10.
        return new java.awt.Insets(insets.top + 6, insets.left, insets.bottom, insets.right + 6);
    }
    
    /**
     * A missing class becomes an Error rather than a checked exception; setIconified catches it
     * only because its catch clause is Exception-wide... which an Error is not, so it would
     * propagate.
     */
    static Class classForName(String s) 
    {
        try 
        {
            return Class.forName(s);
        } 
        catch (ClassNotFoundException ex) 
        {
            throw new NoClassDefFoundError(ex.getMessage()); 
        }
    }
}
