/*
 * Builds a non-modal tabbed settings editor for one IcaProfile and keeps at most one open dialog
 * per profile in a static table. Every tab is a panel built on the same profile. The drive-mapping
 * and printer tabs appear only when their modules load, and the Japanese-keys tab appears only
 * under a Japanese locale. Tab switches go through onTabChanged, which shows an error and consumes
 * the event when the CDM, proxy or printer page reports a problem. OK checks the current tab, has
 * each page save into the profile, then saves the profile itself; hiding the dialog drops it from
 * the table.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.TabEvent;
import com.pelvaro.client.Ui.settings.widgets.TabListener;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleLoadCheck;
import com.pelvaro.client.widgets.BaseDialog;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

public class IcaSettingsDialog extends TabbedSettingsDialog implements TabListener
{
   private ClientKeyboardPanel generalPage;
   private BitmapCachePanel bitmapCachePage;
   private HotkeysPanel hotkeysPage;
   private JapaneseHotkeysPanel japaneseKeysPage;
   private DriveMappingPanel cdmPage;
   private PrinterSettingsPanel printerPage;
   private ProxySettingsPanel firewallPage;
   private IcaProfile profile;
   /**
    * Tab names are shared by all instances and read from the bundle only on the first
    * construction. They are also the keys that onTabChanged and getHelpKey compare against.
    */
   private static String generalLabel;
   private static String hotkeysLabel;
   private static String bitmapCacheLabel;
   private static String tabLabel;
   private static String japaneseKeysLabel;
   private static String cdmLabel;
   private static String printerLabel;
   private static String firewallLabel;
   /**
    * These three flags are fixed at construction and decide which optional pages are built, added
    * and saved. japaneseKeysPage, cdmPage and printerPage are null exactly when their flag is
    * false.
    */
   private boolean isJapaneseLocale;
   private boolean hasCdm;
   private boolean hasPrinter;
   // One dialog per profile; a closed dialog is replaced by a new one.
   private static volatile Hashtable openDialogs = new Hashtable();

   /**
    * Reuses the profile's dialog while it is still showing, otherwise builds a new one. Either way
    * the dialog is stored under the profile and shown, so a second call for an open profile shows
    * the same window again.
    */
   public static void showInstance(Component parent, IcaProfile profile)
   {
      Object oDialog = openDialogs.get(profile);
      IcaSettingsDialog d;
      if(oDialog != null && oDialog instanceof IcaSettingsDialog)
      {
         d = (IcaSettingsDialog)oDialog;
         // A stored dialog that is no longer showing is stale, so it is dropped and replaced.
         if(!d.isShowing())
         {
            openDialogs.remove(profile);
            d = new IcaSettingsDialog(parent, profile);
         }
      }
      else
      {
         d = new IcaSettingsDialog(parent, profile);
      }

      openDialogs.put(profile, d);
      d.show();
   }

   private IcaSettingsDialog(Component parent, IcaProfile icaprofile)
   {
      // The dialog is non-modal, so showInstance can be called again while it is still open.
      super(parent, false);
      // Module availability is probed before any page is built, because it decides which pages
      // exist.
      hasCdm = isCdmAvailable();
      hasPrinter = isPrinterAvailable();
      isJapaneseLocale = getLocale().getLanguage().equals("ja");
      setTitle(bundle.getString("ICA_SETTINGS") + " - " + "8.0.1673 ");
      // Labels are cached on the first construction only. The Japanese label is read only if that
      // first dialog runs under a Japanese locale.
      if(generalLabel == null)
      {
         generalLabel = bundle.getString("SP_GENERAL");
         hotkeysLabel = bundle.getString("SP_HOTKEYS");
         bitmapCacheLabel = bundle.getString("SP_BITMAP_CACHE");
         if(isJapaneseLocale)
            japaneseKeysLabel = bundle.getString("SP_JAPANESE_KEYS");
         cdmLabel = bundle.getString("SP_CDM");
         printerLabel = bundle.getString("SP_PRINTING");
         firewallLabel = bundle.getString("SP_PROXY");
      }
      profile = icaprofile;
      generalPage = new ClientKeyboardPanel(icaprofile);
      // Each page sends its key events to this dialog, so Ctrl+Tab paging in keyPressed also works
      // from inside a page.
      generalPage.addKeyListener(this);
      bitmapCachePage = new BitmapCachePanel(icaprofile);
      bitmapCachePage.addKeyListener(this);
      hotkeysPage = new HotkeysPanel(icaprofile);
      hotkeysPage.addKeyListener(this);
      if(isJapaneseLocale)
      {
         japaneseKeysPage = new JapaneseHotkeysPanel(icaprofile);
         japaneseKeysPage.addKeyListener(this);
      }
      if(hasCdm)
      {
         cdmPage = new DriveMappingPanel(icaprofile);
         cdmPage.addKeyListener(this);
      }
      if(hasPrinter)
      {
         printerPage = new PrinterSettingsPanel(icaprofile);
         printerPage.addKeyListener(this);
      }

      firewallPage = new ProxySettingsPanel(icaprofile);
      firewallPage.addKeyListener(this);
      // buildPanel registers this dialog as the tab listener, so onTabChanged sees each switch.
      // Tabs are then added in display order, keyed by their labels.
      Container container = buildPanel(this);
      container.add(generalLabel, generalPage);
      container.add(bitmapCacheLabel, bitmapCachePage);
      container.add(hotkeysLabel, hotkeysPage);
      if(isJapaneseLocale)
         container.add(japaneseKeysLabel, japaneseKeysPage);
      if(hasCdm)
         container.add(cdmLabel, cdmPage);
      if(hasPrinter)
         container.add(printerLabel, printerPage);
      container.add(firewallLabel, firewallPage);
      // Packed only after every tab is added, so the size takes all pages into account; the size
      // is then fixed.
      pack();
      setResizable(false);
      centerOnParent(parent);
   }

   /**
    * Any hide, from OK or otherwise, removes the dialog from the table, so the next showInstance
    * builds a fresh one.
    */
   public void setVisible(boolean flag)
   {
      super.setVisible(flag);
      if(!flag)
         openDialogs.remove(profile);
   }

   protected void onOk()
   {
      // Nothing is saved unless the current tab passes its own check; a failing tab leaves the
      // dialog open.
      if(((TabbedSettingsDialog) this).contentPanel == null || ((TabbedSettingsDialog) this).contentPanel.isCurrentTabValid())
      {
         saveSettings();
         showMessage(BaseDialog.messages.getString("WARNING"), bundle.getString("WARNING_NON_IMMEDIATE"));
         super.onOk();
      }
   }

   private void saveSettings()
   {
      // Pages write their values into the shared profile first. profile.save() runs last so it
      // persists all of them.
      generalPage.save();
      bitmapCachePage.save();
      hotkeysPage.saveHotkeys();
      if(isJapaneseLocale)
         japaneseKeysPage.saveHotkeys();
      if(hasCdm)
         cdmPage.save();
      if(hasPrinter)
         printerPage.savePrinters();
      firewallPage.saveSettings();
      profile.save();
   }

   /**
    * Asks the page whose label matches the event for an error key, where null means no problem. A
    * key is looked up in Resources.bundle and shown, and the event is consumed. Tabs other than
    * CDM, proxy and printer always pass.
    */
   public void onTabChanged(TabEvent tabbedevent)
   {
      String s = tabbedevent.getTabName();
      String s1 = null;
      if(s.equals(cdmLabel))
         s1 = cdmPage.checkSettings();
      else
      if(s.equals(firewallLabel))
         s1 = firewallPage.getProxyError();
      else
      if(s.equals(printerLabel))
         s1 = printerPage.defaultName();
      if(s1 != null)
      {
         showError(Resources.bundle.getString(s1));
         tabbedevent.consume();
      }
   }

   public void onTabEvent(TabEvent tabbedevent)
   {
   }

   /**
    * Maps the selected tab label to a help page and returns null for a label it does not know.
    */
   protected String getHelpKey()
   {
      String s = getSelectedKey();
      if(s.equals(generalLabel))
         return "General.html";
      if(s.equals(hotkeysLabel))
         return "Hotkeys.html";
      if(s.equals(japaneseKeysLabel))
         return "JapaneseHotkeys.html";
      if(s.equals(bitmapCacheLabel))
         return "BitmapCache.html";
      if(s.equals(cdmLabel))
         return "ClientDriveMapping.html";
      if(s.equals(printerLabel))
         return "PrinterMapping.html";
      if(s.equals(firewallLabel))
         return "FirewallSettings.html";
      return null;
   }

   /**
    * Loads the CDM module's check class by name, so this class holds no direct reference to it.
    * Any of the six caught failures yields false, and the tab is then left out.
    */
   private boolean isCdmAvailable()
   {
      try
      {
         ModuleLoadCheck dloadmodule = (ModuleLoadCheck)Class.forName("com.pelvaro.client.module.vd.cdm.CanLoad").newInstance();
         return dloadmodule.canLoad();
      }
      catch(ClassNotFoundException classnotfoundexception)
      {
         return false;
      }
      catch(IllegalAccessException illegalaccessexception)
      {
         return false;
      }
      catch(IllegalArgumentException illegalargumentexception)
      {
         return false;
      }
      catch(InstantiationException instantiationexception)
      {
         return false;
      }
      catch(SecurityException securityexception)
      {
         return false;
      }
      catch(ClassFormatError classformaterror)
      {
         return false;
      }
   }

   /**
    * Same probe as isCdmAvailable, applied to the printer module.
    */
   private boolean isPrinterAvailable()
   {
      try
      {
         ModuleLoadCheck dloadmodule = (ModuleLoadCheck)Class.forName("com.pelvaro.client.module.vd.printer.CanLoad").newInstance();
         return dloadmodule.canLoad();
      }
      catch(ClassNotFoundException classnotfoundexception)
      {
         return false;
      }
      catch(IllegalAccessException illegalaccessexception)
      {
         return false;
      }
      catch(IllegalArgumentException illegalargumentexception)
      {
         return false;
      }
      catch(InstantiationException instantiationexception)
      {
         return false;
      }
      catch(SecurityException securityexception)
      {
         return false;
      }
      catch(ClassFormatError classformaterror)
      {
         return false;
      }
   }
}
