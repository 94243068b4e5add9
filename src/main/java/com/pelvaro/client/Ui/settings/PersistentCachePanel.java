/*
 * Edits the persistent disk cache settings. At construction it reads the enable flag, the cache
 * size, the minimum bitmap size and the cache path from the user WFClient section of the profile,
 * and shows them in an AWT grid. saveSettings writes all four back. The sliders work in whole
 * megabytes and kilobytes while the profile holds bytes, so values are converted in both
 * directions. A new directory comes back from a validated input dialog through inputEntered, and
 * Clear deletes the filtered files in the shown directory after the user confirms.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.settings.widgets.InputListener;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.icaprofile.FileProfile;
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

class PersistentCachePanel extends Panel
                           implements ConfigurableItem, ActionListener, InputListener
{

  /**
   * MIN_MB and MAX_MB both clamp the stored size and bound the size slider, so the panel only ever
   * shows and saves 1 to 10 MB.
   */
  private static final int MIN_MB = 1;
  private static final int MAX_MB = 10;
  /**
   * Equals 1,048,576 and converts between the slider's megabytes and the byte count kept in the
   * profile.
   */
  private static final int BYTES_PER_MB = (1024 * 1024);

  private Checkbox enableCheckbox;
  private Label sizeLabel;
  private Label minBitmapLabel;
  private Button clearButton;
  private Button changeDirButton;

  private Scrollbar sizeScrollbar;
  private Scrollbar bitmapScrollbar;
  private TextField pathField;

  /**
   * initComponents shares these between its addToLayout calls and changes gridInsets between rows
   * to space out the components that follow.
   */
  private GridBagConstraints gridConstraints;
  private Insets gridInsets;

  private IcaProfileWriter profile;
  /**
   * Set from the path field before the change dialog opens, then overwritten by inputEntered if
   * the user confirms a new path.
   */
  private String newDirectory;

  /**
   * Loaded from LocaleManager by the first constructor call and shared by every instance;
   * getBundle hands it to other classes in the package.
   */
  private static ResourceBundle bundle = null;
  private static ResourceBundle fallbackBundle = null;


  PersistentCachePanel(IcaProfileWriter profile)
  {
    // Must be assigned before initComponents, which reads every initial value from it.
    this.profile = profile;

    if (bundle == null)
    {
      bundle = LocaleManager.configStrings;
    }

    if (fallbackBundle == null)
    {
      fallbackBundle = LocaleManager.engineStrings;
    }

    initComponents();
  }

  /**
   * Registers the listener on the listed child controls instead of on the panel, so key presses in
   * those controls reach it.
   */
  public void addKeyListener(KeyListener keyListener)
  {
    sizeLabel.addKeyListener(keyListener);
    minBitmapLabel.addKeyListener(keyListener);
    clearButton.addKeyListener(keyListener);
    changeDirButton.addKeyListener(keyListener);
    sizeScrollbar.addKeyListener(keyListener);
    bitmapScrollbar.addKeyListener(keyListener);
    pathField.addKeyListener(keyListener);
  }

  private void initComponents()
  {
    setLayout(new GridBagLayout());
    gridConstraints = new GridBagConstraints();
    gridInsets = new Insets(0,0,0,0);

    //  0  ---------------------------------------------------------------
    boolean pcacheChecked = profile.getBooleanInSection("user", "WFClient",
                                                   "PersistentCacheEnabled", false);
    enableCheckbox = new Checkbox (bundle.getString("SP_USE_DISK_CACHE"),
                                   pcacheChecked);
    addToLayout (enableCheckbox, 0,0,2,1, GridBagConstraints.NONE, GridBagConstraints.WEST);

    //  1  ---------------------------------------------------------------
    addToLayout (new Label (bundle.getString("SP_AMOUNT_DISK")+":" ), 0,1,2,1, GridBagConstraints.NONE, GridBagConstraints.WEST);

  //  2  ---------------------------------------------------------------
    int size = profile.getIntInSection("user", "WFClient",
                                      "PersistentCacheSize", 10,
                                      10*BYTES_PER_MB)
               / BYTES_PER_MB;
    // Integer division truncates, so 5,500,000 bytes becomes 5 MB. Anything under 1 MB yields 0
    // and is raised to 1, and anything of 11 MB or more is lowered to 10.
    if (size < MIN_MB)
      size = MIN_MB;
    if (size > MAX_MB)
      size = MAX_MB;
    // An AWT scrollbar's highest value is maximum minus visible, so 11 - 1 = 10 keeps the slider
    // at 1 to 10, matching the clamp.
    sizeScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, /* orientation */
                                  size,                 /* value */
                                  1,                    /* visible */
                                  MIN_MB,               /* minimum */
                                  MAX_MB+1              /* maximum */);
    sizeScrollbar.addAdjustmentListener(new MegabyteListener(this));
    addToLayout (sizeScrollbar, 0,2,2,1,
             GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST);
    // The 5-pixel left gap applies only to the size label; row 3 sets it back to 0.
    gridInsets.left = 5;
    sizeLabel = new
      Label(MessageFormat.format(bundle.getString("SP_M_BYTES"),new Object[]{""+size})+"   ");
    addToLayout(sizeLabel, 2, 2, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST );

  //  3  ---------------------------------------------------------------
    gridInsets.left = 0;
    gridInsets.top  = 30;
    addToLayout (new Label (bundle.getString("SP_CACHE_DIR")), 0,3,2,1,
             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

  //  4  ---------------------------------------------------------------
    /* get the Cache Directory from the profile */
    String cacheDir = profile.getStringWithDefault("user", "WFClient",
                                             "PersistentCachePath", null);
    // With no stored path, the field shows a Cache folder under the resolved ini directory, or an
    // empty string when that directory cannot be resolved.
    if (cacheDir == null)
    {
        // there is no Cache Directory in the profile
        // => assume that in the IniDir
        File iniDirFile = FileProfile.resolveIniDir(profile.getString("inidir", null));
        if (iniDirFile != null)
        {
            cacheDir = (new File(iniDirFile, "Cache")).toString();
        }
        else
        {
            cacheDir = "";
        }
    }

    gridInsets.top    = 0;
    pathField = new TextField(cacheDir);
    // The field is read-only, so only the change dialog alters it. Its text is what saveSettings
    // stores and what clearCacheFiles scans.
    pathField.setEditable(false);

    addToLayout (pathField, 0,4,4,1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

  //  5  ---------------------------------------------------------------
    gridInsets.top = 3;
    changeDirButton = new Button(bundle.getString("SP_CHANGE_DIR"));
    changeDirButton.setActionCommand ("ChangeDir");
    changeDirButton.addActionListener(this);

    addToLayout (changeDirButton, 2,5,1,1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

  //  6  ---------------------------------------------------------------
    gridInsets.top    = 30;
    addToLayout (new Label ( bundle.getString("SP_MIN_BITMAP_SIZE")+":" ), 0,6,3,1, GridBagConstraints.NONE, GridBagConstraints.WEST );

  //  7  ---------------------------------------------------------------
    /* get the Min Bitmap Size Kb from the profile */
    gridInsets.top    = 0;
    // The stored byte value is divided by 1024, so 8201 becomes 8, the same number saveSettings
    // turns back into 8*1024+9.
    int minKb = profile.getIntInSection("user", "WFClient",
                                       "PersistentCacheMinBitmap", 10, 8201)
                / 1024;
    if (minKb < 2)
      minKb = 2;
    if (minKb > 64)
      minKb = 64;
    // The highest reachable value is 71 - 7 = 64, so the slider range of 2 to 64 matches the clamp
    // above it.
    bitmapScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, /* orientation */
                                    minKb,                /* value */
                                    7,                    /* visible */
                                    2,                    /* minimum */
                                    71                    /* maximum */);
    bitmapScrollbar.addAdjustmentListener(new KilobyteListener(this));
    addToLayout (bitmapScrollbar, 0,7,  2,1, GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST);
    gridInsets.left = 5;
    minBitmapLabel = new
      Label(MessageFormat.format(bundle.getString("SP_K_BYTES"),new Object[]{""+minKb})+"  ");
    addToLayout(minBitmapLabel, 2,7,1,1, GridBagConstraints.NONE, GridBagConstraints.WEST);

  //  8  ---------------------------------------------------------------
    gridInsets.left = 0;
    gridInsets.top = 5;
    clearButton = new Button(bundle.getString("SP_CLEAR_CACHE"));
    clearButton.setActionCommand ("ClearCache");
    clearButton.addActionListener(this);

    addToLayout (clearButton, 2,8,1,1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);

  }


  /**
   * GridBagLayout keeps a copy of the constraints, insets included, when a component is added.
   * Changing the shared gridInsets afterwards therefore only affects components added later.
   */
  private void addToLayout (Component c ,
                            int gridx, int gridy,
                            int gridwidth, int gridheight,
                            int fill,
                            int anchor)
  {
    gridConstraints.gridx       = gridx ;
    gridConstraints.gridy       = gridy ;
    gridConstraints.gridwidth   = gridwidth ;
    gridConstraints.gridheight  = gridheight ;
    gridConstraints.fill        = fill ;
    gridConstraints.anchor      = anchor ;
    gridConstraints.insets      = gridInsets ;

    add(c,gridConstraints);
  }

  public void actionPerformed(ActionEvent e)
  {
    if ("ChangeDir".equals(e.getActionCommand()))
    {
      newDirectory = pathField.getText();
      // The chosen directory arrives through inputEntered into newDirectory; this code reads it
      // right after construction, so it assumes the dialog blocks until closed. Cancel leaves the
      // old path.
      new com.pelvaro.client.Ui.settings.widgets.ValidatedInputDialog(clearButton,
                              bundle.getString("SP_CHANGE_CACHE_DIR"),
                              bundle.getString("SP_ENTER_NEW_DIR"),
                              newDirectory,this,
                              new DirectoryValidator(clearButton),
                              "RENAMECACHEDIR",
                              "BitmapCache.html");
      pathField.setText(newDirectory);
    }
    else if ("ClearCache".equals(e.getActionCommand()))
    {
      String title = bundle.getString("SP_BITMAP_CACHE_TITLE");
      // Nothing is deleted and no notice appears unless the confirmation dialog returns true.
      if (Dialogs.showCancelDialog(this,title,bundle.getString("SP_RECOMMENDED")))
      {
        // clear cache files
        clearCacheFiles();
        Dialogs.showNotice(this,title, bundle.getString("SP_CACHE_CLEARED"));
      }
    }
  }

  public Insets getInsets()
  {
    // Returns a fresh 10-pixel margin on every side each time it is called.
    return (new Insets(10,10,10,10));
  }

  public void saveSettings()
  {
    boolean isEnabled   = enableCheckbox.getState();
    profile.setStringInSection("user", "WFClient",
                               "PersistentCacheEnabled", String.valueOf(isEnabled), true);

    // A slider value of 10 is saved as 10,485,760 bytes.
    int sizeToSet =  sizeScrollbar.getValue() * BYTES_PER_MB;
    profile.setStringInSection("user", "WFClient",
                               "PersistentCacheSize", String.valueOf(sizeToSet), true);

    // A slider value of 8 is saved as 8*1024+8+1 = 8201, which initComponents reads back as 8.
    int bitmapToSet = bitmapScrollbar.getValue() * 1024 + 8 + 1;
    profile.setStringInSection("user", "WFClient",
                               "PersistentCacheMinBitmap", String.valueOf(bitmapToSet), true);

    // The path is saved as shown in the field, including an empty string when no directory was
    // resolved.
    profile.setStringInSection("user", "WFClient",
                                "PersistentCachePath", pathField.getText(), true);
  }

  /**
   * implementation of the InputListener interface
   *
   */
   public void inputEntered(String inputText, Object userObject)
   {
     // Only input tagged with the string that actionPerformed passes to the dialog is accepted;
     // any other input is ignored.
     if (((userObject instanceof String) &&
      ("RENAMECACHEDIR".equals((String) userObject))))
     {
        newDirectory = inputText;
     }
   }

  private void clearCacheFiles()
  {
    File cacheDir = new File(pathField.getText());
    // File.list returns null when the path is not a readable directory, and then the method
    // returns without deleting anything. Only names accepted by ExcludingFilenameFilter are
    // listed.
    String[] files = cacheDir.list(new ExcludingFilenameFilter(this));
    if (files == null)
      return;

    for (int i = 0; i < files.length; i ++)
    {
      // Each listed name is resolved against the cache directory, so only direct entries of that
      // directory are deleted.
      File file = new File(cacheDir, files[i]);
      file.delete();
    }
  }

  static ResourceBundle getBundle()
  {
    return bundle;
  }

  /**
   * Static accessors that give package code access to an instance's private labels.
   */
  static Label getSizeLabel(PersistentCachePanel instance)
  {
    return instance.sizeLabel;
  }

  static Label getMinBitmapLabel(PersistentCachePanel instance)
  {
    return instance.minBitmapLabel;
  }

}
