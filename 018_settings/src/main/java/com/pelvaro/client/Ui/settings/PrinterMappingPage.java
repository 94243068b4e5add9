/*
 * Builds a dialog that edits one printer mapping: a name, a connection that is either a local port
 * or a server and queue pair, a driver picked from a list or typed by hand, and a default flag.
 * The owning PrinterDriverList fills it through setCallback, setPrinterName, setConnection,
 * setDriver and setDefaultFlag. saveSettings validates the fields before pushing them back through
 * the callback and closing. Checkbox groups enable only the fields of the chosen option, and item,
 * text and focus listeners keep the driver combo and the driver name field in step.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Ui.settings.widgets.BaseDialog;
import com.pelvaro.client.Ui.settings.widgets.ComboBox;
import com.pelvaro.client.Ui.settings.widgets.ComboBoxFactory;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.Ui.settings.widgets.LabeledField;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Vector;

public class PrinterMappingPage extends BaseDialog implements ItemListener, TextListener, FocusListener {

	/**
	 * Marker stored for the default printer. setDefaultFlag matches it ignoring case, and
	 * saveMapping writes either it or an empty string.
	 */
	private final static String WFC_DEFAULT_PRINTER = "WFCDefault";
	private final static String EMPTY_VALUE			= "";
	private final static int    TEXT_COLUMNS		= 20;
	
	/**
	 * Static, so the driver names are shared by every instance of this dialog.
	 */
	private static String[] printerNames;

	private final static int    INSET				= 5;

	private TextField	  printerNameField;
	private CheckboxGroup localOrNetworkGroup;
	private Checkbox	  localPortCheckbox;
	private Checkbox	  networkCheckbox;
	private TextField	  localPortField;
	private TextField	  serverField;
	private TextField	  queueField;
	private CheckboxGroup driverGroup;
	private Checkbox	  selectDriverCheckbox;
	private Checkbox	  typeDriverCheckbox;
	private ComboBox	  driverCombo;
	private TextField	  driverNameField;
	private Checkbox	  defaultCheckbox;

	PrinterDriverList callback;
	String originalPrinterName;

	PrinterMappingPage(Component parent, String title, Vector printerList) {
		super(parent);
		setTitle(title);
		// Must come before buildLayout, because createDriverCombo reads the static printerNames
		// array.
		loadPrinterNames(printerList);
		buildLayout();
		// Registers the dialog on every child control and on itself, so key presses reach the
		// dialog's key handling wherever focus is.
		addKeyListenerToAll(this);
		addKeyListener(this);
		pack();
		setResizable(false);
		centerOn(parent);
	}

	private void loadPrinterNames(Vector printerList) {
		// The cached array is replaced only when it is missing or the incoming list has a
		// different size. A list of the same size keeps the earlier names.
		if (printerNames == null ||
			printerNames.length != printerList.size())
		{
			printerNames = new String[printerList.size()];
			printerList.copyInto(printerNames);
		}
	}

	private void buildLayout() {
		add(buildMainPanel(), BorderLayout.CENTER);
		layoutContent();
	}

	private Panel buildMainPanel() {
		GridBagLayout	   layout = new GridBagLayout();
		Panel			   panel  = new Panel(layout);
		GridBagConstraints gc	  = new GridBagConstraints();
		// Each row gets a 5-pixel margin on top and at the sides, and weighty 1 spreads extra
		// height between the rows.
		gc.insets  = new Insets(INSET, INSET, 0, INSET);
		gc.weighty = 1.;

		// Cloned before the full-row settings below are applied, so it keeps the default grid
		// width and fill. GridBagConstraints.clone also copies the Insets.
		GridBagConstraints right = (GridBagConstraints)gc.clone();

		// REMAINDER makes the name, connection and driver groups each take a whole row, stretched
		// horizontally.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill		 = GridBagConstraints.HORIZONTAL;
		gc.anchor	 = GridBagConstraints.WEST;
		gc.weightx	 = 1.;

		printerNameField = new TextField();
		LabeledField nameField = new LabeledField(printerNameField, bundle.getString("SP_PRINTING_NAME"));
		panel.add(nameField);
		layout.setConstraints(nameField, gc);

		Panel connectionPanel = buildLocalNetworkPanel();
		InsetPanel innerLnPanel = new InsetPanel(connectionPanel, 2);
		String connectionLabel = bundle.getString("SP_PRINTING_CONNECTION");
		LabeledField lnButtonGroup = new LabeledField(innerLnPanel, connectionLabel);
		panel.add(lnButtonGroup);
		layout.setConstraints(lnButtonGroup, gc);

		Panel driverPanel = buildDriverPanel();
		InsetPanel innerDnPanel = new InsetPanel(driverPanel, 2);
		String driverLabel = bundle.getString("SP_PRINTING_DRIVER");
		LabeledField driverName = new LabeledField(innerDnPanel, driverLabel);
		panel.add(driverName);
		layout.setConstraints(driverName, gc);

		String buttonLabel = bundle.getString("SP_PRINTING_DEFAULT");
		defaultCheckbox = new Checkbox(buttonLabel);
		// The default checkbox keeps its natural size, pinned to the top-left of its cell.
		right.gridwidth = 1;
		right.fill = GridBagConstraints.NONE;
		right.weightx = 0.;
		right.anchor = GridBagConstraints.NORTHWEST;
		panel.add(defaultCheckbox);
		layout.setConstraints(defaultCheckbox, right);

		// Neither group has a selected checkbox yet, so these calls disable every connection and
		// driver input until setConnection and setDriver pick a mode.
		updateLocalFields();

		updateDriverFields();

		return panel;
	}

	private Panel buildLocalNetworkPanel() {
		localPortField = new TextField(TEXT_COLUMNS);
		serverField	   = new TextField(TEXT_COLUMNS);
		queueField	   = new TextField(TEXT_COLUMNS);
		localOrNetworkGroup = new CheckboxGroup();
		localPortCheckbox = new Checkbox(bundle.getString("SP_PRINTING_LOCAL"), false, localOrNetworkGroup);
		networkCheckbox = new Checkbox(bundle.getString("SP_PRINTING_NETWORK"), false, localOrNetworkGroup);
		localPortCheckbox.addItemListener(this);
		networkCheckbox.addItemListener(this);

		String serverTag = bundle.getString("SP_PRINTING_SERVER");
		String queueTag = bundle.getString("SP_PRINTING_QUEUE");
		LabeledField serverLabel = new LabeledField(serverField, serverTag);
		LabeledField queueLabel  = new LabeledField(queueField, queueTag);

		GridBagLayout	   layout = new GridBagLayout();
		GridBagConstraints gc	  = new GridBagConstraints();

		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.weightx	 = 1.0;
		gc.anchor	 = GridBagConstraints.WEST;
		gc.fill		 = GridBagConstraints.VERTICAL;
		gc.insets	 = new Insets(INSET, INSET, 0, INSET);

		// right starts as a full-row constraint with no top gap and a bottom gap, so each input
		// sits tight under its checkbox.
		GridBagConstraints right = (GridBagConstraints)gc.clone();
		right.insets.top  = 0;
		right.insets.bottom = INSET;
		right.anchor	  = GridBagConstraints.CENTER;
		right.fill		  = GridBagConstraints.BOTH;

		Panel panel = new Panel(layout);

		panel.add(localPortCheckbox);
		layout.setConstraints(localPortCheckbox, gc);
		panel.add(localPortField);
		layout.setConstraints(localPortField, right);

		// After the local port field takes its own row, the width drops to one cell, so the server
		// and queue fields sit side by side under the network checkbox.
		right.gridwidth = 1;
		panel.add(networkCheckbox);
		layout.setConstraints(networkCheckbox, gc);
		panel.add(serverLabel);
		layout.setConstraints(serverLabel, right);
		panel.add(queueLabel);
		layout.setConstraints(queueLabel, right);

		return panel;
	}

	private Panel buildDriverPanel() {
		// The text and focus listeners keep the combo in step with what is typed (see
		// textValueChanged and focusLost).
		driverNameField = new TextField();
		driverNameField.addTextListener(this);
		driverNameField.addFocusListener(this);
		driverCombo = createDriverCombo();
		driverCombo.addItemListener(this);
		driverGroup = new CheckboxGroup();
		selectDriverCheckbox = new Checkbox(bundle.getString("SP_PRINTING_SELECT"), false, driverGroup);
		typeDriverCheckbox	 = new Checkbox(bundle.getString("SP_PRINTING_TYPE"), false, driverGroup);
		selectDriverCheckbox.addItemListener(this);
		typeDriverCheckbox.addItemListener(this);

		GridBagLayout	   layout = new GridBagLayout();
		GridBagConstraints gc	  = new GridBagConstraints();

		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.weightx	 = 1.0;
		gc.anchor	 = GridBagConstraints.WEST;
		gc.fill		 = GridBagConstraints.VERTICAL;
		gc.insets	 = new Insets(INSET, INSET, 0, INSET);

		GridBagConstraints right = (GridBagConstraints)gc.clone();
		right.insets.top  = 0;
		right.insets.bottom = INSET;
		right.anchor	  = GridBagConstraints.CENTER;
		right.fill		  = GridBagConstraints.BOTH;

		Panel panel = new Panel(layout);

		// Both driver inputs keep the full-row right constraint, so each one lies on its own row
		// under its checkbox.
		panel.add(selectDriverCheckbox);
		layout.setConstraints(selectDriverCheckbox, gc);
		panel.add(driverCombo.getChoice());
		layout.setConstraints(driverCombo.getChoice(), right);

		panel.add(typeDriverCheckbox);
		layout.setConstraints(typeDriverCheckbox, gc);
		panel.add(driverNameField);
		layout.setConstraints(driverNameField, right);

		return panel;
	}

	private ComboBox createDriverCombo() {
		ComboBox cb = ComboBoxFactory.create();
		// The blank first entry is what syncDriverSelection falls back to when a typed driver name
		// matches no entry.
		cb.add(EMPTY_VALUE);

		for (int i = 0; i < printerNames.length; ++i) {
			cb.add(printerNames[i]);
		}

		return cb;
	}

	void setCallback(PrinterDriverList list) {
		callback = list;
	}

	void setPrinterName(String name) {
		printerNameField.setText(name);
		printerNameField.selectAll();
		// Kept so that saveSettings can check, and saveMapping apply, a rename from this name to
		// the edited one.
		originalPrinterName = name;
	}

	void setConnection(String	connectionStr) {
		// A colon that is present and not the last character means server:queue, split at the
		// first colon. For example, "srv:q" has its colon at 3 and length 5; since 3 < 4, the
		// server is "srv" and the queue is "q". "LPT1:" has its colon at 4; 4 < 4 fails, so the
		// whole string becomes the local port.
		int pos = connectionStr.indexOf(':');

		if (pos >= 0 &&
			pos < connectionStr.length() - 1)
		{
			serverField.setText(connectionStr.substring(0, pos));
			queueField.setText(connectionStr.substring(pos + 1));
			networkCheckbox.setState(true);
		}
		else {
			localPortField.setText(connectionStr);
			localPortCheckbox.setState(true);
		}

		// Applies field enablement for whichever checkbox was just set.
		updateLocalFields();
	}

	void setDriver(String name) {
		driverNameField.setText(name);
		// Moves the combo to the matching entry, or to the blank entry if the name is not listed.
		// The check below then picks the mode: a listed name opens in select mode, any other name
		// in type mode.
		syncDriverSelection();

		if (driverCombo.getSelectedItem().equals(name)) {
			selectDriverCheckbox.setState(true);
		}
		else {
			typeDriverCheckbox.setState(true);
		}

		updateDriverFields();
	}

	void setDefaultFlag(String flag) {
		defaultCheckbox.setState(WFC_DEFAULT_PRINTER.equalsIgnoreCase(flag));
	}

	protected String getHelpPage() {
		return "Configuration_PrinterMapping.html";
	}

	public void addKeyListenerToAll(KeyListener listener) {
		printerNameField.addKeyListener(listener);
		localPortField.addKeyListener(listener);
		serverField.addKeyListener(listener);
		queueField.addKeyListener(listener);
		localPortCheckbox.addKeyListener(listener);
		networkCheckbox.addKeyListener(listener);
		driverNameField.addKeyListener(listener);
		driverCombo.addKeyListenerToAll(listener);
		selectDriverCheckbox.addKeyListener(listener);
		typeDriverCheckbox.addKeyListener(listener);
		defaultCheckbox.addKeyListener(listener);
	}

	protected void saveSettings() {
		// Checks run in order and only the first failure is shown. The dialog stays open on any
		// failure, and only saveMapping closes it.
		String name	  = printerNameField.getText();
		Checkbox cb   = localOrNetworkGroup.getSelectedCheckbox();
		Checkbox dCb  = driverGroup.getSelectedCheckbox();

		// The callback decides whether the new name is acceptable. The error text receives the
		// string of rejected characters as its first format argument.
		if (!callback.isValidRename(originalPrinterName, name)) {
			showError(MessageFormat.format(
				bundle.getString("ERROR_PRINTER_NAME"),
				new String[] {"\\/;:*?<>|[]{}="}));
		}
		else if (cb == localPortCheckbox && ClientInfo.isEmpty(localPortField.getText())) {
			showError(bundle.getString("ERROR_PRINTER_LOCAL_PORT"));
		}
		else if (cb == networkCheckbox &&
			(ClientInfo.isEmpty(queueField.getText()) || ClientInfo.isEmpty(serverField.getText())) )
		{
			showError(bundle.getString("ERROR_PRINTER_NETWORK"));
		}
		else if (dCb == selectDriverCheckbox && ClientInfo.isEmpty(driverCombo.getSelectedItem())) {
			showError(bundle.getString("ERROR_PRINTER_DRIVER"));
		}
		else if (dCb == typeDriverCheckbox && ClientInfo.isEmpty(driverNameField.getText())) {
			showError(bundle.getString("ERROR_PRINTER_DRIVER"));
		}
		else {
			saveMapping(name, cb, dCb);
		}
	}

	private void saveMapping(String name, Checkbox cb, Checkbox dCb) {
		// The rename runs first, keyed by the name the dialog opened with, before the other values
		// are set through the callback.
		callback.rename(originalPrinterName, name);

		String driverName;
		if (dCb == selectDriverCheckbox) {
			driverName = driverCombo.getSelectedItem();
		}
		else {
			driverName = driverNameField.getText();
		}
		callback.setDriverName(driverName);

		String server = "";
		if (cb == networkCheckbox) {
			// Joined with a colon so that setConnection can split it back into server and queue
			// when the mapping is reopened.
			server = serverField.getText() + ":" + queueField.getText();
		}
		else {
			server = localPortField.getText();
		}

		callback.setConnection(server);
		callback.setDefault(defaultCheckbox.getState() ? WFC_DEFAULT_PRINTER : EMPTY_VALUE);
		callback.setCurrentName(name);
		close();
	}

	private void showError(String message) {
		Dialogs.showMessage(this, bundle.getString("CONFIG_ICA_CLIENT"), message);
	}

	/** ItemListener implementation **/
	public void itemStateChanged(ItemEvent e) {

		Object eventSource = e.getSource();

		/**
		 * Set driver name field text equal to selected item of driver combo box.
		 */
		if (eventSource == driverCombo) {
			// Copies the chosen entry into the driver name field only while select mode enables
			// the combo, so switching to type mode starts from the last chosen driver.
			if (driverCombo.getChoice().isEnabled()) {
				String selectedItem = driverCombo.getSelectedItem();
				if (EMPTY_VALUE != selectedItem) {
					driverNameField.setText(selectedItem);
				}
			}
		}
		/**
		 *Enable one text field and disable other based on which checkbox is checked.
		 */
		else if (eventSource instanceof Checkbox) {
			// A change in either checkbox group reapplies field enablement for that group only.
			Checkbox checkbox = (Checkbox)eventSource;
			CheckboxGroup group = checkbox.getCheckboxGroup();

			if (group == localOrNetworkGroup) {
				updateLocalFields();
			}
			else if (group == driverGroup) {
				updateDriverFields();
			}
		}
	}

	private void updateLocalFields() {
		Checkbox cb = localOrNetworkGroup.getSelectedCheckbox();
		localPortField.setEnabled(cb == localPortCheckbox);

		serverField.setEnabled(cb == networkCheckbox);
		queueField.setEnabled(cb == networkCheckbox);
	}

	private void updateDriverFields() {
		Checkbox cb = driverGroup.getSelectedCheckbox();
		driverCombo.setEnabled(cb == selectDriverCheckbox);
		driverNameField.setEnabled(cb == typeDriverCheckbox);
	}

	public void textValueChanged(TextEvent e) {
		// Only text changes made while type mode enables the field resync the combo. Text set by
		// itemStateChanged arrives while the field is disabled, so it does not loop back here.
		if (e.getSource() == driverNameField &&
			driverNameField.isEnabled())
		{
			syncDriverSelection();
		}
	}

	private void syncDriverSelection() {
		String newText = driverNameField.getText();
		String currentText = driverCombo.getSelectedItem();
		int selectedItem = driverCombo.getSelectedIndex();
		// An unchanged index while the text differs from the previous selection is taken to mean
		// no entry matched. For example, with "A" selected at index 2 and text "Ax", the index
		// stays 2 and the texts differ, so the blank entry is chosen.
		driverCombo.select(newText);

		if (driverCombo.getSelectedIndex() == selectedItem &&
			!newText.equals(currentText))
		{
			driverCombo.select(EMPTY_VALUE);
		}
	}

	public void focusLost(FocusEvent e) {
		// When focus leaves the field, the combo is moved to the typed name.
		if (e.getSource() == driverNameField) {
			String name = driverNameField.getText();
			driverCombo.select(name);
		}
	}

	public void focusGained(FocusEvent e) {}

	public void windowOpened(WindowEvent e) {
		super.windowOpened(e);
		// Puts the cursor in the name field once the window is shown.
		printerNameField.requestFocus();
	}
}
