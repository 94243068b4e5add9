package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

/**
 * FrameMessageDialog is a message box built on BaseDialog.
 *
 * ModalMessageDialog falls back to it when the source component does not
 * belong to a Dialog.
 */
public final class FrameMessageDialog extends BaseDialog implements MessageBox
{
    /**
     * Shared lazily loaded icons; each is loaded at most once per type.
     */
    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;
    
    /**
     * Stays false unless confirm() runs, so closing by any other route reads as cancelled.
     */
    private boolean confirmed = false;
    MessageText         messageText;


    /**
     * Constructor.
     * @param source the source for the message box. This is used to determine
     *               where to position to message box.
     * @param message the title of the message box.
     * @param child the content component of the message box.
     * @param type the type of the messagebox, one of 0 (none), 1 (question),
     *             2 (warning) or 3 (error).
     */
    public FrameMessageDialog(Component source, String message, Component child, int type)
    {
        // Content is added before pack so that the packed size includes the message and icon.
        super(source, message);

        // Add the content component.
        addContent(child);
        // Create the appropriate icon.
        IconPanel iconPanel = createIcon(type);
        if (iconPanel != null)
        {
            add("West", iconPanel);
        }

        // Pack the contents of the message box, so that everything fits nicely.
        pack();
        // center it on the parent...
        centerOn(source);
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
        // Types outside 0 to 3 throw IllegalArgumentException.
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
                throw new IllegalArgumentException("J1MsgDialog - invalid dialog type " + type);
        }

        // Type 0 still returns an empty zero-size panel, so the null check in the constructor
        // never fires for valid types.
        if(icon == null)
            return new IconPanel(null, 0, 0, false);
        // The 33x33 icon with 5 padding matches the size used by ErrorDialog.
        return new IconPanel(icon, 33, 33, 5, false);
    }
    

    /*
     * Implementation of the MessageBox methods.
     ******************************************************************************/

    /**
     * MessageBox create method (see {@link MessageBox MessageBox}).
     *
     * @return a new FrameMessageDialog
     */
    public static MessageBox create(Component source, String message, Component child, int type)
    {
        return new FrameMessageDialog(source, message, child, type);
    }

    /**
     * Test whether a message confirmed
     *
     * @return true if the dialog was confirmed,
     *         false if it was cancelled.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    /*
     * Access to sub-components of the dialog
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
        // The flag is set before the base close runs, so isConfirmed is already correct once the
        // dialog goes away.
        confirmed = true;
        super.confirm();
    }

    protected void cancel()
    {
        confirmed = false;
        super.cancel();
    }

    /**
     * Extend handleAction to handle any actions created by the dialog
     * itself, and not just the the standard Cancel / OK buttons.
     *
     * Subclasses should override handleAction to handle custom actions
     * created for any custom components, then they should call super.handleAction()
     * at the end of their (subclassed) handleAction method.
     *
     * @param action the actionCommand of the action that was performed.
     */
    protected void handleAction(String action)
    {
        // "CANCEL" is handled here so the flag is cleared. Other commands, including OK, go to the
        // base class.
        if("CANCEL".equals(action))
            cancel();
        else
            super.handleAction(action);
    }
}
