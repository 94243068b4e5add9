package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

import com.pelvaro.client.StringUtil;

/**
 * Dialog that manages an error or information message and a button panel.  Note
 * that the visible buttons are controlled by the client.  The panel for the
 * buttons is made available by the call getPanel().
 *
 * <p>This dialog does all loading of the icon images.
 */
public final class MessageDialog extends AbstractOkDialog
implements MessageDialog2 {
  // The icons for the various dialog types.
  private static Image questionIcon = null;
  private static Image warningIcon = null;
  private static Image errorIcon = null;

  // Result of the dialog, true if Ok.
  private boolean confirmed = false;
  /**
   * Message dialog whose caller can add more buttons to getPanel; getResult reports whether OK was
   * chosen.
   */
  MultiParagraphCanvas messagePanel;

  /**
   * Creates a Modal Dialog; parent is not fixed.
   *
   * @param owner    The parent component of the dialog.
   * @param title    The title of the dialog.
   * @param message  The message to display in the dialog.
   * @param type     The type of dialog.
   * 
   */
  public MessageDialog(Component owner, String title, String message,
                       int type) {
    super(owner, title);

    // Create the message panel and add it to the dialog
    messagePanel = new MultiParagraphCanvas(message);

    addContent(messagePanel);

    // Create the icon component for the kind of dialog required.
    ImageCanvas icon = createIcon(type);

    // If there is an icon component, then add it to the dialog to the left of
    // the message.
    if (icon != null) {
      add("West", icon);
    }

    // Sort out the size and location of the dialog
    pack();
    // Packed and centred here already, before showing, and this is done again when the window
    // opens.
    centerOn(owner);
  }

  /**
   * Create an image canvas component to display the dialog error/warning etc.
   * picture.
   *
   * @return the image canvas ready for adding to the dialog
   * @param iconType   The dialog type constant.
   *
   * @throws IllegalArgumentException If the type is invalid.
   */
  private ImageCanvas createIcon(int iconType) {
    Image icon = null;

    // Create the icon based in the type of dialog requested
    switch (iconType) {
    // Type 0 means no icon, 1 a question, 2 a warning and 3 an error; any other value throws.
    case 0:
      icon = null;
      break;

    case 1:

      if (questionIcon == null) {
        questionIcon = StringUtil.loadImage(this, "com/pelvaro/client/question.gif");
      }

      icon = questionIcon;
      break;

    case 2:

      if (warningIcon == null) {
        warningIcon = StringUtil.loadImage(this, "com/pelvaro/client/warning.gif");
      }

      icon = warningIcon;
      break;

    case 3:

      if (errorIcon == null) {
        errorIcon = StringUtil.loadImage(this, "com/pelvaro/client/error.gif");
      }

      icon = errorIcon;
      break;

    default:
      throw new IllegalArgumentException("J1MsgDialog - invalid dialog type "
                                         + iconType);
    }

    // Return an empty canvas if there is no icon image, else create a
    // component which draws the icon.
    if (icon == null) {
      // Without an icon, an empty ImageCanvas is still returned, so callers never get null.
      return new ImageCanvas((Image)null, 0, 0, false);
    }

    return new ImageCanvas(icon, 33, 33, 5, false);
  }

  /**
   * Create a new MessageDialog object with the given options.
   *
   * @param parent  The parent of this dialog box.
   * @param title    The title of the dialog.
   * @param message  The message to display in the dialog.
   * @param messageType     The type of dialog.
   *
   * @throws IllegalArgumentException If the type is invalid.
   */
  public static MessageDialog2 create(Component parent, String title,
                                      String message, int messageType) {
      return new MessageDialog(parent, title, message, messageType);
  }

  /**
   * This tells you if the user confirmed the dialog.
   *
   * @return true if the user chose OK.
   */
  public boolean getResult() {
    return confirmed;
  }

  /**
   * Get the panel which holds the dialogs buttons
   *
   * @return The panel with buttons
   */
  public Container getPanel() {
    return buttonPanel;
  }

  public Button getYesButton() {
    return okButton;
  }

  protected void onOk() {
    confirmed = true;

    super.onOk();
  }

  protected void onCancel() {
    confirmed = false;

    super.onCancel();
  }

  protected void handleAction(String actionCommand) {
    // "CANCEL" is handled here so that a Cancel button added by the caller needs no listener code
    // of its own.
    if ("CANCEL".equals(actionCommand)) {
      onCancel();
    } else {
      super.handleAction(actionCommand);
    }
  }
}
