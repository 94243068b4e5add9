package com.pelvaro.client.gui.j2settings;

import java.awt.Container;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import com.pelvaro.client.ClientConfig;

/**
 * Helpers for setting mnemonics, formatting labels,
 * displaying messages and getting user input
 */
public final class MessageDialogs {
	/**
	 * The ResourceBundles used to obtain the button labels and
	 * mnemonics and labels and mnemonics of other widgets for localization purposes
	 */
	private static ResourceBundle labelBundle;
	private static ResourceBundle fallbackBundle;

	/**
	 * Both bundles are static and shared, so this must run before any mnemonic setter is called;
	 * until then those setters throw on a null bundle.
	 */
	static void setBundles(ResourceBundle fallbackLabelBundle, ResourceBundle newLabelBundle) {
		fallbackBundle = fallbackLabelBundle;
		labelBundle = newLabelBundle;
	}



	/**
	 * Set the mnemonic for the given AbstractButton if mnemonics
	 * are enabled. If mnemonics are not enabled then this method does
	 * nothing.
	 *
	 * @param button the button
	 * @param mnemonicLabelKey the key used to look up the mnemonic label in the bundle
	 */
	static void setButtonMnemonic(AbstractButton button, String mnemonicLabelKey) {
		if (ClientConfig.isMnemonicsEnabled()) {
			// Only the first character of the localized value is used, upper-cased so the key
			// matches regardless of the case in the bundle; an empty value throws here.
			final int mnemonic = (int) labelBundle.getString(mnemonicLabelKey).toUpperCase().charAt(0);
			button.setMnemonic(mnemonic);
		}
	}


	static void setLabelMnemonic(JLabel label, String mnemonicLabelKey) {
		if (ClientConfig.isMnemonicsEnabled()) {
			final char mnemonic = labelBundle.getString(mnemonicLabelKey).toUpperCase().charAt(0);
			label.setDisplayedMnemonic(mnemonic);
		}
	}


	static void setComponentMnemonic(LabeledComponent component, String mnemonicLabelKey) {
		if (ClientConfig.isMnemonicsEnabled()) {
			final char mnemonic = labelBundle.getString(mnemonicLabelKey).toUpperCase().charAt(0);
			component.setMnemonic(mnemonic);
		}
	}



	static void setTabMnemonic(JTabbedPane tabbedPane, final int tabIndex, String mnemonicLabelKey) {
		if (ClientConfig.isMnemonicsEnabled()) {
			final char mnemonic = labelBundle.getString(mnemonicLabelKey).toUpperCase().charAt(0);
			tabbedPane.setMnemonicAt(tabIndex, mnemonic);
		}
	}

	/**
	 * With formatting on, the text is a MessageFormat pattern whose {0} receives the mnemonic in
	 * parentheses, e.g. "Browse {0}" with mnemonic "B" gives "Browse (B)", or "Browse " when
	 * mnemonics are off.
	 */
	static String getFormattedString(ResourceBundle bundle, String key) {
		final String text = bundle.getString(key);

		if (ClientConfig.isFormattedMessages()) {
			String mnemonic = (ClientConfig.isMnemonicsEnabled()) ? "(" + bundle.getString(key + ".m") + ")" : "";
			return MessageFormat.format(text, new String[] { mnemonic });
		} else {
			return text;
		}
	}

	private static JDialog createMessageDialog(JComponent parent, String message, String title, int columnHint, int messageType, int optionType) {
		// A read-only wrapping text area is used instead of a plain string so long messages wrap
		// by word at about columnHint columns.
		JTextArea msgTextArea = new WrappingTextArea();
		JLabel metalLabel = new JLabel(""); // only used to take the default label font and background

		msgTextArea.setFont(metalLabel.getFont());
		msgTextArea.setBackground(metalLabel.getBackground());
		msgTextArea.setEditable(false);
		msgTextArea.setLineWrap(true);
		msgTextArea.setWrapStyleWord(true);
		msgTextArea.setColumns(columnHint);
		msgTextArea.setText(message);
		JDialog dialog = new JOptionPane(msgTextArea, messageType, optionType).createDialog(parent, title);

		// Sizing the area to its preferred size before pack lets the wrapped height be computed,
		// so the dialog fits the whole message.
		msgTextArea.setSize(msgTextArea.getPreferredSize());
		dialog.pack();

		return dialog;
	}

	/**
	 * Shows a modal dialog window with the provided message.
	 *
	 * @param parent  parent component
	 * @param message message to be displayed
	 * @param title   title of the dialog
	 */
	public static void showMessage(JComponent parent, String message, String title, int columnHint) {
		final JDialog dialog = createMessageDialog(parent, message, title, columnHint, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
		dialog.setVisible(true);
	}


	/**
	 * Shows a modal dialog window with the provided message and two option for user to choose: Yes or No.
	 *
	 * @param parent  parent component
	 * @param message message to be displayed
	 * @param title   title of the dialog
	 * @return <code>true</code> if user chose "Yes";
	 *         <code>false</code> otherwise
	 */
	public static boolean confirm(JComponent parent, String message, String title, int columnHint) {
		final JDialog dialog = createMessageDialog(parent, message, title, columnHint, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		dialog.setVisible(true);

		// The dialog was built by a JOptionPane, which is its content pane's first child; the
		// chosen value is read back from it after the modal dialog returns.
		Container paneContainer = dialog.getContentPane();
		JOptionPane optionPane = (JOptionPane) paneContainer.getComponent(0);
		Object choice = optionPane.getValue();

		// Closing the window leaves no value or a non-Integer one, and both count as "No".
		if (choice == null) {
			return false;
		} else if (choice instanceof Integer) {
			return ((Integer) choice).intValue() == JOptionPane.YES_OPTION;
		} else {
			return false;
		}
	}
}
