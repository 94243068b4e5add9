/*
 * Shows one row per drive letter A to Z, each with an enable checkbox, a path field and an access
 * choice. Each row is loaded from the DriveEnabled, DrivePath, DriveReadAccess and
 * DriveWriteAccess keys, suffixed with the row's letter. Listeners mark a row as changed when any
 * of its controls changes, and validatePaths and saveDrives look only at those rows. The rows sit
 * in a ScrollPane with no scrollbars of its own. A separate vertical Scrollbar moves them, its
 * value read as a percentage of the scrollable height.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Resources;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileReader;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ResourceBundle;

public final class DriveMappingPanel
  extends Panel
  implements ClientSettingsKeys, AdjustmentListener, ItemListener, TextListener
{
  private IcaProfile profile;
  private int MAX_DRIVES = 26;
  private GridBagLayout gridLayout;
  private GridBagConstraints constraints;
  private Panel gridPanel;
  private ScrollPane scrollPane;
  private Scrollbar scrollbar;
  private Insets defaultInsets = new Insets(0, 0, 0, 0);
  private Insets leftInsets = new Insets(0, 5, 0, 0);
  private Insets rightInsets = new Insets(0, 0, 0, 5);
  private TextField[] pathFields;
  private Checkbox[] enabledBoxes;
  private Choice[] accessChoices;
  /**
   * Set by the listeners. Rows the user never touches keep their stored values, because saveDrives
   * skips them.
   */
  private boolean[] changed;
  private static ResourceBundle bundle;
  
  public DriveMappingPanel(IcaProfile icaProfile)
  {
    pathFields = new TextField[MAX_DRIVES];
    enabledBoxes = new Checkbox[MAX_DRIVES];
    accessChoices = new Choice[MAX_DRIVES];
    changed = new boolean[MAX_DRIVES];
    
    profile = icaProfile;
    if (bundle == null) {
      bundle = Resources.bundle;
    }
    buildLayout();
  }
  
  private void buildLayout()
  {
    setLayout(new GridLayout(1, 1));
    gridLayout = new GridBagLayout();
    constraints = new GridBagConstraints();
    
    // 2 is ScrollPane.SCROLLBARS_NEVER; the separate scrollbar below scrolls the grid instead.
    scrollPane = new ScrollPane(2);
    gridPanel = new ScrollableGrid(this, gridLayout);
    
    // Vertical, with visible amount 10 and maximum 110, so its value runs from 0 to 100 and
    // adjustmentValueChanged reads it as a percentage.
    scrollbar = new Scrollbar(1, 0, 10, 0, 110);
    scrollbar.addAdjustmentListener(this);
    
    scrollPane.add(gridPanel);
    
    Panel outerPanel = new Panel(new BorderLayout());
    outerPanel.add(scrollPane, "Center");
    outerPanel.add(scrollbar, "East");
    
    for (int i = 0; i < MAX_DRIVES; i++)
    {
      addDriveRow(i);
      addRowToGrid(i);
    }
    add(outerPanel);
  }
  
  public void addKeyListener(KeyListener listener)
  {
    for (int i = 0; i < MAX_DRIVES; i++)
    {
      pathFields[i].addKeyListener(listener);
      enabledBoxes[i].addKeyListener(listener);
      accessChoices[i].addKeyListener(listener);
    }
  }
  
  private void addDriveRow(int index)
  {
    // 65 is 'A', so index 0 gives drive A and 25 gives Z. The component names set below start with
    // this letter, and indexOf relies on that.
    char letter = (char)(65 + index);
    Checkbox checkbox = new Checkbox(letter + ":");
    checkbox.setName(letter + ":checkbox");
    TextField field = new TextField();
    field.setName(letter + ":textfield");
    Choice choice = new Choice();
    choice.setName(letter + ":choice");
    
    enabledBoxes[index] = checkbox;
    pathFields[index] = field;
    accessChoices[index] = choice;
    
    choice.add(bundle.getString("SP_CDM_READ_ONLY"));
    choice.add(bundle.getString("SP_CDM_ALLOW_ALL"));
    // 0 is Cursor.DEFAULT_CURSOR.
    checkbox.setCursor(Cursor.getPredefinedCursor(0));
    choice.setCursor(Cursor.getPredefinedCursor(0));
    
    boolean enabled = ((ProfileReader) profile).getBoolean("user", "WFClient", "DriveEnabled" + letter, false);
    checkbox.setState(enabled);
    
    field.setText(((ProfileReader) profile).getString("user", "WFClient", "DrivePath" + letter, ""));
    
    int readAccess = ((ProfileReader) profile).getInt("user", "WFClient", "DriveReadAccess" + letter, 10, 1);
    
    int writeAccess = ((ProfileReader) profile).getInt("user", "WFClient", "DriveWriteAccess" + letter, 10, 1);
    
    // Only stored access values of 0 and 0 select "allow all" (index 1). Any other pair shows
    // read-only, including the fallback 1 and 1 when nothing is stored.
    if ((readAccess == 0) && (writeAccess == 0)) {
      choice.select(1);
    } else {
      choice.select(0);
    }
    // The path field and choice are usable only while the drive is enabled; itemStateChanged keeps
    // this in step.
    enabled = checkbox.getState();
    field.setEnabled(enabled);
    choice.setEnabled(enabled);
    
    // Listeners are added after the stored values are loaded, so filling the row does not mark it
    // changed.
    checkbox.addItemListener(this);
    field.addTextListener(this);
    choice.addItemListener(this);
  }
  
  private void addRowToGrid(int index)
  {
    constraints.insets = leftInsets;
    // 1 is GridBagConstraints.BOTH. GridBagLayout clones the shared constraints in setConstraints,
    // so changing them for the next control doesn't affect this one.
    constraints.fill = 1;
    constraints.weightx = 0.0D;
    constraints.gridwidth = 1;
    Checkbox checkbox = enabledBoxes[index];
    gridPanel.add(checkbox);
    gridLayout.setConstraints(checkbox, constraints);
    
    constraints.insets = defaultInsets;
    // Only the path field takes extra width.
    constraints.weightx = 1.0D;
    TextField field = pathFields[index];
    gridPanel.add(field);
    gridLayout.setConstraints(field, constraints);
    
    constraints.weightx = 0.0D;
    // 0 is GridBagConstraints.REMAINDER, so the choice ends the row and the next drive starts a
    // new one.
    constraints.gridwidth = 0;
    
    constraints.insets = rightInsets;
    Choice choice = accessChoices[index];
    gridPanel.add(choice);
    gridLayout.setConstraints(choice, constraints);
  }
  
  /**
   * Returns the bundle key for the first changed, enabled row whose path is empty, or null if
   * there is none. Unchanged rows are not checked, even when their path is empty.
   */
  String validatePaths()
  {
    for (int i = 0; i < MAX_DRIVES; i++)
    {
      if (changed[i])
      {
        boolean enabled = enabledBoxes[i].getState();
        if (enabled)
        {
          String path = pathFields[i].getText();
          if ((path == null) || (path.equals(""))) {
            return "SP_CDM_PATH_MISSING";
          }
        }
      }
    }
    return null;
  }
  
  void saveDrives()
  {
    for (int i = 0; i < MAX_DRIVES; i++)
    {
      if (changed[i])
      {
        boolean enabled = enabledBoxes[i].getState();
        char letter = (char)(65 + i);
        
        profile.setValue("user", "WFClient", "DriveEnabled" + letter, enabled ? "yes" : "no", true);
        
        profile.setValue("user", "WFClient", "DrivePath" + letter, pathFields[i].getText(), true);
        
        // choice index 0 is read-only, 1 allows all access
        int readAccess;
        int writeAccess;
        // Index 0 (read-only) saves read 0 and write 1, and index 1 (allow all) saves 0 and 0.
        // With no selection, -1 falls to the default and saves 1 and 1, which addDriveRow shows as
        // read-only on the next load.
        switch (accessChoices[i].getSelectedIndex())
        {
        case 0: 
          readAccess = 0;
          writeAccess = 1;
          break;
        case 1: 
          readAccess = 0;
          writeAccess = 0;
          break;
        default: 
          readAccess = 1;
          writeAccess = 1;
        }
        
        profile.setValue("user", "WFClient", "DriveReadAccess" + letter, String.valueOf(readAccess), true);
        
        profile.setValue("user", "WFClient", "DriveWriteAccess" + letter, String.valueOf(writeAccess), true);
      }
    }
  }
  
  public void adjustmentValueChanged(AdjustmentEvent event)
  {
    if (event.getSource() == scrollbar)
    {
      int value = event.getValue();
      
      // Maps the 0 to 100 value onto the hidden part of the grid. A preferred height of 780, a
      // viewport of 300 and value 50 give (480 / 100.0) * 50 = 240 pixels.
      int position = (int)((gridPanel.getPreferredSize().height - scrollPane.getViewportSize().height) / 100.0D * value);
      
      scrollPane.setScrollPosition(0, position);
    }
  }
  
  public void itemStateChanged(ItemEvent event)
  {
    Object source = event.getSource();
    // A checkbox change also enables or disables the row's other two controls.
    if ((source instanceof Checkbox))
    {
      int index = indexOf(source);
      changed[index] = true;
      
      boolean enabled = enabledBoxes[index].getState();
      pathFields[index].setEnabled(enabled);
      accessChoices[index].setEnabled(enabled);
    }
    else if ((source instanceof Choice))
    {
      int index = indexOf(source);
      changed[index] = true;
    }
  }
  
  public void textValueChanged(TextEvent event)
  {
    Object source = event.getSource();
    if ((source instanceof TextField))
    {
      int index = indexOf(source);
      changed[index] = true;
    }
  }
  
  // component names start with their drive letter
  private int indexOf(Object component)
  {
    // Relies on the letter prefix set in addDriveRow; "C:textfield" gives 'C' - 'A' = 2.
    String name = ((Component)component).getName();
    return name.charAt(0) - 'A';
  }
}
