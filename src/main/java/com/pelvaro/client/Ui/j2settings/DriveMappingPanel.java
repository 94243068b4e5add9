package com.pelvaro.client.Ui.j2settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

/**
 * Edits the per-letter drive mappings in the "user" WFClient section, holding them in a table
 * model until save writes them back.
 */
public class DriveMappingPanel extends JPanel implements ConfigurableItem, ActionListener, SettingsPanel, ListSelectionListener {
  private static final int MAX_DRIVES = 26;

  private final String enabledLabel;
  private final String disabledLabel;
  private final String allowAllLabel;
  private final String readOnlyLabel;

  private IcaProfileWriter profile;
  private JTable driveTable;
  private DriveTableModel model;
  private JButton addButton, deleteButton, modifyButton;

  private static ResourceBundle bundle = null;
  protected static ResourceBundle commonBundle = null;

  public DriveMappingPanel(IcaProfileWriter profile) {
    this.profile = profile;

    if (bundle == null) bundle = LocaleManager.configStrings;
    if (commonBundle == null) commonBundle = LocaleManager.engineStrings;
    enabledLabel = bundle.getString("ENABLED");
    disabledLabel = bundle.getString("DISABLED");
    allowAllLabel = bundle.getString("SP_CDM_ALLOW_ALL");
    readOnlyLabel = bundle.getString("SP_CDM_READ_ONLY");

    reset();
    apply();

    // With all letters A to Z mapped there is no free letter for a new drive, so adding is
    // blocked.
    if (model.getRowCount() == MAX_DRIVES)
      addButton.setEnabled(false);
  }

  public void load(IcaProfileWriter profile) {
    this.profile = profile;
    apply();
  }

  public void reset() {
    this.setLayout(new BorderLayout());
    model = new DriveTableModel(this);
    driveTable = new DriveTable(this, model);
    driveTable.setPreferredScrollableViewportSize(new Dimension(10, 10));
    driveTable.setShowHorizontalLines(true);
    driveTable.setShowVerticalLines(false);
    driveTable.setIntercellSpacing(new Dimension(0, 1));
    driveTable.getSelectionModel().addListSelectionListener(this);
    driveTable.addMouseListener(new RowDoubleClickAdapter(this));

    JScrollPane scrollPane = new JScrollPane(driveTable);
    scrollPane.getViewport().setBackground(Color.white);

    String titleText = bundle.getString("SP_CDM_DRIVES");
    TitledBorder b = new TitledBorder(new EmptyBorder(10, 3, 0, 2), titleText);
    scrollPane.setBorder(b);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout());

    addButton = new JButton(bundle.getString("SP_PRINTING_ADD_NEW"));
    DialogUtil.setButtonMnemonic(addButton, "SP_PRINTING_ADD_NEW.m");
    addButton.setActionCommand("Add");
    addButton.addActionListener(this);

    deleteButton = new JButton(bundle.getString("SP_PRINTING_DELETE"));
    DialogUtil.setButtonMnemonic(deleteButton, "SP_PRINTING_DELETE.m");
    deleteButton.setActionCommand("Delete");
    deleteButton.addActionListener(this);
    deleteButton.setEnabled(false);

    modifyButton = new JButton(bundle.getString("SP_PRINTING_MODIFY"));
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

    // Each of the 26 letters is probed by key name, so rows appear in letter order and a letter
    // whose DrivePath is missing or empty is skipped entirely.
    for (char letter = 'A'; letter <= 'Z'; letter++) {
      String path = profile.getStringWithDefault("user", "WFClient", "DrivePath" + letter, null);

      if (path != null && !"".equals(path)) {
        boolean enabled = profile.getBooleanInSection("user", "WFClient", "DriveEnabled" + letter, false);
        // Only a stored write access of exactly 0 counts as allow all; any other value, including
        // the fallback, shows the drive as read only.
        int writeAccess = profile.getIntInSection("user", "WFClient", "DriveWriteAccess" + letter, 10, 1);
        model.addEntry(letter, path, writeAccess == 0 /* Means allow all */, enabled);
      }
    }

    // The add button is only ever disabled here, never re-enabled, so after a reload with fewer
    // drives it stays as it was left.
    if (model.getRowCount() == MAX_DRIVES)
      addButton.setEnabled(false);

    // Columns 0, 2 and 3 are sized to fit the wider of their header and the listed labels, plus 5
    // pixels each side; column 1 is left to take the rest.
    setColumnWidth(driveTable, 0, new String[] {}, 5);
    setColumnWidth(driveTable, 2, new String[] { readOnlyLabel, allowAllLabel }, 5);
    setColumnWidth(driveTable, 3, new String[] { enabledLabel, disabledLabel }, 5);
  }

  // Nothing to validate
  public String getTitle() {
    return null;
  }

  public String getHelpText() {
    return "J2ClientDriveMapping.html";
  }

  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting())
      return;

    // Modify works on one row only, so it is enabled just for a single selection, while delete
    // accepts any non-empty selection.
    switch (driveTable.getSelectedRows().length) {
    case 0:
      deleteButton.setEnabled(false);
      modifyButton.setEnabled(false);
      break;

    case 1:
      deleteButton.setEnabled(true);
      modifyButton.setEnabled(true);
      break;

    default:
      deleteButton.setEnabled(true);
      modifyButton.setEnabled(false);
    }
  }

  /**
   * Entries still in the model are written first, then every letter the model marks as released
   * has all four of its keys removed.
   */
  public void save() {
    for (int i = 0; i < model.getRowCount(); i++) {
      DriveEntry e = model.getEntry(i);
      char letter = e.getLetter();
      // Booleans are written as "yes"/"no".
      profile.setStringInSection("user", "WFClient", "DriveEnabled" + letter, e.isEnabled() ? "yes" : "no", true);
      profile.setStringInSection("user", "WFClient", "DrivePath" + letter, e.getPath(), true);

      // Read access is always written as 0.
      profile.setStringInSection("user", "WFClient", "DriveReadAccess" + letter, String.valueOf(0), true);
      // Writable entries are stored as 0 and read-only ones as 1, the same encoding apply reads
      // back.
      profile.setStringInSection("user", "WFClient", "DriveWriteAccess" + letter, String.valueOf(e.isWritable() ? 0 : 1), true);
    }

    for (int i = 0; i < MAX_DRIVES; i++) {
      if (model.releasedLetters[i]) {
        char letter = (char) ('A' + i);
        profile.setStringInSection("user", "WFClient", "DriveEnabled" + letter, null, true);
        profile.setStringInSection("user", "WFClient", "DrivePath" + letter, null, true);
        profile.setStringInSection("user", "WFClient", "DriveReadAccess" + letter, null, true);
        profile.setStringInSection("user", "WFClient", "DriveWriteAccess" + letter, null, true);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();

    if ("Add".equals(cmd))
      addDrive();
    else if ("Modify".equals(cmd))
      modifyEntry(driveTable.getSelectedRow());
    else if ("Delete".equals(cmd))
      deleteDrives();
  }

  private void addDrive() {
    DriveDialog dlg = new DriveDialog(this, bundle.getString("SP_CDM_NEW_MAPPING"), model.inUseLetters);
    dlg.show();
    switch (dlg.getResult()) {
    case DriveDialog.OK_RESULT:
      model.addEntry(dlg.getDrive(), dlg.getPath(), dlg.isAllowAll(), dlg.isDriveEnabled());
      if (model.getRowCount() == MAX_DRIVES)
        addButton.setEnabled(false);
      break;
    default:
      break;
    }
  }

  private void modifyEntry(int row) {
    if (row != -1) {
      DriveEntry e = model.getEntry(row);
      // The entry's own letter is freed while the dialog is open so it can be kept or offered
      // again, then marked in use afterwards whatever the result.
      model.inUseLetters[DriveEntry.indexOf(e)] = false;

      DriveDialog dlg = new DriveDialog(this, bundle.getString("SP_CDM_CHANGE_MAPPING"), model.inUseLetters, e.getLetter(), e.getPath(), e
          .isWritable(), e.isEnabled());

      dlg.show();

      model.inUseLetters[DriveEntry.indexOf(e)] = true;

      switch (dlg.getResult()) {
      case DriveDialog.OK_RESULT:
        model.updateEntry(row, dlg.getDrive(), dlg.getPath(), dlg.isAllowAll(), dlg.isDriveEnabled());
        break;
      default:
        break;
      }
    }
  }

  private void deleteDrives() {
    int[] selectedRows = driveTable.getSelectedRows();
    int i = selectedRows.length;

    if (i > 0) {
      // Rows are removed from the highest selected index down, so each removal leaves the indices
      // still to be removed unchanged.
      while (--i >= 0)
        model.removeEntry(selectedRows[i]);

      // After any deletion at least one letter is free, so adding is allowed again.
      addButton.setEnabled(true);
      if (model.getRowCount() == 0)
        deleteButton.setEnabled(false);
    }
  }

  /**
   * The width is the widest of the header and the given strings measured as plain labels, plus the
   * margin on both sides; e.g. a 60-pixel widest label with margin 5 gives 70.
   */
  public void setColumnWidth(JTable table, int column, String[] columnNames, int margin) {
    TableModel m = table.getModel();
    DefaultTableColumnModel tcm = (DefaultTableColumnModel) table.getColumnModel();
    TableColumn tc = tcm.getColumn(column);
    int maxWidth = 0;
    TableCellRenderer headerRenderer = tc.getHeaderRenderer();

    if (headerRenderer == null)
      headerRenderer = table.getTableHeader().getDefaultRenderer();

    Component c = headerRenderer.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, 0, 0);
    maxWidth = c.getPreferredSize().width;

    for (int i = 0; i < columnNames.length; i++) {
      JLabel label = new JLabel(columnNames[i]);
      maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
    }
    tc.setPreferredWidth(maxWidth + 2 * margin);
    tc.setMaxWidth(10000);
  }

  static ResourceBundle getStrings() {
    return bundle;
  }

  static JTable getTable(DriveMappingPanel instance) {
    return instance.driveTable;
  }

  static void editRow(DriveMappingPanel instance, int row) {
    instance.modifyEntry(row);
  }

  static String getWritableText(DriveMappingPanel instance) {
    return instance.allowAllLabel;
  }

  static String getReadOnlyText(DriveMappingPanel instance) {
    return instance.readOnlyLabel;
  }

  static String getEnabledText(DriveMappingPanel instance) {
    return instance.enabledLabel;
  }

  static String getDisabledText(DriveMappingPanel instance) {
    return instance.disabledLabel;
  }
}
