package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.ClientFlags;

/**
 * A class that creates the widget matching the client's flags.
 */
public class WidgetFactory {
	private WidgetFactory() {
	}
	
	
	/**
	 * Create a modern (combo-button) or classic (app tabs) user interface.
	 * 
	 * @return One of {@link ClassicTabWidget} or {@link ComboButton}
	 */
	public static FocusableComponent create() {
		// The choice depends on the flag only and is made at each call.
		if (ClientFlags.useModernWidgets()) {
			return new ComboButton();
		} else {
			return new ClassicTabWidget();
		}
	}
}
