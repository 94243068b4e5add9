/*
 * Table model for drive mappings, held in a Vector kept ordered by each mapping's sort key, with
 * four columns: drive, path, access and status. Alongside the rows it keeps a 26-slot flag array
 * indexed by drive, set true while some row uses that drive and cleared on remove, update or
 * clear. Each mutator changes the Vector and the flags first and then fires the matching table
 * event so attached views repaint.
 */
package com.pelvaro.client.gui.j2settings;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class DriveMappingTableModel extends AbstractTableModel
{
	Vector rows;  // of the table, Vector<DriveMapping>
	public boolean[] driveAvailable; // Indicates which drive letters are already mapped.

	String[] columnNames;

	private final DriveMappingTab owner;

	DriveMappingTableModel(DriveMappingTab owner)
	{
		this.owner = owner;

		rows = new Vector();
		// Sized 26, so every index from getDriveIndex must fall in 0..25 or the writes in addRow,
		// removeRow and updateRow throw.
		driveAvailable = new boolean[26];

		columnNames = new String[]{
			SettingsPanel.messages.getString("SP_CDM_DRIVE"),
			SettingsPanel.messages.getString("SP_CDM_PATH"),
			SettingsPanel.messages.getString("SP_CDM_ACCESS"),
			SettingsPanel.messages.getString("SP_CDM_STATUS"),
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


	public DriveMapping getRow(int row)
	{
		return (DriveMapping)rows.elementAt(row);
	}


	public Object getValueAt(int row, int column)
	{
		// An empty model returns null rather than indexing into an empty Vector.
		if (rows.size() == 0)
			return null;

		DriveMapping mapping = (DriveMapping)rows.elementAt(row);

		switch (column)
		{
			case 0 :
				return DriveMapping.getDrive(mapping);

			case 1 :
				return DriveMapping.getPath(mapping);

			case 2 :
				return (DriveMapping.isAllowAll(mapping)) ? DriveMappingTab.getAllowAllLabel() : DriveMappingTab.getReadOnlyLabel();

			case 3 :
				return (DriveMapping.isEnabled(mapping)) ? owner.enabledText : owner.disabledText;
		}

		return null;
	}


	public void addRow(char drive, String path, boolean allowAll, boolean enabled)
	{
		// Find the correctly ordered insertion point.
		int n = rows.size();

		DriveMapping mapping = new DriveMapping(drive, path, allowAll, enabled);

		driveAvailable[DriveMapping.getDriveIndex(mapping)] = true; // Update drive availability list.

		int j;
		// Linear scan past every row whose key is less than or equal to the new one, so equal keys
		// insert after existing ones; e.g. keys 1, 3, 3, 5 with new key 3 gives j = 3.
		for (j = 0; j < n && ((DriveMapping)rows.elementAt(j)).getSortKey() <= mapping.getSortKey(); j++);

		// Add the row.
		rows.insertElementAt(mapping, j);
		fireTableRowsInserted(j, j);
	}


	public void removeRow(int row)
	{
		DriveMapping mapping = (DriveMapping)rows.elementAt(row);

		driveAvailable[DriveMapping.getDriveIndex(mapping)] = false; // Update drive availability list.

		rows.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}


	public void clearRows()
	{
		rows.removeAllElements();

		for (int i = 0; i < driveAvailable.length; i++)
			driveAvailable[i] = false;

		fireTableDataChanged();
	}


	public void updateRow(int row, char drive, String path, boolean allowAll, boolean enabled)
	{
		DriveMapping mapping = (DriveMapping)rows.elementAt(row);

		driveAvailable[DriveMapping.getDriveIndex(mapping)] = false; // Update drive availability list.
		mapping.update(drive, path, allowAll, enabled);
		driveAvailable[DriveMapping.getDriveIndex(mapping)] = true; // Update drive availability list.

		fireTableRowsUpdated(row, row);
	}
}
