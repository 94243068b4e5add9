/*
 * An AWT dialog that shows the proxy address and realm as read-only text and asks for a username
 * and password. The static prompt method builds the dialog, shows it and polls until it is no
 * longer showing. It then returns the Credentials stored by submit, or null after cancel. Enter in
 * a text field submits, Enter on a button runs that button's command, and other keys go to the
 * base dialog.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.JvmCapabilities;
import com.pelvaro.client.NetUtils;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.ImageComp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

final class ProxyAuthDialog extends BaseDialog
{

  private final Button cancelButton;
  private static final String CANCEL_COMMAND = "CANCEL";

  private final TextField usernameField = new TextField(30);
  private final TextField passwordField = new TextField(30);
  private final TextField addressField = new TextField(30);
  private final TextArea realmField = new TextArea("", 3, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);

  /**
   * Null until submit runs, and reset to null by cancel; prompt reads it once the dialog has
   * stopped showing.
   */
  private Credentials result;

  private Panel buildPanel()
  {
    Panel root = new Panel();
    root.setLayout(new BorderLayout());

    // Icon (created but not added to the panel)
    Image image = NetUtils.getDialogIcon();
    new ImageComp(image, 25, 25, 5, false);

    // Main Panel
    Panel mainPanel = new Panel();
    mainPanel.setLayout(new GridBagLayout());
    Insets insets = new Insets(10, 10, 10, 10);

    // Address
    addToLayout(mainPanel, new Label(resources.getString("PRXY_AUTH_ADDRESS")), 1, 1, 1, 1, 0, 0, insets);
    // Labels sit in grid column 1 and inputs in column 2. Rows 1, 3, 6 and 8 with heights 2, 3 and
    // 2 give the three-line realm area rows 3 to 5.
    addToLayout(mainPanel, addressField, 2, 1, 1, 2, 0, 0, insets);
    // Realm
    addToLayout(mainPanel, new Label(resources.getString("PRXY_AUTH_REALM")), 1, 3, 1, 1, 0, 0, insets);
    addToLayout(mainPanel, realmField, 2, 3, 1, 3, 0, 0, insets);
    // User Name
    addToLayout(mainPanel, new Label(resources.getString("PRXY_AUTH_USERNAME")), 1, 6, 1, 1, 0, 0, insets);
    addToLayout(mainPanel, usernameField, 2, 6, 1, 2, 0, 0, insets);
    // Password
    addToLayout(mainPanel, new Label(resources.getString("PRXY_AUTH_PASSWORD")), 1, 8, 1, 1, 0, 0, insets);
    addToLayout(mainPanel, passwordField, 2, 8, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0, 0, insets);

    root.add("Center", mainPanel);
    return root;
  }

  private ProxyAuthDialog(Component parent, String realm, String address)
  {
    super(parent);
    setTitle(resources.getString("PRXY_AUTH_EXCEPTION_TITLE"));
    setContent(buildPanel());

    addressField.setText(address);
    realmField.setText(realm);
    passwordField.setEchoChar('*');

    cancelButton = new Button();
    cancelButton.setLabel(resources.getString("CANCEL"));
    cancelButton.setActionCommand(CANCEL_COMMAND);
    // Only the username and password fields accept input; address and realm are for display.
    addressField.setEditable(false);
    realmField.setEditable(false);
    cancelButton.addActionListener(this);
    // The dialog listens for keys on the cancel button and both text fields, so keyPressed handles
    // Enter from each of them.
    cancelButton.addKeyListener(this);
    usernameField.addKeyListener(this);
    passwordField.addKeyListener(this);
    
    buttonPanel.add(cancelButton);
    usernameField.requestFocus();

    pack();

  }

  protected void handleAction(String act)
  {

    if (CANCEL_COMMAND.equals(act))
    {
      cancel();
    } else if ("OK".equals(act))
    {
      submit();
    }

  }

  protected void cancel()
  {
    // Clearing result makes prompt report a cancelled dialog as null.
    result = null;
    super.cancel();
  }

  protected void submit()
  {
    String username = usernameField.getText();
    String password = passwordField.getText();

    // Null text becomes an empty string, so submitted Credentials never hold null fields.
    result = new Credentials(username != null ? username : "", password != null ? password : "");
    closeDialog();
  }

  public static Credentials prompt(Component parent, String realm, String address)
  {
    ProxyAuthDialog dialog= new ProxyAuthDialog(NetUtils.getParentFrame(parent), realm, address);
    
	dialog.show();

    // Block until the dialog is closed.
    while (dialog.isShowing())
    {
      NetUtils.sleep(1);
    }

    return dialog.result;
  }

  private static void addToLayout(Container c, Component component, int gridx, int gridy, int gridwidth, int gridheight, double weightx,
      double weighty, Insets insets)
  {

    // The container must already use a GridBagLayout, or this cast throws ClassCastException.
    GridBagLayout gridbag = (GridBagLayout) c.getLayout();
    GridBagConstraints gridc = new GridBagConstraints();

    gridc.fill = GridBagConstraints.NONE;
    gridc.gridx = gridx;
    gridc.gridy = gridy;
    gridc.gridwidth = gridwidth;
    gridc.gridheight = gridheight;
    gridc.weightx = weightx;
    gridc.weighty = weighty;
    gridc.insets = insets;

    c.add(component, gridc);
  }
  
  
  public void windowOpened(WindowEvent evt)
  {
	  super.windowOpened(evt);
	  // Focus is requested again once the window is open, because the request made in the
	  // constructor comes before the window is showing and may not take effect.
	  usernameField.requestFocus();
  }

  public final void keyPressed(KeyEvent evt)
  {
    int code = evt.getKeyCode();
    int modifiers = evt.getModifiers();

    switch (code)
    {
      case KeyEvent.VK_ENTER:
      {

        Object o = evt.getSource();
        if (o instanceof Button)
        {
          // Buttons dispatch their own action command.
          Button b = (Button) o;
          // Enter on a button runs that button's action command, so Enter on Cancel cancels.
          handleAction(b.getActionCommand());
        } else if (JvmCapabilities.isJapanese())
        {
          // Enter is left unconsumed here.
          break;
        } else
        {
          // Enter in the username or password field submits whatever has been typed.
          submit();
        }

        // Enter that was handled above is consumed so it goes no further; the Japanese-mode branch
        // breaks out of the switch before reaching this line.
        evt.consume();
        break;
      }

      default:
        super.keyPressed(evt);
    }
  }

}
