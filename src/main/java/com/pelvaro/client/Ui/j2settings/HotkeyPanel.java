package com.pelvaro.client.Ui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

/**
 * Shows two combo boxes per hotkey, the first and second key parts, for hotkeys 2 to 11 and stores
 * them through IcaProfileHelper.
 */
class HotkeyPanel extends JPanel implements ConfigurableItem, SettingsPanel {
  protected IcaProfileWriter profile;
  private static final String HOTKEY_PREFIX = "HK_";
  protected GridBagLayout bagLayout;
  protected GridBagConstraints constraints;
  protected JPanel comboPanel;
  protected String[] secondValues;
  protected String[] firstValues;
  protected static ResourceBundle bundle = null;
  protected static ResourceBundle commonBundle = null;
  protected Hashtable firstMap;
  protected Hashtable secondMap;
  private static final int FIRST_HOTKEY = 2;
  private static final int LAST_HOTKEY = 11;
  /**
   * Arrays are sized 12 so hotkey numbers index them directly; slots 0 and 1 stay null.
   */
  private JComboBox[] firstCombos = new JComboBox[12];
  private JComboBox[] secondCombos = new JComboBox[12];
  private Insets comboInsets = new Insets(0, 0, 6, 0);
  private Insets labelInsets = new Insets(0, 0, 6, 5);
  private Insets lastComboInsets = new Insets(0, 0, 6, 5);

  HotkeyPanel(IcaProfileWriter profile) {
    this.profile = profile;

    if (bundle == null)
      bundle = LocaleManager.configStrings;
    if (commonBundle == null)
      commonBundle = LocaleManager.engineStrings;
    firstMap = new Hashtable();
    secondMap = new Hashtable();
    firstValues = localizeAll(ConfigurableItem.keyNames, firstMap);
    secondValues = localizeAll(ConfigurableItem.modifierKeyNames, secondMap);
    reset();
    apply();
  }

  public void load(IcaProfileWriter profile) {
    this.profile = profile;
    apply();
  }

  public void reset() {
    setLayout(new GridLayout(1, 1));

    for (int i = FIRST_HOTKEY; i <= LAST_HOTKEY; i++) {
      firstCombos[i] = new JComboBox(firstValues);
      secondCombos[i] = new JComboBox(secondValues);
    }

    bagLayout = new GridBagLayout();
    constraints = new GridBagConstraints();
    comboPanel = new JPanel(bagLayout);
    comboPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
    constraints.fill = GridBagConstraints.BOTH;
    addRow(bundle.getString("SP_CLOSE_REM"), secondCombos[2], firstCombos[2]);
    addRow(bundle.getString("SP_TOGGLE_WINDOWED"), secondCombos[3], firstCombos[3]);
    addRow(bundle.getString("SP_CTRL-ALT-DEL"), secondCombos[4], firstCombos[4]);
    addRow(bundle.getString("SP_CTRL-ESC"), secondCombos[5], firstCombos[5]);
    addRow(bundle.getString("SP_ALT-ESC"), secondCombos[6], firstCombos[6]);
    addRow(bundle.getString("SP_ALT-TAB"), secondCombos[7], firstCombos[7]);
    addRow(bundle.getString("SP_ALT-BACKTAB"), secondCombos[8], firstCombos[8]);
    addRow(bundle.getString("SP_CTRL-SHIFT-ESC"), secondCombos[9], firstCombos[9]);
    addRow(bundle.getString("SP_ZL_TOGGLE"), secondCombos[10], firstCombos[10]);
    // Hotkey 11 only gets a row when the profile shows the settings button, yet its combos are
    // still built, filled and saved in every case.
    if (IcaProfileHelper.isSettingsButtonShown(profile))
      addRow(bundle.getString("SP_SETTINGS"), secondCombos[11], firstCombos[11]);
    addSpacer();
    add(comboPanel);
  }

  public void apply() {
    for (int i = FIRST_HOTKEY; i <= LAST_HOTKEY; i++) {
      String[] hotkey = IcaProfileHelper.getHotkey(profile, i);

      // Index 1 of the stored pair feeds the second combo and index 0 the first.
      secondCombos[i].setSelectedItem(localize(hotkey[1]));
      firstCombos[i].setSelectedItem(localize(hotkey[0]));
    }
  }

  protected void addRow(String label, JComboBox second, JComboBox first) {
    constraints.gridwidth = 1;
    constraints.weightx = 2.0D;
    constraints.insets = labelInsets;
    JLabel lab = new JLabel(label, SwingConstants.RIGHT);
    comboPanel.add(lab, constraints);
    constraints.weightx = 1.0D;
    constraints.insets = comboInsets;
    comboPanel.add(second, constraints);
    constraints.weightx = 1.0D;
    constraints.insets = lastComboInsets;
    // REMAINDER ends the grid row after the first combo, so the next label starts a new row.
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    comboPanel.add(first, constraints);
  }

  protected void addSpacer() {
    JLabel lab = new JLabel("");
    // The spacer takes all spare vertical space so the rows stay packed at the top.
    constraints.weighty = 1.0D;
    comboPanel.add(lab, constraints);
  }

  protected String[] localizeAll(String[] list, Hashtable hTable) {
    if (list == null)
      return null;

    String[] ret_list = new String[list.length];

    for (int i = 0; i < list.length; i++) {
      ret_list[i] = localize(list[i]);
      hTable.put(ret_list[i], list[i]);
    }

    return ret_list;
  }

  protected String localize(String text) {
    if (text == null)
      return null;

    // Keys are "HK_" plus the upper-cased text, looked up in the common bundle; a missing key
    // throws MissingResourceException, unlike the layout lookup in the general panel.
    String key = new StringBuffer().append(HOTKEY_PREFIX).append(text.toUpperCase(Locale.ENGLISH)).toString();

    return commonBundle.getString(key);
  }

  protected String lookup(String text, Hashtable hTable) {
    return (String) hTable.get(text);
  }

  public void save() {
    for (int i = FIRST_HOTKEY; i <= LAST_HOTKEY; i++) {
      // Shown texts are mapped back to the raw values kept by localizeAll before being stored.
      IcaProfileHelper.setHotkey(profile, i, lookup((String) firstCombos[i].getSelectedItem(), firstMap), lookup((String) secondCombos[i]
          .getSelectedItem(), secondMap));
    }
  }

  /**
   * Gives a fixed 10-pixel inset on every side regardless of any border set.
   */
  public Insets getInsets() {
    return new Insets(10, 10, 10, 10);
  }

  public String getTitle() {
    return null;
  }

  public String getHelpText() {
    return "Hotkeys.html";
  }
}
