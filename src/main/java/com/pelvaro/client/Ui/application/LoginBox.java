package com.pelvaro.client.Ui.application;

import com.pelvaro.client.HexXorCodec;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.util.UnicodeStrings;
import com.pelvaro.client.Ui.CloseConfirmListener;
import com.pelvaro.client.connections.TreeView;
import com.pelvaro.client.pn.UI.AWT.customwidgets.EtchedLine;
import com.pelvaro.client.widgets.PaddedFlowLayout;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

/**
 * Login dialog used for login.
 */
public class LoginBox extends Frame implements ActionListener, KeyListener, WindowListener,  DialogListener {
    private static final String logPrefix = "LoginBox   >";

	private static final int TEXT_COLUMNS = 35;
	private static final char ECHO_CHAR = '*';
	private static final byte PASSWORD_KEY = 0x43;
	private static final byte NO_KEY = 0;
   
    // Text boxes
	private TextField usernameField;
	private TextField domainField;
	private TextField passwordField;
   
    // Labels
	private Label usernameLabel;
	private Label domainLabel;
	private Label passwordLabel;

    // Cached client values
	private byte[] usernameBytes;
	private byte[] domainBytes;
	private byte[] passwordBytes;
   
    // For logo display, log panel look
    private static Image logo = null;

    private Object lock;
   
    // Buttons
	private Button okButton;
	private Button cancelButton;
	private Button extraButton;
   
    // Whether the save password checkbox is hidden
    private boolean savePasswordHidden;
	private Checkbox savePasswordCheckbox;
   
    // Listener for close confirmation events
	private CloseConfirmListener closeListener;

	// Log in result
	private boolean loginConfirmed = false;

    private ApplicationDialog messageDialog;

    private LoginBox(String title)
    {
        this(title, true);
    }

	/**
	 * Creates the login box
	 */
	public LoginBox(String title, boolean savePasswordChkBoxHidden) {
        this.savePasswordHidden = savePasswordChkBoxHidden;
		// Register this window
		ThreadTracker.register(this);

		TreeView.closeActiveFrame();
       
        // Get the current screen size
        Dimension screenSize = getToolkit().getScreenSize();
       
        // Create the OK button
		okButton = new Button(LocaleManager.pnStrings.getString("OK"));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
        okButton.addKeyListener(this);
       
        // Create the Cancel button
		cancelButton = new Button(LocaleManager.pnStrings.getString("CANCEL"));
		cancelButton.setActionCommand("CANCEL");
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
       
                // Get the logo image

		if (logo == null){
		    logo = StringUtils.loadImage("com/pelvaro/client/PN.gif");
		}

        ImageCanvas imgPN = new ImageCanvas(logo);
   
        // Create all the text boxes
		passwordField = new TextField(TEXT_COLUMNS);
        domainField = new TextField(TEXT_COLUMNS);
        usernameField = new TextField(TEXT_COLUMNS);
       
        passwordField.addKeyListener(this);
        domainField.addKeyListener(this);
        usernameField.addKeyListener(this);

        passwordField.setLocale (Locale.getDefault());
        domainField.setLocale (Locale.getDefault());
        usernameField.setLocale (Locale.getDefault());

        passwordField.setEchoChar(ECHO_CHAR);
   
        // Create all the labels
        usernameLabel = new Label(LocaleManager.pnStrings.getString("USERNAME"));
        domainLabel = new Label(LocaleManager.pnStrings.getString("DOMAIN"));
        passwordLabel = new Label(LocaleManager.pnStrings.getString("PASSWORD"));
   
        // If the user data is cached then pre-fill the login screen
        if (usernameBytes != null) {
            usernameBytes = HexXorCodec.decryptChain(usernameBytes, usernameBytes.length, 0, NO_KEY);
            usernameField.setText(UnicodeStrings.readUnicode(usernameBytes, 0));
        }
        if (domainBytes != null) {
            domainBytes = HexXorCodec.decryptChain(domainBytes, domainBytes.length, 0, NO_KEY);
            domainField.setText(UnicodeStrings.readUnicode(domainBytes, 0));
        }
        if (passwordBytes != null) {
            passwordBytes = HexXorCodec.decryptChain(passwordBytes, passwordBytes.length, 0, PASSWORD_KEY);
            passwordField.setText(UnicodeStrings.readUnicode(passwordBytes, 0));
        }
       
        // Create the savePassword checkbox
		savePasswordCheckbox = new Checkbox(LocaleManager.pnStrings.getString("SAVE_PASSWORD"));
		savePasswordCheckbox.addKeyListener(this);

        GridLayout layoutMgr = null;
        // If the logo does not load then we will get weird looking login with
        // the other layout manager. So set the dialog layout mgr to 1,1.
        if( logo != null ) {
            layoutMgr = new GridLayout(2, 1);
            this.setLayout(layoutMgr);
        }
        else {
           layoutMgr = new GridLayout(1, 1);
           this.setLayout(layoutMgr);
        }
       
        this.setBackground(Color.lightGray);

        // Set the spacing between components
		layoutMgr.setVgap(10);
		layoutMgr.setHgap(10);
       
       
        // Now we get to layout the components
        GridBagLayout gridBagLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
        Panel cPanel = new Panel(gridBagLayout);
       
        // 1st Row
        // Username label
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);
        gridBagLayout.setConstraints(usernameLabel, c);
        cPanel.add(usernameLabel);

        // Username field
        c.gridx = 1;
		c.gridy = 0;
        gridBagLayout.setConstraints(usernameField, c);
        cPanel.add(usernameField);
       
        // 2nd Row
        // Password label
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);
        gridBagLayout.setConstraints(passwordLabel, c);
        cPanel.add(passwordLabel);
       
        // Password field
        c.gridx = 1;
		c.gridy = 1;
        gridBagLayout.setConstraints(passwordField, c);
        cPanel.add(passwordField);
       
        // 3rd Row
        // Domain label
        c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);
        gridBagLayout.setConstraints(domainLabel, c);
        cPanel.add(domainLabel);
       
        // Domain field
		c.gridx = 1;
		c.gridy = 2;
        gridBagLayout.setConstraints(domainField, c);
		cPanel.add(domainField);

        //
        // Password checkbox
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBagLayout.setConstraints(savePasswordCheckbox, c);
        if (!savePasswordHidden) {
            savePasswordCheckbox.setVisible(true);	
            cPanel.add(savePasswordCheckbox);
        } else {
            savePasswordCheckbox.setVisible(false);
        }
       
       
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new PaddedFlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        if (imgPN != null ) {
            Panel logoPanel = new Panel(new BorderLayout());
            logoPanel.setBackground(Color.white);
            logoPanel.add("West", imgPN);
           
            // draw the etched line
            logoPanel.add("South", new EtchedLine(0,0));
            add(logoPanel);
        }


        // The LabelTextPanel (cPanel, etc)
        Panel ltPanel = new Panel(new BorderLayout());
        ltPanel.add("North", cPanel);
       
        // Add the buttons (buttonPanel)
        ltPanel.add("Center", buttonPanel);
       
        // Add the Labeltext page
        add(ltPanel);

		// Set title and make sure things look OK
		ltPanel.setBackground( SystemColor.text );
		cPanel.setBackground( SystemColor.text );
		this.setBackground( SystemColor.text );

		passwordLabel.setBackground( SystemColor.text );
		domainLabel.setBackground( SystemColor.text );
		usernameLabel.setBackground( SystemColor.text );

		this.setTitle( title );
		
		pack();
		Dimension frameSize = getSize();
		this.setLocation((screenSize.width - frameSize.width) / 2,
            (screenSize.height - frameSize.height) / 2);
		addWindowListener(this);

		StringUtils.setFrameIcon(this);

		setVisible(true);
		setResizable(false);
       
        // Set focus to the first control we can type into
        usernameField.requestFocus();
    }
   
    /**
     * Handles the OK and CANCEL buttons.
     */
    public void actionPerformed(ActionEvent event) {
        if ("OK".equals(event.getActionCommand())) {
            submit();
        }
        if ("CANCEL".equals(event.getActionCommand()) && closeListener != null)
        {
            closeListener.closeConfirm();
        }
    }

    /**
     * Listens for Enter key presses and simulates an OK button press event
     */
    public void keyPressed(KeyEvent ke) {
        int code = ke.getKeyCode();
       
        // Check if the key was the Enter key
        if (code == KeyEvent.VK_ENTER) {
            // Check where the Enter was pressed -- if it was on the Cancel button
            // then we want to process the Cancel press
            if (ke.getSource() == cancelButton) {
            if (closeListener != null) {
                closeListener.closeConfirm();
            }
           
            // Otherwise treat it as an OK press
            } else {
                submit();
            }
        } else if (code == KeyEvent.VK_CANCEL || code == KeyEvent.VK_ESCAPE) {
            if (closeListener != null) {
                closeListener.closeConfirm();
            }
        }
    }

    public void keyReleased(KeyEvent ke) {}

    public void keyTyped(KeyEvent ke) {}
   
    /**
     * Caches the entered values, notifies waiting threads and hides the
     * dialog; asks for all information if user name or domain is empty.
     */
    private void submit() {
        if (usernameField.getText() == null || usernameField.getText().equals("")
            || domainField.getText() == null || domainField.getText().equals(""))
        {
            if(null == messageDialog)
                messageDialog = createMessageDialog
                (LocaleManager.pnStrings.getString("PN_LOGINBOX_GIVE_ALL_INFO"));
            messageDialog.setVisible(true);
            return;
        }
       
        // Get the text (or empty string) from each of the text fields
        String username = (usernameField.getText() != null)
                ? new String(usernameField.getText() + '\0') : "";
        String domain = (domainField.getText() != null)
                ? new String(domainField.getText() + '\0') : "";
        String password = (passwordField.getText() != null)
                ? new String(passwordField.getText() + '\0') : "";

        // Cache the encoded data
        usernameBytes = HexXorCodec.encryptChain(
            StringUtils.toUnicodeBytes(username),
            username.length() * 2,
            0,
            NO_KEY);
        domainBytes = HexXorCodec.encryptChain(
            StringUtils.toUnicodeBytes(domain),
            domain.length() * 2,
            0,
            NO_KEY);
        passwordBytes = HexXorCodec.encryptChain(
            StringUtils.toUnicodeBytes(password),
            password.length() * 2,
            0,
            PASSWORD_KEY);

        loginConfirmed = true;
        ThreadTracker.unregister(this, 0);
       
        // Need to notify the loginEvent
        synchronized(this) {
            notify();
        }
        setVisible(false);
    }

    /**
     * Returns the byte array containing the user name
     */
    public byte[] getUsernameBytes() {
        return usernameBytes;
    }
   
    /**
     * Returns the byte array containing the domain
     */
    public byte[] getDomainBytes() {
        return domainBytes;
    }
   
    /**
     * Returns the byte array containing the password
     */
    public byte[] getPasswordBytes() {
        return passwordBytes;
    }

    /**
     * Returns true if the password should be saved
     */
    public boolean isSavePassword() {
        if (savePasswordHidden) {
            return false;
        }
        return savePasswordCheckbox.getState();
    }
   
    /**
     * Sets the user name bytes and shows the decoded user name
     */
    public void setUsernameBytes(byte[] b) {
        usernameBytes = b;
        if (usernameBytes != null) {
            usernameBytes = HexXorCodec.decryptChain(usernameBytes, usernameBytes.length, 0, NO_KEY);
            usernameField.setText(UnicodeStrings.readUnicode(usernameBytes, 0));
        }
    }
   
    /**
     * Sets the domain bytes and shows the decoded domain
     */
    public void setDomainBytes(byte[] b) {
        domainBytes = b;
        if (domainBytes != null) {
            domainBytes = HexXorCodec.decryptChain(domainBytes, domainBytes.length, 0, NO_KEY);
            domainField.setText(UnicodeStrings.readUnicode(domainBytes, 0));
        }
    }
   
    /**
     * Sets the password bytes and shows the decoded password
     */
    public void setPasswordBytes(byte[] b) {
        passwordBytes = b;
        if (passwordBytes != null) {
            passwordBytes = HexXorCodec.decryptChain(passwordBytes, passwordBytes.length, 0, PASSWORD_KEY);
            passwordField.setText(UnicodeStrings.readUnicode(passwordBytes, 0));
        }
    }
   
    /**
     * Sets to the save password checkbox (on or off)
     */
    public void setSavePassword(boolean b) {
        if (!savePasswordHidden) {
            savePasswordCheckbox.setState(b);
        }
    }

    /**
     * Applies the given close dialog listener
     */
    public void setCloseListener(CloseConfirmListener ccl) {
        closeListener = ccl;
    }
   
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowClosing(WindowEvent e) {
         if ((closeListener != null) && (!loginConfirmed)) {
             closeListener.closeConfirm();
         }
    }
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

    private final ApplicationDialog createMessageDialog(String message)
    {
        return new ApplicationDialog(
              this 
            , this
            , true
            , LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD")
            , message
            , 3
            , 1
            , 1
            );
    }

    public void dialogUpdate(Object dialog_panel, int button) {
        if( dialog_panel == messageDialog
        && ((button & 1) != 0)) {
            messageDialog.setVisible(false);
            messageDialog.dispose();
            messageDialog = null;
        }
    }

}
