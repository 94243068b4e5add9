/*
 * Lets the user set the client name, either typed or taken from the host name, and pick a keyboard
 * layout and type. Layout and type names come from the profile's global lists, or from ClientInfo
 * when a list is empty. Each name is shown under a translation looked up as "KB_" plus the
 * upper-cased name with spaces turned to underscores. A Hashtable for each combo maps every
 * displayed name back to its profile value, so saveSettings stores the untranslated value.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.ComboBox;
import com.pelvaro.client.Ui.settings.widgets.ComboBoxFactory;
import com.pelvaro.client.Ui.settings.widgets.LabeledField;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.widgets.LayoutConstants;
import com.pelvaro.client.widgets.SpacedLayout;

import java.awt.Checkbox;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ClientKeyboardPanel
  extends Panel
  implements ItemListener, ClientSettingsKeys, SettingsPanel
{
  private TextField clientNameField;
  private Checkbox hostnameCheckbox;
  private ComboBox keyboardLayoutCombo;
  private ComboBox keyboardTypeCombo;
  /**
   * Mirrors the checkbox and decides in saveSettings whether ClientName is written.
   */
  private boolean useHostname;
  /**
   * The last typed name, restored to the field when the checkbox is cleared.
   */
  private String savedClientName;
  private String hostname;
  private Hashtable keyboardTypeMap;
  private Hashtable keyboardLayoutMap;
  private IcaProfile profile;
  private static ResourceBundle bundle = null;
  
  ClientKeyboardPanel(IcaProfile icaprofile)
  {
    if (bundle == null) {
      bundle = Resources.bundle;
    }
    profile = icaprofile;
    buildUi();
  }
  
  public void addKeyListener(KeyListener listener)
  {
    clientNameField.addKeyListener(listener);
    hostnameCheckbox.addKeyListener(listener);
    keyboardLayoutCombo.attachKeyListener(listener);
    keyboardTypeCombo.attachKeyListener(listener);
  }
  
  private void buildUi()
  {
    setLayout(new SpacedLayout(LayoutConstants.HORIZONTAL_GAP, LayoutConstants.VERTICAL_GAP));
    
    useHostname = ((ProfileReader) profile).getBoolean("client", "WFClient", "UseHostname", true);
    
    savedClientName = ((ProfileReader) profile).getString("client", "WFClient", "ClientName", "");
    
    hostname = ClientInfo.getHostname();
    // Without a host name the checkbox starts cleared and is disabled, so the typed name is used.
    if (hostname == null) {
      useHostname = false;
    }
    String initialName = useHostname ? hostname : savedClientName;
    
    hostnameCheckbox = new Checkbox(bundle.getString("SP_USE_HOSTNAME"), useHostname);
    hostnameCheckbox.addItemListener(this);
    hostnameCheckbox.setEnabled(hostname != null);
    
    clientNameField = new TextField(initialName);
    clientNameField.setEnabled(!useHostname);
    add(new LabeledField(clientNameField, bundle.getString("SP_CLIENT_NAME")));
    add(hostnameCheckbox);
    
    keyboardLayoutCombo = ComboBoxFactory.create();
    String[] layouts = ((ProfileReader) profile).getStringList("global", "KeyboardLayout");
    if ((layouts == null) || (layouts.length == 0)) {
      layouts = ClientInfo.getKeyboardLayouts();
    }
    String currentLayout = ((ProfileReader) profile).getString("user", "WFClient", "KeyboardLayout", "(Server Default)");
    
    keyboardLayoutMap = new Hashtable();
    layouts = localizeNames(layouts, keyboardLayoutMap);
    // The stored value is translated the same way as the list entries, so the comparison below
    // works on display names. When several entries match ignoring case, the last one ends up
    // selected.
    String localizedLayout = localizeName(currentLayout);
    for (int i = 0; i < layouts.length; i++)
    {
      String item = layouts[i];
      keyboardLayoutCombo.addItem(item);
      if (item.equalsIgnoreCase(localizedLayout)) {
        keyboardLayoutCombo.select(i);
      }
    }
    add(new LabeledField(keyboardLayoutCombo.asComponent(), bundle.getString("SP_KEYBD_LAYOUT")));
    
    keyboardTypeCombo = ComboBoxFactory.create();
    String[] types = ((ProfileReader) profile).getStringList("global", "KeyboardType");
    if ((types == null) || (types.length == 0)) {
      types = ClientInfo.getKeyboardTypes();
    }
    String currentType = ((ProfileReader) profile).getString("user", "WFClient", "KeyboardType", "(Default)");
    
    keyboardTypeMap = new Hashtable();
    types = localizeNames(types, keyboardTypeMap);
    String localizedType = localizeName(currentType);
    for (int i = 0; i < types.length; i++)
    {
      String item = types[i];
      keyboardTypeCombo.addItem(item);
      if (item.equalsIgnoreCase(localizedType)) {
        keyboardTypeCombo.select(i);
      }
    }
    add(new LabeledField(keyboardTypeCombo.asComponent(), bundle.getString("SP_KEYBD_TYPE")));
  }
  
  // maps localized display names back to the profile values and returns them sorted
  private String[] localizeNames(String[] names, Hashtable displayToValue)
  {
    if (names == null) {
      return null;
    }
    String[] localized = new String[names.length];
    int count = 0;
    for (int i = 0; i < names.length; i++) {
      // "(User Profile)" gets no translation, map entry or slot in the returned array.
      if (!names[i].equalsIgnoreCase("(User Profile)"))
      {
        // "Server Default" would give "KB_SERVER_DEFAULT". Locale.ENGLISH keeps the upper-casing
        // independent of the default locale.
        String key = "KB_" + names[i].toUpperCase(Locale.ENGLISH).replace(' ', '_');
        try
        {
          localized[count] = bundle.getString(key);
        }
        catch (MissingResourceException ex)
        {
          localized[count] = names[i];
        }
        // If two names translate to the same text, the later one replaces the earlier in the map,
        // so both entries save as the later profile value.
        displayToValue.put(localized[count++], names[i]);
      }
    }
    // Trims the slots left empty by skipped "(User Profile)" entries; five names including it
    // yield four.
    localized = Arrays.copyOf(localized, count);
    // Orders by a Collator for the default locale rather than by raw character codes.
    NameSorter.sort(localized, this, Collator.getInstance());
    
    return localized;
  }
  
  private String localizeName(String name)
  {
    if (name == null) {
      return null;
    }
    String key = "KB_" + name.toUpperCase(Locale.ENGLISH).replace(' ', '_');
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException ex)
    {
      // As in localizeNames, a name without a translation is used unchanged.
      return name;
    }
  }
  
  void saveSettings()
  {
    profile.setValue("client", "WFClient", "UseHostname", useHostname ? "yes" : "no", true);
    // While the host name is in use, the stored ClientName is left unchanged, so it is loaded
    // again as the typed name next time.
    if (!useHostname) {
      profile.setValue("client", "WFClient", "ClientName", clientNameField.getText(), true);
    }
    String selectedLayout = keyboardLayoutCombo.getSelectedItem();
    String selectedType = keyboardTypeCombo.getSelectedItem();
    
    // The selected items are display names; the maps turn them back into the profile values for
    // storage.
    String layout = (String)keyboardLayoutMap.get(selectedLayout);
    String type = (String)keyboardTypeMap.get(selectedType);
    
    profile.setValue("user", "WFClient", "KeyboardLayout", layout, true);
    profile.setValue("user", "WFClient", "KeyboardType", type, true);
  }
  
  public Insets getInsets()
  {
    return new Insets(10, 10, 10, 10);
  }
  
  public void itemStateChanged(ItemEvent event)
  {
    if (event.getSource() == hostnameCheckbox)
    {
      // A state change of 1 is ItemEvent.SELECTED.
      useHostname = (event.getStateChange() == 1);
      if (useHostname)
      {
        // Keeps the typed name before overwriting it with the host name, so clearing the checkbox
        // brings it back.
        savedClientName = clientNameField.getText();
        clientNameField.setText(hostname);
      }
      else
      {
        clientNameField.setText(savedClientName);
      }
      clientNameField.setEnabled(!useHostname);
    }
  }
  
  /**
   * Compares two String names with the Collator passed as the third argument.
   */
  public int compareLocalized(Object first, Object second, Object collator)
  {
    Collator localCollator = (Collator)collator;
    return localCollator.compare((String)first, (String)second);
  }
}
