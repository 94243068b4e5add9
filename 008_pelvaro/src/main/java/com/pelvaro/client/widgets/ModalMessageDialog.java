package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;

/**
 * Dialog that manages an error or information message and a button panel.
 * <p> This dialog does all loading of the icon images.
 */
public final class ModalMessageDialog
extends Dialog
implements MessageDialog2, WindowListener {

  /**
   * Standalone version of the message dialog, built on Dialog, so that it can be owned by another
   * dialog rather than by a frame.
   */
  public static final String OK_COMMAND = "OK";

  // The icons for the various dialog types.
  private static Image questionIcon = null;
  private static Image warningIcon = null;
  private static Image errorIcon = null;

  protected static ResourceBundle messages;

  protected Component owner;
  protected final Button okButton = new Button();
  protected Container buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));

  // Result of the dialog, true if Ok.
  private boolean confirmed = false;
  MultiParagraphCanvas messagePanel;

  /**
   * Creates a Modal Dialog; parent is not fixed.
   *
   * @param parent    The parent component of the dialog.
   * @param title    The title of the dialog.
   * @param message  The message to display in the dialog.
   * @param type     The type of dialog.
   *
   */
  public ModalMessageDialog(Component parent,
                            String title,
                            String message,
                            int type) {
    // Owned by the dialog that contains the parent, so it stays above that dialog.
    super(StringUtil.getDialog(parent), title, true);
    initialize(parent, message, type);
  }

  private ModalMessageDialog(Frame parentFrame,
                            String title,
                            String message,
                            int type) {
    super(parentFrame, title, true);
    initialize(parentFrame, message, type);
  }

  private void initialize(Component parent, String message, int type) {
    // Create the message panel and add it to the dialog
    messagePanel = new MultiParagraphCanvas(message);
    addContent(messagePanel);
    // Content is added before the buttons, and buildButtons sets owner and loads messages; both
    // must be ready before centring and before the label lookup.
    buildButtons(parent);

    // Create the icon component for the kind of dialog required.
    ImageCanvas icon = createIcon(type);

    // If there is an icon component, then add it to the dialog to the left of
    // the message.
    if (icon != null) {
      add("West", icon);
    }

    // Sort out the size and location of the dialog
    pack();
    centerOn(parent);
  }

  protected void buildButtons(Component parent) {
    this.owner = parent;

    // Load the shared bundle only once.
    if (messages == null) {
      messages = LocaleStrings.engineStrings;
    }

    setBackground(SystemColor.control);
    if (parent != null) {
      setLocale(parent.getLocale());
    }

    okButton.setLabel(messages.getString(OK_COMMAND));
    okButton.setActionCommand(OK_COMMAND);
    // The class is expected to provide the ActionListener and KeyListener methods that are
    // registered here.
    okButton.addActionListener(this);
    okButton.addKeyListener(this);

    addWindowListener(this);
    buttonPanel.add(okButton);
    add("South", buttonPanel);
  }

  /**
   * Adds content to the Dialog. The content appears in the "Center" of the
   * Dialog. Override this method if the content passed in should not be added
   * to the Center of the dialog.
   *
   * @param content The content to be displayed in the dialog.
   */
  protected void addContent(Component content) {
    content.addKeyListener(this);
    add("Center", content);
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
        throw new IllegalArgumentException(getClass().getName()
                                           + " - invalid dialog type "
                                           + iconType);
    }

    // Return an empty canvas if there is no icon image, else create a
    // component which draws the icon.
    if (icon == null) {
      return new ImageCanvas((Image)null, 0, 0, false);
    }

    return new ImageCanvas(icon, 33, 33, 5, false);
  }

  /**
   * Create a new dialog with the given options.
   * This is a factory method that creates a ModalMessageDialog when the
   * parent has an owning dialog, and a MessageDialog otherwise.
   *
   * @param parent  The parent of this dialog box.
   * @param title    The title of the dialog.
   * @param message  The message to display in the dialog.
   * @param messageType     The type of dialog.
   *
   * @throws IllegalArgumentException If the type is invalid.
   */
  public static MessageDialog2 create(Component parent,
                                      String title,
                                      String message,
                                      int messageType) {
    // When the parent sits inside a dialog, this class is used; otherwise a frame-owned
    // MessageDialog is created.
    Dialog p = StringUtil.getDialog(parent);
    if (p != null) {
      return new ModalMessageDialog(p, title, message, messageType);
    } else {
      return new MessageDialog(StringUtil.getFrame(parent), title, message, messageType);
    }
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
    close();
  }

  protected void onCancel() {
    confirmed = false;
    close();
  }

  /**
   * Closes the dialog.
   */
  protected void close() {
    dispose();
  }

  protected void centerOn(Component c) {
    // Leave positioning alone when the platform asks for it.
    if (Platform.shouldUseSetLocation()) {
      return;
    }

    // Walks up to the nearest showing ancestor, because getLocationOnScreen fails on a component
    // that is not showing.
    while (c != null && !c.isShowing()) {
      c = c.getParent();
    }

    Dimension desktop = Toolkit.getDefaultToolkit().getScreenSize();
    Point target;

    if (c == null) {
      // No suitable parent window - choose the centre of the screen
      target = new Point(desktop.width / 2, desktop.height / 2);
    } else {
      // Calculate the centre of the parent window
      target = c.getLocationOnScreen();
      Dimension size = c.getSize();
      target.translate(size.width / 2, size.height / 2);
    }

    clampAndPlace(target, desktop);
  }

  private void clampAndPlace(Point position, Dimension clampTo) {
    Dimension size = getSize();

    // Shrinks a dialog larger than the screen to the screen size before it is positioned.
    if (size.width > clampTo.width || size.height > clampTo.height) {
      // Window too large to fit on screen - try to make it the largest size
      // possible
      size.width = Math.min(size.width, clampTo.width);
      size.height = Math.min(size.height, clampTo.height);
      setSize(size);
    }

    // Map the point obtained from centerOn() to the top-left corner of the
    // window. Make sure that no part of the window goes off the top or left
    // edges of the screen.
    setLocation(Math.max(0, position.x - size.width / 2),
                Math.max(0, position.y - size.height / 2));
  }

  /**
   * Resizable is switched on only while the bounds are applied, then restored, so a non-resizable
   * dialog still accepts the new size.
   */
  public void setBounds(int x, int y, int width, int height) {
    boolean resizable = isResizable();
    if (resizable) {
      super.setBounds(x, y, width, height);
    } else {
       // Make the dialog resizable while its bounds are applied.
       setResizable(true);
       super.setBounds(x, y, width, height);
       setResizable(false);
    }
  }

  public final void actionPerformed(ActionEvent e) {
    handleAction(e.getActionCommand());
  }

  /**
   * Handles the action performed. Override this method to handle additional
   * actions. <p> When overriding this method, make sure you call <b>super()</b>
   * to handle the default OK action.
   *
   * @param actionCommand  The command that represents the specific action.
   * @throws java.lang.IllegalArgumentException If an unknown actionCommand is
   * passed in.
   */
  protected void handleAction(String actionCommand) {
    // "CANCEL" comes from buttons the caller adds; any other unknown command throws.
    if ("CANCEL".equals(actionCommand)) {
      onCancel();
    } else if (OK_COMMAND.equals(actionCommand)) {
      onOk();
    } else {
      throw new IllegalArgumentException("Unknown action: " + actionCommand);
    }
  }

  public final void keyPressed(KeyEvent ke) {
  }

  public final void keyTyped(KeyEvent ke) {
  }

  public final void keyReleased(KeyEvent ke) {
    switch (ke.getKeyCode()) {
      case KeyEvent.VK_ENTER:
        Object source = ke.getSource();
        if (source instanceof Button) {
          String action = ((Button) source).getActionCommand();
          handleAction(action);
        }
        // Unlike the base dialog, ENTER is consumed here even when it comes from a component that
        // is not a button.
        ke.consume();
        break;
      case KeyEvent.VK_ESCAPE:
        onCancel();
        ke.consume();
        break;
    }
  }

  public final void windowClosing(WindowEvent we) {
    onCancel();
  }

  public final void windowOpened(WindowEvent we) {
    // Set focus to the okButton once the dialog appears
    okButton.requestFocus();

    // Now pack and set size
    pack();

    // Center on owner
    centerOn(owner);

    // Made non-resizable only after packing and centring, with setBounds covering any later size
    // changes.
    setResizable(false);
    repaint();
  }

  public final void windowClosed(WindowEvent we) {
  }

  public final void windowIconified(WindowEvent we) {
  }

  public final void windowDeiconified(WindowEvent we) {
  }

  public final void windowActivated(WindowEvent we) {
  }

  public final void windowDeactivated(WindowEvent we) {
  }
}
