package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.module.ModuleFeature;
import com.pelvaro.client.widgets.BaseDialog;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

public class SettingsDialog extends SettingsPanelBase implements ChangeListener
{
	private GeneralSettingsPanel generalPage;	
	private PersistentCachePanel bitmapCachePage;	
	
	private HotkeyPanel hotkeysPage;
	private JapaneseHotkeyPanel japaneseHotkeysPage;
	private DriveMappingPanel cdmPage;
	private PrinterSettingsPanel printingPage;
	private ProxySettingsPanel firewallPage;
	private IcaProfileWriter profile;
	
	private static String generalLabel;
	private static String hotkeysLabel;
	private static String bitmapCacheLabel;
	private static String unusedLabel;
	private static String japaneseKeysLabel; 
	private static String cdmLabel;
	private static String printingLabel;
	private static String proxyLabel;

	private boolean japanese;
	private boolean cdmAvailable = isCdmAvailable();
	private boolean printingAvailable = isPrinterAvailable();
	
	/**
	 * Maps each profile to its open dialog so one profile gets only one settings window.
	 */
	private static volatile Hashtable openInstances = new Hashtable();
	
	public static void showInstance(Component parent, IcaProfileWriter profile)
	{
		Object o = openInstances.get( profile );
		SettingsDialog dialog;		
		
		// Only one per each profile
		if (o == null || !(o instanceof SettingsDialog))
			dialog = new SettingsDialog( parent, profile );
		else
		{
			dialog = (SettingsDialog) o;
			// A stored dialog that is no longer showing is replaced by a new one.
			if (!dialog.isShowing())
			{
				openInstances.remove( profile );
				dialog = new SettingsDialog( parent, profile );
			}
		}
		
		openInstances.put( profile, dialog );
		
		dialog.show();
	}
	
	private SettingsDialog( Component parent, IcaProfileWriter profile )
	{
		// Non-modal, so several profiles can each have a dialog open at once.
		super( parent, false );

		japanese = getLocale().getLanguage().equals( "ja" );
		setTitle( bundle.getString( "ICA_SETTINGS" ) + " - " + "8.2.1684 " );		
		
		// Labels are static and loaded once by the first instance. The Japanese label is set only
		// if that first instance ran in Japanese; later Japanese dialogs would see it null.
		if (generalLabel == null)
		{
			generalLabel = bundle.getString( "SP_GENERAL" );
			hotkeysLabel = bundle.getString( "SP_HOTKEYS" );
			bitmapCacheLabel = bundle.getString( "SP_BITMAP_CACHE" );
			
			if (japanese)
				japaneseKeysLabel = bundle.getString( "SP_JAPANESE_KEYS" );
			
			cdmLabel = bundle.getString( "SP_CDM" );
			printingLabel = bundle.getString( "SP_PRINTING" );
			proxyLabel = bundle.getString( "SP_PROXY" );						
		}

		this.profile = profile;		
		
		generalPage = new GeneralSettingsPanel( profile );		
		generalPage.addKeyListener( this );
		bitmapCachePage = new PersistentCachePanel( profile );		
		bitmapCachePage.addKeyListener( this );
		hotkeysPage = new HotkeyPanel( profile );		
		hotkeysPage.addKeyListener( this );
		
		if (japanese)
		{
			japaneseHotkeysPage = new JapaneseHotkeyPanel( profile );
			japaneseHotkeysPage.addKeyListener( this );
		}

		// Availability is fixed at construction; the same flags control page creation, adding and
		// saving, so the pages stay null when unavailable.
		if (cdmAvailable)
		{
			cdmPage = new DriveMappingPanel( profile );			
			cdmPage.addKeyListener( this );
		}
		if (printingAvailable)
		{
			printingPage = new PrinterSettingsPanel( profile ); 
			printingPage.addKeyListener( this );
		}
		
		firewallPage = new ProxySettingsPanel( profile );	
		firewallPage.addKeyListener( this );

		// Finalize the panel
		Container panel = createPanel( this );

		// The order of these additions sets the card order for next/previous navigation.
		panel.add( generalLabel, generalPage );
		panel.add( bitmapCacheLabel, bitmapCachePage );			
		panel.add( hotkeysLabel, hotkeysPage );
		
		if (japanese)
			panel.add( japaneseKeysLabel, japaneseHotkeysPage );		
		
		if (cdmAvailable)
			panel.add( cdmLabel, cdmPage );
		if (printingAvailable)
			panel.add( printingLabel, printingPage );
		
		panel.add( proxyLabel, firewallPage );

		pack();
		setResizable( false );
		centerOn(parent);
	}
	
	public void setVisible(boolean b)
	{
		super.setVisible( b );
		// Hiding the dialog drops it from the table so the next request builds a fresh one.
		if (!b)
			openInstances.remove( profile );
	}
	
	protected void onOk()
	{
		// The current page must validate before anything is saved; on failure the dialog stays
		// open.
		if (widgetPanel == null || widgetPanel.canLeaveCurrent())
		{
			applySettings();			
			showMessage( BaseDialog.resources.getString( "WARNING" ),
						 bundle.getString( "WARNING_NON_IMMEDIATE" ) );				
			super.onOk();
		}
	}

	/**
	 * Every page writes into the shared profile first; the profile is saved only once, at the end.
	 */
	private void applySettings()
	{
		// Make sure the profile has all the settings
		generalPage.save();
		bitmapCachePage.saveSettings();
		hotkeysPage.save();
		
		if (japanese)
		{
			japaneseHotkeysPage.save();
		}
		if (cdmAvailable)
			cdmPage.save();
		
		if (printingAvailable)
			printingPage.savePrinters();
				
		firewallPage.saveSettings();		

		profile.save();	
	}
	
	/**
	 * Only the drive-mapping, proxy and printing pages validate. A non-null result is a key into
	 * the config strings; consuming the event keeps the user on the page.
	 */
	public void changing( ValueChangeEvent evt )
	{
		String key = evt.getOldLabel();
		String error = null;

		if (key.equals( cdmLabel ))		
			error = cdmPage.validateInput();
		else if (key.equals( proxyLabel ))
			error = firewallPage.validateSettings();
		else if (key.equals( printingLabel ))
			error = printingPage.validateSettings();

		if (error != null)
		{
			showError( LocaleManager.configStrings.getString( error ) );
			evt.consume();
		}	
	}
	
	public void changed( ValueChangeEvent evt )
	{
		// Not used			
	}
	
	protected String getHelpPage()
	{
		String key = getCurrentKey();
		String path; 
		
		// Maps the current card's label to its help file; an unknown label gives null. A null
		// current key would throw here.
		if (key.equals( generalLabel ))
			path = "General.html";
		else if (key.equals( hotkeysLabel ))
			path = "Hotkeys.html";
		else if (key.equals( japaneseKeysLabel ))
			path = "JapaneseHotkeys.html";
		else if (key.equals( bitmapCacheLabel ))
			path = "BitmapCache.html";
		else if (key.equals( cdmLabel ))
			path = "ClientDriveMapping.html";
		else if (key.equals( printingLabel ))
			path = "PrinterMapping.html";
		else if (key.equals( proxyLabel ))
			path = "FirewallSettings.html";			
		else
			path = null;		
		
		return path;	
	}

	/**
	 * Probes the optional module by name; if it is absent or fails to load, the feature counts as
	 * unavailable.
	 */
	private boolean isCdmAvailable()
	{
		try
		{
			ModuleFeature canLoad = (ModuleFeature)
				Class.forName( "com.pelvaro.client.module.vd.cdm.CanLoad" ).newInstance();
			
			return canLoad.isAvailable();
		}
		catch (ClassNotFoundException e) {}
		catch (IllegalAccessException e) {}
		catch (IllegalArgumentException e) {}
		catch (InstantiationException e) {}
		catch (SecurityException e) {}
		catch (ClassFormatError e) {}		
		
		return false;
	}

	private boolean isPrinterAvailable()
	{
		try
		{
			ModuleFeature canLoad = (ModuleFeature)
				Class.forName( "com.pelvaro.client.module.vd.printer.CanLoad" ).newInstance();
			
			return canLoad.isAvailable();
		}
		catch (ClassNotFoundException e) {}
		catch (IllegalAccessException e) {}
		catch (IllegalArgumentException e) {}
		catch (InstantiationException e) {}
		catch (SecurityException e) {}
		catch (ClassFormatError e) {}		
		
		return false;
	}
}
