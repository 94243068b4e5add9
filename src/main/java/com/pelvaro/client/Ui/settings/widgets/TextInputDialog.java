package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.Ui.settings.SettingsPanelBase;
import com.pelvaro.client.widgets.AlignedStackLayout;

import java.awt.Component;
import java.awt.TextField;

/**
 *  Text input dialog is a base class for dialogs that ask the user to
 *  type in a line of text.
 */
public abstract class TextInputDialog extends SettingsPanelBase
{
    /**
     * inputField = the field the user types their info into.
     * the InputListener who gets notified of an OK.
     * the Component who initiated this thing.
     * title - the name of the dialog.
     */
    protected TextField inputField = new TextField();
    private InputListener m_inputListener;
    private Object m_notifyingComponent;
    private String title;

    /**
     * Create an input dialog with an empty initial text.
     */
    public TextInputDialog(Component parent, String title,
    			   String label, InputListener listener,
    			   Object notifyingComponent)
    {
    this(parent, title, label, "", listener, notifyingComponent);
    }

    /**
     * Create an input dialog with an initial text.
     */
    public TextInputDialog(Component parent, String title,
    			   String label, String newName,
    			   InputListener listener, Object notifyingComponent)
    {
    super(parent);
    setTitle(title);

    m_inputListener=listener;
    m_notifyingComponent = notifyingComponent;
    this.title = title;

    // Clears whatever the base class added, so the field, then the buttons, are the only children.
    removeAll();
    setLayout(new AlignedStackLayout(5, 1));
    this.add(createLabeledField(label));
    layoutButtons();	// lay out the OK / Cancel / Help buttons
    this.add(buttonPanel);

    pack();
    centerOn(parent);

    inputField.addKeyListener(this);

    // A non-empty initial text is preselected so typing replaces it.
    if (newName.length() > 0)
    {
        inputField.setText(newName);
        inputField.setSelectionStart(0);
        inputField.setSelectionEnd(newName.length());
    }
    }

    protected LabeledComponent createLabeledField(String label)
    {
	return new LabeledComponent(inputField, label);
    }

    /**
     * setVisible - overridden here to give the input field focus.
     */
    public void setVisible(boolean willBeVisible)
    {
	super.setVisible(willBeVisible);
	if (willBeVisible)
	{
	    inputField.requestFocus();
	    inputField.selectAll();
	}
    }

    protected String getInputText()
    {
        return inputField.getText();
    }

    /**
     * An OK has occurred - notify somebody
     */
    protected void onOk()
    {
	String result = getInputText();

	// The listener must not be null. The source reported is the notifying component when given,
	// otherwise this dialog.
	m_inputListener.inputEntered(result,
                          (m_notifyingComponent != null) ? m_notifyingComponent : this);
        close2();
    }

    /**
     * A cancel has occurred - just close.
     */
    protected void onCancel()
    {
    close2();
    }

    /* ========= Private impl section ============== */

    /**
     * Private utility close method.
     */
    private void close2()
    {
    setVisible(false);
    dispose();
    }

}
