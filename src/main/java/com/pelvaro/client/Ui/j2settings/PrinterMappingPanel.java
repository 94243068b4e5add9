package com.pelvaro.client.Ui.j2settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

public class PrinterMappingPanel extends JPanel implements ConfigurableItem, ActionListener, SettingsPanel, ListSelectionListener, StringPredicate {
    private static final String DEFAULT_MARKER = "WFCDefault";
    private static final String EMPTY = "";

    private final String enabledText;
    private final String disabledText;

    private static final int NO_ROW = -1;

    private final String newPrinterLabel;

    private Vector mappings = new Vector();
    private IcaProfileWriter profile;

    private JTable table;
    private PrinterTableModel model;

    private JButton addButton;
    private JButton deleteButton;
    private JButton modifyButton;

    private static ResourceBundle strings;

    private static Method doesPrinterExistMethod;
    private static Method supportsPostscriptMethod;

    static {
        try {
            if (PlatformInfo.hasPrintServiceSupport()) {
                Class stringType = Class.forName("java.lang.String");
                Class javaPrinterType = Class.forName("com.pelvaro.client.module.vd.printer.JavaxPrint");
                Class[] argTypes =
                        {
                                stringType
                        };
                doesPrinterExistMethod = javaPrinterType.getMethod("doesPrinterExist", argTypes);
                supportsPostscriptMethod = javaPrinterType.getMethod("supportsPostscript", argTypes);
            }
        } catch (Exception ex) {
        } catch (ClassFormatError cfe) {
        }
    }

    public PrinterMappingPanel(IcaProfileWriter profile) {
        this.profile = profile;

        if (strings == null) {
            strings = LocaleManager.configStrings;
        }

        enabledText = strings.getString("ENABLED");
        disabledText = strings.getString("DISABLED");
        newPrinterLabel = strings.getString("SP_PRINTING_NEW_PRINTER");

        // The order matters: reset builds the model and table that apply fills, and the probe
        // starts only after the first fill.
        reset();
        apply();
        startPrinterProbe();
    }

    public void load(IcaProfileWriter profile) {
        this.profile = profile;
        apply();
    }

    public void reset() {
        setLayout(new BorderLayout());

        model = new PrinterTableModel(this);
        table = new StatusTable(this, model);

        table.getColumnModel().getColumn(0).setCellRenderer(new PrinterCellRenderer(this));
        table.setPreferredScrollableViewportSize(new Dimension(10, 10));
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        table.setIntercellSpacing(new Dimension(0, 1));

        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new PrinterTableClickAdapter(this));

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.white);

        String printersTitle = strings.getString("SP_PRINTING_PRINTERS");
        scrollPane.setBorder(new TitledBorder(new EmptyBorder(10, 3, 0, 2), printersTitle));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        addButton = new JButton(strings.getString("SP_PRINTING_ADD_NEW"));
        DialogUtil.setButtonMnemonic(addButton, "SP_PRINTING_ADD_NEW.m");
        addButton.setActionCommand("Add");
        addButton.addActionListener(this);

        deleteButton = new JButton(strings.getString("SP_PRINTING_DELETE"));
        DialogUtil.setButtonMnemonic(deleteButton, "SP_PRINTING_DELETE.m");
        deleteButton.setActionCommand("Delete");
        deleteButton.addActionListener(this);
        deleteButton.setEnabled(false);

        modifyButton = new JButton(strings.getString("SP_PRINTING_MODIFY"));
        DialogUtil.setButtonMnemonic(modifyButton, "SP_PRINTING_MODIFY.m");
        modifyButton.setActionCommand("Modify");
        modifyButton.addActionListener(this);
        modifyButton.setEnabled(false);

        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(modifyButton);

        add(scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    public void apply() {
        model.clearEntries();

        String[] printers = profile.getValues("user", "LocalClientPrinters");

        if (printers == null) {
            return;
        }

        String printerName;
        String port;
        String driver;
        boolean isDefault;
        boolean isEnabled;
        String comment;
        PrinterEntry entry;

        // These are declared outside the loop, so a value from an earlier java printer carries
        // over to a later one when the probe is missing or throws.
        Boolean javaPrinterExists = null;
        Boolean javaPrinterPostScriptSupport = null;

        for (int i = 0; i < printers.length; i++) {
            printerName = printers[i];
            port = profile.getStringWithDefault("user", printerName, "Port", null);
            driver = profile.getStringWithDefault("user", printerName, "Driver", null);
            comment = profile.getStringWithDefault("user", printerName, "Comment", null);
            isEnabled = profile.getBooleanInSection("user", printerName, "Enabled", true);
            // Default status is stored as the marker text in the printer's Comment value; save
            // writes it back the same way.
            isDefault = "WFCDefault".equalsIgnoreCase(comment);

            entry = new PrinterEntry(printerName, port, driver, isDefault, isEnabled);

            // printer types: 0 = file, 1 = lpr, 2 = java printer
            switch (entry.getType()) {
                case PrinterEntry.TYPE_FILE:
                    String portName = entry.getFilePath();
                    break;
                case PrinterEntry.TYPE_LPR:
                    portName = new StringBuffer().append(entry.getHost()).append(":").append(entry.getQueue()).toString();
                    break;
                case PrinterEntry.TYPE_JAVA:
                    final String javaPrinterName = entry.getJavaPrinterName();
                    String xmlMode = profile.getStringWithDefault("user", printerName, "UpdDriver", null);

                    if ((doesPrinterExistMethod != null) && (supportsPostscriptMethod != null)) {
                        try {
                            javaPrinterExists = (Boolean) doesPrinterExistMethod.invoke(null, new String[] {entry.getDestination()});
                            javaPrinterPostScriptSupport = (Boolean) supportsPostscriptMethod.invoke(null, new String[] {entry.getDestination()});
                        } catch (Exception t1) {
                        }
                    }

                    // modes: 0 = none, 1 = PS, 2 = PCL4
                    if ((xmlMode == null) && (javaPrinterPostScriptSupport != null)) {
                        entry.setMode(javaPrinterPostScriptSupport.booleanValue() ? 1 : 2);
                    } else if ("PS".equalsIgnoreCase(xmlMode)) {
                        entry.setMode(1);
                    } else if ("PCL4".equalsIgnoreCase(xmlMode)) {
                        entry.setMode(2);
                    } else {
                        entry.setMode(0);
                    }

                    // A null probe result counts as unavailable, so without the probe java
                    // printers are neither available nor ready.
                    entry.setAvailable((javaPrinterExists != null) ? javaPrinterExists.booleanValue() : false);
                    entry.setReady((javaPrinterPostScriptSupport != null) ? javaPrinterPostScriptSupport.booleanValue() : false);
                    break;
            }

            model.addEntry(entry);
        }
    }

    private void startPrinterProbe() {
        new PrinterDriverLoader(this).start();
    }

    public String getTitle() {
        return null;
    }

    public String getHelpText() {
        return "J2PrinterMapping.html";
    }

    public void valueChanged(ListSelectionEvent event) {
        // The buttons are updated only once a selection gesture has finished.
        if (event.getValueIsAdjusting())
            return;

        int[] selectedRows = table.getSelectedRows();
        boolean singleRowRule;
        boolean someUnavailable;
        PrinterEntry entry;
        switch (selectedRows.length) {
            case 0:
                deleteButton.setEnabled(false);
                modifyButton.setEnabled(false);
                break;
            case 1:
                entry = model.getEntry(selectedRows[0]);
                // For a single java printer, modify is allowed only while the printer is available
                // and delete only while it is not. Other printer types allow both.
                if (entry.getType() == PrinterEntry.TYPE_JAVA) {
                    singleRowRule = entry.isAvailable();
                    modifyButton.setEnabled(singleRowRule);
                    deleteButton.setEnabled(!singleRowRule);
                } else {
                    modifyButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }
                break;
            default:
                modifyButton.setEnabled(false);
                someUnavailable = false;

                // With several rows selected, delete is blocked as soon as any available java
                // printer is among them. The flag name reads the opposite way.
                for (int i = 0; i < selectedRows.length; i++) {
                    entry = model.getEntry(selectedRows[i]);

                    if ((entry.getType() == PrinterEntry.TYPE_JAVA) && entry.isAvailable()) {
                        someUnavailable = true;
                        break;
                    }
                }

                deleteButton.setEnabled(!someUnavailable);
                break;
        }
    }

    public void save() {
        // Every section the profile currently lists is cleared first, so renamed or deleted
        // printers leave no stale values. The model is then written out in full.
        String[] printers = profile.getValues("user", "LocalClientPrinters");

        String sessionLabel;
        if (printers != null) {
            for (int i = 0; i < printers.length; i++) {
                sessionLabel = printers[i];
                profile.setStringInSection("user", "LocalClientPrinters", sessionLabel, null, true);
                profile.setStringInSection("user", sessionLabel, "Driver", null, true);
                profile.setStringInSection("user", sessionLabel, "Port", null, true);
                profile.setStringInSection("user", sessionLabel, "Comment", null, true);
                profile.setStringInSection("user", sessionLabel, "Enabled", null, true);
                profile.setStringInSection("user", sessionLabel, "Fields", null, true);
                profile.setStringInSection("user", sessionLabel, "Options", null, true);
                profile.setStringInSection("user", sessionLabel, "Description", null, true);
            }
        }

        for (int i = 0; i < model.getRowCount(); i++) {
            PrinterEntry entry = model.getEntry(i);

            sessionLabel = entry.getName();
            String win32Printer = entry.getDriver();
            String portName = null;
            String host = entry.getDestination();
            String printerEntry = null;
            String xmlMode = null;
            boolean enabled = entry.isEnabled();

            switch (entry.getType()) {
                case 0:
                    // The Port value is the type prefix followed by the destination, e.g. "lpr#" +
                    // "host:queue". A type outside 0 to 2 leaves the prefix null, which is written
                    // as the text "null".
                    portName = "file#";
                    break;
                case 1:
                    portName = "lpr#";
                    break;
                case 2:
                    portName = "javaprinter#";

                    switch (entry.getMode()) {
                        case 0:
                            xmlMode = "None";
                            break;
                        case 1:
                            xmlMode = "PS";
                            break;
                        case 2:
                            xmlMode = "PCL4";
                            break;
                    }

                    break;
            }

            printerEntry = entry.isDefault() ? DEFAULT_MARKER : "";

            profile.setStringInSection("user", "LocalClientPrinters", sessionLabel, "", true);
            profile.setStringInSection("user", sessionLabel, "Driver", win32Printer, true);
            profile.setStringInSection("user", sessionLabel, "Port", new StringBuffer().append(portName).append(host).toString(), true);
            profile.setStringInSection("user", sessionLabel, "Comment", printerEntry, true);
            profile.setStringInSection("user", sessionLabel, "Enabled", enabled ? "yes" : "no", true);

            // UpdDriver is written only for java printers. It is not among the keys removed above,
            // so the old value stays when a printer changes type.
            if (xmlMode != null) {
                profile.setStringInSection("user", sessionLabel, "UpdDriver", xmlMode, true);
            }
        }
    }

    /**
     * Rejects a name that matches an existing entry, ignoring case; a null name throws.
     */
    public boolean accepts(String printerName) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (printerName.equalsIgnoreCase(model.getEntry(i).getName()))
                return false;
        }

        return true;
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("Add".equals(command)) {
            addMapping();
        } else if ("Modify".equals(command)) {
            editMapping(table.getSelectedRow());
        } else if ("Delete".equals(command)) {
            deleteMappings();
        }
    }

    private void addMapping() {
        PrinterDialog printerDialog =
                new PrinterDialog(this, strings.getString("SP_PRINTING_NEW_MAPPING"), mappings, this);
        printerDialog.show();

        // RESULT_OK means the dialog was confirmed; any other result discards it.
        switch (printerDialog.getResult()) {
            case PrinterDialog.RESULT_OK:
                PrinterEntry newEntry = printerDialog.buildConfig();
                model.addEntry(newEntry);
                break;
            default:
                break;
        }
    }

    private void editMapping(int row) {
        if (row == NO_ROW)
            return;

        PrinterEntry entry = model.getEntry(row);
        // An unavailable java printer cannot be edited; this matches the modify-button rule in
        // valueChanged.
        if (entry.getType() == PrinterEntry.TYPE_JAVA && !entry.isAvailable())
            return;

        PrinterDialog printerDialog =
                new PrinterDialog(this, strings.getString("SP_PRINTING_CHANGE_MAPPING"), mappings, this, entry);
        printerDialog.show();

        switch (printerDialog.getResult()) {
            case PrinterDialog.RESULT_OK:
                PrinterEntry updatedEntry = printerDialog.buildConfig();
                model.setEntry(row, updatedEntry);
                break;
            default:
                break;
        }
    }

    private void deleteMappings() {
        int[] selectedRowIndexes = table.getSelectedRows();
        int rowCounter = selectedRowIndexes.length;

        if (rowCounter <= 0)
            return;

        // Removes rows from the highest selected index down, so earlier removals do not shift the
        // indices still to be removed. This relies on getSelectedRows returning indices in
        // ascending order.
        while (--rowCounter >= 0) {
            model.removeEntry(selectedRowIndexes[rowCounter]);
        }

        addButton.setEnabled(true);

        if (model.getRowCount() == 0) {
            deleteButton.setEnabled(false);
        }
    }

    static ResourceBundle getStrings() {
        return strings;
    }

    static JTable getTable(PrinterMappingPanel instance) {
        return instance.table;
    }

    static void editRow(PrinterMappingPanel instance, int row) {
        instance.editMapping(row);
    }

    static Vector getMappings(PrinterMappingPanel instance) {
        return instance.mappings;
    }

    static String getEnabledText(PrinterMappingPanel instance) {
        return instance.enabledText;
    }

    static String getDisabledText(PrinterMappingPanel instance) {
        return instance.disabledText;
    }
}
