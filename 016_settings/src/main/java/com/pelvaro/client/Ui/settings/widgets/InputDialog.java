package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.Ui.settings.TabbedSettingsDialog;
import com.pelvaro.client.widgets.SpacedLayout;
import java.awt.Component;
import java.awt.TextField;

/**
 * InputDialog is used to ask the user for input
 */
public abstract class InputDialog extends TabbedSettingsDialog {

    /** The text input field */
    protected TextField inputField;

    /**
     * Callback to invoke when OK is pressed, with the entered data and the
     * callback object
     */
    private DialogListener callback;

    /** The object passed to the callback */
    private Object callbackObject;

    /** The dialog title */
    private String title;

    /**
     * Creates a dialog with the given title, prompt text and callback
     */
    public InputDialog(Component parent, String title, String prompt,
            DialogListener callback, Object callbackObject) {
        // An empty default text leaves the field blank and unselected.
        this(parent, title, prompt, "", callback, callbackObject);
    }

    /**
     * Creates a dialog with the given title, prompt text, default text and
     * callback
     */
    public InputDialog(Component parent, String title, String prompt,
            String text, DialogListener callback, Object callbackObject) {
        super(parent);

        inputField = new TextField();

        setTitle(title);
        this.callback = callback;
        this.callbackObject = callbackObject;
        this.title = title;

        // Clears whatever the superclass added so only the prompt and buttons remain.
        removeAll();

        // OK, CANCEL && HELP need to be added to the dialog
        setLayout(new SpacedLayout(5, 1));

        // Add text prompt
        add(createPrompt(prompt));

        // Add button panel
        layoutButtons();
        // buttonPanel must be filled by layoutButtons before it is added.
        add(buttonPanel);

        pack();
        centerOver(parent);

        // Add key listeners
        inputField.addKeyListener(this);

        // set the initial default text
        if (text.length() > 0) {
            inputField.setText(text);
            inputField.setSelectionStart(0);
            inputField.setSelectionEnd(text.length());
        }
    }

    /**
     * Creates a labeled field with the prompt text
     */
    protected LabeledField createPrompt(String prompt) {
        return new LabeledField(inputField, prompt);
    }

    /**
     * Focus and selection are set after showing, as an invisible field cannot take focus.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            inputField.requestFocus();
            inputField.selectAll();
        }
    }

    /**
     * Returns the input text entered in the text field
     */
    protected String getInputText() {
        return inputField.getText();
    }
    
    /**
     * Invokes the callback with the data entered by the user
     */
    protected void submit() {
        String data = getInputText();
        // The listener gets the dialog itself when no callback object was given.
        callback.inputAccepted(data, callbackObject != null ? callbackObject
                : this);
        hideAndDispose();
    }

    /**
     * Invoked when the Cancel button is pressed
     */
    protected void cancel() {
        hideAndDispose();
    }

    private void hideAndDispose() {
        setVisible(false);
        dispose();
    }
}
