package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.HotkeyPanel;

import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.LocaleManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

public class SettingsDialog extends WizardDialog implements ChangeListener
{
	static private String generalTitle;
	static private String hotkeysTitle;
	static private String eventLogTitle;
	static private String japaneseKeysTitle;
	/**
	 * Fixed once from the default locale when the dialog is built. It decides whether the Japanese
	 * keys page and its save step exist at all.
	 */
	private boolean isJapanese = java.util.Locale.getDefault().getLanguage().equals("ja");

	IcaProfileWriter	profile;
	GeneralPanel	generalPanel;
	HotkeyPanel		hotkeysPanel;
	EventLogPanel	eventLogPanel;
	HotkeyOptionsPanel	japaneseKeysPanel;

	public SettingsDialog(Component parent, IcaProfileWriter ip)
	{
		super(parent);
		setTitle(LocaleManager.pnStrings.getString("SP_TITLE"));

		// The titles are static and loaded once. If the first dialog ran in a non-Japanese locale,
		// japaneseKeysTitle stays null for every later one.
		if (generalTitle == null)
		{
			generalTitle	= resources.getString("SP_GENERAL");
			hotkeysTitle	= resources.getString("SP_HOTKEYS");
			eventLogTitle	= resources.getString("SP_EVENT_LOGGING");
			if (isJapanese) japaneseKeysTitle = resources.getString("SP_JAPANESE_KEYS");
		}

		profile = ip;
		LocaleManager.loadConfigStrings(getLocale());
		generalPanel = new GeneralPanel(profile);
		hotkeysPanel = new HotkeyPanel(profile);
		eventLogPanel = new EventLogPanel(profile);
		if(isJapanese) japaneseKeysPanel = new HotkeyOptionsPanel(profile);

		Container page = createPage(this);

		page.add(generalTitle, generalPanel);
		page.add(hotkeysTitle, hotkeysPanel);
		page.add(eventLogTitle, eventLogPanel);
		if(isJapanese) page.add(japaneseKeysTitle, japaneseKeysPanel);
		pack();
		setResizable(false);
		setVisible(true);
	}


	protected void onOk()
	{
		// Only the general panel is validated. Invalid input keeps the dialog open and saves
		// nothing.
		if (generalPanel.isInputValid())
		{
			generalPanel.saveGeneral();
			hotkeysPanel.save();
			eventLogPanel.saveSettings();
			if(isJapanese) japaneseKeysPanel.saveHotkeys();
			// The profile is saved only after every panel has written its values.
			profile.save();
			close();
		}
		else
		{
			showMessage(LocaleManager.pnStrings.getString("SP_BAD_SN"));
		}
	}


	public void changing(ValueChangeEvent event)
	{
		// Consuming the event stops the user leaving the General page while its input is invalid.
		if (event.getOldLabel().equals(generalTitle) && !generalPanel.isInputValid())
		{
			showMessage(LocaleManager.pnStrings.getString("SP_BAD_SN"));
			event.consume() ;
		}
	}


	public void changed(ValueChangeEvent event)
	{
	}


	protected void onHelp()
	{
		String pageTitle = getPageValue();
		if (pageTitle == null)
			return;

		Locale locale = getLocale();
		// The Japanese keys page has no help topic, so Help does nothing there.
		if (pageTitle.equals(generalTitle))
			HelpViewer.showHelp("pnh00066.htm", locale);
		else if (pageTitle.equals(hotkeysTitle))
			HelpViewer.showHelp("pnh00068.htm", locale);
		else if (pageTitle.equals(eventLogTitle))
			HelpViewer.showHelp("pnh00069.htm", locale);
	}
}
