/*
 * Builds a non-modal settings dialog that places one page per settings area into the page list
 * from SettingsPage, and each page edits the same IcaProfile. Some pages appear only when a
 * condition holds: a restricted environment drops the bitmap cache page, a Japanese locale adds
 * the Japanese hotkey page, and the drive mapping and printer pages need a module probe that
 * reports itself available. The same flags later decide which pages applyChanges writes back, and
 * the profile is then saved once. Tab captions also serve as page keys for the help lookup and for
 * validation.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Environment2;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.WidgetEvent;
import com.pelvaro.client.Ui.settings.widgets.WidgetListener;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleProbe;

import java.awt.Component;
import java.awt.Container;

public class IcaSettingsDialog extends SettingsPage implements WidgetListener {


	private ClientKeyboardPanel generalPage;
	private CacheSettingsPanel	  drivePage;
	private HotkeyPanel			  hotkeysPage;
	private JapaneseHotkeyPanel	  japanesePage;
	private DriveMappingPanel	  cdmPage;
	private PrinterDriverList	  printerPage;
	private ProxySettingsPanel	  firewallPage;

	private IcaProfile profile;
	private boolean isJapanese;
	/**
	 * Field initializers run after the super constructor but before the constructor body, so these
	 * flags are fixed before any page is built. The constructor, the page adding and applyChanges
	 * all read the same values.
	 */
	private boolean driveMappingEnabled = !Environment2.isRestricted();
	private boolean cdmAvailable		= isCdmPresent();
	private boolean printerAvailable	= isPrinterPresent();

	/**
	 * Tab captions are static and filled once, by the first dialog built, so later dialogs reuse
	 * them. getHelpPage and showTabHelp compare them with equals against page names.
	 */
	private static String generalTab	 = null;
	private static String hotkeysTab	 = null;
	private static String bitmapCacheTab = null;
	private static String titleTab		 = null;
	private static String japaneseKeysTab= null;
	private static String cdmTab		 = null;
	private static String printerTab	 = null;
	private static String firewallTab	 = null;

	public IcaSettingsDialog(Component parent, IcaProfile profile) {
		super(parent, false);

		isJapanese = getLocale().getLanguage().equals("ja");
		setTitle(bundle.getString("ICA_SETTINGS") + " - " + "7.0.1518 ");

		// Runs only while generalTab is still null. The Japanese caption is loaded only if that
		// first dialog had a Japanese locale.
		if (generalTab == null) {
			generalTab = bundle.getString("SP_GENERAL");
			hotkeysTab = bundle.getString("SP_HOTKEYS");
			bitmapCacheTab = bundle.getString("SP_BITMAP_CACHE");

			if (isJapanese) {
				japaneseKeysTab = bundle.getString("SP_JAPANESE_KEYS");
			}
			cdmTab	   = bundle.getString("SP_CDM");
			printerTab = bundle.getString("SP_PRINTING");
			firewallTab= bundle.getString("SP_PROXY");
		}

		this.profile = profile;

		// Each page gets the dialog as key listener, so the page-switch shortcuts in
		// SettingsPage.keyPressed work while focus is inside a page.
		generalPage = new ClientKeyboardPanel(profile);
		generalPage.addKeyListener(this);

		if (driveMappingEnabled) {
			drivePage = new CacheSettingsPanel(profile);
			drivePage.addKeyListener(this);
		}

		hotkeysPage	 = new HotkeyPanel(profile);
		hotkeysPage.addKeyListener(this);

		if (isJapanese) {
			japanesePage = new JapaneseHotkeyPanel(profile);
			japanesePage.addKeyListener(this);
		}

		if (cdmAvailable) {
			cdmPage = new DriveMappingPanel(profile);
			cdmPage.addKeyListener(this);
		}

		if (printerAvailable) {
			printerPage = new PrinterDriverList(profile);
			printerPage.addKeyListener(this);
		}

		firewallPage	 = new ProxySettingsPanel(profile);
		firewallPage.addKeyListener(this);

		// Pages are added in this order, which is the order they appear in the list. The caption
		// given here is the name getCurrentPageName returns later.
		Container panel = buildPanel(this);
		panel.add(generalTab, generalPage);
		if (driveMappingEnabled) {
			panel.add(bitmapCacheTab, drivePage);
		}
		panel.add(hotkeysTab, hotkeysPage);

		if (isJapanese) {
			panel.add(japaneseKeysTab, japanesePage);
		}

		if (cdmAvailable) {
			panel.add(cdmTab, cdmPage);
		}

		if (printerAvailable) {
			panel.add(printerTab, printerPage);
		}

		panel.add(firewallTab, firewallPage);

		pack();
		setResizable(false);
		centerOn(parent);
		show();
	}

	protected void saveSettings() {
		// Saves when there is no page list or the list reports a change. Otherwise nothing is
		// written and the parent save is skipped.
		if (listPanel == null || listPanel.isModified()) {
			applyChanges();
			showWarning(bundle.getString("WARNING_NON_IMMEDIATE"));

			super.saveSettings();
		}
	}

	private void applyChanges() {
		generalPage.saveSettings();
		if (driveMappingEnabled) drivePage.saveSettings();
		hotkeysPage.saveHotkeys();
		if (isJapanese)
			japanesePage.saveHotkeys();

		if (cdmAvailable)
			cdmPage.saveDrives();

		if (printerAvailable)
			printerPage.save();

		firewallPage.saveSettings();

		// The profile is persisted once, after every enabled page has written its values into it.
		profile.save();
	}

	/** WidgetListener */
	public void onAction(WidgetEvent event) {}

	/**
	 * Maps the selected page name to a help file and returns null when no caption matches.
	 */
	protected String getHelpPage() {
		String name = getCurrentPageName();

		if (name.equals(generalTab)) {
			return "Configuration_General.html";
		}
		if (name.equals(hotkeysTab)) {
			return "Configuration_Hotkeys.html";
		}
		if (name.equals(japaneseKeysTab)) {
			return "Configuration_JapaneseHotkeys.html";
		}
		if (name.equals(bitmapCacheTab)) {
			return "Configuration_BitmapCache.html";
		}
		if (name.equals(cdmTab)) {
			return "Configuration_ClientDriveMapping.html";
		}
		if (name.equals(printerTab)) {
			return "Configuration_PrinterMapping.html";
		}
		if (name.equals(firewallTab)) {
			return "Configuration_FirewallSettings.html";
		}
		return null;
	}

	/**
	 *	Validate various pages, show warning if failed and consume event.
	 */
	public void showTabHelp(WidgetEvent event) {
		String msg = null;
		String command = event.getCommand();

		// The event command is compared with tab captions, and only the drive mapping, proxy and
		// printer pages are checked. A non-null result is a resource key for the warning text.
		if (command.equals(cdmTab)) {
			msg = cdmPage.validatePaths();
		}
		else if (command.equals(firewallTab)) {
			msg = firewallPage.validateSettings();
		}
		else if (command.equals(printerTab)) {
			msg = printerPage.validateSettings();
		}

		if (msg != null) {
			showWarning(Resources.bundle.getString(msg));
			event.consume();
		}
	}

	/**
	 * Loads the probe class by name at run time, so the dialog still builds when that module is
	 * absent. Any of the caught load or instantiation failures yields false, and so does a probe
	 * that reports itself unavailable.
	 */
	private boolean isCdmPresent() {
		try {
			final Class cdmCanLoad = Class.forName("com.pelvaro.client.module.vd.cdm.CanLoad");
			ModuleProbe probe = (ModuleProbe) cdmCanLoad.newInstance();
			if (probe.isAvailable())
				return true;
			else
				return false;
		} catch (ClassNotFoundException e) {
				return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (InstantiationException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (ClassFormatError e) {
			return false;
		}
	}

	/**
	 * Same probe pattern as isCdmPresent, applied to the printer module class.
	 */
	private boolean isPrinterPresent() {
		try {
			final Class printerCanLoad = Class.forName("com.pelvaro.client.module.vd.printer.CanLoad");
			ModuleProbe probe = (ModuleProbe) printerCanLoad.newInstance();
			if (probe.isAvailable())
				return true;
			else
				return false;
		} catch (ClassNotFoundException e) {
				return false;
		} catch (IllegalAccessException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (InstantiationException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (ClassFormatError e) {
			return false;
		}
	}
}
