/*
 * Table model for the drive mapping list: holds DriveEntry rows ordered by drive letter and shows
 * letter, path, access and status text for each. Two 26-slot flag arrays track which letters are
 * mapped and which were given up since the last clear; each add, remove, update and clear adjusts
 * both and fires the matching table event.
 */
package com.pelvaro.client.Ui.j2settings;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class DriveTableModel extends AbstractTableModel {
        Vector entries;
        /**
         * Both arrays are indexed by letter minus 'A' (for example 'D' gives 3), so letters must
         * be uppercase A to Z; anything else throws ArrayIndexOutOfBoundsException.
         */
        public boolean inUseLetters[];
        /**
         * True for a letter whose mapping was removed or replaced and not mapped again; adding
         * that letter clears the mark.
         */
        public boolean releasedLetters[];
        String columnNames[];
        private final DriveMappingPanel owner;

        DriveTableModel(DriveMappingPanel owner) {
           this.owner = owner;
           entries = new Vector();
           inUseLetters = new boolean[26];
           releasedLetters = new boolean[26];
           columnNames = new String[] {
              DriveMappingPanel.getStrings().getString("SP_CDM_DRIVE"),
              DriveMappingPanel.getStrings().getString("SP_CDM_PATH"),
              DriveMappingPanel.getStrings().getString("SP_CDM_ACCESS"),
              DriveMappingPanel.getStrings().getString("SP_CDM_STATUS"),
           };
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return entries.size();
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

        public DriveEntry getEntry(int row) {
                return (DriveEntry)entries.elementAt(row);
        }

        public Object getValueAt(int row, int column) {
                // With no rows every cell reads as null.
                if (entries.size() == 0)
                        return null;
                DriveEntry entry = (DriveEntry)entries.elementAt(row);
                switch (column) {
                case 0:
                        return DriveEntry.labelOf(entry);
                case 1:
                        return DriveEntry.pathOf(entry);
                case 2:
                        return DriveEntry.isWritableOf(entry) ? DriveMappingPanel.getWritableText(owner) : DriveMappingPanel.getReadOnlyText(owner);
                case 3:
                        return DriveEntry.isEnabledOf(entry) ? DriveMappingPanel.getEnabledText(owner) : DriveMappingPanel.getDisabledText(owner);
                default:
                        return null;
                }
        }

        public void addEntry(char letterName, String path, boolean writable, boolean enabled)
        {
                int length = entries.size();
                DriveEntry entry = new DriveEntry(owner, letterName, path, writable, enabled);
                // A letter already in use is accepted: the flags are set again and a second row
                // with that letter is inserted.
                inUseLetters[DriveEntry.indexOf(entry)] = true;
                releasedLetters[DriveEntry.indexOf(entry)] = false;
                // Keep the rows sorted by drive letter
                int position = 0;
                // Stops at the first row with a greater letter, so equal letters stay ahead;
                // inserting 'C' into A, C, F lands at index 2.
                while(position < length)
                {
                   DriveEntry driveEntry = (DriveEntry)entries.elementAt(position);
                   if(driveEntry.getLetter() > entry.getLetter())
                      break;
                   ++position;
                }

                entries.insertElementAt(entry, position);
                fireTableRowsInserted(position, position);
        }

        public void removeEntry(int row) {
                DriveEntry entry = (DriveEntry)entries.elementAt(row);
                // Flags are per letter, not per row, so the letter reads as free even if another
                // row carries it.
                releasedLetters[DriveEntry.indexOf(entry)] = true;
                inUseLetters[DriveEntry.indexOf(entry)] = false;
                entries.removeElementAt(row);
                fireTableRowsDeleted(row, row);
        }

        public void clearEntries() {
                entries.removeAllElements();
                // Resets both arrays, so letters removed earlier are no longer reported as
                // released.
                for (int i = 0; i < 26; i++)
                {
                        inUseLetters[i] = false;
                        releasedLetters[i] = false;
   }
                fireTableDataChanged();
        }

        /**
         * The in-use mark moves from the old letter to the new one and the old letter is marked
         * released, so save removes its keys; the row is not moved to keep the letter order.
         */
        public void updateEntry(int row, char letterName, String path, boolean writable, boolean enabled) {
                DriveEntry entry = (DriveEntry)entries.elementAt(row);
                // The old letter's flags are cleared before update because the index is recomputed
                // from the new letter; if the letter is unchanged, the last two assignments set it
                // back to in use.
                inUseLetters[DriveEntry.indexOf(entry)] = false;
                releasedLetters[DriveEntry.indexOf(entry)] = true;
                entry.update(letterName, path, writable, enabled);
                inUseLetters[DriveEntry.indexOf(entry)] = true;
                releasedLetters[DriveEntry.indexOf(entry)] = false;
                fireTableRowsUpdated(row, row);
        }
}
