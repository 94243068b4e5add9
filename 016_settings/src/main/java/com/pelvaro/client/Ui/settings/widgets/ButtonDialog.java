package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.HelpLauncher;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.RowLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ButtonDialog is an abstract dialog that contains OK, CANCEL and HELP buttons
 */
public abstract class ButtonDialog extends BaseDialog {

    /** The resource bundle for the UI components */
    protected static ResourceBundle bundle;

    public static final String CANCEL_COMMAND = "CANCEL";
    public static final String HELP_COMMAND = "HELP";

    private final Button cancelButton = new Button();
    private final Button helpButton = new Button();
    private boolean resizable;

    /**
     * Creates a modal button dialog with the specified parent.
     */
    public ButtonDialog(Component parent) {
        this(parent, true);
    }

    /**
     * Creates a new button dialog with the specified parent.
     */
    public ButtonDialog(Component parent, boolean modal) {
        super(parent, modal);

        // The bundle is static, so the first dialog's locale fixes it for all later dialogs.
        if (bundle == null) {
            Resources.loadBundle(getLocale());
            bundle = Resources.bundle;
        }

        cancelButton.setLabel(BaseDialog.commonBundle.getString(CANCEL_COMMAND));
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        helpButton.setLabel(BaseDialog.commonBundle.getString(HELP_COMMAND));
        helpButton.setActionCommand(HELP_COMMAND);
        helpButton.addActionListener(this);
        helpButton.addKeyListener(this);

        // Help stays visible but disabled; F1 still calls showHelp.
        if (ClientInfo.isHelpDisabled()) {
            helpButton.setEnabled(false);
        }
    }

    /**
     * Adds the OK, cancel and help buttons to the button panel
     */
    protected final void layoutButtons() {
        // RowLayout(2) places OK, Cancel and Help in that order.
        buttonPanel.setLayout(new RowLayout(2));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(helpButton);
    }

    /**
     * Shows the help topic of this dialog in the dialog's locale
     */
    protected void showHelp() {
        showHelpTopic(getHelpKey(), getLocale());
    }

    /** Returns the key for the help topic */
    protected abstract String getHelpKey();

    /**
     * Brings up the documentation on the topic specified by the help key for a
     * specific locale
     */
    protected void showHelpTopic(String key, Locale locale) {
        HelpLauncher.showTopic(key, locale);
    }

    /**
     * Hides and disposes the dialog
     */
    protected void closeDialog() {
        setVisible(false);
        dispose();
    }

    protected void handleAction(String command) {
        if (CANCEL_COMMAND.equals(command)) {
            cancel();
        } else if (HELP_COMMAND.equals(command)) {
            showHelp();
        } else {
            super.handleAction(command);
        }
    }

    /** Handles Enter and F1, passing other keys on */
    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        int modifiers = e.getModifiers();

        switch (code) {
        // return is the same as OK
        case KeyEvent.VK_ENTER:
            Object src = e.getSource();
            if (src instanceof Button) {
                String command = ((Button) src).getActionCommand();
                handleAction(command);
            } else {
                if (ClientInfo.isEnterSubmitDisabled()) {
                    return;
                }
                submit();
            }
            e.consume();
            return;

        // F1 brings up help
        case KeyEvent.VK_F1:
            showHelp();
            e.consume();
            return;
        }

        // Keys not handled above go to BaseDialog.
        super.keyPressed(e);
    }

    /** We only want to be resizable when shown */
    public void windowOpened(WindowEvent e) {
        Dimension size = getSize();
        Dimension min = getMinimumSize();
        if (size.width < min.width || size.height < min.height) {
            Dimension pref = getPreferredSize();
            if (size.width < min.width) {
                pref.width += (min.width - size.width);
            }
            if (size.height < min.height) {
                pref.height += (min.height - size.height);
            }
            setSize(pref);
        }
        super.setResizable(resizable);
    }

    /**
     * Before showing, the flag is only remembered; windowOpened applies it.
     */
    public void setResizable(boolean resizeable) {
        resizable = resizeable;
        if (isShowing()) {
            super.setResizable(resizeable);
        }
    }
}
