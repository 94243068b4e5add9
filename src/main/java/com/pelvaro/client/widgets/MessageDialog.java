package com.pelvaro.client.widgets;

import com.pelvaro.client.StringUtils;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

/**
 * A modal dialog presenting an informational message.  
 */
public final class MessageDialog extends BaseDialog 
    implements PopupDialog {

    private static Image questionIcon = null;
    private static Image warningIcon = null;
    private static Image errorIcon = null;
    private boolean result = false;
    MultiParagraphCanvas messagePanel;

    /**
     * Creates a modal message dialog.
     * 
     * @param owner the frame that owns the message dialog
     * @param title the title of the dialog
     * @param message the message for the dialog
     * @param iconType the type of the dialog icon
     */
    public MessageDialog(Component owner, String title,
			 Component message, int iconType) {
	super(owner, title);
	addContent(message);
	ImageCanvas icon  = createIcon(iconType);
	if (icon != null)
	    add("West", icon);
	// The dialog is packed and centered here, and windowOpened repeats both on open.
	pack();
	centerOn(owner);
    }

    private ImageCanvas createIcon(int iconType) {
	Image image;

	// Type 0 gives an empty placeholder canvas instead of no icon; values above 3 throw.
	switch(iconType) {
	case 0:
	    image = null;
	    break;	

	case 1:
	    if (questionIcon == null)
		questionIcon = StringUtils.loadImage("com/pelvaro/client/question.gif");
	    image = questionIcon;
	    break;

	case 2:
	    if (warningIcon == null)
		warningIcon = StringUtils.loadImage("com/pelvaro/client/warning.gif");
	    image = warningIcon;
	    break;

	case 3:
	    if (errorIcon == null)
		errorIcon = StringUtils.loadImage("com/pelvaro/client/error.gif");
	    image = errorIcon;
	    break;

	default:
	    throw new IllegalArgumentException
		("J1MsgDialog - invalid dialog type " + iconType);
	}
	// A failed image load also falls back to the empty canvas.
	if (image == null)
	    return new ImageCanvas(null, 0, 0, false);
	return new ImageCanvas(image, 33, 33, 5, false);
    }

    /**
     * Creates the a modal message dialog.
     *
     * @param owner the Component on which the dialog will be centered.
     * @param title the title of the dialog
     * @param message the message for the dialog
     * @param iconType the icon for the dialog
     *
     * @return returns the modal message dialog
     */
    public static PopupDialog create(Component owner, String title,
				     Component message, int iconType) {
	return new MessageDialog(owner, title, message, iconType);
    }

    /**
     * The <code>isActive</code> implementation of the
     * <code>PopupDialog</code> interface.
     *
     * @return true if the dialog was closed with OK; otherwise false.
     */
    public boolean isActive() {
	// This reports the OK result rather than whether the window is active. It turns false again on
	// cancel.
	return result;
    }

    /**
     * This exposes the button panel so callers can add extra buttons, such as one using the CANCEL
     * command.
     */
    public Container getContainer() {
	return buttonPanel;
    }

    public Button getButton() {
	return okButton;
    }

    protected void onOk() {
	result = true;
	super.onOk();
    }

    protected void onCancel() {
	result = false;
	super.onCancel();
    }

    protected void handleAction(String command) {
      // The base class does not know CANCEL, so it would throw.
      if ("CANCEL".equals(command)) {
	  onCancel();
      } else {
	  super.handleAction(command);
      }
    }
}
