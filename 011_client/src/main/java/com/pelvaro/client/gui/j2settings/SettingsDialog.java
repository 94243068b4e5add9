package com.pelvaro.client.gui.j2settings;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.gui.HelpLauncher;
import com.pelvaro.client.icaprofile.IcaModuleChecker;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileException;
import com.pelvaro.client.icaprofile.IcaProfileLoader;
import com.pelvaro.client.util.ClassLookup;
import com.pelvaro.client.util.WindowLocator;

/**
 * The ICA settings dialog; a single shared instance holds one tab per feature and saves every tab
 * to the profile together.
 */
public final class SettingsDialog
   extends JDialog
   implements PropertyChangeListener, ChangeListener
{

   private JOptionPane optionPane;
   private SettingsPanel generalTab;
   private SettingsPanel bitmapCacheTab;
   private SettingsPanel hotkeysTab;
   private SettingsPanel japaneseKeysTab;
   private SettingsPanel driveMappingTab;
   private SettingsPanel printerMappingTab;
   private SettingsPanel firewallTab;

   // Maintain settings during the lifetime of the dialog
   private IcaProfile profile;

   // Get formatted messages from here
   protected static ResourceBundle settingsBundle;
   protected static ResourceBundle commonBundle;

   // Button labels
   private String okLabel;
   private String cancelLabel;
   private String helpLabel;
   private boolean japaneseMode;

   private JTabbedPane tabs;
   private SettingsPanel currentTab;

   /**
    * Volatile, and replaced or cleared only inside the synchronized show and hideDialog.
    */
   private static volatile SettingsDialog instance = null;

   /**
    * Show the admin UI.
    *
    * @param reference For centering purposes
    */
   public synchronized static void show(Component reference)
   {
      // The profile is loaded again on every call, so the tabs show the file's current contents.
      IcaProfileLoader profile = new IcaProfileLoader();
      // Report a profile that cannot be loaded
      try
      {
         profile.load();
      }
      catch (IcaProfileException e)
      {
         Object[] args = { e.getFileName() };
         JOptionPane.showMessageDialog
            (null,
             MessageFormat.format(Bundles.common.getString("ENG_BAD_FILE"), args),
             Bundles.common.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
         // If loading fails, the error is shown and no dialog is created or shown.
         return;
      }

      if (instance == null)
         instance = new SettingsDialog(profile);
      else
      {
         // Reload the profile into the tabs while the dialog is hidden
         if (!instance.isShowing())
            instance.setProfile(profile);
      }

      if (instance.isShowing())
         instance.toFront();
      else
      {
         WindowLocator.center(instance, reference);
         instance.setVisible(true);
      }
   }

   //
   // Pushes a newly loaded profile to every tab.
   //
   private void setProfile(IcaProfile profile)
   {
      this.profile = profile;
      for (int loop = 0; loop < tabs.getTabCount(); loop++)
      {
         // Every tab must be a SettingsPanel, or this cast fails.
         SettingsPanel panel = (SettingsPanel)tabs.getComponentAt(loop);
         panel.setProfile(profile);
      }
   }


   public synchronized static void hideDialog()
   {
      if (instance != null)
      {
         instance.setVisible(false);
         // Disposing and clearing the instance means the next show builds fresh tabs.
         instance.dispose();
         instance = null;
      }
   }


   private SettingsDialog(IcaProfile profile)
   {
      // Loads the bundles once per class and hands them to MessageDialogs before any tab asks for
      // text.
      if (settingsBundle == null)
      {
         Bundles.load();
         commonBundle = Bundles.common;
         settingsBundle = Bundles.settings;
         MessageDialogs.setBundles(commonBundle, settingsBundle);
      }
      japaneseMode = Bundles.isJapanese();
      setTitle(settingsBundle.getString("ICA_SETTINGS") + " - " +
               "9.5.1876 ");

      this.profile = profile;
      tabs = new JTabbedPane();

      // Mnemonics are set by tab index, so the counter must rise exactly once for each tab that is
      // added, including the optional ones.
      int mnemonicIndex = 0;

      //
      // Add the general settings tab
      //
      generalTab = new GeneralTab(profile, "General.html");
      tabs.addTab(MessageDialogs.getFormattedString(settingsBundle,
                                                    "SP_GENERAL"),
                  null, generalTab);
      MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_GENERAL.m");


      //
      // Always add bitmap cache tab
      //
      bitmapCacheTab = new BitmapCacheTab(profile, "J2BitmapCache.html");
      tabs.addTab
         (MessageDialogs.getFormattedString(settingsBundle,
                                            "SP_BITMAP_CACHE"),
          null, bitmapCacheTab);
      MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_BITMAP_CACHE.m");


      //
      // Always add hotkey tab
      //
      hotkeysTab = new SpecialKeysPanel(profile, "Hotkeys.html");
      tabs.addTab(MessageDialogs.getFormattedString(settingsBundle,
                                                    "SP_HOTKEYS"),
                  null, hotkeysTab);
      MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_HOTKEYS.m");


      //
      // If in Japanese mode, add Japanese IME mapping tab
      //
      if (japaneseMode)
      {
         japaneseKeysTab =
            new ImeHotkeysPanel(profile, "JapaneseHotkeys.html");
         tabs.addTab
            (MessageDialogs.getFormattedString(settingsBundle,
                                               "SP_JAPANESE_KEYS"),
             null, japaneseKeysTab);
         MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_JAPANESE_KEYS.m");
      }


      //
      // If CDM module and plug-in is found, add the drive mappings tab
      //
      if (IcaModuleChecker.isModulePresent(profile, "JICA-cdmN.jar") &&
          ClassLookup.findClass
            ("com.pelvaro.client.module.vd.cdm.CDMVirtualDriver") != null)
      {
         driveMappingTab = new DriveMappingTab(profile,
                                               "J2ClientDriveMapping.html");
         tabs.addTab(MessageDialogs.getFormattedString(settingsBundle,
                                                       "SP_CDM"),
                     null, driveMappingTab);
         MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_CDM.m");
      }


      //
      // If the printer driver module is found, add the printer tab
      //
      if (IcaModuleChecker.isModulePresent(profile, "JICA-printerN.jar") &&
          ClassLookup.findClass
            ("com.pelvaro.client.module.vd.printer.PrinterVirtualDriver") != null)
      {
         printerMappingTab = new DriverListModel(profile,
                                                 "J2PrinterMapping.html");
         tabs.addTab(MessageDialogs.getFormattedString(settingsBundle,
                                                       "SP_PRINTING"),
                     null, printerMappingTab);
         MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_PRINTING.m");
      }


      //
      // Always add the proxy settings tab
      //
      firewallTab = new ProxySettingsPanel(profile, "FirewallSettings.html");
      tabs.addTab(MessageDialogs.getFormattedString(settingsBundle,
                                                    "SP_PROXY"),
                  null, firewallTab);
      MessageDialogs.setTabMnemonic(tabs, mnemonicIndex++, "SP_PROXY.m");


      //
      // Remember which tab is selected, also listen for new selections
      //
      currentTab = (SettingsPanel)tabs.getSelectedComponent();
      tabs.addChangeListener(this);

      //
      // Build the button labels
      //
      okLabel = commonBundle.getString("OK");
      cancelLabel = commonBundle.getString("CANCEL");
      helpLabel = commonBundle.getString("HELP");

      optionPane = new JOptionPane(tabs,
                                   JOptionPane.PLAIN_MESSAGE,
                                   JOptionPane.DEFAULT_OPTION,
                                   null,
                                   new String[] {okLabel, cancelLabel, helpLabel},
                                   okLabel);

      setContentPane(optionPane);
      optionPane.addPropertyChangeListener(this);

      // Window will get closed via the PropertyChangeListener
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new SettingsCloseListener(this));

      pack();
      // Fixed size after pack so the tabs keep the layout they were packed at.
      setResizable(false);
   }

   /**
    * See if someone has pushed a button in the dialog.
    *
    * @param e A property change event that fired from our content pane
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      Object value = optionPane.getValue();

      // Reset so that pressing the same button again still fires a change, for example OK after an
      // error.
      optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

      if (value.equals(okLabel))
      {
         // See if the current tab reports a problem
         String key = currentTab.getErrorKey();
         if (key == null)
         {
            saveAll();

            // Warn of non-immediate effect
            String text = settingsBundle.getString("WARNING_NON_IMMEDIATE");
            String title = commonBundle.getString("WARNING");
            MessageDialogs.showMessage
               (currentTab, text, title, 40);

            setVisible(false);
         }
         else
         {
            String text = settingsBundle.getString(key);
            String title = commonBundle.getString("ERROR");
            tabs.setSelectedComponent(currentTab);
            JOptionPane.showMessageDialog(currentTab, text, title,
                                          JOptionPane.ERROR_MESSAGE);
         }
      }
      else if (value.equals(cancelLabel) || (value instanceof Integer))
      {
         // Cancel or window close reverts every tab, so unsaved edits are gone the next time the
         // dialog is shown.
         setVisible(false);
         for (int loop = 0; loop < tabs.getTabCount(); loop++)
         {
            SettingsPanel panel = (SettingsPanel)tabs.getComponentAt(loop);
            panel.loadValues();
         }
      }
      else if (value.equals(helpLabel))
      {
         HelpLauncher.showHelp(currentTab.getProfileName());
      }
   }


   //
   // Catches tab switching and checks the prior tab for errors.
   //
   public void stateChanged(ChangeEvent e)
   {
      SettingsPanel selected = (SettingsPanel)tabs.getSelectedComponent();
      // Ignore setting the same selected tab
      // The call to setSelectedComponent() below causes a new
      // ChangeEvent to get fired, and the selected component
      // is in fact the current tab in this case.
      if(selected == currentTab)
      {
	return;
      }
      // The user cannot leave a tab that reports an error; selecting it again fires a new event,
      // which the check above ignores.
      String key = currentTab.getErrorKey();
      if (key != null)
      {
         // Snap back to the erroneous tab
         String text = Bundles.settings.getString(key);
         tabs.setSelectedComponent(currentTab);
         // Show the error
         JOptionPane.showMessageDialog(currentTab, text,
                                       commonBundle.getString("ERROR"),
                                       JOptionPane.ERROR_MESSAGE);
      }
      else
         currentTab = selected;
   }


   //
   // Save all settings
   //
   private void saveAll()
   {
      for (int loop = 0; loop < tabs.getTabCount(); loop++)
      {
         SettingsPanel panel = (SettingsPanel)tabs.getComponentAt(loop);
         panel.saveValues();
      }
      // The profile file is written once, after every tab has stored its values.
      profile.save();
   }

   // Internal access to grab its OptionPane
   static JOptionPane getOptionPane(SettingsDialog theDialog)
   {
      return theDialog.optionPane;
   }
}
