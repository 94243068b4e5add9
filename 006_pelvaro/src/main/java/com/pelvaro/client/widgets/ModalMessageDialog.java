package com.pelvaro.client.widgets;

import com.pelvaro.client.util.WindowLayout;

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
 * ModalMessageDialog is a modal message box parented on the Dialog
 * to which the source component belongs.
 *
 * @see Dialog
 */
public final class ModalMessageDialog extends Dialog implements MessageBox, WindowListener
{
    /** the name of the command to use for the 'OK' button. */
    public static final String OK_COMMAND = "OK";

    /**
     * Icon images are shared across instances and loaded on first use.
     */
    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;

    /** A Resource bundle with all necessary localized error messages*/
    protected static ResourceBundle messages;

    /** The parent component if specified */
    protected Component parent;

    /** The 'Ok' button for the message dialog. */
    protected final Button okButton = new Button();
    
    /** A panel for the contents of the dialog. */
    protected Container contentPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
    
    private boolean confirmed = false;

    MessageText         messageText;

    /**
     * Constructs a modal message dialog parented on the Dialog to which
     * the parent component belongs.
     *
     * @see #create(Component, String, Component, int)
     */
    public ModalMessageDialog(Component parent, String title, Component child, int type)
    {
        // getDialog may return null for a source outside any Dialog. create() avoids this by
        // choosing FrameMessageDialog instead.
        super(com.pelvaro.client.ProxyUtils.getDialog(parent), title, true);
	
	initialize(parent, child, type);
    }

    /**
     * Used by create() once the owning Dialog is already known.
     */
    private ModalMessageDialog(Frame parent, String title, Component child, int type)
    {
        super(parent, title, true);

        initialize(parent, child, type);
    }
    
    
    /**
     * Buttons are built before the icon and pack, because buildButtons sets parent and messages,
     * which are used later.
     */
    private void initialize(Component parent, Component child, int type)
    {
        // Add the content and the buttons.
        addContent(child);
        buildButtons(parent);
	// Create the appropriate icon.
        IconPanel iconPanel = createIcon(type);
        if (iconPanel != null)
        {
            add("West", iconPanel);
        }
        
	// Pack the contents of the message box, so that everything fits nicely.
        pack();
        // center it on the parent...
        centerOn(parent);
    }

    /**
     * Called to add any buttons to the dialog.
     *
     * By default a dialog has a single 'OK' button.
     *
     * @see #addContent
     */
    protected void buildButtons(Component source)
    {
        parent = source;
        
        // The shared bundle is taken lazily on first build and reused afterwards.
        if (messages == null) messages = com.pelvaro.client.LocaleResources.engineStrings;

        // force the background to control
        setBackground(SystemColor.control);
        // A null source keeps the default locale.
        if(source != null)
            setLocale(source.getLocale());

        // add 'OK' button
        okButton.setLabel(messages.getString(OK_COMMAND));
        okButton.setActionCommand(OK_COMMAND);
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        addWindowListener(this);

        contentPanel.add(okButton);
        add("South", contentPanel);
    }

    /**
     * Called to add the main content component of the Dialog.
     *
     * @param content the object to use as the content panel for the dialog.
     *
     * @see #buildButtons
     */
    protected void addContent(Component content)
    {
        // Key handling is attached to the content too, so Enter and Escape work wherever focus is.
        content.addKeyListener(this);
        add("Center", content);
    }

    
    /**
     * Creates an icon component for a question/warning/error
     * message, depending on the dialog type specified. 
     *
     * This panel is added to the WEST position (towards the left-hand-side of
     * the dialog).
     *
     * @param type the type of the dialog's icon, one of 0 (none), 1 (question),
     *             2 (warning) or 3 (error).
     *
     * @return an IconPanel representing the appropriate icon for the specified
     *         dialog type.
     */
    private IconPanel createIcon(int type)
    {
        Image icon;
        switch(type)
        {
            case 0:
                icon = null;
                break;
            case 1:
                if(questionIcon == null)
                    questionIcon = com.pelvaro.client.ProxyUtils.loadImage("com/pelvaro/client/" + "question.gif");
                icon = questionIcon;
                break;
            case 2:
                if(warningIcon == null)
                    warningIcon = com.pelvaro.client.ProxyUtils.loadImage("com/pelvaro/client/" + "warning.gif");
                icon = warningIcon;
                break;
            case 3:
                if(errorIcon == null)
                    errorIcon = com.pelvaro.client.ProxyUtils.loadImage("com/pelvaro/client/" + "error.gif");
                icon = errorIcon;
                break;
            default:
            throw new IllegalArgumentException(getClass().getName() + " - invalid dialog type " + type);
        }

        if(icon == null)
            return new IconPanel(null, 0, 0, false);
        return new IconPanel(icon, 33, 33, 5, false);
    }
    
    /*
     * Implementation of the MessageBox methods.
     ******************************************************************************/

    /**
     * MessageBox create method (see {@link MessageBox MessageBox}).
     *
     * @return a new ModalMessageDialog, or a FrameMessageDialog if the source
     *         does not belong to a Dialog
     */
    public static MessageBox create(Component source, String message, Component child, int type)
    {
        // Prefers a Dialog owner so modality stacks correctly, and otherwise falls back to a
        // frame-owned box.
        Dialog dialog = com.pelvaro.client.ProxyUtils.getDialog(source);

        if(dialog != null)
            return new ModalMessageDialog(dialog, message, child, type);

	return new FrameMessageDialog(com.pelvaro.client.ProxyUtils.getFrame(source), message, child, type);
    }

    /**
     * Test whether a message confirmed. 
     *
     * @return true if the dialog was confirmed,
     *         false if it was cancelled.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    /*
     * Access to sub-components of the MessageBox
     ********************************************************************************/

    /**
     * Get the content panel of the dialog.
     */
    public Container getContentPanel()
    {
        return contentPanel;
    }

    /**
     * Get the OK button of the dialog.
     */
    public Button getOkButton()
    {
        return okButton;
    }

    /*
     * Dialog methods
     ********************************************************************************/
    
    protected void confirm()
    {
        confirmed = true;
        closeDialog();
    }

    protected void cancel()
    {
        confirmed = false;
        closeDialog();
    }

    protected void closeDialog()
    {
        dispose();
    }

    /**
     * Centers the dialog on the specified source component.
     *
     * @param source the source of the dialog (ie. the component to center on).
     */
    protected void centerOn(Component source)
    {
        WindowLayout.position(this, source);
    }

    /**
     * Set the bounds of the Dialog.
     *
     * If the Dialog is not resizable, it is made resizable while the bounds
     * are set, and set back to non-resizable afterwards.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        // Some platforms ignore setBounds on non-resizable windows, so resizing is enabled briefly
        // around the call.
        if (isResizable())
        {
            super.setBounds(x,y,width,height);
        }
        else
        {
            setResizable(true);
            super.setBounds(x,y,width,height);
            setResizable(false);
        }
    }
    
    public final void actionPerformed(ActionEvent ev)
    {
        handleAction(ev.getActionCommand());
    }

    /**
     * Handles the actions of the dialog.
     *
     * The dialog uses the commands "CANCEL" and
     * {@link #OK_COMMAND OK_COMMAND} to implement the
     * standard cancel and ok buttons respectively; any other command
     * is rejected.
     *
     * @param action the actionCommand of the action that was performed.
     */
    protected void handleAction(String action)
    {
        // Any command other than OK or CANCEL throws, so custom buttons need their own handling.
        if("CANCEL".equals(action))
            cancel();
        else if(OK_COMMAND.equals(action))
            confirm();
        else
            throw new IllegalArgumentException("Unknown action: " + action);
    }
    
    public final void keyPressed(KeyEvent ev)
    {
        switch(ev.getKeyCode())
        {
            case KeyEvent.VK_ENTER:
                // Enter activates the focused button's command. On other components it is only
                // consumed.
                Object source = ev.getSource();
                if(source instanceof Button)
                    handleAction(((Button)source).getActionCommand());
                ev.consume();
                break;
            case KeyEvent.VK_ESCAPE:
                cancel();
                ev.consume();
                break;
            default:
                break;
        }
    }
    
    public final void keyReleased(KeyEvent ev) { }
    
    public final void keyTyped(KeyEvent ev) { }

    public final void windowClosing(WindowEvent ev)
    {
        cancel();
    }
    
    public final void windowClosed(WindowEvent ev)
    {
    }

    /**
     * Layout is redone once the window exists, and it is then locked to a fixed size.
     */
    public final void windowOpened(WindowEvent ev)
    {
        okButton.requestFocus();
        pack();
	centerOn(parent);
	setResizable(false);
        repaint();
    }

    public final void windowIconified(WindowEvent ev)
    {
    }

    public final void windowDeiconified(WindowEvent ev)
    {
    }

    public final void windowActivated(WindowEvent ev)
    {
    }

    public final void windowDeactivated(WindowEvent ev)
    {
    }
}
