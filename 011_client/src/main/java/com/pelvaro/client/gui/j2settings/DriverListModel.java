/*
 * Settings panel listing the user's local client printers in a PrinterTableModel, loaded from and
 * saved to PreferencesStore under the LocalClientPrinters list plus one section per printer name.
 * At class load it looks up two JavaxPrint methods by reflection, used while loading to test
 * whether a Java printer exists and supports PostScript. The inherited add, modify and delete
 * buttons open PrinterSettingsDialog and change the table model, and selection changes enable or
 * disable them; the panel itself serves as the dialog's PrinterNameValidator.
 */
package com.pelvaro.client.gui.j2settings;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.util.ClassLookup;

public class DriverListModel extends SettingsTablePanel implements PrinterNameValidator
{
	/**
	 * Both are static and null when the lookup fails; loadValues checks both before invoking
	 * either.
	 */
	private static Method printerExistsMethod;
	private static Method postScriptSupportMethod;


	static {
		final String []params = {"java.lang.String"};
		printerExistsMethod = ClassLookup.findMethod("com.pelvaro.client.module.vd.printer.JavaxPrint", "doesPrinterExist", params);
		postScriptSupportMethod = ClassLookup.findMethod("com.pelvaro.client.module.vd.printer.JavaxPrint", "doesPrinterSupportPostScript", params);
	}


	private String []columnTitles;
	/**
	 * Created empty here, handed to each PrinterSettingsDialog and reachable by
	 * PrinterDriverLoader through getMappings, so all of them share this one Vector.
	 */
	private Vector mappings;


	public DriverListModel(IcaProfile userSettings, String message)
	{
		super(userSettings, message);

		this.mappings = new Vector();

		startPrinterLoader();
	}


	protected void buildUi()
	{
		// Runs the base setup first; columnTitles, filled next, is read by configureColumns to
		// size the Status column.
		super.buildUi();

		// Collect the texts the status column may show.

		columnTitles = new String[]{
			SettingsPanel.messages.getString("STATUS"),
			enabledText,
			disabledText,
			SettingsPanel.messages.getString("UNAVAILABLE"),
		};

		// Column 0 carries the JLabel from PrinterSettings.getLabel, so it gets its own renderer
		// instead of the default one.
		table.getColumnModel().getColumn(0).setCellRenderer(new StatusCellRenderer());

		// Set the title.

		scrollPane.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createEmptyBorder(10, 3, 0, 2),
			SettingsPanel.messages.getString("SP_PRINTING_PRINTERS")));
	}


	protected void loadValues()
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		tableModel.clearRows();

		String []printNames = PreferencesStore.getValues("user", "LocalClientPrinters");

		if (printNames != null)
		{
			Boolean printerExists = null;
			Boolean postScriptSupport = null;

			for (int i = 0; i < printNames.length; ++i)
			{
				String name = printNames[i];

				String location = PreferencesStore.getString("user", name, "Port", null);
				String driver = PreferencesStore.getString("user", name, "Driver", null);
				String comment = PreferencesStore.getString("user", name, "Comment", null);
				// A printer with no Enabled key counts as enabled.
				boolean enabled = PreferencesStore.getBoolean("user", name, "Enabled", true);

				// The Comment value WFCDefault, in any case, marks the default printer; the Port
				// value is parsed by PrinterSettings into a file, LPR or Java type.
				PrinterSettings settings = new PrinterSettings(name, location, driver, "WFCDefault".equalsIgnoreCase(comment), enabled);

				switch (settings.getType())
				{
					case PrinterSettings.TYPE_FILE :
						settings.getFilePath();
						break;

					case PrinterSettings.TYPE_LPR :
						new StringBuffer().append(settings.getLprServer()).append(":").append(settings.getLprQueue()).toString();
						break;

					case PrinterSettings.TYPE_JAVA :
						settings.getJavaPrinterName();

						String updDriver = PreferencesStore.getString("user", name, "UpdDriver", null);

						// Probes run only when both reflective lookups succeeded, passing the Java
						// printer name from getLocation; any exception from invoke is swallowed.
						if (printerExistsMethod != null && postScriptSupportMethod != null)
						{
							try {
								printerExists = (Boolean)printerExistsMethod.invoke(null, new Object[]{settings.getLocation()});
								postScriptSupport = (Boolean)postScriptSupportMethod.invoke(null, new Object[]{settings.getLocation()});
							} catch (Exception e) {
							}
						}

						// A stored UpdDriver decides the mode, as does a missing probe result: PS
						// and PCL4 match case-insensitively and anything else, including null,
						// gives MODE_NONE. e.g. no UpdDriver and a probe answer of true gives
						// MODE_PS.
						if (updDriver != null || postScriptSupport == null)
						{
							if ("PS".equalsIgnoreCase(updDriver))
								settings.setPclMode(PrinterSettings.MODE_PS);

							else if ("PCL4".equalsIgnoreCase(updDriver))
								settings.setPclMode(PrinterSettings.MODE_PCL4);

							else
								settings.setPclMode(PrinterSettings.MODE_NONE);
						}
						else
						{
							settings.setPclMode(postScriptSupport.booleanValue() ? PrinterSettings.MODE_PS : PrinterSettings.MODE_PCL4);
						}

						// A missing probe result counts as unavailable and without PostScript;
						// setAvailable also refreshes the label icon.
						settings.setAvailable((printerExists != null) ? printerExists.booleanValue() : false);
						settings.setPostScriptSupported((postScriptSupport != null) ? postScriptSupport.booleanValue() : false);
				}

				tableModel.addRow(settings);
			}
		}
	}


	private void startPrinterLoader()
	{
		new PrinterDriverLoader(this).start();
	}


	public void valueChanged(ListSelectionEvent e)
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		// Ignore intermediate events while the selection is still being dragged out.
		if (e.getValueIsAdjusting())
			return;

		int []rows = table.getSelectedRows();

		switch (rows.length)
		{
			case 0 :
				modifyButton.setEnabled(false);
				deleteButton.setEnabled(false);
				break;

			case 1 :
				PrinterSettings settings = tableModel.getRow(rows[0]);

				// An auto-detected Java printer can be modified only while available and deleted
				// only while unavailable; other types allow both.
				if (settings.getType() == PrinterSettings.TYPE_JAVA)
				{
					boolean canModify = settings.isAvailable();

					modifyButton.setEnabled(canModify);
					deleteButton.setEnabled(!canModify);
				}
				else
				{
					modifyButton.setEnabled(true);
					deleteButton.setEnabled(true);
				}

				break;

			default :
				// With several rows selected, modify is off and delete is allowed unless any
				// selected row is an available Java printer.
				modifyButton.setEnabled(false);

				boolean canDelete = true;

				for (int i = 0; i < rows.length; ++i)
				{
					settings = tableModel.getRow(rows[i]);

					if (settings.getType() == PrinterSettings.TYPE_JAVA && settings.isAvailable())
					{
						canDelete = false;
						break;
					}
				}

				deleteButton.setEnabled(canDelete);
				break;
		}
	}


	public void saveValues()
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		// Remove all previously defined mappings.

		String[] oldPrinterNames = PreferencesStore.getValues("user", "LocalClientPrinters");
		// Each previously stored printer loses its list entry and the keys below before the table
		// is written, so printers no longer in the table are dropped from the store.
		if (oldPrinterNames != null)
		{
			for (int i = 0; i < oldPrinterNames.length; i++)
			{
				String printerName = oldPrinterNames[i];

				// Remove associated preference keys.
				PreferencesStore.removeKey("user", "LocalClientPrinters", printerName, true);

				PreferencesStore.removeKey("user", printerName, "Driver", true);
				PreferencesStore.removeKey("user", printerName, "Port", true);
				PreferencesStore.removeKey("user", printerName, "Comment", true);
				PreferencesStore.removeKey("user", printerName, "Enabled", true);
				PreferencesStore.removeKey("user", printerName, "Fields", true);
				PreferencesStore.removeKey("user", printerName, "Options", true);
				PreferencesStore.removeKey("user", printerName, "Description", true);
			}
		}


		// Add the remaining mappings.

		for (int i = 0; i < tableModel.getRowCount(); ++i)
		{
			PrinterSettings settings = tableModel.getRow(i);

			String name = settings.getName();
			String driver = settings.getDriver();
			String prefix = null;
			String location = settings.getLocation();
			String updDriver = null;
			boolean enabled = settings.isEnabled();

			// The Port value is rebuilt as a type prefix plus the location, the form
			// PrinterSettings.parseLocation reads back; e.g. an LPR printer with server srv and
			// queue q is stored as lpr#srv:q.
			switch (settings.getType())
			{
				case PrinterSettings.TYPE_FILE :
					prefix = "file#";
					break;

				case PrinterSettings.TYPE_LPR :
					prefix = "lpr#";
					break;

				case PrinterSettings.TYPE_JAVA :
					prefix = "javaprinter#";

					// UpdDriver records the Java printer's mode so loadValues restores it instead
					// of re-detecting; None reads back as MODE_NONE.
					switch (settings.getPclMode())
					{
						case PrinterSettings.MODE_NONE :
							updDriver = "None";
							break;

						case PrinterSettings.MODE_PS :
							updDriver = "PS";
							break;

						case PrinterSettings.MODE_PCL4 :
							updDriver = "PCL4";
							break;
					}

					break;
			}

			String comment = (settings.isDefault()) ? "WFCDefault" : "";

			// Store the preference keys.

			PreferencesStore.putString("user", "LocalClientPrinters", name, "", true);

			PreferencesStore.putString("user", name, "Driver", driver, true);
			PreferencesStore.putString("user", name, "Port", new StringBuffer().append(prefix).append(location).toString(), true);
			PreferencesStore.putString("user", name, "Comment", comment, true);
			PreferencesStore.putString("user", name, "Enabled", enabled ? "yes" : "no", true);

			if (updDriver != null)
				PreferencesStore.putString("user", name, "UpdDriver", updDriver, true);
		}
	}


	//
	// PrinterNameValidator Interface
	//

	public boolean isNameAvailable(String name)
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		for (int i = 0; i < tableModel.getRowCount(); ++i)
		{
			PrinterSettings settings = tableModel.getRow(i);

			// Names compare case-insensitively, so Laser clashes with an existing laser; name must
			// not be null.
			if (name.equalsIgnoreCase(settings.getName()))
				return false;
		}

		return true;
	}


	//
	// SettingsTablePanel Interface
	//

	protected void onAdd()
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		PrinterSettingsDialog dialog = new PrinterSettingsDialog(
			this,
			SettingsPanel.messages.getString("SP_PRINTING_NEW_MAPPING"),
			mappings,
			this);
		dialog.setVisible(true);

		// Only result 0 adds a row; any other result adds nothing.
		switch (dialog.getResult())
		{
			case 0 :
				tableModel.addRow(dialog.readSettings());
				break;
		}
	}


	protected void onModify(int row)
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		if (row != -1)
		{
			PrinterSettings settings = tableModel.getRow(row);

			if (settings.getType() == PrinterSettings.TYPE_JAVA && !settings.isAvailable())
				return;

			PrinterSettingsDialog dialog = new PrinterSettingsDialog(
				this,
				SettingsPanel.messages.getString("SP_PRINTING_CHANGE_MAPPING"),
				mappings,
				this,
				settings);
			dialog.setVisible(true);

			switch (dialog.getResult())
			{
				case 0 :
					// updateRow replaces the row in place, so a renamed printer keeps its position
					// rather than moving into name order.
					tableModel.updateRow(row, dialog.readSettings());
					break;
			}
		}
	}


	protected void onDelete()
	{
		final PrinterTableModel tableModel = (PrinterTableModel)this.tableModel;

		int []rows = table.getSelectedRows();
		int i = rows.length;

		if (i > 0)
		{
			// Removing from the highest selected index down keeps the lower indexes valid, since
			// getSelectedRows returns them ascending; e.g. rows 1 and 3: remove 3, then 1.
			while (--i >= 0)
				tableModel.removeRow(rows[i]);

			addButton.setEnabled(true);

			if (tableModel.getRowCount() == 0)
				deleteButton.setEnabled(false);
		}
	}


	protected AbstractTableModel createTableModel()
	{
		return new PrinterTableModel(this);
	}


	protected void configureColumns(JTable table)
	{
		// Determine the minimum column width for the "Status" column.

		int minStatusColumnWidth = 0;

		// Status is sized to the widest text it can show, measured with a JLabel per entry
		// including its header.
		for (int i = 0; i < columnTitles.length; ++i)
			minStatusColumnWidth = Math.max(
				minStatusColumnWidth,
				new JLabel(columnTitles[i]).getPreferredSize().width);

		// Determine how to allocate space among the columns.

		int tableWidth = table.getWidth();
		DefaultTableColumnModel columnModel = (DefaultTableColumnModel)table.getColumnModel();

		// If the "Status" column won't require more than 1/4 the table width...

		if (minStatusColumnWidth < tableWidth / 4)
		{
			// Allocate the Status column it's minimum width and spread the remaining table width
			// among the other columns.

			columnModel.getColumn(3).setPreferredWidth(minStatusColumnWidth);

			// e.g. table 800 wide and status text 90: 90 < 200, so Status gets 90 and the other
			// three get 710 / 3 = 236 each, the integer remainder unused.
			tableWidth -= minStatusColumnWidth;

			for (int i = 0; i < 3; ++i)
				columnModel.getColumn(i).setPreferredWidth(tableWidth / 3);
		}

		// Else, spread the table width evenly among all 4 columns.

		else
		{
			// e.g. table 300 wide and status text 90: 90 is not below 75, so every column gets 75.
			for (int i = 0; i < 4; ++i)
				columnModel.getColumn(i).setPreferredWidth(tableWidth / 4);
		}
	}


	// PrinterDriverLoader Access

	static Vector getMappings(DriverListModel model)
	{
		// Returns the live Vector, not a copy, so changes by the caller are seen by later dialogs.
		return model.mappings;
	}
}
