package com.pelvaro.client.Ui.settings.widgets;

import java.util.EventListener;

/**
 * Receive notifications when a subordinate tab has been changed using the UI.
 */
public interface TabListener extends EventListener {
	/**
	 * Called when the TabbedPanel is about to go from one tab to another.  One
	 * tab may be selected at a time.
	 * 
	 * @param evt An event that can be consumed before activating a new tab.
	 */
	void tabChanging(TabEvent evt);
	
	/**
	 * Called when the TabbedPanel has gone from one tab to another.  At any
	 * given time, exactly one tab may be selected.
	 * 
	 * @param evt An event describing the previous and the new tab.
	 */
	void tabChanged(TabEvent evt);
}
