package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.icaprofile.ProfileFormatException;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.module.ModuleFeature;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Settings window for one profile; `instances` keeps at most one per profile, so asking again
 * reuses it instead of stacking copies.
 */
public class SettingsDialog extends JDialog implements PropertyChangeListener, ChangeListener
{
  private JOptionPane optionPane;
  private GeneralPanel generalPanel;
  private CacheSettingsPanel bitmapCachePanel;
  private HotkeyPanel hotkeysPanel;
  private JapaneseHotkeysPanel japaneseKeysPanel;
  private DriveMappingPanel cdmPanel;
  private PrinterMappingPanel printingPanel;
  private ProxySettingsPanel proxyPanel;
  private IcaProfileWriter profile;
  protected static ResourceBundle settingsBundle;
  protected static ResourceBundle commonBundle;
  private String okLabel;
  private String cancelLabel;
  private String helpLabel;
  private boolean japanese;
  private boolean cdmEnabled = isCdmAvailable();
  private boolean printingEnabled = isPrintingAvailable();
  private JTabbedPane tabbedPane;
  private Component currentTab;
  
  /**
   * Reuses the dialog stored for this profile. A hidden one first reloads every tab from the
   * profile, so edits left from an earlier session are dropped; a visible one is only shown again.
   */
  public static void showInstance(Component reference, IcaProfileWriter icaProfile)
  {
    Object stored = instances.get(icaProfile);
    SettingsDialog dialog;
    if (stored != null && (stored instanceof SettingsDialog))
    {
      dialog = (SettingsDialog)stored;
      if (!dialog.isShowing())
      {
        // Removed here and put back below, so the map always ends up holding the dialog just
        // shown.
        instances.remove(icaProfile);
        JTabbedPane tabs = dialog.tabbedPane;
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
          // Every tab must be a SettingsPanel; the cast fails for any other component.
          SettingsPanel panel = (SettingsPanel)tabs.getComponentAt(i);
          panel.load(icaProfile);
        }
      }
    }
    else
      dialog = new SettingsDialog(reference, icaProfile);
    instances.put(icaProfile, dialog);
    dialog.show();
  }

  /**
   * Opens the dialog over the user's own settings files, read again on each call; a file that
   * can't be read is reported and nothing opens. One such dialog at a time: a showing one comes to
   * the front.
   */
  public static synchronized void show(Component reference)
  {
    FileProfile loaded = new FileProfile();
    try
    {
      loaded.loadAll();
    }
    catch (ProfileFormatException e)
    {
      JOptionPane.showMessageDialog(null,
          MessageFormat.format(LocaleManager.engineStrings.getString("ENG_BAD_FILE"), new Object[] { e.getFileName() }),
          LocaleManager.engineStrings.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    SettingsDialog open = userSettings == null ? null : (SettingsDialog)instances.get(userSettings);
    if (open != null && open.isShowing())
    {
      open.toFront();
      return;
    }
    hideDialog();
    userSettings = loaded;
    showInstance(reference, loaded);
  }

  /**
   * Closes the dialog that show(Component) opened; the next show builds fresh tabs.
   */
  public static synchronized void hideDialog()
  {
    if (userSettings == null)
      return;
    SettingsDialog open = (SettingsDialog)instances.remove(userSettings);
    userSettings = null;
    if (open != null)
    {
      open.setVisible(false);
      open.dispose();
    }
  }

  /**
   * Builds every tab and shows the dialog itself at the end, so the constructor blocks only as
   * long as show() does.
   */
  private SettingsDialog(Component reference, IcaProfileWriter icaProfile)
  {
    super(StringUtils.getParentFrame(reference));
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception exception)
    {
    }
    if (reference != null)
      setLocale(reference.getLocale());
    // The bundles are static and loaded once, so the locale of the first dialog built fixes the
    // strings for all later ones.
    if (settingsBundle == null)
    {
      LocaleManager.loadEngineStrings(getLocale());
      LocaleManager.loadConfigStrings(getLocale());
      commonBundle = LocaleManager.engineStrings;
      settingsBundle = LocaleManager.configStrings;
      DialogUtil.initBundles(commonBundle, settingsBundle);
    }
    // The Japanese keys tab exists only when the locale language is "ja".
    japanese = getLocale().getLanguage().equals("ja");
    setTitle(new StringBuffer().append(settingsBundle.getString("ICA_SETTINGS")).append(" - ").append("8.2.1684 ").toString());
    profile = icaProfile;
    tabbedPane = new JTabbedPane();
    // Running tab index; it must go up only when a tab is added, or the mnemonics land on the
    // wrong tabs.
    int i = 0;
    generalPanel = new GeneralPanel(icaProfile);
    tabbedPane.addTab(settingsBundle.getString("SP_GENERAL"), null, generalPanel);
    DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_GENERAL.m");
    bitmapCachePanel = new CacheSettingsPanel(icaProfile);
    tabbedPane.addTab(settingsBundle.getString("SP_BITMAP_CACHE"), null, bitmapCachePanel);
    DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_BITMAP_CACHE.m");
    hotkeysPanel = new HotkeyPanel(icaProfile);
    tabbedPane.addTab(settingsBundle.getString("SP_HOTKEYS"), null, hotkeysPanel);
    DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_HOTKEYS.m");
    if (japanese)
    {
      japaneseKeysPanel = new JapaneseHotkeysPanel(icaProfile);
      tabbedPane.addTab(settingsBundle.getString("SP_JAPANESE_KEYS"), null, japaneseKeysPanel);
      DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_JAPANESE_KEYS.m");
    }
    if (cdmEnabled)
    {
      cdmPanel = new DriveMappingPanel(icaProfile);
      tabbedPane.addTab(settingsBundle.getString("SP_CDM"), null, cdmPanel);
      DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_CDM.m");
    }
    if (printingEnabled)
    {
      printingPanel = new PrinterMappingPanel(icaProfile);
      tabbedPane.addTab(settingsBundle.getString("SP_PRINTING"), null, printingPanel);
      DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_PRINTING.m");
    }
    proxyPanel = new ProxySettingsPanel(icaProfile);
    
    tabbedPane.addTab(settingsBundle.getString("SP_PROXY"), null, proxyPanel);
    DialogUtil.setTabMnemonic(tabbedPane, i++, "SP_PROXY.m");
    // currentTab is the last tab that passed its check; stateChanged and OK check it.
    currentTab = tabbedPane.getSelectedComponent();
    tabbedPane.addChangeListener(this);
    okLabel = commonBundle.getString("OK");
    cancelLabel = commonBundle.getString("CANCEL");
    helpLabel = commonBundle.getString("HELP");
    // The label strings become the pane's values, and propertyChange compares against them.
    optionPane = new JOptionPane(tabbedPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[]
    {
      okLabel, cancelLabel, helpLabel
    }, okLabel);
    setContentPane(optionPane);
    optionPane.addPropertyChangeListener(this);
    // Closing the window is left to CancelOnCloseListener.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new CancelOnCloseListener(this));
    pack();
    setResizable(false);
    ScreenBounds.centerOnComponent(this, reference);
    show();
  }

  /**
   * Runs for every property change on the pane. The value is reset to UNINITIALIZED_VALUE so that
   * pressing the same button again is seen as a new change; that reset fires here again and
   * matches no label.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    Object value = optionPane.getValue();
    optionPane.setValue(javax.swing.JOptionPane.UNINITIALIZED_VALUE);
    if (value.equals(okLabel))
    {
      // A non-null title is a resource key for the error message; null means the tab is valid.
      String errorKey = ((SettingsPanel)currentTab).getTitle();
      String message = null;
      if (errorKey == null)
      {
        applySettings();
        message = settingsBundle.getString("WARNING_NON_IMMEDIATE");
        String warningTitle = commonBundle.getString("WARNING");
        DialogUtil.showMessage(currentTab, message, warningTitle, 40);
        setVisible(false);
      }
      else
      {
        message = settingsBundle.getString(errorKey);
        String errorTitle = commonBundle.getString("ERROR");
        tabbedPane.setSelectedComponent(currentTab);
        JOptionPane.showMessageDialog(currentTab, message, errorTitle, JOptionPane.ERROR_MESSAGE);
      }
    }
    else
    if ((value.equals(cancelLabel)) || ((value instanceof Integer)))
    {
      setVisible(false);
      for (int i = 0; i < tabbedPane.getTabCount(); i++)
      {
        SettingsPanel panel = (SettingsPanel)tabbedPane.getComponentAt(i);
        panel.apply();
      }
    }
    else
    if (value.equals(helpLabel))
      com.pelvaro.client.Ui.ListenerRegistry.showHelp(((SettingsPanel)currentTab).getHelpText(), getLocale());
  }

  /**
   * Blocks leaving a tab whose check fails. Selecting currentTab again fires this listener once
   * more, and it then returns at the equality test.
   */
  public void stateChanged(ChangeEvent event)
  {
    Component component = tabbedPane.getSelectedComponent();
    if (component == currentTab)
      return;
    String errorKey = ((SettingsPanel)currentTab).getTitle();
    if (errorKey != null)
    {
      String message = LocaleManager.configStrings.getString(errorKey);
      String errorTitle = commonBundle.getString("ERROR");
      tabbedPane.setSelectedComponent(currentTab);
      JOptionPane.showMessageDialog(currentTab, message, errorTitle, JOptionPane.ERROR_MESSAGE);
    }
    else
      currentTab = component;
  }

  /**
   * Every tab's validate runs before the profile is saved.
   */
  private void applySettings()
  {
    for (int i = 0; i < tabbedPane.getTabCount(); i++)
    {
      SettingsPanel panel = (SettingsPanel)tabbedPane.getComponentAt(i);
      panel.save();
    }
    profile.save();
  }

  /**
   * Looked up by name, so the dialog still works when the drive mapping module is absent. Any load
   * or instantiation failure, including ClassFormatError, counts as unavailable.
   */
  private boolean isCdmAvailable()
  {
    try
    {
      Class featureClass = Class.forName("com.pelvaro.client.module.vd.cdm.CanLoad");
      ModuleFeature feature = (ModuleFeature)featureClass.newInstance();
      return feature.isAvailable();
    }
    catch (ClassNotFoundException classnotfoundexception)
    {
      return false;
    }
    catch (IllegalAccessException illegalaccessexception)
    {
      return false;
    }
    catch (IllegalArgumentException illegalargumentexception)
    {
      return false;
    }
    catch (InstantiationException instantiationexception)
    {
      return false;
    }
    catch (SecurityException securityexception)
    {
      return false;
    }
    catch (ClassFormatError classformaterror)
    {
    }
    return false;
  }

  /**
   * Same reflective probe as isCdmAvailable, for the printer module.
   */
  private boolean isPrintingAvailable()
  {
    try
    {
      Class featureClass = Class.forName("com.pelvaro.client.module.vd.printer.CanLoad");
      ModuleFeature feature = (ModuleFeature)featureClass.newInstance();
      return feature.isAvailable();
    }
    catch (ClassNotFoundException classnotfoundexception)
    {
      return false;
    }
    catch (IllegalAccessException illegalaccessexception)
    {
      return false;
    }
    catch (IllegalArgumentException illegalargumentexception)
    {
      return false;
    }
    catch (InstantiationException instantiationexception)
    {
      return false;
    }
    catch (SecurityException securityexception)
    {
      return false;
    }
    catch (ClassFormatError classformaterror)
    {
    }
    return false;
  }

  /**
   * Stand-alone test harness. The profile is built from the command line, as the program's
   * start does, and registered before the dialog is built.
   */
  public static final void main(String args[])
  {
    Locale locale = LocaleManager.getLocale();
    Locale.setDefault(locale);
    LocaleManager.loadEngineStrings(locale);
    LocaleManager.loadConfigStrings(locale);
    PlatformInfo.detectPlatform();
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception exception)
    {
    }
    ConfigStore appcontext = ConfigStore.fromArgs(args);
    JFrame frame = new JFrame("Settings test program");
    JButton button = new JButton("Click");
    ThreadTracker.register((IcaProfileWriter)appcontext);
    SettingsDialog dialog = new SettingsDialog(frame, (IcaProfileWriter)appcontext);
    button.addActionListener(new ShowDialogAction(dialog));
    frame.getContentPane().add(button);
    frame.addWindowListener(new ExitOnCloseListener());
    frame.pack();
    ScreenBounds.centerOnComponent(frame, null);
    frame.setVisible(true);
    dialog.setVisible(true);
  }
  static JOptionPane getOptionPane(SettingsDialog dialog)
  {
    return dialog.optionPane;
  }

  // one open dialog per profile
  private static volatile Hashtable instances = new Hashtable();

  // the user's settings files that show(Component) opened the dialog over
  private static FileProfile userSettings;

}
