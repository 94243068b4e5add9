package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;

/**
 * ValidatingInputDialog is a dialog which captures input and uses an external
 * service to validate the input.
 */
public class ValidatingInputDialog extends InputDialog {

    /**
     * Implementer of the validate service used to validate the input entered by
     * a user.
     */
    InputValidator validator;

    /**
     * Help topic key of this dialog.
     */
    String prompt;

    /**
     * Constructs a ValidatingInputDialog which captures input and uses an
     * external service to validate the input.
     * 
     * @param parent
     *            Component the dialog is placed relative to.
     * @param title
     *            Title of the dialog window.
     * @param promptText
     *            Text presented to the user asking for input.
     * @param defaultText
     *            The default input value for the user.
     * @param listener
     *            Listener object to be informed when the user closes the dialog
     *            by asserting OK.
     * @param validationService
     *            Object to be used to validate user input.
     * @param uiHandler
     *            Object passed to the listener.
     * @param prompt
     *            Help topic key of this dialog.
     */
    public ValidatingInputDialog(Component parent, String title,
            String promptText, String defaultText, DialogListener listener,
            InputValidator validationService, Object uiHandler,
            String prompt) {
        // The superclass already packed and centred; packing again lets subclass changes to size
        // take effect.
        super(parent, title, promptText, defaultText, listener, uiHandler);

        validator = validationService;
        this.prompt = prompt;

        pack();
        centerOver(parent);
        setResizable(false);
        // Shows the dialog from the constructor; with a modal dialog this blocks until it closes.
        super.setVisible(true);
    }

    protected void submit() {
        String data = super.getInputText();

        // Only close the dialog when no validator is set or it accepts the input.
        if (validator != null && validator.isValid(data) == false) {
            return;
        }

        super.submit();
    }

    protected String getHelpKey() {
        return prompt;
    }
}
