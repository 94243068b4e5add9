/*
 * Asks for a proxy user name and password, showing the proxy address and realm read-only. prompt
 * builds the dialog on the component's parent frame, shows it and polls every millisecond until it
 * is no longer showing, then hands back the ProxyCredentials the dialog filled in. The OK path
 * copies the text fields into those credentials and calls close(); the cancel path marks them
 * cancelled, blanks both values and defers to BaseDialog's onCancel. Button actions and the Enter
 * key both route through handleAction, onOk and onCancel.
 */
package com.pelvaro.client.io.net.ip;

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
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.ImageCanvas;

public class ProxyAuthDialog extends BaseDialog
{

    private static final String CANCEL_COMMAND = "CANCEL";
    /**
     * One credentials object exists per dialog, and prompt returns this same instance after the
     * window closes.
     */
    private ProxyCredentials credentials = new ProxyCredentials();
    private Button cancelButton = new Button();
    private TextField usernameField = new TextField(30);
    private TextField passwordField = new TextField(30);
    private TextField addressField = new TextField(30);
    private TextArea realmField = new TextArea("", 3, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);

    private ProxyAuthDialog(Component component, String realm, String address)
    {
        super(component);
        setTitle(resources.getString("PRXY_AUTH_EXCEPTION_TITLE"));
        addContent(buildPanel());
        addressField.setText(address);
        realmField.setText(realm);
        passwordField.setEchoChar('*');
        cancelButton.setLabel(resources.getString("CANCEL"));
        cancelButton.setActionCommand("CANCEL");
        addressField.setEditable(false);
        realmField.setEditable(false);
        // The dialog itself listens for actions and keys, so Enter on these components reaches
        // keyPressed below.
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        usernameField.addKeyListener(this);
        passwordField.addKeyListener(this);
        buttonPanel.add(cancelButton);
        // Focus is requested again in windowOpened, since the window is not yet shown here.
        usernameField.requestFocus();
        pack();
    }

    /**
     * Commands other than "CANCEL" and "OK" are ignored.
     */
    protected void handleAction(String command)
    {
        if("CANCEL".equals(command))
            onCancel();
        else
        if("OK".equals(command))
            onOk();
    }

    protected void onCancel()
    {
        // Blanking the values means a cancelled result never carries what was typed.
        credentials.setCancelled(true);
        credentials.setUsername("");
        credentials.setPassword("");
        super.onCancel();
    }

    protected void onOk()
    {
        String username = usernameField.getText();
        String password = passwordField.getText();
        if(username != null)
            credentials.setUsername(username);
        if(password != null)
            credentials.setPassword(password);
        // Credentials are set before close(), so prompt, which waits for the window to stop
        // showing, returns them filled.
        close();
    }

    public static ProxyCredentials prompt(Component component, String realm, String address)
    {
        ProxyAuthDialog dialog = new ProxyAuthDialog(StringUtils.getParentFrame(component), realm, address);
        dialog.show();
        // The loop ends once onOk or onCancel has closed the window; an interrupted sleep is
        // ignored and the wait goes on.
        while(dialog.isShowing()) 
            try { Thread.sleep(1); } catch(InterruptedException e) { }
        return dialog.credentials;
    }

    private Panel buildPanel()
    {
        Panel panel = new Panel();
        panel.setLayout(new BorderLayout());
        Image image = StringUtils.getBigIcon();
        new ImageCanvas(image, 25, 25, 5, false);
        Container container = new Panel();
        container.setLayout(new GridBagLayout());
        Insets insets = new Insets(10, 10, 10, 10);
        // Labels go in column 1 and fields in column 2, on rows 1, 3, 6 and 8, with the realm area
        // spanning three rows.
        addToGrid(container, new Label(resources.getString("PRXY_AUTH_ADDRESS")), 1, 1, 1, 1, 0.0D, 0.0D, insets);
        addToGrid(container, addressField, 2, 1, 1, 2, 0.0D, 0.0D, insets);
        addToGrid(container, new Label(resources.getString("PRXY_AUTH_REALM")), 1, 3, 1, 1, 0.0D, 0.0D, insets);
        addToGrid(container, realmField, 2, 3, 1, 3, 0.0D, 0.0D, insets);
        addToGrid(container, new Label(resources.getString("PRXY_AUTH_USERNAME")), 1, 6, 1, 1, 0.0D, 0.0D, insets);
        addToGrid(container, usernameField, 2, 6, 1, 2, 0.0D, 0.0D, insets);
        addToGrid(container, new Label(resources.getString("PRXY_AUTH_PASSWORD")), 1, 8, 1, 1, 0.0D, 0.0D, insets);
        // Relative width and height make the password field the next-to-last in its row and column.
        addToGrid(container, passwordField, 2, 8, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0.0D, 0.0D, insets);
        panel.add("Center", container);
        return panel;
    }

    private static void addToGrid(Container container, Component component, int gridx, int gridy, int gridwidth, int gridheight, double weightx, 
            double weighty, Insets insets)
    {
        // The container must already use a GridBagLayout, or the cast throws ClassCastException.
        GridBagLayout layout = (GridBagLayout)container.getLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        // No fill and zero weights keep each component at its preferred size and give extra space
        // to none of them.
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.insets = insets;
        container.add(component);
        // Constraints are set after the add; GridBagLayout looks them up when it lays the
        // container out, so this order works.
        layout.setConstraints(component, constraints);
    }

    public void windowOpened(WindowEvent event)
    {
        super.windowOpened(event);
        usernameField.requestFocus();
    }

    public void keyPressed(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        int modifiers = event.getModifiers();
        switch(keyCode)
        {
        case KeyEvent.VK_ENTER:
            Object source = event.getSource();
            // Enter on a button runs that button's own command, so Enter on Cancel cancels instead
            // of submitting.
            if(source instanceof Button)
                handleAction(((Button)source).getActionCommand());
            else
            {
                // Under a Japanese locale, Enter in a text field neither submits nor is consumed,
                // leaving the key to other listeners.
                if(LocaleManager.isJapanese())
                    break;
                onOk();
            }
            event.consume();
            break;

        default:
            // All other keys go to BaseDialog.
            super.keyPressed(event);
            break;
        }
    }
}
