package com.pelvaro.sdk.security.socks.authentication;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Modal AWT dialog that asks for the credentials still lacking a response, and fills the user name
 * and password from the static cache when nothing else needs asking.
 */
public class AWTGetCredentials extends GetCredentials {
    /** Handle to a dialog for user interaction */
    private Dialog dialog = null;
    /** Handle to the button for OK */
    private Button okButton = null;
    /** Handle to the button for Cancel */
    private Button cancelButton = null;

    /** Handle to a panel to hold the buttons and form neat margins around them */
    private ConcreteContainer buttonPanel = new ConcreteContainer();

    /** Handles to spacers around the buttons */
    private Label leftSpacer = new Label("");

    private Label middleSpacer = new Label("");

    private Label rightSpacer = new Label("");

    /** number of credentials answered by the last dialog */
    private int answeredCount = -1;

    public AWTGetCredentials(final Frame parent) {
        try {
            final InputStream propstream = this.getClass()
                    .getResourceAsStream("/com/pelvaro/sdk/security/socks/authentication/Res.properties");
            // The bundle and the texts read from it are static, so one successful load sets the
            // button texts and title for every later instance; on IOException the defaults stay in
            // place.
            bundle = new PropertyResourceBundle(propstream);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }
        if (null != bundle) {
            okText = bundle.getString(OK_KEY);
            cancelText = bundle.getString(CANCEL_KEY);
            dialogTitle = bundle.getString(ENTER_CREDENTIALS_KEY);
        }
        // Create the buttons
        this.okButton = new Button(okText);
        this.cancelButton = new Button(cancelText);
        // Create a dialog
        this.dialog = new WindowEventHandlingDialog(parent, dialogTitle, true);
        // add listeners
        this.okButton.addActionListener(new AWTGetCredentialsClosure(this));
        this.cancelButton.addActionListener(new AWTGetCredentialsClosure2(this));
        // listen for window events of the dialog
        this.dialog.addWindowListener(new AWTGetCredentialsClosure3(this));
    }

    //
    // User-side methods for implementing listeners on the GUI components
    //
    void dismiss() {
        // Hiding the modal dialog lets the blocked show() in getCredentials return, with
        // answeredCount 0.
        this.dialog.setVisible(false);
        // indicates user cancelled
        this.answeredCount = 0;
    }

    /**
     * Counts every credential as answered. jdx advances only for credentials with no response and
     * a type below 6, the same rule that built the text fields, so each field maps back to its
     * credential.
     */
    void submitResponses() {
        this.answeredCount = 0;
        if (null != this.credentials) {
            // capture the responses
            for (int idx = 0, jdx = 0; idx < this.credentials.length; idx += 1) {
                if (null != this.credentials[idx].getResponse()) {
                    this.answeredCount += 1;
                }
                // credentials of type 6 and above don't need replies through this mechanism
                else if (6 <= this.credentials[idx].getType()) {
                    this.answeredCount += 1;
                } else {
                    final String tempAnswer = this.textFields[jdx++].getText();
                    if (this.passwordIndex == idx) {
                        // Only the NFuseEncode form of the password is kept in the shared static
                        // cache.
                        GetCredentials.savedEncodedPassword = GetCredentials.NFuseEncode(tempAnswer.getBytes());
                    } else if (this.userNameIndex == idx) {
                        GetCredentials.savedUserName = tempAnswer;
                    }
                    this.credentials[idx].setResponse(tempAnswer.toCharArray());
                    this.answeredCount += 1;
                }
            }
        }
        // indicate we no longer have a prompt
        this.credentials = null;
        // indicate we've finished processing the request
        this.dialog.setVisible(false);
    }

    /**
     * Returns the number of answered credentials. Null message with null prompts returns 0 at
     * once; a message with null prompts shows it with an OK button only.
     */
    public int getCredentials(final String message, final Credential[] prompts) {
        this.credentials = prompts;
        this.userNameIndex = -1;
        this.passwordIndex = -1;
        // indicate that mnemonics will not be used in this session
        Credential.setMnemonicsEnabled(false);
        // Clear the existing components from the dialog
        this.dialog.removeAll();
        this.buttonPanel.removeAll();

        // if there's only a message and no prompts
        if ((null != message) && (null == prompts)) {
            this.credentials = null;
            this.dialog.setLayout(new BorderLayout());
            this.dialog.add(new Label(message, Label.CENTER), BorderLayout.CENTER);
            this.dialog.add(this.buttonPanel, BorderLayout.SOUTH);
            this.buttonPanel.setLayout(new FlowLayout());
            this.buttonPanel.add(this.leftSpacer);
            this.buttonPanel.add(okButton);
            this.buttonPanel.add(middleSpacer);

            // display the dialog
            this.dialog.pack();
            // Packed before centering so centerDialog reads the final size.
            centerDialog();
            this.dialog.show();

            return this.answeredCount;
        }
        if (null == prompts) {
            // this method was called in error, nothing to do
            return 0;
        }

        int answers = 0;
        int questions = 0;
        // look for any unanswered questions
        for (int idx = 0; (null != this.credentials) && (idx < this.credentials.length); idx += 1) {
            if ((null != this.credentials[idx].getResponse()) || (6 <= this.credentials[idx].getType())) {
                answers += 1;
            }
            // save where the username/password is in the set of questions to answer
            if ((1 == this.credentials[idx].getType()) && (this.passwordIndex < 0)) {
                this.passwordIndex = idx;
            } else if ((0 == this.credentials[idx].getType()) && (this.userNameIndex < 0)) {
                this.userNameIndex = idx;
            } else if ((null == this.credentials[idx].getResponse()) && (6 > this.credentials[idx].getType())) {
                // user input to capture
                questions += 1;
            }
        }
        // nothing to ask if every credential is already answered
        if (answers == this.credentials.length) {
            // Example: three prompts that all have responses give answers 3 and no dialog.
            return answers;
        }

        // the dialog is only needed when a question or a cached username/password is missing
        boolean promptNeeded = false;
        // With no other questions, the dialog is skipped unless a needed cached user name or
        // password is empty.
        if (0 == questions) {
            if ((this.userNameIndex >= 0)
                    && ((null == GetCredentials.savedUserName) || (GetCredentials.savedUserName.length() == 0))) {
                promptNeeded = true;
            }
            if ((this.passwordIndex >= 0)
                    && ((null == GetCredentials.savedEncodedPassword) || (GetCredentials.savedEncodedPassword.length() == 0))) {
                promptNeeded = true;
            }
        } else {
            promptNeeded = true;
        }

        if (! promptNeeded) {
            // assign the cached username/password responses
            if (this.userNameIndex >= 0) {
                // This replaces any response the credential already held.
                credentials[this.userNameIndex].setResponse(GetCredentials.savedUserName.toCharArray());
            }
            if (this.passwordIndex >= 0) {
                // decode the cached password
                final byte[] ptxt = GetCredentials.NFuseDecode(GetCredentials.savedEncodedPassword);
                final String secret = new String(ptxt);
                credentials[this.passwordIndex].setResponse(secret.toCharArray());
            }
            // indicate success
            return credentials.length;
        }

        // ready to display the panel
        this.dialog.setLayout(new BorderLayout());
        if (null != message) {
            this.dialog.add(new Label(message, Label.CENTER), BorderLayout.NORTH);
        }
        this.dialog.add(this.buttonPanel, BorderLayout.SOUTH);
        this.buttonPanel.setLayout(new FlowLayout());
        this.buttonPanel.add(leftSpacer);
        this.buttonPanel.add(okButton);
        this.buttonPanel.add(middleSpacer);
        this.buttonPanel.add(this.cancelButton);
        this.buttonPanel.add(rightSpacer);

        // the credentials to display go into the main area
        final Container window = new ConcreteContainer();
        this.dialog.add(window, BorderLayout.CENTER);

        //
        // Add all the Credentials
        //
        {
            window.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.insets = new Insets(5, 5, 5, 5);
            // Add a stretchy label for each prompt
            this.textFields = new TextField[this.credentials.length - answers];
            for (int idx = 0, jdx = 0; idx < this.credentials.length; idx += 1) {
                // we only want to show the credentials that need values;
                // credentials of type 6 and above are implicitly answered
                if ((null == this.credentials[idx].getResponse()) && (6 > this.credentials[idx].getType())) {
                    // save off where a username/password is being enumerated
                    if ((this.passwordIndex < 0) && (5 == this.credentials[idx].getType())) {
                        this.passwordIndex = idx;
                    } else if ((this.userNameIndex < 0) && (4 == this.credentials[idx].getType())) {
                        this.userNameIndex = idx;
                    }
                    final TextField field = new TextField(16);
                    this.textFields[jdx++] = field;
                    // hide the typed text of secret credentials
                    if ((5 == this.credentials[idx].getType()) || (1 == this.credentials[idx].getType())) {
                        field.setEchoChar('*');
                    }
                    // load the password if possible
                    if ((this.passwordIndex == idx) && (null != GetCredentials.savedEncodedPassword)
                            && (GetCredentials.savedEncodedPassword.length() > 0)) {
                        // decode password
                        final byte[] ptxt = GetCredentials.NFuseDecode(GetCredentials.savedEncodedPassword);
                        field.setText(new String(ptxt));
                    }
                    // Pre-filled from the cache; whatever is left in the field is what
                    // submitResponses saves back.
                    if ((this.userNameIndex == idx) && (null != GetCredentials.savedUserName)
                            && (GetCredentials.savedUserName.length() > 0)) {
                        field.setText(GetCredentials.savedUserName);
                    }

                    // add an event handler for pressing enter (ENTER) key
                    field.addActionListener(new AWTGetCredentialsClosure4(this));
                    // add the label
                    gbc.gridwidth = 1;
                    // Each row puts the Credential in column 0 and its field in columns 1 to 2.
                    gbc.gridx = 0;
                    gbc.fill = GridBagConstraints.NONE;
                    window.add(this.credentials[idx], gbc);
                    // add the text field
                    gbc.gridwidth = 2;
                    gbc.gridx = 1;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    window.add(field, gbc);
                    // down a row
                    gbc.gridy += 1;
                }
            }
        }
        // display the dialog
        this.dialog.pack();
        centerDialog();
        // show() blocks until the modal dialog is hidden by submitResponses or dismiss.
        this.dialog.show();

        // Set by whichever of submitResponses or dismiss hid the dialog.
        return this.answeredCount;
    }

    /** Centers the dialog on the screen. */
    private void centerDialog() {
        // bail if no dialog
        if (null == this.dialog) {
            return;
        }
        //
        // Get screen and dialog sizes
        //
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // getSize returns a new Dimension, so the clamp changes only the placement. Example:
        // screen 1024x768, dialog 400x300 gives location (312, 234).
        final Dimension size = this.dialog.getSize();
        if (size.height > screen.height) {
            size.height = screen.height;
        }
        if (size.width > screen.width) {
            size.width = screen.width;
        }
        this.dialog.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    /** Resource key for the text of the OK button */
    private static final String OK_KEY = "OK";

    /** Resource key for the text of the Cancel button */
    private static final String CANCEL_KEY = "Cancel";

    /** Resource key for the title of the dialog */
    private static final String ENTER_CREDENTIALS_KEY = "Enter_Credentials";

    /** Cache of localized strings for future use and reuse */
    private static ResourceBundle bundle = null;

    /** Cached text for 'OK' button */
    private static String okText = "OK";

    /** Cached text for 'Cancel' button */
    private static String cancelText = "Cancel";

    /** Cached text for the title of dialogs */
    private static String dialogTitle = "Enter Credentials";

    /** Handles to text fields for user input */
    private TextField [] textFields = null;

    /** Handles to credential objects for user input */
    private Credential [] credentials;

    /** holds position of the password in the credentials array */
    private int passwordIndex = -1;

    /** holds position of the username in the credentials array */
    private int userNameIndex = -1;

}
