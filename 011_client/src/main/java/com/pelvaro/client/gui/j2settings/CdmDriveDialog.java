/*
 * Shows a modal dialog for defining one drive mapping: a drive letter chosen from those not yet
 * used, a local directory path, a read-only or allow-all permission, and an enabled flag. The form
 * built by buildPanel sits inside a JOptionPane with OK, Cancel and Help buttons, and
 * propertyChange reacts to the pane's value. OK runs validateInput and hides the dialog only when
 * it passes, Cancel or an Integer value hides it at once, and Help opens a help page. Once the
 * dialog is hidden, callers read getResult and then the package-private getters for the chosen
 * values.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.gui.HelpLauncher;
import com.pelvaro.client.module.vd.cdm.CdmPathValidator;
import com.pelvaro.client.util.WindowLocator;

public class CdmDriveDialog extends JDialog implements ActionListener, PropertyChangeListener {
	/**
	 * Shared by every instance and filled from Bundles on the first construction only.
	 */
	private static ResourceBundle cdmLabels;
	private static ResourceBundle commonLabels;
	private JOptionPane optionPane;
	private String[] options;
	/**
	 * 0 after OK and 1 after Cancel or close; it is also 0 before any button is pressed and after
	 * an OK that failed validation.
	 */
	private int result;

	// Children of the dialog

	private JComboBox driveCombo;
	private JTextField pathField;
	private JRadioButton readOnlyButton;
	private JRadioButton allowAllButton;
	private JCheckBox enabledBox;

	// Drives already in use; these are left out of the JComboBox

	private boolean[] driveMask;

	public CdmDriveDialog(JComponent parent, String title, boolean[] driveMask) {
		// The NUL drive means no preselected letter; a new mapping starts with an empty path,
		// allow-all permission and enabled.
		this(parent, title, driveMask, '\0', null, true, true);
	}

	public CdmDriveDialog(JComponent parent, String title, boolean[] driveMask, char drive, String path, boolean allowAll, boolean enabledArg) {
		// Modal, and owned by the frame that ClientStrings finds for the parent component.
		super(ClientStrings.getFrame(parent), title, true);

		this.driveMask = driveMask;

		if (cdmLabels == null) {
			cdmLabels = Bundles.cdmLabels;
		}
		if (commonLabels == null) {
			commonLabels = Bundles.commonLabels;
		}

		// propertyChange tells the buttons apart by comparing the pane's value with these three
		// labels.
		options = new String[3];
		options[0] = commonLabels.getString("OK");
		options[1] = commonLabels.getString("CANCEL");
		options[2] = commonLabels.getString("HELP");

		JPanel panel = buildPanel(drive, path, allowAll, enabledArg);
		optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
		optionPane.addPropertyChangeListener(this);
		setContentPane(optionPane);
		// The title-bar close does not hide the dialog by itself; closing is left to
		// DialogWindowListener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogWindowListener(this));
		// Packing first means the dialog has its final size when it is centred.
		pack();
		WindowLocator.centerOn(this, parent);
	}

	//
	// Handle OptionPane events - OK button, CANCEL button, Close Dialog via title bar "Close"
	//
	public void propertyChange(PropertyChangeEvent e) {
		Object value = optionPane.getValue();
		// The pane fires a change only when its value differs, so without this reset a second OK
		// after a failed validation would produce no event. The reset re-enters this method with
		// the placeholder value.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		if (value.equals(options[0])) { // OK pressed
			// Set before validation, so a rejected OK leaves result at 0 while the dialog stays
			// open.
			result = 0;
			if (validateInput()) {
				setVisible(false);
			}
		} else if (value.equals(options[1]) || value instanceof Integer) { // Cancel pressed or dialog closed
			result = 1;
			setVisible(false);
		} else if (value.equals(options[2])) {    // Help pressed

			HelpLauncher.launch("J2NewDrive.html");

		}
	}

	//
	// Validate input
	//
	private boolean validateInput() {

		String path2 = pathField.getText();

		// An empty path is rejected only while the drive is enabled; a disabled drive with empty
		// text still goes on to normalisation.
		if (enabledBox.isSelected() && (path2 == null || path2.equals(""))) {
			JOptionPane.showMessageDialog(this, cdmLabels.getString("SP_CDM_PATH_MISSING"),
					commonLabels.getString("ERROR"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		String normalizedPath = CdmPathValidator.normalize(path2);

		if (normalizedPath == null) {
			JOptionPane.showMessageDialog(this, cdmLabels.getString("SP_CDM_PATH_WRONG"),
					commonLabels.getString("ERROR"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// Writing the normalised form back means getPath2 returns it rather than the typed text.
		pathField.setText(normalizedPath);

		return true;
	}

	int getResult() {
		return result;
	}

	//
	// Build the GridBagLayout panel
	//
	private JPanel buildPanel(char drive, String path2, boolean allowAll, boolean enabledArg) {

		JPanel topPanel = new JPanel();
		GridBagLayout layoutTop = new GridBagLayout();
		topPanel.setLayout(layoutTop);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 10, 10, 10);

		// add driveLabel

		JLabel driveLabel = new JLabel(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_CHOOSE_DRIVE"));
		// REMAINDER ends the row, so the label sits alone above the combo. c is reused for every
		// component; GridBagLayout stores its own copy of the constraints, insets included, on
		// each add, so later edits to c do not move earlier components.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.bottom = 0;
		topPanel.add(driveLabel, c);

		// add drive combo box

		driveCombo = new JComboBox();
		driveLabel.setLabelFor(driveCombo);
		MessageDialogs.setLabelMnemonic(driveLabel, "SP_CDM_CHOOSE_DRIVE.m");

		// i runs alongside ch as its index: driveMask[0] is A and driveMask[25] is Z, so the mask
		// needs at least 26 entries. For example, driveMask[2] set to true leaves C: out of the
		// list.
		int i = 0;
		for (char ch = 'A'; ch <= 'Z'; ch++, i++) {
			if (!driveMask[i]) {
				driveCombo.addItem(new StringBuffer().append(ch).append(":").toString());
			}
		}

		// The combo is not editable, so a letter that was masked out cannot be selected and the
		// first listed drive stays selected.
		if (drive != '\0') {
			driveCombo.setSelectedItem(new StringBuffer().append(drive).append(":").toString());
		}

		c.insets.top = 0;
		c.insets.bottom = 10;
		c.gridwidth = GridBagConstraints.REMAINDER;
		topPanel.add(driveCombo, c);

		// add path label

		JLabel pathLabel = new JLabel(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_LOCAL_PATH"));
		c.insets.top = 10;
		c.insets.bottom = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		topPanel.add(pathLabel, c);

		pathField = new JTextField((path2 != null) ? path2 : "", 15);
		pathLabel.setLabelFor(pathField);
		MessageDialogs.setLabelMnemonic(pathLabel, "SP_CDM_LOCAL_PATH.m");

		c.insets.top = 0;
		c.insets.bottom = 10;
		// A width of 1 with weight 1 lets the path field share its row with the Browse button and
		// take the extra width.
		c.gridwidth = 1;
		c.weightx = 1;
		topPanel.add(pathField, c);

		// add browse button

		JButton browseButton = new JButton(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_BROWSE"));
		MessageDialogs.setButtonMnemonic(browseButton, "SP_CDM_BROWSE.m");
		// The dialog listens only to this button, so actionPerformed always opens the directory
		// chooser.
		browseButton.addActionListener(this);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		topPanel.add(browseButton, c);

		// add radio buttons "Read Only" & "Allow All"

		readOnlyButton = new JRadioButton(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_READ_ONLY"));
		MessageDialogs.setButtonMnemonic(readOnlyButton, "SP_CDM_READ_ONLY.m");
		allowAllButton = new JRadioButton(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_ALLOW_ALL"));
		MessageDialogs.setButtonMnemonic(allowAllButton, "SP_CDM_ALLOW_ALL.m");

		// Exactly one radio button starts selected, and the ButtonGroup keeps it that way.
		if (allowAll) {
			allowAllButton.setSelected(true);
		} else {
			readOnlyButton.setSelected(true);
		}
		ButtonGroup group = new ButtonGroup();
		group.add(readOnlyButton);
		group.add(allowAllButton);

		Box permissions = new Box(BoxLayout.Y_AXIS);
		permissions.add(readOnlyButton);
		permissions.add(allowAllButton);
		permissions.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				cdmLabels.getString("SP_CDM_PERMISSIONS")));
		c.weightx = 1;
		// From here on fill is horizontal, so the permissions box and the checkbox stretch across
		// the row; gridwidth is still REMAINDER, so each takes its own row.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		topPanel.add(permissions, c);

		// add "Enabled" checkbox

		enabledBox = new JCheckBox(MessageDialogs.getFormattedString(cdmLabels, "SP_CDM_ENABLED"));
		MessageDialogs.setButtonMnemonic(enabledBox, "SP_CDM_ENABLED.m");
		enabledBox.setSelected(enabledArg);
		topPanel.add(enabledBox, c);

		return topPanel;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Only directories can be picked, and hidden ones are shown; the chosen path goes into the
		// field unchecked and is first normalised when OK is pressed.
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setDialogTitle("");

		if (fileChooser.showDialog(this, commonLabels.getString("OK")) == JFileChooser.APPROVE_OPTION) {

			String path = fileChooser.getSelectedFile().getPath();
			if (path != null) {
				pathField.setText(path);
			}
		}
	}

	char getSelectedDrive() {
		// The item is the text built in buildPanel, such as "C:", so charAt(0) gives 'C'. This
		// needs at least one drive in the list, since an empty combo has no selected item.
		return ((String) driveCombo.getSelectedItem()).charAt(0);
	}

	String getPath2() {
		return pathField.getText();
	}

	boolean isAllowAll() {
		return allowAllButton.isSelected();
	}

	boolean isDriveEnabled() {
		return enabledBox.isSelected();
	}

	/**
	 * Static accessor so other classes in the package can reach the pane of a given dialog.
	 */
	static JOptionPane getOptionPane(CdmDriveDialog cdd) {
		return cdd.optionPane;
	}
}
