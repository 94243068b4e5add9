package com.pelvaro.client.gui.j2settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import com.pelvaro.client.icaprofile.IcaProfile;

/**
 * Base for settings tabs that show a table with Add/Delete/Modify buttons on
 * the bottom.
 */
abstract class SettingsTablePanel extends SettingsPanel implements ActionListener, ListSelectionListener {
    /** The table used to display values */
    protected JTable table;

    /** The scroll pane manager. */
    protected JScrollPane scrollPane;

    /** My table model */
    protected AbstractTableModel tableModel;

    /** The "Add" button */
    protected JButton addButton;

    /** The "Delete" button */
    protected JButton deleteButton;

    /** The "Modify" button */
    protected JButton modifyButton;

    /** String used for "Enabled" */
    protected String enabledText;

    /** String used for "Disabled" */
    protected String disabledText;

    /**
     * The components and strings stay null until buildUi runs.
     */
    public SettingsTablePanel(IcaProfile profile, String profileName) {
        super(profile, profileName);
    }

    /**
     * Builds the user interface components.
     */
    protected void buildUi() {
        // Load generic strings from the resource bundle.
        this.enabledText = messages.getString("ENABLED");
        this.disabledText = messages.getString("DISABLED");

        setLayout(new BorderLayout());

        this.tableModel = this.createTableModel();
        this.table = new AutoResizeTable(this, this.tableModel);

        // Keep the preferred viewport small; the scroll pane shows the rest
        // of the table.
        this.table.setPreferredScrollableViewportSize(new Dimension(10, 10));
        this.table.setShowHorizontalLines(true);
        this.table.setShowVerticalLines(false);
        // No horizontal gap between cells and a 1-pixel vertical gap, which leaves room for the
        // horizontal grid lines.
        this.table.setIntercellSpacing(new Dimension(0, 1));
        this.table.getSelectionModel().addListSelectionListener(this);
        // A double-click on a row is turned into a "Modify" action through actionPerformed.
        this.table.addMouseListener(new ModifyOnDoubleClickListener(this));

        this.scrollPane = new JScrollPane(this.table);

        // Gives the empty area below the last row the table's background.
        this.scrollPane.getViewport().setBackground(this.table.getBackground());

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        // Each action command must equal a string tested in actionPerformed; a mismatch makes the
        // button do nothing.
        this.addButton = new JButton(MessageDialogs.getFormattedString(messages, "SP_PRINTING_ADD_NEW"));
        MessageDialogs.setButtonMnemonic(this.addButton, "SP_PRINTING_ADD_NEW.m");
        this.addButton.setActionCommand("Add");
        this.addButton.addActionListener(this);

        this.deleteButton = new JButton(MessageDialogs.getFormattedString(messages, "SP_PRINTING_DELETE"));
        MessageDialogs.setButtonMnemonic(this.deleteButton, "SP_PRINTING_DELETE.m");
        this.deleteButton.setActionCommand("Delete");
        this.deleteButton.addActionListener(this);
        // Delete and Modify start disabled since nothing is selected yet; subclasses enable them
        // in valueChanged.
        this.deleteButton.setEnabled(false);

        this.modifyButton = new JButton(MessageDialogs.getFormattedString(messages, "SP_PRINTING_MODIFY"));
        MessageDialogs.setButtonMnemonic(this.modifyButton, "SP_PRINTING_MODIFY.m");
        this.modifyButton.setActionCommand("Modify");
        this.modifyButton.addActionListener(this);
        this.modifyButton.setEnabled(false);

        buttonPanel.add(this.addButton);
        buttonPanel.add(this.deleteButton);
        buttonPanel.add(this.modifyButton);

        add(this.scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Modify passes the selected row, which is -1 when nothing is selected, so onModify must
     * accept -1; unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("Add".equals(command))
            onAdd();
        else if ("Modify".equals(command))
            onModify(this.table.getSelectedRow());
        else if ("Delete".equals(command))
            onDelete();
    }

    /**
     * Creates the model used by the table, and fills it with content.
     */
    protected abstract AbstractTableModel createTableModel();

    /**
     * Configures the columns of the table. For example, adjusts the width of a
     * column after the content is known.
     */
    protected abstract void configureColumns(JTable table);

    /**
     * Updates the buttons in response to user selections
     */
    public abstract void valueChanged(ListSelectionEvent e);

    /**
     * Called when the user clicks the Add button.
     */
    protected abstract void onAdd();

    /**
     * Called when the user clicks the Modify button.
     */
    protected abstract void onModify(int row);

    /**
     * Called when the user clicks the Delete button.
     */
    protected abstract void onDelete();

    /**
     * Called as the cell renderer prepares the cell component. Use this method
     * to customize the rendered component. For example, align the component
     * if it's a label.
     */
    protected void customizeCell(Component cellComponent, TableCellRenderer tcr, int row, int column) {
    }
}
