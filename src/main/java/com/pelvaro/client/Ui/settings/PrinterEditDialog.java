package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.settings.widgets.BorderedContainer;
import com.pelvaro.client.Ui.settings.widgets.ButtonDialog;
import com.pelvaro.client.Ui.settings.widgets.ChoiceFactory;
import com.pelvaro.client.Ui.settings.widgets.ComboBox;
import com.pelvaro.client.Ui.settings.widgets.LabeledComponent;
import com.pelvaro.client.widgets.Dialogs;
import com.pelvaro.client.widgets.BaseDialog;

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

/**
 *  "Add" and "Modify" dialog for printer settings. This class does no
 *  configuration management or persistence; both the "Add" and "Modify"
 *  actions work by saving the form results to an instance of
 *  {@link PrinterSettingsPanel}.
 */
public class PrinterEditDialog extends ButtonDialog
        implements ItemListener, TextListener, FocusListener {

    /** The symbolic name of the Windows printer to use as WFClient default. */
    private static final String DEFAULT_PRINTER = "WFCDefault";

    /** A shared empty string. */
    private static final String EMPTY_STRING = "";

    /** Number of columns for the connection text fields. */
    private static final int FIELD_COLUMNS = 20;

    /** List of printer driver names shown in the driver combo box. */
    private static String[] printerNames;

    /** Number of pixels of padding between components and around edges. */
    private static final int INSET = 5;

    /** Labeled text field for the printer's name. */
    private TextField nameField;

    /** Group to manage connection type radio buttons. */
    private CheckboxGroup connectionGroup;

    /** Radio button to select a local file connection. */
    private Checkbox localCheckbox;

    /** Radio button to select a network connection. */
    private Checkbox networkCheckbox;

    /** Labeled text field for the file connection's path. */
    private TextField fileField;

    /** Labeled text field for the network connection's server address. */
    private TextField serverField;

    /** Labeled text field for the network connection's queue name. */
    private TextField queueField;

    /** Group to manage driver connection type radio buttons. */
    private CheckboxGroup driverGroup;

    /** Radio button to select a driver via the host's driver list. */
    private Checkbox selectDriverCheckbox;

    /** Radio button to select a driver by typing its name. */
    private Checkbox typeDriverCheckbox;

    /** Host driver list combo box. */
    private ComboBox driverCombo;

    /** Labeled text field for a driver name. */
    private TextField driverTypeField;

    /** Check box indicating this printer should be the WFClient default. */
    private Checkbox defaultCheckbox;

    /** Manages storage of printer settings entered via this dialog. */
    PrinterSettingsPanel store;

    /** Holds the original printer name if this is a printer configuration edit. */
    String originalName;

    /**
     * Creates the dialog. Use the setter methods to pre-initialize any form
     * settings.
     *
     * @param parent The containing frame.
     * @param title  The title of the dialog.
     * @param printerNameArray Printer names to store in the shared
     * {@link #printerNames} field.
     */
    PrinterEditDialog(Component parent, String title, Vector printerNameArray) {
        super(parent);
        setTitle(title);
        loadPrinterNames(printerNameArray);
        buildLayout();
        bindKeyListener((KeyListener) this);
        addKeyListener(this);
        pack();
        setResizable(false);
        centerOn(parent);
    }

    /**
     * Make sure the global printer name array is current.
     *
     * @param names An array of printer names supported on the server.
     */
    private void loadPrinterNames(Vector names) {
        // The array is shared by all dialogs and rebuilt only when the count changes, so a new
        // list of the same length as the cached one is not picked up.
        if ((printerNames == null) || (printerNames.length != names.size())) {
            printerNames = new String[names.size()];
            names.copyInto(printerNames);
        }
    }

    /** Builds the dialog contents and its buttons. */
    private void buildLayout() {
        add(createGeneralPanel(), BorderLayout.CENTER);
        layoutButtons();
    }

    /**
     * Creates the general printer configuration form.
     *
     * @return The general printer configuration form.
     */
    private Panel createGeneralPanel() {
        GridBagLayout gridbag = new GridBagLayout();
        Panel panel = new Panel(gridbag);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(INSET, INSET, 0, INSET);
        constraints.weighty = 1.0;

        GridBagConstraints subConstraints = (GridBagConstraints) constraints.clone();

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;

        nameField = new TextField();
        LabeledComponent nameControl = new LabeledComponent(nameField,
                                             bundle.getString("SP_PRINTING_NAME"));
        panel.add(nameControl, constraints);

        Panel connectionPanel = createConnectionPanel();
        BorderedContainer container = new BorderedContainer(connectionPanel, 2);
        panel.add(new LabeledComponent(container,
                                       bundle.getString("SP_PRINTING_CONNECTION")),
                  constraints);

        Panel driverPanel = createDriverPanel();
        container = new BorderedContainer(driverPanel, 2);
        panel.add(new LabeledComponent(container,
                                       bundle.getString("SP_PRINTING_DRIVER")),
                  constraints);

        defaultCheckbox = new Checkbox(bundle.getString("SP_PRINTING_DEFAULT"));
        subConstraints.gridwidth = 1;
        subConstraints.fill = GridBagConstraints.NONE;
        subConstraints.weightx = 0.0;
        subConstraints.anchor = GridBagConstraints.NORTHWEST;
        panel.add(defaultCheckbox, subConstraints);

        // No radio button is selected yet, so these calls disable every connection and driver
        // field until a setter or the user picks one.
        updateConnectionFields();
        updateDriverFields();
        return panel;
    }

    /**
     * Creates the panel of printer connection input fields.
     *
     * @return The panel of connection input fields.
     */
    private Panel createConnectionPanel() {
        fileField = new TextField(FIELD_COLUMNS);
        serverField = new TextField(FIELD_COLUMNS);
        queueField = new TextField(FIELD_COLUMNS);
        connectionGroup = new CheckboxGroup();
        localCheckbox = new Checkbox(bundle.getString("SP_PRINTING_LOCAL"),
                                     false, connectionGroup);
        networkCheckbox = new Checkbox(bundle.getString("SP_PRINTING_NETWORK"),
                                       false, connectionGroup);
        localCheckbox.addItemListener(this);
        networkCheckbox.addItemListener(this);

        String serverName = bundle.getString("SP_PRINTING_SERVER");
        String queueName = bundle.getString("SP_PRINTING_QUEUE");
        LabeledComponent serverControl = new LabeledComponent(serverField,
                                                              serverName);
        LabeledComponent queueControl = new LabeledComponent(queueField,
                                                             queueName);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints radio = new GridBagConstraints();
        radio.gridwidth = GridBagConstraints.REMAINDER;
        radio.weightx = 1.0;
        radio.anchor = GridBagConstraints.WEST;
        radio.fill = GridBagConstraints.VERTICAL;
        radio.insets = new Insets(INSET, INSET, 0, INSET);

        GridBagConstraints control = (GridBagConstraints) radio.clone();
        control.insets.top = 0;
        control.insets.bottom = INSET;
        control.anchor = GridBagConstraints.CENTER;
        control.fill = GridBagConstraints.BOTH;

        Panel panel = new Panel(gridbag);
        panel.add(localCheckbox, radio);
        panel.add(fileField, control);
        // Later controls share a row instead of taking the rest of it, so the server and queue
        // fields sit side by side.
        control.gridwidth = 1;
        panel.add(networkCheckbox, radio);
        panel.add(serverControl, control);
        panel.add(queueControl, control);
        return panel;
    }

    /**
     * Creates the panel of printer driver input fields.
     *
     * @return A panel of printer driver input field.
     */
    private Panel createDriverPanel() {
        driverTypeField = new TextField();
        driverTypeField.addTextListener(this);
        driverTypeField.addFocusListener(this);

        driverCombo = createDriverCombo();
        driverCombo.addItemListener(this);

        driverGroup = new CheckboxGroup();
        selectDriverCheckbox = new Checkbox(bundle.getString("SP_PRINTING_SELECT"),
                                             false, driverGroup);
        typeDriverCheckbox = new Checkbox(bundle.getString("SP_PRINTING_TYPE"),
                                           false, driverGroup);
        selectDriverCheckbox.addItemListener(this);
        typeDriverCheckbox.addItemListener(this);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints radio = new GridBagConstraints();
        radio.gridwidth = GridBagConstraints.REMAINDER;
        radio.weightx = 1.0;
        radio.anchor = GridBagConstraints.WEST;
        radio.fill = GridBagConstraints.VERTICAL;
        radio.insets = new Insets(INSET, INSET, 0, INSET);

        GridBagConstraints control = (GridBagConstraints) radio.clone();
        control.insets.top = 0;
        control.insets.bottom = INSET;
        control.anchor = GridBagConstraints.CENTER;
        control.fill = GridBagConstraints.BOTH;

        Panel panel = new Panel(gridbag);
        panel.add(selectDriverCheckbox, radio);
        panel.add(driverCombo.asComponent(), control);
        panel.add(typeDriverCheckbox, radio);
        panel.add(driverTypeField, control);
        return panel;
    }

    /**
     * Creates the printer driver combo box, and populates it with the
     * host printer driver list.
     *
     * @return The printer driver combo box.
     */
    private ComboBox createDriverCombo() {
        ComboBox combo = ChoiceFactory.createItemSelector();
        // The leading empty entry is what the combo shows when the typed name matches no driver;
        // onOk treats it as no driver chosen.
        combo.add(EMPTY_STRING);

        for (int i = 0; i < printerNames.length; i++) {
            combo.add(printerNames[i]);
        }
        return combo;
    }

    void setStore(PrinterSettingsPanel store) {
        this.store = store;
    }

    /**
     * Pre-initializes the printer name.
     *
     * @param text The printer name.
     */
    void setPrinterName(String text) {
        nameField.setText(text);
        nameField.selectAll();
        // Kept so the store can tell a rename from a new name when it checks for duplicates and
        // renames.
        originalName = text;
    }

    /**
     *  Pre-initializes printer connection settings.
     *
     * @param text The printer connection string.
     */
    void setConnectionString(String text) {
        // The stored form is "type#value": "file#path" selects the local radio button,
        // "lpr#server:queue" the network one. Any other type before '#' leaves both radio buttons
        // unselected.
        int index = text.indexOf('#');

        if (index != -1) {
            String type = text.substring(0, index);
            String value = text.substring(index + 1);

            if ("file".equalsIgnoreCase(type)) {
                fileField.setText(value);
                localCheckbox.setState(true);
            } else if ("lpr".equalsIgnoreCase(type)) {
                int sep = value.indexOf(':');
                // A value with no ':' or with ':' as its last character is taken whole as the
                // server with an empty queue; "host:" gives server "host:" and no queue, which OK
                // then rejects.
                if ((sep < 0) || (sep >= value.length() - 1)) {
                    serverField.setText(value);
                    queueField.setText(EMPTY_STRING);
                    networkCheckbox.setState(true);
                } else {
                    serverField.setText(value.substring(0, sep));
                    queueField.setText(value.substring(sep+1));
                    networkCheckbox.setState(true);
                }
            }
        } else {
            // Strings without '#' are read as "server:queue" when a ':' sits before the last
            // character, else as a file path; "lpt1:" stays a file path because its colon is last.
            int sep = text.indexOf(':');
            if ((sep < 0) || (sep >= text.length() - 1)) {
                fileField.setText(text);
                localCheckbox.setState(true);
            } else {
                serverField.setText(text.substring(0, sep));
                queueField.setText(text.substring(sep+1));
                networkCheckbox.setState(true);
            }
        }
        // The radio states were set directly, which fires no item event, so the field enabling has
        // to be refreshed here.
        updateConnectionFields();
    }

    /**
     * Pre-initializes the printer driver name.
     *
     * @param text The driver name.
     */
    void setDriver(String text) {
        driverTypeField.setText(text);
        // Syncing first lets the combo pick the list entry equal to the name, so a known driver
        // opens in "select" mode and any other in "type" mode.
        syncDriverSelection();
        if (driverCombo.getSelectedItem().equals(text)) {
            selectDriverCheckbox.setState(true);
        } else {
            typeDriverCheckbox.setState(true);
        }
        // Radio states set in code send no item event, so enabling is refreshed by hand.
        updateDriverFields();
    }

    /**
     * Pre-initializes the WFClient default check box.
     */
    void setDefault(String text) {
        defaultCheckbox.setState(DEFAULT_PRINTER.equalsIgnoreCase(text));
    }

    /**
     * Override to define context sensitive help.
     *
     * @return The relative URL for the help page to launch.
     */
    protected String getHelpPage() {
        return "PrinterAddMod.html";
    }

    /**
     * Adds the key listener to every input control of this dialog.
     *
     * @param keyListener A class implementing the keyListener interface.
     * @see ButtonDialog#bindKeyListener
     */
    public void bindKeyListener(KeyListener keyListener) {
        nameField.addKeyListener(keyListener);
        fileField.addKeyListener(keyListener);
        serverField.addKeyListener(keyListener);
        queueField.addKeyListener(keyListener);
        localCheckbox.addKeyListener(keyListener);
        networkCheckbox.addKeyListener(keyListener);
        driverTypeField.addKeyListener(keyListener);
        driverCombo.addKeyListener(keyListener);
        selectDriverCheckbox.addKeyListener(keyListener);
        typeDriverCheckbox.addKeyListener(keyListener);
        defaultCheckbox.addKeyListener(keyListener);
    }

    /**
     * Called when the user clicks the OK button. Validates form input, shows
     * error dialogs, and saves the results to the parent printer settings
     * panel.
     */
    protected void onOk() {
        String name = nameField.getText();
        Checkbox connections = connectionGroup.getSelectedCheckbox();
        Checkbox drivers = driverGroup.getSelectedCheckbox();

        // Checks run in order and only the first failing one is reported; nothing is saved until
        // all pass. The second argument lists characters shown in the name error message.
        if (!store.isValidName(originalName, name)) {
            showError(MessageFormat.format(
                                      bundle.getString("ERROR_PRINTER_NAME"),
                                      "/\\;:*?<>|[]{}="));
        } else if ((connections != networkCheckbox) && (StringUtils.isEmpty(fileField.getText()))) {
            showError(bundle.getString("ERROR_PRINTER_LOCAL_PORT"));
        } else if ((connections == networkCheckbox) && ((StringUtils.isEmpty(queueField.getText())) ||
                                                        (StringUtils.isEmpty(serverField.getText())))) {
            showError(bundle.getString("ERROR_PRINTER_NETWORK"));
        } else if ((drivers == selectDriverCheckbox) && (StringUtils.isEmpty(driverCombo.getSelectedItem()))) {
            showError(bundle.getString("ERROR_PRINTER_DRIVER"));
        } else if ((drivers == typeDriverCheckbox) && (StringUtils.isEmpty(driverTypeField.getText()))) {
            showError(bundle.getString("ERROR_PRINTER_DRIVER"));
        } else {
            savePrinter(name, connections, drivers);
        }
    }

    /**
     * Saves the printer name, driver, port, and default settings. This
     * method is called internally by the onOk method after error checking.
     *
     * @param name The printer name.
     * @param connections The selected connection choice.
     * @param drivers The selected driver choice.
     */
    private void savePrinter(String name, Checkbox connections,
                             Checkbox drivers) {
        // The rename goes first so the driver, connection and default values that follow land on
        // the printer under its new name.
        store.addOrRenamePrinter(originalName, name);

        String data = EMPTY_STRING;
        if (drivers == selectDriverCheckbox) {
            data = driverCombo.getSelectedItem();
        } else {
            data = driverTypeField.getText();
        }
        store.setDriver(data);

        // Written back in the "type#value" form that setConnectionString reads; any selection
        // other than network, including none, is saved as a file connection.
        if (connections == networkCheckbox) {
            data = new StringBuffer().append("lpr")
                                     .append("#")
                                     .append(serverField.getText())
                                     .append(":")
                                     .append(queueField.getText()).toString();
        } else {
            data = new StringBuffer().append("file")
                                     .append("#")
                                     .append(fileField.getText()).toString();
        }
        store.setPort(data);

        // An unchecked box stores the empty string rather than leaving the previous default in
        // place.
        data = (defaultCheckbox.getState()) ? DEFAULT_PRINTER : EMPTY_STRING;
        store.setComment(data);

        store.refreshList(name);
        close();
    }

    /**
     * Convenience method to show an error message dialog.
     *
     * @param message The message to display.
     */
    private void showError(String message) {
        Dialogs.showNotice(this, BaseDialog.resources.getString("ERROR"), message);
    }

    /**
     * Updates printer driver, and preferred port information fields based on
     * user selection.
     *
     * @param event The item event.
     */
    public void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();
        if (source == driverCombo) {
            // Combo changes are copied into the text field only while the combo is enabled, i.e.
            // in "select" mode.
            if (driverCombo.asComponent().isEnabled()) {
                String item = driverCombo.getSelectedItem();
                // This is a reference comparison, so it relies on the combo handing back the same
                // empty string instance that was added.
                if (EMPTY_STRING != item) {
                    driverTypeField.setText(item);
                }
            }
        } else if (source instanceof Checkbox) {
            CheckboxGroup group = ((Checkbox)source).getCheckboxGroup();
            if (group == connectionGroup) {
                updateConnectionFields();
            } else if (group == driverGroup) {
                updateDriverFields();
            }
        }
    }

    /**
     * Enables or disables connection fields based on user selection.
     */
    private void updateConnectionFields() {
        Checkbox selection = connectionGroup.getSelectedCheckbox();
        fileField.setEnabled(selection == localCheckbox);
        serverField.setEnabled(selection == networkCheckbox);
        queueField.setEnabled(selection == networkCheckbox);
    }

    /**
     * Enables or disables driver input fields based on user selection.
     */
    private void updateDriverFields() {
        Checkbox selection = driverGroup.getSelectedCheckbox();
        driverCombo.setEnabled(selection == selectDriverCheckbox);
        driverTypeField.setEnabled(selection == typeDriverCheckbox);
    }

    /**
     * Selects the corresponding driver in the list when the type driver name
     * text field is modified.
     *
     * @param event The text event.
     * @see TextListener
     */
    public void textValueChanged(TextEvent event) {
        // Only typing in "type" mode moves the combo selection; a disabled field does not drive
        // it.
        if ((event.getSource() == driverTypeField) && driverTypeField.isEnabled()) {
            syncDriverSelection();
        }
    }

    /**
     * Selects the list entry matching the typed driver name, or the empty
     * entry if no entry matches.
     */
    private void syncDriverSelection() {
        String newItem = driverTypeField.getText();
        String selectedItem = driverCombo.getSelectedItem();
        int oldIndex = driverCombo.getSelectedIndex();
        // If nothing in the list matches, select leaves the index unchanged; the empty entry is
        // then chosen so a stale driver is not left showing. An unchanged index with an equal name
        // means the match was already selected.
        driverCombo.select(newItem);
        if ((driverCombo.getSelectedIndex() == oldIndex) &&
            (!newItem.equals(selectedItem))) {
            driverCombo.select(EMPTY_STRING);
        }
    }

    /**
     * Selects the corresponding driver in the list when the type driver name
     * text field loses focus.
     *
     * @param event the focus event.
     */
    public void focusLost(FocusEvent event) {
        if (event.getSource() == driverTypeField) {
            String newItem = driverTypeField.getText();
            // On focus loss the combo is selected to the typed name without falling back to the
            // empty entry.
            driverCombo.select(newItem);
        }
    }

    /**
     * Empty method to ensure class implements the FocusListener interface.
     *
     * @param event The focus event.
     */
    public void focusGained(FocusEvent event) {
    }

    /**
     * Extend automatic processing to set the keyboard focus to the name field.
     *
     * @param event The window event.
     */
    public void windowOpened(WindowEvent event) {
        super.windowOpened(event);
        // The name field gets focus once the window is open, since a focus request made before
        // then may not take effect.
        nameField.requestFocus();
    }
}
