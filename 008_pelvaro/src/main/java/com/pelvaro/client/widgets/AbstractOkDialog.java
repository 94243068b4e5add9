package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;

/**
 * Abstract base dialog class that handles centering and adding the buttons to
 * the panel. Handles "ESC" and "ENTER".
 */
public abstract class AbstractOkDialog
extends Dialog
implements ActionListener, KeyListener, WindowListener {
  /**
   * Base dialog with an OK button, ENTER and ESC key handling, and centring on the owner;
   * subclasses supply the content.
   */
  private static final int PANEL_HEIGHT = 80;
  private static final int PANEL_GAP = 8;
  private static final int PANEL_MARGIN = 8;

  protected static ResourceBundle messages;

  public static final String OK_COMMAND = "OK";

  protected Component owner;
  protected final Button okButton = new Button();

  /**
   * The button panel is created before the constructor runs, so subclasses can add buttons to it.
   */
  protected Container buttonPanel =
    new Panel(new WrapFlowLayout(FlowLayout.CENTER, PANEL_GAP, PANEL_GAP,
                                 PANEL_HEIGHT, 0));

  public AbstractOkDialog(Component owner, String title, Component content) {
    this(owner, title);
    addContent(content);
  }

  protected AbstractOkDialog(Component owner, String title) {
    this(owner);
    setTitle(title);
  }

  protected AbstractOkDialog(Component owner) {
    // The dialog is modal and owned by the frame found from the owner component.
    super(StringUtil.getFrame(owner), true);
    this.owner = owner;

    // Load the shared bundle only once.
    if (messages == null) {
      // The shared static bundle is loaded by the first dialog and reused by every later one.
      messages = LocaleStrings.engineStrings;
    }

    setBackground(SystemColor.control);
    if (owner != null) {
      setLocale(owner.getLocale());
    }

    okButton.setLabel(messages.getString(OK_COMMAND));
    okButton.setActionCommand(OK_COMMAND);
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
    // Content gets the key listener as well, so ENTER and ESC work while it has focus.
    content.addKeyListener(this);
    add("Center", content);
  }

  protected void onOk() {
    close();
  }

  protected void onCancel() {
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
    if (OK_COMMAND.equals(actionCommand)) {
      onOk();
    } else {
      throw new IllegalArgumentException("Unknown action: " + actionCommand);
    }
  }

  /**
   * The empty listener methods are final so subclasses cannot take over key handling; only
   * keyReleased may be overridden.
   */
  public final void keyPressed(KeyEvent ke) {
  }

  public final void keyTyped(KeyEvent ke) {
  }

  /**
   * ENTER fires the focused button's own command, not always OK; ENTER on other components is left
   * unconsumed.
   */
  public void keyReleased(KeyEvent ke) {
    switch (ke.getKeyCode()) {
      case KeyEvent.VK_ENTER:
        Object source = ke.getSource();
        if (source instanceof Button) {
          handleAction(((Button) source).getActionCommand());
          ke.consume();
        }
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

  /**
   * Packing and centring wait until the window opens, so the final size is known before it is
   * placed.
   */
  public void windowOpened(WindowEvent we) {
    // Set focus to the okButton once the dialog appears
    okButton.requestFocus();

    // Now pack and set size
    pack();
    setResizable(false);

    // Center on owner
    centerOn(owner);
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
