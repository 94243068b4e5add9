/*
 * Shows a modal dialog for adding or editing one printer entry and turns the edited fields into a
 * new PrinterEntry. The form sits inside a JOptionPane with OK, Cancel and Help labels.
 * propertyChange reacts to those buttons, runs validateInput on OK and hides the dialog only when
 * the input passes. The caller then reads getResult and, for RESULT_OK, builds the entry with
 * buildConfig. TYPE_JAVA entries get a read-only connection and a driver-mode panel, while other
 * types get local-port and network radios, so the methods that touch these widgets branch on the
 * type. Driver names are cached in a static array shared by all dialogs.
 */
package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.j2settings.widgets.LabeledComponentPanel;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PrinterDialog extends JDialog implements ItemListener, PropertyChangeListener {

    private static final String DEFAULT_NAME = "WFCDefault";
    private static final String EMPTY = "";
    private static final int COLUMNS = 12;
    private static ResourceBundle bundle = null;
    private static ResourceBundle commonBundle = null;
    private JOptionPane optionPane;
    private String optionLabels[];
    /**
     * Holds RESULT_OK or RESULT_CANCEL. OK is recorded before validation, so it stays set while a
     * failed validation keeps the dialog open, until a Cancel press changes it.
     */
    private int result;
    /**
     * Static cache of driver names shared across dialogs; loadPrinterNames decides when it is
     * refreshed.
     */
    private static String printerNames[] = null;
    /**
     * Template for new printers: empty name, connection string and driver, not default, enabled,
     * in the same argument order as buildConfig's constructor call. It is shared by all dialogs
     * and only read here.
     */
    private static PrinterEntry DEFAULT_CONFIG = new PrinterEntry("", "", "", false, true);
    private static final int INSET = 8;
    static final int RESULT_OK = 0;
    static final int RESULT_CANCEL = 1;
    private PrinterEntry config;
    private StringPredicate source;
    private JTextField nameField;
    private JRadioButton localRadio;
    private JRadioButton networkRadio;
    private JTextField localPortField;
    private JTextField connectionField;
    private LabeledComponentPanel connectionRow;
    private LabeledComponentPanel serverRow;
    private LabeledComponentPanel queueRow;
    private JTextField serverField;
    private JTextField queueField;
    private LabeledComponentPanel driverRow;
    private JComboBox driverCombo;
    private JCheckBox enableCheck;
    private JCheckBox defaultCheck;
    private JRadioButton postscriptRadio;
    private JRadioButton pcl4Radio;
    private JRadioButton noneRadio;
    /**
     * Holds the default checkbox state while the printer is disabled, so that enabling it again
     * can restore the state.
     */
    private boolean defaultWasSelected = false;
    static final String INVALID_CHARS = "\\/;:*?<>|[]{}=";
    /**
     * Character form of INVALID_CHARS, scanned one character at a time by isValidPrinterName.
     */
    private static char invalidChars[] = "\\/;:*?<>|[]{}=".toCharArray();

    /**
     * Form for adding a printer: it passes a null entry, so DEFAULT_CONFIG is edited.
     */
    PrinterDialog(Component component, String title, Vector names, StringPredicate predicate) {
        this(component, title, names, predicate, null);
    }

    /**
     * A null entry means a new printer, so the dialog is built from DEFAULT_CONFIG.
     */
    PrinterDialog(Component component, String title, Vector names, StringPredicate predicate, PrinterEntry entry) {
        super(StringUtils.getParentFrame(component), title, true);
        config = entry == null ? DEFAULT_CONFIG : entry;
        source = predicate;
        if (bundle == null) {
            bundle = LocaleManager.configStrings;
        }
        if (commonBundle == null) {
            commonBundle = LocaleManager.engineStrings;
        }
        optionLabels = (new String[]{
            commonBundle.getString("OK"), commonBundle.getString("CANCEL"), commonBundle.getString("HELP")
        });
        // Names must be loaded before createMainPanel, because createDriverCombo reads the static
        // array.
        loadPrinterNames(names);
        JPanel panel = createMainPanel();
        // The JOptionPane supplies the button row; its value becomes the pressed label, which
        // propertyChange reads.
        optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, optionLabels, optionLabels[0]);
        optionPane.addPropertyChangeListener(this);
        setContentPane(optionPane);
        // The window does not close by itself; the close listener decides what happens.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new PrinterDialogCloseListener(this));
        pack();
        // pack gives the dialog its final size before it is centred on the component.
        ScreenBounds.centerOnComponent(this, component);
    }

    public void propertyChange(PropertyChangeEvent event) {
        // The value is reset at once so that pressing the same button again changes the value and
        // fires another event. The reset fires this method again with a value that matches no
        // label, so that second call does nothing.
        Object value = optionPane.getValue();
        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
        if (value.equals(optionLabels[0])) {
            result = RESULT_OK;
            // The original entry's name is passed so keeping it is not refused; a new printer's
            // DEFAULT_CONFIG name is empty, so any proposed name goes to source.accepts.
            if (validateInput(config.getName())) {
                setVisible(false);
            }
        } else if (value.equals(optionLabels[1]) || (value instanceof Integer)) {
            result = RESULT_CANCEL;
            setVisible(false);
        } else if (value.equals(optionLabels[2])) {
            // Help leaves the dialog open; the page depends on whether the entry is TYPE_JAVA.
            com.pelvaro.client.Ui.ListenerRegistry.showHelp(config.getType() == PrinterEntry.TYPE_JAVA ? "J2Autodetprinter.html" : "J2Manualprinter.html", getLocale());
        }
    }

    int getResult() {
        return result;
    }

    private void loadPrinterNames(Vector names) {
        // The cached array is rebuilt only when it is unset or the count differs; a vector with
        // the same count but other names keeps the earlier array.
        if (printerNames == null || printerNames.length != names.size()) {
            printerNames = new String[names.size()];
            names.copyInto(printerNames);
        }
    }

    private JPanel createMainPanel() {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(INSET, INSET, 0, INSET);
        constraints.weighty = 1.0D;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        String name = config.getName();
        // A new printer shows a localized placeholder name instead of an empty field.
        if (StringUtils.isEmpty(name)) {
            name = bundle.getString("SP_PRINTING_NEW_PRINTER");
        }
        nameField = new JTextField(name);
        LabeledComponentPanel namePanel = new LabeledComponentPanel(nameField, bundle.getString("SP_PRINTING_NAME"));
        DialogUtil.setWidgetMnemonic(namePanel, "SP_PRINTING_NAME.m");
        panel.add(namePanel, constraints);
        String connectionLabel = bundle.getString("SP_PRINTING_CONNECTION");
        // type 2: auto-detected printer with a fixed, read-only connection
        if (config.getType() == PrinterEntry.TYPE_JAVA) {
            connectionField = new JTextField(config.getJavaPrinterName());
            connectionField.setEditable(false);
            connectionRow = new LabeledComponentPanel(connectionField, connectionLabel);
        } else {
            JPanel connectionPanel = createConnectionPanel();
            connectionPanel.setBorder(new EtchedBorder());
            connectionRow = new LabeledComponentPanel(connectionPanel, connectionLabel);
        }
        panel.add(connectionRow, constraints);
        driverCombo = createDriverCombo();
        // Editable so a driver not in the list can be typed; setSelectedItem then shows the
        // entry's driver even when it is not one of the listed names.
        driverCombo.setEditable(true);
        driverCombo.setSelectedItem(config.getDriver());
        String driverLabel = bundle.getString("SP_PRINTING_DRIVER");
        driverRow = new LabeledComponentPanel(driverCombo, driverLabel);
        DialogUtil.setWidgetMnemonic(driverRow, "SP_PRINTING_DRIVER.m");
        panel.add(driverRow, constraints);
        // The driver-mode radios exist only for TYPE_JAVA entries; for other types
        // postscriptRadio, pcl4Radio and noneRadio stay null.
        if (config.getType() == PrinterEntry.TYPE_JAVA) {
            panel.add(createDriverPanel(), constraints);
        }
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0D;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        defaultCheck = new JCheckBox(bundle.getString("SP_PRINTING_DEFAULT"));
        DialogUtil.setButtonMnemonic(defaultCheck, "SP_PRINTING_DEFAULT.m");
        defaultCheck.setSelected(config.isDefault());
        panel.add(defaultCheck, constraints);
        enableCheck = new JCheckBox(bundle.getString("SP_PRINTING_ENABLE"));
        DialogUtil.setButtonMnemonic(enableCheck, "SP_PRINTING_ENABLE.m");
        enableCheck.setSelected(config.isEnabled());
        enableCheck.addItemListener(this);
        // Bottom padding is added only for the last row; the layout keeps its own copy of earlier
        // constraints, so the rows above are unchanged.
        constraints.insets.bottom = INSET;
        panel.add(enableCheck, constraints);
        // Grey out the options when the entry starts out not enabled; enableCheck reflects
        // isEnabled.
        if (!config.isEnabled()) {
            setPrinterOptionsEnabled(false);
        }
        return panel;
    }

    private JPanel createConnectionPanel() {
        localPortField = new JTextField(COLUMNS);
        serverField = new JTextField(COLUMNS);
        queueField = new JTextField(COLUMNS);
        localRadio = new JRadioButton(bundle.getString("SP_PRINTING_LOCAL"));
        networkRadio = new JRadioButton(bundle.getString("SP_PRINTING_NETWORK"));
        DialogUtil.setButtonMnemonic(localRadio, "SP_PRINTING_LOCAL.m");
        DialogUtil.setButtonMnemonic(networkRadio, "SP_PRINTING_NETWORK.m");
        localRadio.addItemListener(this);
        networkRadio.addItemListener(this);
        ButtonGroup group = new ButtonGroup();
        group.add(localRadio);
        group.add(networkRadio);
        String serverLabel = bundle.getString("SP_PRINTING_SERVER");
        String queueLabel = bundle.getString("SP_PRINTING_QUEUE");
        serverRow = new LabeledComponentPanel(serverField, serverLabel);
        queueRow = new LabeledComponentPanel(queueField, queueLabel);
        DialogUtil.setWidgetMnemonic(serverRow, "SP_PRINTING_SERVER.m");
        DialogUtil.setWidgetMnemonic(queueRow, "SP_PRINTING_QUEUE.m");
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0D;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(INSET, INSET, 0, INSET);
        // GridBagConstraints.clone copies the Insets too, so the changes below leave constraints
        // untouched.
        GridBagConstraints fieldConstraints = (GridBagConstraints) constraints.clone();
        fieldConstraints.insets.top = 0;
        fieldConstraints.insets.bottom = INSET;
        fieldConstraints.anchor = GridBagConstraints.CENTER;
        fieldConstraints.fill = GridBagConstraints.BOTH;
        JPanel panel = new JPanel(layout);
        panel.add(localRadio, constraints);
        panel.add(localPortField, fieldConstraints);
        panel.add(networkRadio, constraints);
        // Width 1 puts the server and queue rows side by side on one line.
        fieldConstraints.gridwidth = 1;
        panel.add(serverRow, fieldConstraints);
        panel.add(queueRow, fieldConstraints);
        if (config != null) {
            // A file entry selects the local radio and shows its path, and an LPR entry selects
            // the network radio and shows host and queue. A type matching neither case leaves both
            // radios unselected and the fields as created.
            switch (config.getType()) {
                case PrinterEntry.TYPE_FILE:
                    localPortField.setText(config.getFilePath());
                    localRadio.setSelected(true);
                    selectLocal();
                    break;

                case PrinterEntry.TYPE_LPR:
                    serverField.setText(config.getHost());
                    queueField.setText(config.getQueue());
                    selectNetwork();
                    break;
            }
        } else {
            selectLocal();
        }
        return panel;
    }

    private JPanel createDriverPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        postscriptRadio = new JRadioButton(bundle.getString("SP_PRINTING_POSTSCRIPT"));
        pcl4Radio = new JRadioButton(bundle.getString("SP_PRINTING_PCL4"));
        noneRadio = new JRadioButton(bundle.getString("SP_PRINTING_NONE"));
        DialogUtil.setButtonMnemonic(postscriptRadio, "SP_PRINTING_POSTSCRIPT.m");
        DialogUtil.setButtonMnemonic(pcl4Radio, "SP_PRINTING_PCL4.m");
        DialogUtil.setButtonMnemonic(noneRadio, "SP_PRINTING_NONE.m");
        panel.add(postscriptRadio, "North");
        panel.add(pcl4Radio, "Center");
        panel.add(noneRadio, "South");
        // PostScript can be chosen only when the entry reports ready; setPrinterOptionsEnabled
        // keeps this rule when enabling again.
        if (!config.isReady()) {
            postscriptRadio.setEnabled(false);
        }
        panel.setBorder(new TitledBorder(new EtchedBorder(), bundle.getString("SP_PRINTING_UPD_DRIVER")));
        ButtonGroup group = new ButtonGroup();
        group.add(postscriptRadio);
        group.add(pcl4Radio);
        group.add(noneRadio);
        // mode: 0 none, 1 PostScript, 2 PCL4
        switch (config.getMode()) {
            case 0:
                noneRadio.setSelected(true);
                break;

            case 1:
                postscriptRadio.setSelected(true);
                break;

            case 2:
                pcl4Radio.setSelected(true);
                break;
        }
        return panel;
    }

    private void setLocalPortEnabled(boolean enabled) {
        localPortField.setEnabled(enabled);
        localPortField.setEditable(enabled);
    }

    private void setNetworkEnabled(boolean enabled) {
        // The rows are greyed and their fields made read-only together.
        serverRow.setEnabled(enabled);
        queueRow.setEnabled(enabled);
        serverField.setEditable(enabled);
        queueField.setEditable(enabled);
    }

    /**
     * Keeps local and network input apart: only the chosen connection's fields are editable.
     */
    private void selectLocal() {
        localRadio.setSelected(true);
        setLocalPortEnabled(true);
        setNetworkEnabled(false);
    }

    private void selectNetwork() {
        networkRadio.setSelected(true);
        setLocalPortEnabled(false);
        setNetworkEnabled(true);
    }

    private JComboBox createDriverCombo() {
        JComboBox combo = new JComboBox();
        // A blank first item lets the driver be cleared; validateInput decides whether a blank
        // driver is allowed.
        combo.addItem("");
        for (int i = 0; i < printerNames.length; i++) {
            combo.addItem(printerNames[i]);
        }

        return combo;
    }

    protected String getHelpPage() {
        return "PrinterMapping.html";
    }

    /**
     * currentName is the entry's current name; it is passed so that keeping the same name is not
     * refused as a duplicate.
     */
    protected boolean validateInput(String currentName) {
        // The name is checked first, even for a disabled printer.
        if (!isValidPrinterName(currentName, nameField.getText())) {
            showError(MessageFormat.format(bundle.getString("ERROR_PRINTER_NAME"), INVALID_CHARS));
            return false;
        }
        // A disabled printer needs no connection or driver, so validation ends here.
        if (!enableCheck.isSelected()) {
            return true;
        }
        int i = config.getType();
        // Connection fields are checked only when the type is not 2: local needs a port, and
        // network needs both server and queue.
        if (i != 2) {
            if (localRadio.isSelected()) {
                if (StringUtils.isEmpty(localPortField.getText())) {
                    showError(bundle.getString("ERROR_PRINTER_LOCAL_PORT"));
                    return false;
                }
            } else {
                String server = serverField.getText();
                String queue = queueField.getText();
                if (StringUtils.isEmpty(server) || StringUtils.isEmpty(queue)) {
                    showError(bundle.getString("ERROR_PRINTER_NETWORK"));
                    return false;
                }
            }
        }
        // A blank driver is refused for every type other than 2; for type 2 it is refused only
        // when None is selected, so a PostScript or PCL4 choice may leave it blank.
        if (StringUtils.isEmpty((String) driverCombo.getSelectedItem()) && (i != 2 || noneRadio.isSelected())) {
            showError(bundle.getString("ERROR_PRINTER_DRIVER"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every validation error uses this warning with the common ERROR title, and the dialog stays
     * open afterwards.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, commonBundle.getString("ERROR"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Deselecting a radio needs nothing done, because its partner's selection handles the update.
     */
    public void itemStateChanged(ItemEvent event) {
        Object component = event.getSource();
        boolean selected = event.getStateChange() == ItemEvent.SELECTED;
        // The enable checkbox is handled in both directions; for the radios only the newly
        // selected one acts.
        if (selected) {
            if (component == localRadio) {
                selectLocal();
            } else if (component == networkRadio) {
                selectNetwork();
            } else if (component == enableCheck) {
                setPrinterOptionsEnabled(true);
            }
        } else if (component == enableCheck) {
            setPrinterOptionsEnabled(false);
        }
    }

    private void setPrinterOptionsEnabled(boolean enabled) {
        // Only the widgets that exist for the entry's type are touched, because the other type's
        // controls were never created.
        if (config.getType() == PrinterEntry.TYPE_JAVA) {
            // Enabling turns PostScript on only when the entry is ready, the same rule as in
            // createDriverPanel.
            postscriptRadio.setEnabled(enabled ? config.isReady() : false);
            connectionRow.setEnabled(enabled);
            connectionField.setEnabled(enabled);
            pcl4Radio.setEnabled(enabled);
            noneRadio.setEnabled(enabled);
        } else {
            connectionRow.setEnabled(enabled);
            localRadio.setEnabled(enabled);
            networkRadio.setEnabled(enabled);
            setLocalPortEnabled(enabled && localRadio.isSelected());
            setNetworkEnabled(enabled && networkRadio.isSelected());
        }
        // remember the default choice while the printer is disabled
        if (enabled) {
            defaultCheck.setSelected(defaultWasSelected);
        } else {
            defaultWasSelected = defaultCheck.isSelected();
        }
        driverRow.setEnabled(enabled);
        driverCombo.setEditable(enabled);
        defaultCheck.setEnabled(enabled);
        // Example: default ticked, then enable unticked: defaultWasSelected becomes true and the
        // box is cleared and greyed. Ticking enable again restores the tick.
        defaultCheck.setSelected(enabled ? defaultWasSelected : false);
    }

    PrinterEntry buildConfig() {
        String name = nameField.getText();
        String prefix;
        String data;
        // The connection string is a prefix plus data: local path p gives "file#p", server s and
        // queue q give "lpr#s:q", and a TYPE_JAVA entry keeps its read-only printer name after
        // "javaprinter#".
        if (config.getType() == PrinterEntry.TYPE_JAVA) {
            prefix = "javaprinter#";
            data = connectionField.getText();
        } else if (localRadio.isSelected()) {
            prefix = "file#";
            data = localPortField.getText();
        } else {
            prefix = "lpr#";
            data = serverField.getText() + ":" + queueField.getText();
        }
        String driver = (String) driverCombo.getSelectedItem();
        boolean isDefault = defaultCheck.isSelected();
        boolean enabled = enableCheck.isSelected();
        PrinterEntry entry = new PrinterEntry(name, prefix + data, driver, isDefault, enabled);
        // The type comes from the built string. For TYPE_JAVA, the available and ready flags are
        // carried over from the edited entry, and the mode follows the radios: 1 PostScript, 2
        // PCL4, 0 otherwise.
        if (entry.getType() == PrinterEntry.TYPE_JAVA) {
            entry.setAvailable(config.isAvailable());
            entry.setReady(config.isReady());
            if (postscriptRadio.isSelected()) {
                entry.setMode(1);
            } else if (pcl4Radio.isSelected()) {
                entry.setMode(2);
            } else {
                entry.setMode(0);
            }
        }
        return entry;
    }

    /**
     * currentName is the current name and newName the proposed one. Empty names and names with
     * INVALID_CHARS are refused; a case-insensitive match with the current name is allowed; any
     * other name is left to source.accepts.
     */
    boolean isValidPrinterName(String currentName, String newName) {
        if (StringUtils.isEmpty(newName)) {
            return false;
        }
        // Any one character of INVALID_CHARS refuses the name; "Office;2" fails on the semicolon.
        for (int i = 0; i < invalidChars.length; i++) {
            if (newName.indexOf(invalidChars[i]) >= 0) {
                return false;
            }
        }

        // A change of case only, such as "office" to "Office", is allowed without asking source.
        if (newName.equalsIgnoreCase(currentName)) {
            return true;
        } else {
            return source.accepts(newName);
        }
    }

    /**
     * Package-level access to the dialog's option pane for code that holds the dialog.
     */
    static JOptionPane getOptionPane(PrinterDialog dialog) {
        return dialog.optionPane;
    }

}
