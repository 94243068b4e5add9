/*
 * Base for settings dialogs that adds Cancel and Help buttons next to the inherited OK button and
 * routes their commands, keys and window events. Subclasses build their content, then call
 * layoutButtons and add buttonPanel themselves, and supply the topic used for help. A resizable
 * setting made before the window opens is stored and applied in windowOpened, after the window has
 * been grown to its minimum size.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ClientResources;
import com.pelvaro.client.Ui.HelpSystem;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.ButtonBarLayout;

public abstract class ButtonDialog extends BaseDialog
{
  protected static ResourceBundle resources;
  private final Button cancelButton = new Button();
  private final Button helpButton = new Button();
  private boolean sizable;
  public static final String CANCEL_ACTION = "CANCEL";
  public static final String HELP_ACTION = "HELP";

  public ButtonDialog(Component parent)
  {
    super(parent);
    // The shared bundle is loaded once, by the first dialog, using that dialog's locale; later
    // dialogs reuse it.
    if (resources == null)
    {
      ClientResources.loadBundle(getLocale());
      resources = ClientResources.bundle;
    }
    this.cancelButton.setLabel(bundle.getString("CANCEL"));
    this.cancelButton.setActionCommand("CANCEL");
    this.cancelButton.addActionListener(this);
    this.cancelButton.addKeyListener(this);
    this.helpButton.setLabel(bundle.getString("HELP"));
    this.helpButton.setActionCommand("HELP");
    this.helpButton.addActionListener(this);
    this.helpButton.addKeyListener(this);
  }

  /**
   * Only fills buttonPanel, in OK, Cancel, Help order; the caller still has to add buttonPanel to
   * the dialog.
   */
  protected final void layoutButtons()
  {
    this.buttonPanel.setLayout(new ButtonBarLayout(2));
    this.buttonPanel.add(this.okButton);
    this.buttonPanel.add(this.cancelButton);
    this.buttonPanel.add(this.helpButton);
  }

  // Centers the dialog over the first showing ancestor, kept within the screen.
  protected void centerOn(Component parent)
  {
    if (ClientFlags.skipsDialogCentering()) {
      return;
    }
    // Walks up to the nearest showing ancestor, since getLocationOnScreen needs a component that
    // is on screen; if none is showing, the dialog stays where it is.
    while ((parent != null) && (!parent.isShowing()))
    {
      parent = parent.getParent();
    }
    if (parent == null) {
      return;
    }
    Point loc = parent.getLocationOnScreen();
    Dimension parentSize = parent.getSize();
    Dimension mySize = getSize();
    Dimension toolkitSize = Toolkit.getDefaultToolkit().getScreenSize();

    // A dialog larger than the screen is first shrunk to fit in each dimension.
    if ((mySize.width > toolkitSize.width) ||
        (mySize.height > toolkitSize.height))
    {
      mySize.width = Math.min(mySize.width, toolkitSize.width);
      mySize.height = Math.min(mySize.height, toolkitSize.height);
      setSize(mySize);
    }
    // Example: a parent at x 100 that is 400 wide, with a 200-wide dialog, gives x = 100 + (400 -
    // 200) / 2 = 200; a negative result is clamped to 0.
    int x = Math.max(0, loc.x + (parentSize.width - mySize.width) / 2);
    int y = Math.max(0, loc.y + (parentSize.height - mySize.height) / 2);

    // Pulled back so the right and bottom edges stay on screen; after the shrink above, this
    // cannot go below zero.
    if (x + mySize.width > toolkitSize.width) {
      x = toolkitSize.width - mySize.width;
    }
    if (y + mySize.height > toolkitSize.height) {
      y = toolkitSize.height - mySize.height;
    }
    setLocation(x, y);
  }

  protected void showHelp()
  {
    showHelpTopic(getHelpTopic(), getLocale());
  }

  protected abstract String getHelpTopic();

  protected void showHelpTopic(String topic, Locale locale)
  {
    HelpSystem.showTopic(topic, locale);
  }

  protected void closeWindow()
  {
    setVisible(false);
    dispose();
  }

  /**
   * Any command other than the two added here goes to the inherited handling.
   */
  protected void handleAction(String command)
  {
    if ("CANCEL".equals(command)) {
      cancel();
    }
    else if ("HELP".equals(command))
      showHelp();
    else
      super.handleAction(command);
  }

  public void keyReleased(KeyEvent event)
  {
    int key = event.getKeyCode();
    int modifiers = event.getModifiers();
    switch (key)
    {
    // Key code 112 opens help from any component this dialog listens to.
    case 112:
      showHelp();
      event.consume();
      break;
    // On a button, key code 10 fires that button's command. Elsewhere it accepts the dialog,
    // unless ClientFlags says to ignore it; in that case the break skips the consume below.
    case 10:
      Object activator = event.getSource();
      if ((activator instanceof Button))
        handleAction(((Button)activator).getActionCommand());
      else {
        if (ClientFlags.ignoresEnterKey()) break;
        accept();
      }
      event.consume();

      break;
    default:
      super.keyReleased(event);
    }
  }

  public void windowOpened(WindowEvent e)
  {
    Dimension size = getSize();
    Dimension minimum = getMinimumSize();

    // Each short dimension grows the preferred size by the shortfall. For example, width 150
    // against a minimum of 180 adds 30 to the preferred width.
    if ((size.width < minimum.width) || (size.height < minimum.height))
    {
      Dimension preferred = getPreferredSize();
      if (size.width < minimum.width) {
        preferred.width += minimum.width - size.width;
      }
      if (size.height < minimum.height) {
        preferred.height += minimum.height - size.height;
      }
      setSize(preferred);
    }

    // The superclass method is called directly, so the stored flag is applied without going back
    // through the override.
    super.setResizable(this.sizable);
  }

  // Applied when the window opens if it is not showing yet.
  public void setResizable(boolean resizable)
  {
    this.sizable = resizable;

    if (isShowing())
    {
      super.setResizable(resizable);
    }
  }
}
