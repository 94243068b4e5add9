/*
 * Menu bar with File, View, Tools and Help menus whose items do no work themselves. Each action or
 * checkbox change is forwarded, as the item's text, to every registered `StatusSink`. Access is
 * read from `PrivilegeState` on construction. When file access is denied, the File menu holds only
 * Close until `rebuildFromPopup` copies entries from a popup menu into it. `setViewMode` keeps the
 * four icon-style checkboxes mutually exclusive.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.pn.UI.NodeController;
import com.pelvaro.client.pn.UI.StatusSink;
import com.pelvaro.client.LocaleManager;

import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

public class MainMenuBar
	extends MenuBar
	implements ActionListener, ItemListener
{
	public MainMenuBar()
	{
		super();
		// `restricted` is static, so each new instance overwrites the value seen by all instances.
		restricted = PrivilegeState.isFileAccessDenied();
		// The listener list must exist before menu items can fire events into `actionPerformed`.
		listeners = new Vector();
		buildMenus();
	}
	
	private void buildMenus()
	{
		// The order of the `add` calls sets the left-to-right order of the menus.
		buildFileMenu();
		add(fileMenu);
		buildViewMenu();
		add(viewMenu);
		buildToolsMenu();
		add(toolsMenu);
		buildHelpMenu();
		add(helpMenu);
	}
	
	
	private void buildFileMenu()
	{
		fileMenu = new Menu(LocaleManager.pnStrings.getString("FILE"));
		
		// In restricted mode these item fields stay null and only Close is added.
		if (! restricted)
		{
			openItem = new MenuItem(LocaleManager.pnStrings.getString("OPEN"));
			openItem.addActionListener(this);
			copyItem = new MenuItem(LocaleManager.pnStrings.getString("COPY_TO_CUSTOM"));
			copyItem.addActionListener(this);
			duplicateItem = new MenuItem(LocaleManager.pnStrings.getString("DUPLICATE"));
			duplicateItem.addActionListener(this);
			deleteItem = new MenuItem(LocaleManager.pnStrings.getString("DELETE"));
			deleteItem.addActionListener(this);
			renameItem = new MenuItem(LocaleManager.pnStrings.getString("RENAME"));
			renameItem.addActionListener(this);
			propertiesItem = new MenuItem(LocaleManager.pnStrings.getString("PROPERTIES"));
			propertiesItem.addActionListener(this);

			fileMenu.add(openItem);
			fileMenu.addSeparator();
			fileMenu.add(copyItem);
			fileMenu.add(duplicateItem);
			fileMenu.add(deleteItem);
			fileMenu.add(renameItem);
			fileMenu.addSeparator();
			fileMenu.add(propertiesItem);
			fileMenu.addSeparator();
		}

		// Close is always created and is kept in a field, because `rebuildFromPopup` re-adds this
		// same item at the end.
		closeItem = new MenuItem(LocaleManager.pnStrings.getString("CLOSE"));
		closeItem.addActionListener(this);

		fileMenu.add(closeItem);
	}


	/*
	 * In restricted mode, rebuilds the File menu from the items of the
	 * provided PopupMenu, skipping the View submenu entries.
	 */
	public void rebuildFromPopup(PopupMenu src) {
		// Does nothing unless access is restricted.
		if (! restricted)
			return;

		// Clears everything, including Close, which is appended again below.
		fileMenu.removeAll();

		boolean needSeparator = false;
		String label;
		MenuItem clone;
		int max = src.getItemCount();
		for (int i=0; i < max; i++) {
			// Skip past View menu
			label = src.getItem(i).getLabel();
			// Skips the View entry and the next three entries, because `i += 3` is followed by the
			// loop's own increment. For example, popup items [Open, View, a, b, c, Refresh]
			// produce only Open and Refresh. The flag is reset so that a skipped group at the end
			// adds no separator.
			if (label.equals(LocaleManager.pnStrings.getString("VIEW"))) {
				i += 3;
				needSeparator = false;
				continue;
			}
			// Only the label is copied. The clone reports to this bar, so a click reaches the
			// listeners as that label.
			clone = new MenuItem(label);
			clone.addActionListener(this);
			fileMenu.add(clone);
			needSeparator = true;
		}
		if (needSeparator)
			fileMenu.addSeparator();
		fileMenu.add(closeItem);	
	}


	private void buildViewMenu()
	{
		viewMenu = new Menu(LocaleManager.pnStrings.getString("VIEW"));
		
		buildToolbarsMenu();
		viewMenu.add(toolbarsMenu);
		
		// The status bar item starts checked.
		statusBarItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("STATUS_BAR"), true);
		statusBarItem.addItemListener(this);
		viewMenu.add(statusBarItem);
		viewMenu.addSeparator();

		// These four items are mutually exclusive only through `setViewMode`; clicking one does
		// not clear the others here.
		largeIconsItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("LARGE_ICONS"));
		largeIconsItem.addItemListener(this);
		viewMenu.add(largeIconsItem);
		smallIconsItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("SMALL_ICONS"));
		smallIconsItem.addItemListener(this);
		viewMenu.add(smallIconsItem);
		listItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("LIST"));
		listItem.addItemListener(this);
		viewMenu.add(listItem);
		detailsItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("DETAILS"));
		detailsItem.addItemListener(this);
		viewMenu.add(detailsItem);
		viewMenu.addSeparator();

		refreshItem = new MenuItem(LocaleManager.pnStrings.getString("REFRESH"));
		refreshItem.addActionListener(this);
		viewMenu.add(refreshItem);
	}

	
	/**
	 * Checks the appropriate icon style in the View menu
	 * @param mode The icon style
	 */
	public void setViewMode(int mode)
	{
		// Clears all four items first, so a mode outside the four cases leaves none checked.
		largeIconsItem.setState(false);
		smallIconsItem.setState(false);
		listItem.setState(false);
		detailsItem.setState(false);
		switch (mode)
		{
			case NodeController.VIEW_LARGE_ICONS: largeIconsItem.setState(true); break;
			case NodeController.VIEW_SMALL_ICONS: smallIconsItem.setState(true); break;
			case NodeController.VIEW_LIST: listItem.setState(true); break;
			case NodeController.VIEW_DETAILS: detailsItem.setState(true); break;
		}
	}

	private void buildToolbarsMenu()
	{
		toolbarsMenu = new Menu(LocaleManager.pnStrings.getString("TOOLBARS"));
		// Standard buttons and text labels both start checked.
		standardButtonsItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("STANDARD_BUTTONS"), true);
		standardButtonsItem.addItemListener(this);
		toolbarsMenu.add(standardButtonsItem);
		toolbarsMenu.addSeparator();
		textLabelsItem = new CheckboxMenuItem(LocaleManager.pnStrings.getString("TEXT_LABELS"), true);
		textLabelsItem.addItemListener(this);
		toolbarsMenu.add(textLabelsItem);
	}


	private void buildToolsMenu()
	{
		toolsMenu = new Menu(LocaleManager.pnStrings.getString("TOOLS"));
		settingsItem = new MenuItem(LocaleManager.pnStrings.getString("SETTINGS"));
		settingsItem.addActionListener(this);
		toolsMenu.add(settingsItem);
	}
	
	
	private void buildHelpMenu()
	{
		helpMenu = new Menu(LocaleManager.pnStrings.getString("HELP"));
		contentsItem = new MenuItem(LocaleManager.pnStrings.getString("CONTENTS_AND_INDEX"));
		contentsItem.addActionListener(this);
		helpMenu.add(contentsItem);
		helpMenu.addSeparator();
		aboutItem = new MenuItem(LocaleManager.pnStrings.getString("ABOUT_PROGRAM_NEIGHBORHOOD"));
		aboutItem.addActionListener(this);
		helpMenu.add(aboutItem);
	}


	/**
	 * For a `MenuItem` with no command set, the action command is its label, so listeners receive
	 * the item text.
	 */
	public void actionPerformed(ActionEvent event)
	{
		for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
		{
			StatusSink sink = (StatusSink) e.nextElement();
			sink.showMessage(event.getActionCommand());
		}
	}

	
	/**
	 * Only checkbox items register this item listener, so the cast holds. The listener gets the
	 * label and whether the item is now selected.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
		{
			StatusSink sink = (StatusSink) e.nextElement();
			sink.showMessage(((CheckboxMenuItem)event.getSource()).getLabel(), event.getStateChange() == ItemEvent.SELECTED);
		}
	}

	/**
	 * Adds the specified StatusSink to the listeners of this menu bar.
	 */
	public void addListener(StatusSink listener)
	{
		// There is no duplicate check, so a sink added twice receives each message twice.
		// `removeListener` removes only the first occurrence.
		listeners.addElement(listener);
	}


	/**
	 * Removes the specified StatusSink from the listeners of this menu bar.
	 */
	public void removeListener(StatusSink listener)
	{
		listeners.removeElement(listener);
	}


	/**
	 * Ends the JVM when the demo frame is closed.
	 */
	private static final class WindowCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			System.exit(0);
		}
	}


	/**
	 * Demo the main menu bar in a Frame
	 */
	public static void showDemo(String[] argv)
	{
		// `argv` is not used, and the close listener is attached after the frame is shown.
		Frame f = new Frame();
		f.setMenuBar(new MainMenuBar());
		f.pack();
		f.show();
		f.addWindowListener(new WindowCloseListener());
	}


	private static boolean restricted;

	private Vector listeners;

	Menu fileMenu;
    Menu viewMenu;
    Menu toolsMenu;
    Menu helpMenu;
    
    CheckboxMenuItem viewToggle;
	MenuItem openItem;
	MenuItem unusedItem;
	MenuItem copyItem;
	MenuItem duplicateItem;
	MenuItem deleteItem;
	MenuItem renameItem;
	MenuItem propertiesItem;
	MenuItem closeItem;

	Menu toolbarsMenu;
	CheckboxMenuItem standardButtonsItem;
	CheckboxMenuItem textLabelsItem;
	CheckboxMenuItem statusBarItem;
	CheckboxMenuItem largeIconsItem;
	CheckboxMenuItem smallIconsItem;
	CheckboxMenuItem listItem;
	CheckboxMenuItem detailsItem;
	MenuItem refreshItem;

	MenuItem settingsItem;
	
	MenuItem contentsItem;
	MenuItem aboutItem;
}
