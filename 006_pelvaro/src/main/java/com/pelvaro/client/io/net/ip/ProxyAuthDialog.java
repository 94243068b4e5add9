/*
 * AWT dialog that asks for a proxy username and password, showing the proxy address and the realm
 * text read-only. prompt builds and shows it, then polls until it is no longer showing and returns
 * the credentials object that the OK or Cancel handler filled. OK copies both fields into the
 * credentials; Cancel marks them cancelled and blanks them. Pressing Enter on a button runs that
 * button's command, and Enter in a text field acts as OK.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.IconPanel;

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

/**
 * Display dialog to allow user to enter credentials for proxy
 */

class ProxyAuthDialog extends BaseDialog
{
    /**
     * Action command of the cancel button; onAction compares incoming commands with this and with
     * "OK".
     */
    private static final String CANCEL_COMMAND = "CANCEL";

    /**
     * Object returned by prompt. It starts with empty strings and not cancelled, and only the OK
     * and Cancel handlers change it.
     */
    private ProxyCredentials credentials = new ProxyCredentials();

    private Button cancelButton = new Button();
    private TextField usernameField = new TextField(30);
    private TextField passwordField = new TextField(30);
    private TextField addressField = new TextField(30);
    private TextArea messageArea = new TextArea("", 3, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);

    private ProxyAuthDialog(Component comp, String realm, String address)
    {
        super(comp);

        setTitle(bundle.getString("PRXY_AUTH_EXCEPTION_TITLE"));
        setMainPanel( buildPanel() );

        addressField.setText(address);
        messageArea.setText(realm);

        // Masks typed password characters.
        passwordField.setEchoChar('*');
        cancelButton.setLabel(bundle.getString("CANCEL"));
        cancelButton.setActionCommand(CANCEL_COMMAND);

        // Address and realm are for display only.
        addressField.setEditable(false);
        messageArea.setEditable(false);

        // The dialog listens to these components so that its keyPressed sees Enter in the text
        // fields and on the button.
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        usernameField.addKeyListener(this);
        passwordField.addKeyListener(this);

        contentPanel.add(cancelButton);
        // A focus request made before the window is visible may not take effect, which is why
        // windowOpened asks again.
        usernameField.requestFocus();
        pack();
    }

    protected void onAction(String cmd)
    {
        if (CANCEL_COMMAND.equals(cmd))  {
            onCancel();
        } else if ("OK".equals(cmd)) {
            onOk();
        }

    }

    protected void onCancel()
    {
        // Both fields are blanked so a caller that ignores the cancelled flag still gets no
        // partial input.
        credentials.setCancelled(true);
        credentials.setPassword("");
        credentials.setUsername("");
        super.onCancel();
    }
    
    protected void onOk()
    {
    	String username = usernameField.getText();
    	String password = passwordField.getText();
    	
    	// Only non-null text replaces the empty-string defaults.
    	if (username != null) {
    		credentials.setUsername(username);
    	}
    	if (password != null) {
    		credentials.setPassword(password);
    	}
    	// Once the dialog stops showing, the wait loop in prompt ends and returns these
    	// credentials.
    	close();
    }

    /**
     * Show dialog and wait for input
     * @param comp Parent window or container
     */
    public static ProxyCredentials prompt(Component comp, String realm, String address)
    {
        ProxyAuthDialog dlg = new ProxyAuthDialog( ProxyUtils.getDialogParent(comp), realm, address );
        dlg.show();
        // Polls with a short sleep, blocking the calling thread until OK or Cancel closes the
        // dialog.
        while ( dlg.isShowing() ) {
            ProxyUtils.sleep(1);
        }
        return dlg.credentials;
    }

    private Panel buildPanel()
    {
        Panel mainPanel = new Panel();
        mainPanel.setLayout(new BorderLayout());

        Image appIcon = ProxyUtils.getAppIcon();
        IconPanel iconPanel = new IconPanel(appIcon, 25, 25, 5, false);

        Panel pnlCenter = new Panel();

        GridBagLayout centerLayout = new GridBagLayout();

        pnlCenter.setLayout(centerLayout);

        // A single Insets instance is shared by every cell, giving 10 pixels of spacing on all
        // sides.
        Insets insets = new Insets(10, 10, 10, 10);

        // Labels sit in grid column 1 and inputs in column 2, on rows 1, 3, 6 and 8. The realm
        // area spans three rows, which is why the username row starts at 6.
        addToGrid(pnlCenter, new Label(bundle.getString("PRXY_AUTH_ADDRESS")),
                  1, 1, 1, 1, 0, 0, insets);
        addToGrid(pnlCenter, addressField, 2, 1, 1, 2, 0, 0, insets);

        addToGrid(pnlCenter, new Label(bundle.getString("PRXY_AUTH_REALM")),
                  1, 3, 1, 1, 0, 0, insets);
        addToGrid(pnlCenter, messageArea, 2, 3, 1, 3, 0, 0, insets);

        addToGrid(pnlCenter, new Label(bundle.getString("PRXY_AUTH_USERNAME")),
                  1, 6, 1, 1, 0, 0, insets);
        addToGrid(pnlCenter, usernameField, 2, 6 , 1, 2, 0, 0, insets);

        addToGrid(pnlCenter, new Label(bundle.getString("PRXY_AUTH_PASSWORD")),
                  1, 8, 1, 1, 0, 0, insets);
        // A span of -1 equals GridBagConstraints.RELATIVE, making the password field next-to-last
        // in both its row and its column.
        addToGrid(pnlCenter, passwordField, 2, 8, -1, -1, 0, 0, insets);

        mainPanel.add(BorderLayout.CENTER, pnlCenter);

        return mainPanel;
    }


    private static void addToGrid(Container mainPanel, Component c,
                                  int x, int y, int x_span, int y_span, double weight_x, double weight_y,
                                  Insets insets)
    {

        // The container must already use GridBagLayout, or this cast throws ClassCastException.
        GridBagLayout gbl = (GridBagLayout) mainPanel.getLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        // With no fill and zero weights, each component keeps its preferred size and extra space
        // is not shared out.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth  = x_span;
        gbc.gridheight = y_span;
        gbc.weightx = weight_x;
        gbc.weighty = weight_y;
        gbc.insets = insets;

        mainPanel.add(c);
        // Constraints set after add still apply, because GridBagLayout stores a copy and reads it
        // when the container is laid out, for example by pack.
        gbl.setConstraints(c, gbc);
    }

    public void windowOpened(WindowEvent e)
    {
        super.windowOpened(e);
        // Repeats the focus request now that the window is actually open.
        usernameField.requestFocus();
    }
    
	public final void keyPressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		int modifiers = e.getModifiers();
		switch (code)
		{
		case KeyEvent.VK_ENTER:
			Object source = e.getSource();
			// Enter on a button runs that button's command, so Enter on Cancel calls onCancel.
			if (source instanceof Button)
			{
				onAction(((Button) source).getActionCommand());
			}
			else
			{
				// Enter outside a button is left unconsumed when the flag is set
				if (ClientFlags.isEnabled())
					break;
				// Enter in the username or password field submits both fields as OK.
				onOk();
			}
			// Consumed so the Enter press is not handled again further along.
			e.consume();
			break;

		default:
			// Keys other than Enter get the base dialog's handling.
			super.keyPressed(e);
			break;
		}
	}

}
