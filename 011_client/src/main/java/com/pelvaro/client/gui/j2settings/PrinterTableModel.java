/*
 * Table model for the printer list: a Vector of PrinterSettings kept in name order, with columns
 * for label, location, driver and status. It tracks the index of the single default row in
 * selectedRow, -1 when none, unmarking the previous default when a new one is added or updated in,
 * and shifting the index as rows are inserted or removed.
 */
package com.pelvaro.client.gui.j2settings;

import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;

class PrinterTableModel extends AbstractTableModel
{
	private Vector rows = new Vector();
	private int selectedRow = -1;

	private String []columnNames;

	public PrinterTableModel(DriverListModel owner)
	{
		this.owner = owner;

		String nameName = MessageDialogs.getFormattedString(SettingsPanel.messages, "SP_PRINTING_NAME");
		String driverName = SettingsPanel.messages.getString("SP_PRINTING_DRIVER");

		if (ClientConfig.isCompactLabels())
		{
			// In compact mode the name and driver headers are formatted with an empty argument,
			// filling their placeholder with empty text.
			nameName = MessageFormat.format(nameName, new Object[]{""});
			driverName = MessageFormat.format(driverName, new Object[]{""});
		}

		columnNames = new String[]{
			nameName,
			SettingsPanel.messages.getString("SP_PRINTING_LOCATION"),
			driverName,
			SettingsPanel.messages.getString("STATUS"),
		};
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}


	public int getRowCount()
	{
		return rows.size();
	}


	public String getColumnName(int column)
	{
		return columnNames[column];
	}


	public PrinterSettings getRow(int row)
	{
		return (PrinterSettings)rows.elementAt(row);
	}


	public Object getValueAt(int row, int column)
	{
		if (rows.size() == 0)
			return null;

		PrinterSettings settings = (PrinterSettings)rows.elementAt(row);

		switch (column)
		{
			case 0 :
				return settings.getLabel();

			case 1 :
				return settings.getLocation();

			case 2 :
				String driver = settings.getDriver();

				// For Java printers the driver text is prefixed with the mode; e.g. PCL4 mode and
				// driver X shows PCL4/X, an empty driver shows PCL4, and MODE_NONE leaves the
				// driver unchanged.
				if (settings.getType() == PrinterSettings.TYPE_JAVA)
				{
					String pclMode = null;

					switch (settings.getPclMode())
					{
						case PrinterSettings.MODE_PS :
							pclMode = "PostScript";
							break;

						case PrinterSettings.MODE_PCL4 :
							pclMode = "PCL4";
							break;
					}

					if (pclMode != null)
					{
						if (ClientStrings.isEmpty(driver))
							driver = pclMode;

						else
							driver = new StringBuffer().append(pclMode).append("/").append(driver).toString();
					}
				}

				return driver;

			case 3 :
				// Unavailability of a Java printer overrides the enabled state in the status text.
				if (settings.getType() == PrinterSettings.TYPE_JAVA && !settings.isAvailable())
					return SettingsPanel.messages.getString("UNAVAILABLE");

				return (settings.isEnabled()) ? owner.enabledText : owner.disabledText;
		}

		throw new IllegalArgumentException("bogus column");
	}


	public void addRow(PrinterSettings settings)
	{
		int row = 0;

		// Stops at the first larger name, so equal names insert after existing ones; compareTo is
		// case-sensitive, so B sorts before a.
		for (int i = 0; i < rows.size(); ++i)
		{
			PrinterSettings settings2 = (PrinterSettings)rows.elementAt(i);

			if (settings2.getName().compareTo(settings.getName()) > 0)
				break;

			row = i + 1;
		}

		// A new default unmarks the old one before the insert, while its index is still right;
		// e.g. with the default at row 2, a non-default row inserted at 1 moves the default index
		// to 3.
		if (settings.isDefault())
		{
			if (selectedRow != -1)
			{
				((PrinterSettings)rows.elementAt(selectedRow)).setDefault(false);
				fireTableRowsUpdated(selectedRow, selectedRow);
			}

			selectedRow = row;
		}
		else if (selectedRow != -1 && row <= selectedRow)
			++selectedRow;

		rows.insertElementAt(settings, row);
		fireTableRowsInserted(row, row);
	}


	public void removeRow(int row)
	{
		PrinterSettings settings = (PrinterSettings)rows.elementAt(row);

		if (selectedRow != -1)
		{
			if (row == selectedRow)
				selectedRow = -1;

			else if (row < selectedRow)
				--selectedRow;
		}

		rows.removeElementAt(row);

		fireTableRowsDeleted(row, row);
	}


	public void clearRows()
	{
		rows.removeAllElements();
		selectedRow = -1;

		fireTableDataChanged();
	}


	public void updateRow(int row, PrinterSettings settings)
	{
		// Re-marking the row that is already default needs no change; unmarking it leaves no
		// default.
		if (settings.isDefault() && selectedRow != row)
		{
			if (selectedRow != -1)
			{
				((PrinterSettings)rows.elementAt(selectedRow)).setDefault(false);
				fireTableRowsUpdated(selectedRow, selectedRow);
			}

			selectedRow = row;
		}
		else if (!settings.isDefault() && selectedRow == row)
			selectedRow = -1;

		// Replaces the object, so the new PrinterSettings supplies the label shown from now on.
		rows.setElementAt(settings, row);
		fireTableRowsUpdated(row, row);
	}


	private final DriverListModel owner;
}
