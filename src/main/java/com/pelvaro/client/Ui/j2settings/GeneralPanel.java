package com.pelvaro.client.Ui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.j2settings.widgets.LabeledComponentPanel;

/**
 * Edits the client name, whether the host name is used for it, and the keyboard layout and type.
 */
class GeneralPanel extends JPanel implements ItemListener, ConfigurableItem, TripleComparator, SettingsPanel {
  private JTextField clientNameField;
  private JCheckBox useHostnameBox;
  private JComboBox layoutCombo;
  private JComboBox typeCombo;

  private boolean useHostname;
  private String clientName;
  private String hostname;

  private Hashtable typeMap;
  private Hashtable layoutMap;

  private IcaProfileWriter profile;

  private static ResourceBundle bundle = null;

  GeneralPanel(IcaProfileWriter profile) {
    if (bundle == null)
      bundle = LocaleManager.configStrings;

    this.profile = profile;
    reset();
    apply();
  }

  public void load(IcaProfileWriter profile) {
    this.profile = profile;
    apply();
  }

  public void reset() {
    setLayout(new GridBagLayout());
    setBorder(new EmptyBorder(25, 25, 25, 25));

    GridBagConstraints gbc = new GridBagConstraints();
    Insets insets = new Insets(0, 0, 0, 0);

    gbc.insets = insets;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    useHostnameBox = new JCheckBox(bundle.getString("SP_USE_HOSTNAME"));
    useHostnameBox.addItemListener(this);
    DialogUtil.setButtonMnemonic(useHostnameBox, "SP_USE_HOSTNAME.m");

    clientNameField = new JTextField();
    LabeledComponentPanel clientNamePanel = new LabeledComponentPanel(clientNameField, bundle.getString("SP_CLIENT_NAME"));
    DialogUtil.setWidgetMnemonic(clientNamePanel, "SP_CLIENT_NAME.m");

    add(clientNamePanel, gbc);

    insets.top = 4;
    add(useHostnameBox, gbc);

    String[] names = StringUtils.getKeyboardLayoutNames();

    layoutMap = new Hashtable();
    String[] labels = localizeAll(names, layoutMap);

    layoutCombo = new JComboBox(labels);
    insets.top = 20;
    LabeledComponentPanel keyboardLayoutPanel = new LabeledComponentPanel(layoutCombo, bundle.getString("SP_KEYBD_LAYOUT"));
    DialogUtil.setWidgetMnemonic(keyboardLayoutPanel, "SP_KEYBD_LAYOUT.m");

    add(keyboardLayoutPanel, gbc);

    names = StringUtils.getKeyboardTypeNames();
    typeMap = new Hashtable();
    labels = localizeAll(names, typeMap);

    typeCombo = new JComboBox(labels);
    LabeledComponentPanel keyboardTypePanel = new LabeledComponentPanel(typeCombo, bundle.getString("SP_KEYBD_TYPE"));
    DialogUtil.setWidgetMnemonic(keyboardTypePanel, "SP_KEYBD_TYPE.m");

    add(keyboardTypePanel, gbc);

    gbc.weighty = 1;
    add(new JLabel(""), gbc);
  }

  public void apply() {
    useHostname = profile.getBooleanInSection("client", "WFClient", "UseHostname", true);
    clientName = profile.getStringWithDefault("client", "WFClient", "ClientName", "");
    hostname = StringUtils.getHostName();

    // Without a host name the check box cannot be honoured, so it is cleared and disabled and the
    // stored client name is shown.
    if (hostname == null)
      useHostname = false;

    String name = useHostname ? hostname : clientName;

    clientNameField.setText(clientName);
    useHostnameBox.setSelected(useHostname);
    useHostnameBox.setEnabled(hostname != null);
    clientNameField.setText(name);
    clientNameField.setEnabled(!useHostname);

    String layout = localize(profile.getStringWithDefault("user", "WFClient", "KeyboardLayout", "(Server Default)"));

    // A stored value with no bundle entry gives null from localize, so the combo falls back to the
    // localized server default.
    layoutCombo.setSelectedItem(layout == null ? localize("(Server Default)") : layout);

    String type = localize(profile.getStringWithDefault("user", "WFClient", "KeyboardType", "(Default)"));

    typeCombo.setSelectedItem(type == null ? localize("(Default)") : type);
  }

  private String[] localizeAll(String[] values, Hashtable map) {
    if (values == null)
      return null;

    String[] ret_vals = new String[values.length];
    int count = 0;

    for (int i = 0; i < values.length; i++) {
      // "(User Profile)" gets no entry and no slot in the array.
      if (!values[i].equalsIgnoreCase("(User Profile)")) {
        String id = new StringBuffer().append("KB_").append(values[i].toUpperCase(Locale.ENGLISH).replace(' ', '_')).toString();

        try {
          ret_vals[count] = bundle.getString(id);
        } catch (MissingResourceException _ex) {
          ret_vals[count] = values[i]; // fall back to the untranslated value
        }

        // The map goes from the shown text back to the raw value, so apply can store the
        // untranslated name.
        map.put(ret_vals[count++], values[i]);
      }
    }
    ret_vals = Arrays.copyOf(ret_vals, count);

    // Entries are sorted by the default locale's collator on their shown text, not in the order
    // supplied.
    ArraySorter.sort(ret_vals, this, Collator.getInstance());

    return ret_vals;
  }

  private String localize(String value) {
    if (value == null)
      return null;

    try {
      return bundle.getString(new StringBuffer().append("KB_").append(value.toUpperCase(Locale.ENGLISH).replace(' ', '_')).toString());
    } catch (MissingResourceException _ex) {
      System.out.println(new StringBuffer().append("Unsupported keyboard layout or type: ").append(value).toString());
    }

    return null;
  }

  public void save() {
    profile.setStringInSection("client", "WFClient", "UseHostname", useHostname ? "yes" : "no", true);

    // With the host name in use the stored client name is left unchanged.
    if (!useHostname)
      profile.setStringInSection("client", "WFClient", "ClientName", clientNameField.getText(), true);

    String layoutKey = (String) layoutCombo.getSelectedItem();
    String typeKey = (String) typeCombo.getSelectedItem();
    String layout = (String) layoutMap.get(layoutKey);
    String type = (String) typeMap.get(typeKey);

    profile.setStringInSection("user", "WFClient", "KeyboardLayout", layout, true);
    profile.setStringInSection("user", "WFClient", "KeyboardType", type, true);
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == useHostnameBox) {
      useHostname = e.getStateChange() == ItemEvent.SELECTED;

      if (useHostname) {
        // The typed name is remembered before the field shows the host name, so unticking the box
        // brings it back.
        clientName = clientNameField.getText();
        clientNameField.setText(hostname);
      } else
        clientNameField.setText(clientName);

      clientNameField.setEnabled(!useHostname);
    }
  }

  /**
   * Compares two strings with the collator passed as the third argument.
   */
  public int compare2(Object o1, Object o2, Object misc) {
    Collator coll = (Collator) misc;
    String s1 = (String) o1;
    String s2 = (String) o2;

    return coll.compare(s1, s2);
  }

  // An empty client name is not allowed
  public String getTitle() {
    return "".equals(clientNameField.getText()) ? "ERROR_CLIENT_NAME_UNSET" : null;
  }

  public String getHelpText() {
    return "General.html";
  }
}
