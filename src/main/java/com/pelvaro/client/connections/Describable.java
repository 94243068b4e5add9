/*
 * Declares only shared constants for describable configuration items: property key names, the "On"
 * value and the names of help pages.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.ConfigurableItem;



public interface Describable extends ConfigurableItem
{
	/**
	 * Interface fields are implicitly public, static and final, so implementing classes can use
	 * these key names unqualified.
	 */
	String PN_NAME_KEY = "PNName";
	String DESCRIPTION_KEY = "Description";

	String NO_DESKTOP_INT_KEY = "NoDesktopInt";

	String TWI_MODE_KEY = "TWIMode";
	String PN_CACHE_REFRESH_KEY = "PNCacheRefresh";
	String TOOL_BAR_VISIBLE_KEY = "ToolBarVisible";

	String ON_VALUE = "On";

   	/**
   	 * These are plain file names of help pages; turning them into a location is left to the code
   	 * that uses them.
   	 */
   	String INDEX_HTML = "index.html";
	String USING_HTML = "using.html";
	String NEW_SCREEN1_HTML = "new_screen1.html";
	String NEW_SCREEN2_HTML = "new_screen2.html";
	String NEW_SCREEN3_HTML = "new_screen3.html";
	String NEW_SCREEN4_HTML = "new_screen4.html";
	String NEW_SCREEN5_HTML = "new_screen5.html";
	String NEW_SCREEN6_HTML = "new_screen6.html";
	String PROP_SCREEN1_HTML = "prop_screen1.html";
	String PROP_SCREEN2_HTML = "prop_screen2.html";
	String PROP_SCREEN3_HTML = "prop_screen3.html";
	String SETTINGS_SCREEN1_HTML = "settings_screen1.html";
	String SETTINGS_SCREEN2_HTML = "settings_screen2.html";
	String SETTINGS_SCREEN3_HTML = "settings_screen3.html";
	String SETTINGS_SCREEN4_HTML = "settings_screen4.html";
	String SETTINGS_SCREEN5_HTML = "settings_screen5.html";
	String SETTINGS_SCREEN6_HTML = "settings_screen6.html";
	String SETTINGS_SCREEN7_HTML = "settings_screen7.html";
	String SETTINGS_SERVER_HTML = "settings_server.html";
	String SETTINGS_PRINTER_HTML = "settings_printer.html";

	String ICA_WIZARD_SCREEN1_HTML = "ica_wizard_screen1.html";
	String ICA_WIZARD_SCREEN2_HTML = "ica_wizard_screen2.html";
}
