/*
 * A JTable that lets its owning SettingsTablePanel style each rendered cell and set column widths
 * after each layout pass.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class AutoResizeTable extends JTable {
	private final SettingsTablePanel owner;

	AutoResizeTable(SettingsTablePanel owner, TableModel model) {
		super(model);
		this.owner = owner;
	}

	public Component prepareRenderer(
		TableCellRenderer renderer,
		int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		owner.customizeCell(c, renderer, row, column);
		return c;
	}

	public void doLayout() {
		super.doLayout();

		// While the user drags a column edge, skip the owner's sizing so the manual resize is not
		// overridden.
		if(tableHeader.getResizingColumn() != null) {
			return;
		}

		owner.configureColumns(this);
		setAutoResizeMode(AUTO_RESIZE_OFF);
	}

}
