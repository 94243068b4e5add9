package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Component;
import java.awt.TextField;
import java.util.Locale;

/**
 * Dialog that asks for a single text value and passes it to a listener.
 */
public class InputDialog extends WizardDialog
{
	private TextField inputField = new TextField();

	private InputListener listener;

	private Object target;

	private String title;

	/**
	 * Constructor for creating a InputDialog.
	 *
	 * @param parent
	 *       Reference to the calling window.
	 * @param title
	 *       Label for the dialog's title bar
	 * @param listener
	 *       reference of the class whose "onConfirm" method should be called
	 *       when the input is confirmed.
	 */
	public InputDialog(Component parent, String title, String inputLabel,
		InputListener listener, Object target)
	{
		// Starts with an empty value, so nothing is preselected.
		this(parent, title, inputLabel, "", listener, target);
	}

	public InputDialog(Component parent, String title, String inputLabel, String initialValue,
		InputListener listener, Object target)
	{
		super(parent);
		setTitle(title);
		// Shares the static bundle, filling it if no dialog has set it yet.
		if (resources == null) {
			resources = LocaleManager.pnStrings;
		}
		this.listener = listener;
		    this.target = target;
		this.title = title;
		// layout
		setLayout(new StackLayout(Anchor.FILL, Anchor.TOP));
		add(new LabeledCheckPanel(inputField, inputLabel));
		add(buildButtonBar());
		
		// set up
		pack();
		centerOn(parent);
		inputField.addKeyListener(this);
		// initialValue must not be null; a non-empty value is shown fully selected so typing
		// replaces it.
		if (initialValue.length() > 0) {
			inputField.setText(initialValue);
			inputField.setSelectionStart(0);
			inputField.setSelectionEnd(initialValue.length());
		}
	}

	// override show to set focus
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible) {
			inputField.requestFocus();
			inputField.selectAll();
		}
	}

	protected String getInputText()
	{
		return inputField.getText();
	}

	// abstract implementations
	protected void onOk()
	{
		String inputText = inputField.getText();
		// The listener receives this dialog as the target when none was given.
		listener.onConfirm(inputText, ((target != null) ? target : this));
		closeDialog();
	}

	protected void onCancel()
	{
		closeDialog();
	}

	protected void onHelp()
	{
		Locale chosenLocale = getLocale();

		// Help is picked by the title text; titles matching neither string show no help.
		if(this.title == null){
			return;
		}
		
		if (this.title.equals(
			resources.getString("BROWS_SEL_NEW_SERVER_TITLE"))) {
			HelpViewer.showHelp("pnh00065.htm", chosenLocale); 
		} else if (this.title.equals(
			resources.getString("BROWS_SEL_RENAME_SERVER_TITLE"))) {
			HelpViewer.showHelp("pnh00075.htm", chosenLocale); 
		}
}

	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}
}
