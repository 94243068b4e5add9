/*
 * Provides a dialog base whose content is a page list, with helpers for the selected page name,
 * warning messages and keyboard switching between pages. Subclasses call buildPanel to create the
 * list, then add their pages to the container it returns.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Ui.settings.widgets.BaseDialog;
import com.pelvaro.client.Ui.settings.widgets.PageList;
import com.pelvaro.client.Ui.settings.widgets.PageListPanel;
import com.pelvaro.client.Ui.settings.widgets.WidgetListener;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

/**
 *	Dialog that shows its settings as a list of selectable pages.
 */
public abstract class SettingsPage extends BaseDialog {


	/**
	 * Null until buildPanel runs, and each method here that uses it checks for null first.
	 */
	protected PageList listPanel = null;

	public SettingsPage(Component parent) {
		this(parent, true);
	}

	public SettingsPage(Component parent, boolean modal) {
		super(parent, modal);
	}

	protected Container createContent() {
		return buildPanel((WidgetListener)null);
	}

	protected Container buildPanel(WidgetListener listener) {

		// Each call creates a new list and stores it in listPanel. The dialog is then registered
		// as its key listener, so page switching also works while the list has focus.
		listPanel = new PageListPanel(10);
		if (listener != null) {
			listPanel.setListener(listener);
		}
		add(BorderLayout.CENTER, listPanel);

		layoutContent();

		listPanel.addKeyListener(this);
		return listPanel;
	}

	protected String getCurrentPageName() {
		String pageName = null;
		if (listPanel != null) {
			pageName = listPanel.getSelectedName();
		}
		return pageName;
	}

	protected void showWarning(String message) {
		showMessage(bundle.getString("CONFIG_ICA_CLIENT"), message);
	}

	protected void showMessage(String title, String message) {
		Dialogs.showMessage(this, title, message);
	}

	protected void focusPrevious() {
		if (listPanel != null) {
			listPanel.selectPrevious();
			// After the switch, focus moves to the first focusable control inside the newly
			// selected page.
			requestFocusIn(listPanel.getSelectedPanel());
		}
	}

	protected void focusNext() {
		if (listPanel != null) {
			listPanel.selectNext();
			requestFocusIn(listPanel.getSelectedPanel());
		}
	}

	/**
	 *	Ctrl+Tab, Ctrl+Shift+Tab, Ctrl+PageUp and Ctrl+PageDown switch between pages.
	 */
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		int mods = e.getModifiers();
		// Only Ctrl combinations are handled and consumed here. Tab, Page Up and Page Down without
		// Ctrl are not passed to super.keyPressed, while every other key is.
		switch (keyCode) {
		case KeyEvent.VK_TAB:
			if ((mods & KeyEvent.CTRL_MASK) != 0) {
				if ((mods & KeyEvent.SHIFT_MASK) != 0) {
					focusPrevious();
				} else {
					focusNext();
				}
				e.consume();
			}
			break;
		case KeyEvent.VK_PAGE_DOWN:
			if ((mods & KeyEvent.CTRL_MASK) != 0) {
				focusNext();
				e.consume();
			}
			break;
		case KeyEvent.VK_PAGE_UP:
			if ((mods & KeyEvent.CTRL_MASK) != 0) {
				focusPrevious();
				e.consume();
			}
			break;
		default:
			super.keyPressed(e);
			break;
		}
	}

	/**
	 * Depth-first search: a focusable component takes focus itself; otherwise each child is tried
	 * in order. The first success stops the search, and false means nothing in the tree could take
	 * focus.
	 */
	private boolean requestFocusIn(Component component) {
		if (component.isFocusTraversable()) {
			component.requestFocus();
			return true;
		}

		if (component instanceof Container) {
			Container container = (Container)component;
			Component[] children = container.getComponents();
			int count = children.length;
			for (int i = 0; i < count; i++) {
				if (requestFocusIn(children[i])) {
					return true;
				}
			}
		}
		return false;
	}
}
