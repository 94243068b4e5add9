/*
 * Builds a panel for the persistent disk cache: an on/off checkbox, a cache size slider in
 * megabytes, the cache directory, a minimum bitmap size slider in kilobytes, and a button that
 * empties the directory. buildLayout reads the current values from the profile's "user" WFClient
 * section, converts bytes to slider units and clamps them. saveSettings converts the slider values
 * back to bytes and writes all four keys. The directory field is read-only, so the path changes
 * only through an InputDialog whose answer arrives through setNewDirectory.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.InputDialog;
import com.pelvaro.client.Ui.settings.widgets.SettingsCallback;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IniFiles;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

class CacheSettingsPanel
  extends Panel
  implements ClientSettingsKeys, ActionListener, SettingsCallback
{
  private static final int MIN_CACHE_MB = 10;
  private static final int MAX_CACHE_MB = 100;
  private static final int MEGABYTE = 1048576;
  private Checkbox diskCacheCheckbox;
  private Label sizeLabel;
  private Label bitmapSizeLabel;
  private Button clearCacheButton;
  private Button changeDirButton;
  private Scrollbar cacheSizeScrollbar;
  private Scrollbar minBitmapScrollbar;
  private TextField pathField;
  private GridBagConstraints constraints;
  private Insets insets;
  private IcaProfile profile;
  /**
   * Holds the directory proposed by the change dialog. It is seeded from the field before the
   * dialog opens and replaced by setNewDirectory when the answer carries the "RENAMECACHEDIR" tag.
   */
  private String newDirectory;
  /**
   * Shared by every instance and filled from Resources.bundle by the first constructor, so
   * getBundle returns null until one panel has been built.
   */
  private static ResourceBundle bundle = null;
  
  CacheSettingsPanel(IcaProfile icaprofile)
  {
    profile = icaprofile;
    if (bundle == null) {
      bundle = Resources.bundle;
    }
    buildLayout();
  }
  
  public void addKeyListener(KeyListener listener)
  {
    sizeLabel.addKeyListener(listener);
    bitmapSizeLabel.addKeyListener(listener);
    clearCacheButton.addKeyListener(listener);
    changeDirButton.addKeyListener(listener);
    cacheSizeScrollbar.addKeyListener(listener);
    minBitmapScrollbar.addKeyListener(listener);
    pathField.addKeyListener(listener);
  }
  
  private void buildLayout()
  {
    setLayout(new GridBagLayout());
    
    constraints = new GridBagConstraints();
    // One Insets object is changed between calls to addToGrid. This works because GridBagLayout
    // stores a clone of the constraints, insets included, when a component is added, so later
    // changes don't move components already placed.
    insets = new Insets(0, 0, 0, 0);
    
    boolean enabled = ((ProfileReader) profile).getBoolean("user", "WFClient", "PersistentCacheEnabled", false);
    diskCacheCheckbox = new Checkbox(bundle.getString("SP_USE_DISK_CACHE"), enabled);
    addToGrid(diskCacheCheckbox, 0, 0, 2, 1, 0, 17);
    
    addToGrid(new Label(bundle.getString("SP_AMOUNT_DISK")), 0, 1, 2, 1, 0, 17);
    
    // The stored byte count is reduced to whole megabytes, so 10485760 gives 10. A stored 5000000
    // gives 4, which the clamp below then raises to 10.
    int cacheMb = ((ProfileReader) profile).getInt("user", "WFClient", "PersistentCacheSize", 10, 10485760) / 1048576;
    cacheMb = Math.min(Math.max(cacheMb, 10), 100);
    // An AWT scrollbar reaches at most its maximum minus its visible amount, so maximum 110 with
    // visible amount 10 covers exactly the clamped range 10 to 100.
    cacheSizeScrollbar = new Scrollbar(0, cacheMb, 10, 10, 110);
    cacheSizeScrollbar.addAdjustmentListener(new CacheSizeListener(this));
    addToGrid(cacheSizeScrollbar, 0, 2, 2, 1, 2, 17);
    
    insets.left = 5;
    Object[] sizeArgs = { "" + cacheMb };
    sizeLabel = new Label(MessageFormat.format(bundle.getString("SP_M_BYTES"), sizeArgs) + "   ");
    addToGrid(sizeLabel, 2, 2, 2, 1, 0, 17);
    insets.left = 0;
    
    insets.top = 30;
    Label cacheDirLabel = new Label(bundle.getString("SP_CACHE_DIR"));
    addToGrid(cacheDirLabel, 0, 3, 2, 1, 2, 17);
    String path = ((ProfileReader) profile).getString("user", "WFClient", "PersistentCachePath", null);
    // With no stored path, the field shows a "Cache" folder under the ini directory, or an empty
    // string when IniFiles finds no directory; saveSettings then writes whatever the field shows.
    if (path == null)
    {
      // default to a "Cache" folder inside the ini directory
      File iniDir = IniFiles.getDirectory(((ProfileReader) profile).getValue("inidir", null));
      if (iniDir != null) {
        path = new File(iniDir, "Cache").toString();
      } else {
        path = "";
      }
    }
    insets.top = 0;
    pathField = new TextField(path);
    pathField.setEditable(false);
    
    addToGrid(pathField, 0, 4, 4, 1, 2, 17);
    insets.top = 3;
    changeDirButton = new Button(bundle.getString("SP_CHANGE_DIR"));
    changeDirButton.setActionCommand("ChangeDir");
    changeDirButton.addActionListener(this);
    
    addToGrid(changeDirButton, 2, 5, 1, 1, 2, 17);
    
    insets.top = 30;
    addToGrid(new Label(bundle.getString("SP_MIN_BITMAP_SIZE")), 0, 6, 3, 1, 0, 17);
    insets.top = 0;
    
    // The fallback 2057 is 2 * 1024 + 9, the same form saveSettings writes, so it reads back as 2
    // KB.
    int minBitmapKb = ((ProfileReader) profile).getInt("user", "WFClient", "PersistentCacheMinBitmap", 10, 2057);
    
    // Integer division drops the extra 9 bytes that saveSettings adds; a stored 33801 gives 33.
    minBitmapKb /= 1024;
    if (minBitmapKb < 2) {
      minBitmapKb = 2;
    }
    if (minBitmapKb > 64) {
      minBitmapKb = 64;
    }
    // Maximum 71 with visible amount 7 lets the slider reach 2 through 64, matching the clamp
    // above.
    minBitmapScrollbar = new Scrollbar(0, minBitmapKb, 7, 2, 71);
    minBitmapScrollbar.addAdjustmentListener(new MinBitmapListener(this));
    addToGrid(minBitmapScrollbar, 0, 7, 2, 1, 2, 17);
    
    insets.left = 5;
    Object[] bitmapArgs = { "" + minBitmapKb };
    bitmapSizeLabel = new Label(MessageFormat.format(bundle.getString("SP_K_BYTES"), bitmapArgs) + "  ");
    
    addToGrid(bitmapSizeLabel, 2, 7, 1, 1, 0, 17);
    insets.left = 0;
    
    insets.top = 5;
    clearCacheButton = new Button(bundle.getString("SP_CLEAR_CACHE"));
    clearCacheButton.setActionCommand("ClearCache");
    clearCacheButton.addActionListener(this);
    
    addToGrid(clearCacheButton, 2, 8, 1, 1, 2, 17);
  }
  
  /**
   * In the calls above, fill is 0 (NONE) or 2 (HORIZONTAL) and anchor is 17 (WEST).
   */
  private void addToGrid(Component component, int gridx, int gridy, int gridwidth, int gridheight, int fill, int anchor)
  {
    constraints.gridx = gridx;
    constraints.gridy = gridy;
    constraints.gridwidth = gridwidth;
    constraints.gridheight = gridheight;
    constraints.fill = fill;
    constraints.anchor = anchor;
    constraints.insets = insets;
    
    add(component, constraints);
  }
  
  public void actionPerformed(ActionEvent event)
  {
    if ("ChangeDir".equals(event.getActionCommand()))
    {
      newDirectory = pathField.getText();
      new InputDialog(clearCacheButton, bundle.getString("SP_CHANGE_CACHE_DIR"), bundle.getString("SP_ENTER_NEW_DIR"), newDirectory, this, new DirectoryChooserValidator(clearCacheButton), "RENAMECACHEDIR", "Configuration_BitmapCache.html");
      
      // Runs as soon as the InputDialog constructor returns. The field therefore shows a new path
      // only if setNewDirectory was called before that point; otherwise it is set back to the same
      // text.
      pathField.setText(newDirectory);
    }
    else if ("ClearCache".equals(event.getActionCommand()))
    {
      String title = bundle.getString("CONFIG_ICA_CLIENT");
      if (Dialogs.confirm(this, title, bundle.getString("SP_RECOMMENDED")))
      {
        clearCacheDirectory();
        
        Dialogs.showMessage(this, title, bundle.getString("SP_CACHE_CLEARED"));
      }
    }
  }
  
  public Insets getInsets()
  {
    return new Insets(10, 10, 10, 10);
  }
  
  public void saveSettings()
  {
    boolean enabled = diskCacheCheckbox.getState();
    profile.setValue("user", "WFClient", "PersistentCacheEnabled", String.valueOf(enabled), true);
    
    // Megabytes to bytes; 100 gives 104857600, well within int range.
    int cacheSize = cacheSizeScrollbar.getValue() * 1024 * 1024;
    profile.setValue("user", "WFClient", "PersistentCacheSize", String.valueOf(cacheSize), true);
    
    // Kilobytes to bytes plus 9; 2 gives 2057, and buildLayout's division by 1024 drops the 9 on
    // the next load.
    int minBitmap = minBitmapScrollbar.getValue() * 1024 + 8 + 1;
    profile.setValue("user", "WFClient", "PersistentCacheMinBitmap", String.valueOf(minBitmap), true);
    
    profile.setValue("user", "WFClient", "PersistentCachePath", pathField.getText(), true);
  }
  
  public void setNewDirectory(String value, Object tag)
  {
    // Only answers tagged "RENAMECACHEDIR" update the cache directory.
    if (((tag instanceof String)) && ("RENAMECACHEDIR".equals((String)tag))) {
      newDirectory = value;
    }
  }
  
  private void clearCacheDirectory()
  {
    // When the environment requires it, Netscape's UniversalFileAccess privilege is requested
    // before listing and deleting files.
    if (Environment.requiresPrivileges()) {
      PrivilegeManager.enablePrivilege("UniversalFileAccess");
    }
    File cacheDir = new File(pathField.getText());
    
    // Only names that DirectoryFilter accepts are deleted. File.list returns null when the path is
    // not a readable directory, and then nothing is removed.
    String[] names = cacheDir.list(new DirectoryFilter(this));
    if (names == null) {
      return;
    }
    for (int i = 0; i < names.length; i++)
    {
      File cacheFile = new File(cacheDir, names[i]);
      cacheFile.delete();
    }
  }
  
  /**
   * These static accessors give other classes in this package the shared bundle and a panel's two
   * value labels.
   */
  static ResourceBundle getBundle()
  {
    return bundle;
  }
  
  static Label getSizeLabel(CacheSettingsPanel panel)
  {
    return panel.sizeLabel;
  }
  
  static Label getBitmapSizeLabel(CacheSettingsPanel panel)
  {
    return panel.bitmapSizeLabel;
  }
}
