package com.pelvaro.client.gui.j2settings;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.icaprofile.IcaProfile;

/**
 * This class handles user interaction with the Settings window "Drives" tab,
 * which manages drive mappings with CDM.
 * 
 */
public class DriveMappingTab extends SettingsTablePanel {
    /**
     * For the two "yes/no" columns, the renderer needs to know the length of
     * the longest message it will ever display.
     */
    private static String readOnlyLabel;

    /**
     * Both labels are static, so the latest buildUi of any instance sets them, and the static
     * getters return null before any has run.
     */
    private static String allowAllLabel;

    public DriveMappingTab(IcaProfile profile, String profileName) {
        super(profile, profileName);
    }

    /**
     * Builds the UI and insert the right strings.
     */
    protected void buildUi() {
        super.buildUi();

        allowAllLabel = messages.getString("SP_CDM_ALLOW_ALL");

        readOnlyLabel = messages.getString("SP_CDM_READ_ONLY");

        // Fill the message placeholder with an empty string.
        if (ClientConfig.usesLabelFormat()) {
            readOnlyLabel = MessageFormat.format(readOnlyLabel, new String[] { "" });
            allowAllLabel = MessageFormat.format(allowAllLabel, new String[] { "" });
        }

        // Empty border insets are 10 top, 3 left, 0 bottom and 2 right, inside the titled border.
        this.scrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(10, 3, 0, 2),
                messages.getString("SP_CDM_DRIVES")));
    }

    /**
     * Loads mapped drive information from the preferences store, and allows the
     * base class to size the columns.
     */
    protected void loadValues() {
        DriveMappingTableModel model = (DriveMappingTableModel) this.tableModel;
        model.clearRows();

        // A letter gets a row only when its DrivePath is non-empty; readonly is true only when
        // DriveWriteAccess reads 0.
        for (char drive = 'A'; drive <= 'Z'; ++drive) {
            String path = PreferencesStore.getString("user", "WFClient", "DrivePath" + drive, null);
            if (path != null && !"".equals(path)) {
                
                boolean accessable = PreferencesStore.getBoolean("user",
                        "WFClient", "DriveEnabled" + drive, false);
                
                boolean readonly = PreferencesStore.getInt("user", "WFClient", "DriveWriteAccess" + drive, 10, 1) == 0;
                model.addRow(drive, path, readonly, accessable);
            }
        }

        // With all 26 letters mapped there is nothing left to add.
        if (this.tableModel.getRowCount() == 26) {
            this.addButton.setEnabled(false);
        }

        // Adjust column widths.
        sizeColumn(this.table, 0, new String[] {}, 5);
        // Each column is padded by 2 × 5 = 10 pixels over the widest of its header and the given
        // strings; column 0 above uses its header alone.
        sizeColumn(this.table, 2, new String[] { readOnlyLabel, allowAllLabel }, 5);
        sizeColumn(this.table, 3, new String[] { this.enabledText, this.disabledText }, 5);

        if (this.tableModel.getRowCount() == 26) {
            this.addButton.setEnabled(false);
        }
    }

    /**
     * Updates the buttons in response to user selections
     */
    public void valueChanged(ListSelectionEvent e) {
        // Skips the events fired while a selection is still being dragged.
        if (e.getValueIsAdjusting())
            return;
        switch (this.table.getSelectedRows().length) {
        case 0: // none, no button
            this.deleteButton.setEnabled(false);
            this.modifyButton.setEnabled(false);
            break;
        case 1:
            this.deleteButton.setEnabled(true);
            this.modifyButton.setEnabled(true);
            break;
        default: // 2 or more, only delete
            this.deleteButton.setEnabled(true);
            this.modifyButton.setEnabled(false);
            break;
        }
    }

    /**
     * Save the drive mapping information.
     */
    public void saveValues() {
        DriveMappingTableModel model = (DriveMappingTableModel) this.tableModel;

        // Writes every row under its drive letter; letters without a row are removed in the next
        // loop so deleted mappings do not linger.
        for (int row = 0; row < model.getRowCount(); ++row) {
            DriveMapping dm = model.getRow(row);
            char letter = dm.getDrive();

            PreferencesStore.setString("user", "WFClient", "DriveEnabled" + letter, dm.isEnabled() ? "yes" : "no", true);
            PreferencesStore.setString("user", "WFClient", "DrivePath" + letter, dm.getPath(), true);
            // Read access is always stored as 0; write access is 0 when allow-all is set, else 1.
            PreferencesStore.setString("user", "WFClient", "DriveReadAccess" + letter, String.valueOf(0), true);
            PreferencesStore.setString("user", "WFClient", "DriveWriteAccess" + letter, String.valueOf(dm.isAllowAll()? 0:1), true);
        }

        // For each drive letter not used in the model, remove its mapping
        // information from the pref store.
        for (int i = 0; i < 26; ++i) {
            // Here a false entry marks a letter with no row; index 0 is 'A', index 25 is 'Z'.
            if (!model.driveAvailable[i]) {
                char letter = (char) ('A' + i);
                PreferencesStore.remove("user", "WFClient", "DriveEnabled" + letter, true);
                PreferencesStore.remove("user", "WFClient", "DrivePath" + letter, true);
                PreferencesStore.remove("user", "WFClient", "DriveReadAccess" + letter, true);
                PreferencesStore.remove("user", "WFClient", "DriveWriteAccess" + letter, true);
            }
        }
    }

    /**
     * Handles requests to add a row.
     */
    protected void onAdd() {
        DriveMappingTableModel model = (DriveMappingTableModel) this.tableModel;
        CdmDriveDialog dlg = new CdmDriveDialog(this, messages.getString("SP_CDM_NEW_MAPPING"),
                model.driveAvailable);
        dlg.setVisible(true);
        // Only result 0 adds a row; any other result leaves the table unchanged.
        switch (dlg.getResult()) {
        case 0:
            model.addRow(dlg.getSelectedDrive(), dlg.getPath2(), dlg.isAllowAll(), dlg.isEnabled());
            if (model.getRowCount() == 26) {
                this.addButton.setEnabled(false);
            }
            break;
        }
    }

    /**
     * Handles requests to change a mapped drive.
     */
    protected void onModify(int row) {
        DriveMappingTableModel model = (DriveMappingTableModel) this.tableModel;

        // -1 means no row is selected.
        if (row == -1)
            return;

        DriveMapping currrow = model.getRow(row);

        // Make sure the current drive letter is treated as available by the
        // dialog. That way, the user can change the path of the drive without
        // changing the letter.
        model.driveAvailable[DriveMapping.driveIndex(currrow)] = false;

        CdmDriveDialog dlg = new CdmDriveDialog(this, messages.getString("SP_CDM_CHANGE_MAPPING"),
                model.driveAvailable, currrow.getDrive(), currrow.getPath(), currrow.isAllowAll(), currrow.isEnabled());
        dlg.setVisible(true);
        // Restored as soon as the dialog returns, whatever its result, so cancelling leaves the
        // flags as before.
        model.driveAvailable[DriveMapping.driveIndex(currrow)] = true;
        switch (dlg.getResult()) {
        case 0:
            model.updateRow(row, dlg.getSelectedDrive(), dlg.getPath2(), dlg.isAllowAll(), dlg.isEnabled());
            break;
        }
    }

    /**
     * Handles requests to delete a mapped drive.
     */
    protected void onDelete() {
        int selected[] = this.table.getSelectedRows();

        if (selected.length > 0) {
            // Removes from the highest selected index down, since getSelectedRows is ascending and
            // each removal shifts later rows; with rows 1 and 3, row 3 goes first.
            for (int i = selected.length; --i >= 0;)
                ((DriveMappingTableModel) this.tableModel).removeRow(selected[i]);

            // since we are removing a row, there will always be at least one
            // available drive
            this.addButton.setEnabled(true);
        }
    }

    /**
     * Adjusts the preferred width of the given table column so that it is as
     * wide as the largest renderer component whose contents are in the given
     * strings.
     */
    public void sizeColumn(JTable table, int column, String[] strings, int shrinkRate) {
        // Width is the larger of the header's preferred width and each string's plain JLabel
        // width, plus 2 × shrinkRate: header 40, widest string 55, rate 5 gives 65.
        TableColumn tc = ((DefaultTableColumnModel) table.getColumnModel()).getColumn(column);

        int w = 0;
        TableCellRenderer headerCellRenderer;

        headerCellRenderer = tc.getHeaderRenderer();
        if (headerCellRenderer == null)
            headerCellRenderer = table.getTableHeader().getDefaultRenderer();

        w = headerCellRenderer.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, 0, 0)
                .getPreferredSize().width;

        // Find longest width in the given strings.
        for (int i = 0; i < strings.length; ++i)
            w = Math.max(w, new JLabel(strings[i]).getPreferredSize().width);

        // Set the column's preferred width.
        tc.setPreferredWidth(w + (2 * shrinkRate));
        // A high maximum lets the column grow beyond its preferred width.
        tc.setMaxWidth(10000);
    }

    /**
     * Creates the model used by the table of mapped drives, and fills it with
     * content.
     */
    protected AbstractTableModel createTableModel() {
        return new DriveMappingTableModel(this);
    }

    /**
     * Configures the columns of the drive mapping table. Adjusts width of
     * "path" column to be wide enough for the column name.
     */
    protected void configureColumns(JTable table) {
        TableColumn tc = ((DefaultTableColumnModel) table.getColumnModel()).getColumn(1);
        JLabel label = new JLabel(messages.getString("SP_CDM_PATH"));
        int w = label.getPreferredSize().width;
        // Widens the path column to fit its header but never narrows it below its current width.
        tc.setPreferredWidth(Math.max(tc.getWidth(), w));
    }

    /**
     * Set up for the cell being rendered. This method exists so that we can
     * left-align the path column only and center align the other columns.
     */
    protected void customizeCell(Component cellComponent, TableCellRenderer tcr, int row, int column) {
        if (column == 1)
            ((JLabel) cellComponent).setHorizontalAlignment(SwingConstants.LEFT);
        else
            ((JLabel) cellComponent).setHorizontalAlignment(SwingConstants.CENTER);
    }

    static String getAllowAllLabel() {
        return allowAllLabel;
    }

    static String getReadOnlyLabel() {
        return readOnlyLabel;
    }
}
