/*
 * Modal dialog that maps a free drive letter to a local folder, chooses read-only or full access,
 * and turns the mapping on or off. The constructor builds a grid-bag panel of controls, wraps it
 * in a JOptionPane with OK, Cancel and Help buttons, and listens to that pane. propertyChange
 * records the result and hides the dialog on Cancel, or on OK once validateDrivePath accepts the
 * path. The Browse button fills the path from a folder chooser. Once the dialog is hidden, callers
 * read getResult and the getters for drive, path, permission and enabled state.
 */
package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.module.vd.cdm.CdmPathUtil;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class DriveDialog extends JDialog implements ActionListener, PropertyChangeListener
{
  private JOptionPane optionPane;
  private String buttonLabels[];
  /**
   * Holds OK_RESULT or CANCEL_RESULT; an int starts at 0, so it reads as OK_RESULT until a button
   * is handled.
   */
  private int result;
  private JComboBox driveCombo;
  private JTextField pathField;
  private JRadioButton readOnlyButton;
  private JRadioButton allowAllButton;
  private JCheckBox enabledBox;
  /**
   * Indexed by offset from 'A' (entry 0 is A, entry 25 is Z), so it needs at least 26 entries or
   * buildPanel throws ArrayIndexOutOfBoundsException.
   */
  private boolean usedDrives[];
  static final int OK_RESULT = 0;
  static final int CANCEL_RESULT = 1;
  /**
   * Both bundles are static, so they are loaded on the first construction and shared by every
   * later instance.
   */
  private static ResourceBundle settingsBundle;
  private static ResourceBundle commonBundle;

  public DriveDialog(Component component, String title, boolean drivesInUse[])
  {
    // Preselects no drive and gives an empty path, with allow-all and enabled both on.
    this(component, title, drivesInUse, '\0', null, true, true);
  }

  /**
   * drive is the drive letter to preselect, or '\0' for none. path is the initial path, allowAll
   * selects "allow all", and driveEnabled sets the enabled box.
   */
  public DriveDialog(Component component, String title, boolean drivesInUse[], char drive, String path, boolean allowAll, boolean driveEnabled)
  {
    super(StringUtils.getParentFrame(component), title, true);
    usedDrives = drivesInUse;
    if (settingsBundle == null)
      settingsBundle = LocaleManager.configStrings;
    if (commonBundle == null)
      commonBundle = LocaleManager.engineStrings;
    // propertyChange tells buttons apart by comparing the pane's value with these labels, so the
    // order OK, Cancel, Help matters.
    buttonLabels = (new String[]
    {
      commonBundle.getString("OK"), commonBundle.getString("CANCEL"), commonBundle.getString("HELP")
    });
    JPanel panel = buildPanel(drive, path, allowAll, driveEnabled);
	// Because the labels are passed as options, the pane reports the pressed button's label string
	// as its value.
	optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttonLabels, buttonLabels[0]);
    optionPane.addPropertyChangeListener(this);
    setContentPane(optionPane);
    // Closing the window does not just hide it; the added window listener decides what happens.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new DriveDialogCloseListener(this));
    pack();
    ScreenBounds.centerOnComponent(this, component);
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    Object value = optionPane.getValue();
    // Resetting the value lets the same button fire again, for example OK a second time after a
    // validation error. The reset itself fires another change, and UNINITIALIZED_VALUE matches no
    // branch.
    optionPane.setValue(javax.swing.JOptionPane.UNINITIALIZED_VALUE);
    if (value.equals(buttonLabels[0]))
    {
      result = OK_RESULT;
      // result is OK even when validation fails, but the dialog stays open so the user can correct
      // the path.
      if (validateDrivePath())
        setVisible(false);
    }
    else
    if ((value.equals(buttonLabels[1])) || ((value instanceof Integer)))
    {
      result = CANCEL_RESULT;
      setVisible(false);
    }
    else
    if (value.equals(buttonLabels[2]))
      com.pelvaro.client.Ui.ListenerRegistry.showHelp("J2NewDrive.html", getLocale());
  }

  /**
   * An enabled drive with an empty path is rejected at once. Otherwise the path must canonicalize
   * to non-null. On success the field is rewritten with the canonical form, so getPath returns
   * that form.
   */
  private boolean validateDrivePath()
  {
    String path = pathField.getText();
    if (enabledBox.isSelected() && (path == null || path.equals("")))
    {
      JOptionPane.showMessageDialog(this, settingsBundle.getString("SP_CDM_PATH_MISSING"), commonBundle.getString("ERROR"), JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    String canonicalPath = CdmPathUtil.canonicalDir(path);
    if (canonicalPath == null)
    {
      JOptionPane.showMessageDialog(this, settingsBundle.getString("SP_CDM_PATH_WRONG"), commonBundle.getString("ERROR"), JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    pathField.setText(canonicalPath);
    return true;
  }

  int getResult()
  {
    return result;
  }

  private JPanel buildPanel(char drive, String path, boolean allowAll, boolean driveEnabled)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBorder(new EtchedBorder());
    GridBagConstraints constraints = new GridBagConstraints();
    // gridwidth REMAINDER ends the row after each component.
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(10, 10, 10, 10);
    JLabel driveLabel = new JLabel(settingsBundle.getString("SP_CDM_CHOOSE_DRIVE"));
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets.bottom = 0;
    panel.add(driveLabel, constraints);
    driveCombo = new JComboBox();
    driveLabel.setLabelFor(driveCombo);
    DialogUtil.setLabelMnemonic(driveLabel, "SP_CDM_CHOOSE_DRIVE.m");
    // Both branches increment index, keeping it in step with letter, so 'C' always reads entry 2.
    byte index = 0;
    // offer only the drive letters not already in use
    for (char letter = 'A'; letter <= 'Z'; letter++)
    {
      if (usedDrives[index])
	  {
	    index++;
		continue;
	    }
      driveCombo.addItem(new StringBuffer().append(letter).append(":").toString());
      index++;
    }
    // If the given drive was filtered out as in use, it is not in the list and the combo's
    // selection stays unchanged.
    if (drive != 0)
      driveCombo.setSelectedItem(new StringBuffer().append(drive).append(":").toString());
    constraints.insets.top = 0;
    constraints.insets.bottom = 10;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(driveCombo, constraints);
    JLabel pathLabel = new JLabel(settingsBundle.getString("SP_CDM_LOCAL_PATH"));
    constraints.insets.top = 10;
    constraints.insets.bottom = 0;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(pathLabel, constraints);
    pathField = new JTextField(path != null ? path : "", 15);
    pathLabel.setLabelFor(pathField);
    DialogUtil.setLabelMnemonic(pathLabel, "SP_CDM_LOCAL_PATH.m");
    constraints.insets.top = 0;
    constraints.insets.bottom = 10;
    // Width 1 with weight 1 lets the field share its row with the Browse button, which ends the
    // row and takes the extra width.
    constraints.gridwidth = 1;
    constraints.weightx = 1.0D;
    panel.add(pathField, constraints);
    JButton browseButton = new JButton(settingsBundle.getString("SP_CDM_BROWSE"));
    DialogUtil.setButtonMnemonic(browseButton, "SP_CDM_BROWSE.m");
    // The dialog itself handles Browse; actionPerformed assumes this button is its only action
    // source.
    browseButton.addActionListener(this);
    constraints.weightx = 0.0D;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(browseButton, constraints);
    JLabel permissionsLabel = new JLabel(settingsBundle.getString("SP_CDM_PERMISSIONS"));
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets.bottom = 0;
    panel.add(permissionsLabel, constraints);
    readOnlyButton = new JRadioButton(settingsBundle.getString("SP_CDM_READ_ONLY"));
    DialogUtil.setButtonMnemonic(readOnlyButton, "SP_CDM_READ_ONLY.m");
    allowAllButton = new JRadioButton(settingsBundle.getString("SP_CDM_ALLOW_ALL"));
    DialogUtil.setButtonMnemonic(allowAllButton, "SP_CDM_ALLOW_ALL.m");
    if (allowAll)
	  allowAllButton.setSelected(true);
    else
      readOnlyButton.setSelected(true);
    ButtonGroup group = new ButtonGroup();
    group.add(readOnlyButton);
    group.add(allowAllButton);
    constraints.insets.top = 0;
    constraints.insets.bottom = 0;
    // The buttons inherit REMAINDER width, so each radio button and the check box sit on their own
    // rows.
    panel.add(readOnlyButton, constraints);
    constraints.insets.top = 0;
    constraints.insets.bottom = 10;
    panel.add(allowAllButton, constraints);
    enabledBox = new JCheckBox(settingsBundle.getString("SP_CDM_ENABLED"));
    DialogUtil.setButtonMnemonic(enabledBox, "SP_CDM_ENABLED.m");
    enabledBox.setSelected(driveEnabled);
    panel.add(enabledBox, constraints);
    return panel;
  }

  public void actionPerformed(ActionEvent event)
  {
    JFileChooser chooser = new JFileChooser();
    // Only folders can be picked.
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Hidden folders are shown too, so they can also be chosen.
    chooser.setFileHidingEnabled(false);
    chooser.setDialogTitle("");
    if (chooser.showDialog(this, commonBundle.getString("OK")) == JFileChooser.APPROVE_OPTION)
    {
      // Replaces the field text only when a folder is approved; cancelling the chooser keeps the
      // current path.
      String path = chooser.getSelectedFile().getPath();
      if (path != null)
        pathField.setText(path);
    }
  }
  char getDrive()
  {
    // Items look like "D:", so the first character is the letter. If every drive is in use the
    // combo is empty, the selection is null, and this throws NullPointerException.
    return ((String)driveCombo.getSelectedItem()).charAt(0);
  }

  String getPath()
  {
    // After a successful OK this is the canonical path written back by validateDrivePath.
    return pathField.getText();
  }

  boolean isAllowAll()
  {
    return allowAllButton.isSelected();
  }

  boolean isDriveEnabled()
  {
    return enabledBox.isSelected();
  }
  /**
   * Static accessor that gives other code in the package the dialog's option pane.
   */
  static JOptionPane getOptionPane(DriveDialog dialog)
  {
    return dialog.optionPane;
  }

}
