/*
 * Builds a settings panel for the persistent disk cache from the profile's user/WFClient entries:
 * an enable checkbox, a size slider in megabytes, a read-only cache directory field with a change
 * button, a minimum bitmap size slider in kilobytes and a clear-cache button. The constructor
 * reads each stored value once, clamps it to its slider's range and lays out the controls through
 * addComponent, which reuses one constraints object and one margins object for every call. Nothing
 * goes back to the profile until save() is called, which turns slider positions back into byte
 * counts and stores the directory text. The change button opens a dialog whose answer arrives in
 * onDialogResult. The clear button deletes matching files from whatever directory the field shows.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.DialogListener;
import com.pelvaro.client.Ui.settings.widgets.ValidatingInputDialog;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IniPaths;
import com.pelvaro.client.icaprofile.IniProfile;
import com.pelvaro.client.widgets.Dialogs;

/**
 * Panel to configure the client's cache.
 */
class BitmapCachePanel extends java.awt.Panel implements ClientConstants,
                                                   java.awt.event.ActionListener,
                                                   DialogListener {

    /**
     * Profile being edited; it is read through an IniProfile cast while the layout is built and
     * written through setValue in save().
     */
    private IcaProfile profile;
    private java.awt.GridBagConstraints layoutConstraints; 
    private java.awt.Insets margins;
    private java.awt.Checkbox cacheEnabledBox;
    /**
     * Holds the directory while the change dialog is in use: it is set to the field's text before
     * the dialog opens, replaced by onDialogResult when the tagged result arrives, and then copied
     * back into pathField.
     */
    private String newDir;
    private java.awt.TextField pathField;
    private java.awt.Button changeDirButton;
    private java.awt.Button clearButton;
    private java.awt.Scrollbar sizeScrollbar;
    private java.awt.Scrollbar bitmapScrollbar;
    private java.awt.Label sizeLabel;
    private java.awt.Label minBitmapLabel;

    /**
     * The bundles are static, so every panel shares them; only the first constructor that finds
     * them null fills them from Resources.
     */
    private static java.util.ResourceBundle messages = null;
    private static java.util.ResourceBundle fallbackMessages = null;
    private static final int    ONE  =  1;
    private static final int    TEN  = 10;
    /**
     * Equal to 2^20, so slider megabytes and stored byte counts convert with a single multiply or
     * divide.
     */
    private static final int BYTES_PER_MB = 1048576;

    /**
     * Cache configuration pane constructor
     *
     * @param prof configuration profile to edit
     */
    BitmapCachePanel(IcaProfile prof) {
        profile = prof;
        if (messages == null) {
            messages = Resources.messages;
        }
        if (fallbackMessages == null) {
            fallbackMessages = Resources.fallbackMessages;
        }
        buildLayout();
    }

    /**
     * Registers the listener on the child controls rather than on the panel itself, since super is
     * not called, so it hears key events from those controls.
     */
    public void addKeyListener(java.awt.event.KeyListener l) {
        sizeLabel.addKeyListener(l);
        minBitmapLabel.addKeyListener(l);
        clearButton.addKeyListener(l);
        changeDirButton.addKeyListener(l);
        sizeScrollbar.addKeyListener(l);
        bitmapScrollbar.addKeyListener(l);
        pathField.addKeyListener(l);
    }

    /**
     * Places the controls on a GridBag grid with columns 0 to 3 and rows 0 to 8. margins is
     * changed just before some addComponent calls and reset afterwards, so each value applies only
     * to the components added while it is set.
     */
    private void buildLayout() {

        setLayout(new java.awt.GridBagLayout());
        layoutConstraints = new java.awt.GridBagConstraints();

        margins = new java.awt.Insets(0, 0, 0, 0);

        // first set up the enable-cache checkbox
        boolean cacheEnabled = 
            ((IniProfile) profile).getBoolean("user", "WFClient", "PersistentCacheEnabled", false);
        
        cacheEnabledBox = new java.awt.Checkbox(
            messages.getString("SP_USE_DISK_CACHE"), cacheEnabled);
        addComponent(cacheEnabledBox, 0, 0, 2, 1, 
                     java.awt.GridBagConstraints.NONE, 
                     java.awt.GridBagConstraints.WEST);

        // round the cache size (to megabytes, between 1 and 10 inclusive)
        addComponent(new java.awt.Label(
            messages.getString("SP_AMOUNT_DISK") + ":"), 0, 1, 2, 1,
            java.awt.GridBagConstraints.NONE,
            java.awt.GridBagConstraints.WEST);

        // Integer division truncates the stored byte count to whole megabytes, e.g. 3670016 bytes
        // (3.5 MB) becomes 3. The clamps below then keep the result within 1 to 10, so 0 or a
        // negative value shows as 1 and anything from 11 MB up shows as 10.
        int cacheSize = 
            ((IniProfile) profile).getInt("user", "WFClient", "PersistentCacheSize",
                      TEN, 10*BYTES_PER_MB) / BYTES_PER_MB;
        if (cacheSize < ONE) {
            cacheSize = ONE;
        }
        if (cacheSize > TEN) {
            cacheSize = TEN;
        }

        // The largest value an AWT Scrollbar allows is maximum minus visible amount, so a visible
        // amount of 1 with TEN+ONE as maximum gives a reachable range of exactly 1 to 10.
        sizeScrollbar = new java.awt.Scrollbar(
            java.awt.Scrollbar.HORIZONTAL, cacheSize, ONE, ONE, TEN+ONE);
        sizeScrollbar.addAdjustmentListener(new SizeScrollListener(this));
        addComponent(sizeScrollbar, 0, 2, 2, 1,
                     java.awt.GridBagConstraints.HORIZONTAL,
                     java.awt.GridBagConstraints.WEST);

        // A left margin of 5 separates the megabyte label from the slider. GridBagLayout copies
        // the constraints, including their insets, when a component is added, so resetting the
        // margin afterwards does not move this label.
        margins.left = 5;
        Object[] args = { "" + cacheSize };
        sizeLabel = new java.awt.Label(
            java.text.MessageFormat.format(
                messages.getString("SP_M_BYTES"), args) + "   ");
        addComponent(sizeLabel, 2, 2, 2, 1,
                     java.awt.GridBagConstraints.NONE,
                     java.awt.GridBagConstraints.WEST);
        margins.left = 0;

        // display the disk cache directory
        margins.top = 30;
        addComponent(new java.awt.Label(
            messages.getString("SP_CACHE_DIR")), 0, 3, 2, 1,
            java.awt.GridBagConstraints.HORIZONTAL,
            java.awt.GridBagConstraints.WEST);

        // When no path is stored, the default is a Cache subdirectory of the directory that
        // IniPaths derives from the system inidir value, or an empty string if that lookup yields
        // null.
        String path = ((IniProfile) profile).getString("user", "WFClient", "PersistentCachePath", null);
        if (path == null) {
            java.io.File iniDir = 
                IniPaths.getDirectory(((IniProfile) profile).getSystemValue("inidir", null));
            if (iniDir != null) {
                path = new java.io.File(iniDir, "Cache").toString();
            } else {
                path = "";
            }
        }

        margins.top = 0;
        pathField = new java.awt.TextField(path);
        // The field is read-only, so the directory changes only through the ChangeDir dialog; its
        // text is what save() stores and what clearCacheFiles() deletes from.
        pathField.setEditable(false);
        addComponent(pathField, 0, 4, 4, 1,
                     java.awt.GridBagConstraints.HORIZONTAL,
                     java.awt.GridBagConstraints.WEST);

        margins.top = 3;
        changeDirButton = new java.awt.Button(
            messages.getString("SP_CHANGE_DIR"));
        // The action commands let the shared actionPerformed tell the two buttons apart.
        changeDirButton.setActionCommand("ChangeDir");
        changeDirButton.addActionListener(this);
        addComponent(changeDirButton, 2, 5, 1, 1,
                     java.awt.GridBagConstraints.HORIZONTAL,
                     java.awt.GridBagConstraints.WEST);

        // set the minimum bitmap cache size
        margins.top = 30;
        addComponent(new java.awt.Label(
            messages.getString("SP_MIN_BITMAP_SIZE") + ":"), 0, 6, 3, 1,
            java.awt.GridBagConstraints.NONE,
            java.awt.GridBagConstraints.WEST);

        margins.top = 0;

        // range: 2K to 64K bytes
        int bitmapSize = 
            ((IniProfile) profile).getInt("user", "WFClient", "PersistentCacheMinBitmap",
                      10, 8201) / 
            1024;
        // The stored value is divided by 1024 with truncation, so the default of 8201 reads as 8
        // KB; values below 2 or above 64 are clamped to the slider's range.
        if (bitmapSize < 2) {
            bitmapSize = 2;
        }
        if (bitmapSize > 64) {
            bitmapSize = 64;
        }

        // A visible amount of 7 with a maximum of 71 makes the highest reachable value 71 - 7 =
        // 64, so the slider spans 2 to 64 KB.
        bitmapScrollbar = new java.awt.Scrollbar(
            java.awt.Scrollbar.HORIZONTAL, bitmapSize, 7, 2, 71);
        bitmapScrollbar.addAdjustmentListener(new BitmapScrollListener(this));
        addComponent(bitmapScrollbar, 0, 7, 2, 1,
                     java.awt.GridBagConstraints.HORIZONTAL,
                     java.awt.GridBagConstraints.WEST);

        margins.left = 5;
        Object[] args2 = { ""+bitmapSize };
        minBitmapLabel = new java.awt.Label(
             java.text.MessageFormat.format(
                 messages.getString("SP_K_BYTES"), args2) + "  ");
        addComponent(minBitmapLabel, 2, 7, 1, 1,
                     java.awt.GridBagConstraints.NONE,
                     java.awt.GridBagConstraints.WEST);
        margins.left = 0;

        // provide the clear-cache button
        margins.top = 5;
        clearButton = new java.awt.Button(
            messages.getString("SP_CLEAR_CACHE"));
        clearButton.setActionCommand("ClearCache");
        clearButton.addActionListener(this);
        addComponent(clearButton, 2, 8, 1, 1,
                     java.awt.GridBagConstraints.HORIZONTAL,
                     java.awt.GridBagConstraints.WEST);
    }

    /**
     * Add display component to panel with specified layout
     * @param c Component to add
     * @param x X grid position into containing panel
     * @param y Y position
     * @param width Cell width 
     * @param height Cell height
     * @param fillType Constraint Fill type
     * @param align Constraint Alignment type
     */
    private void addComponent(java.awt.Component c, 
                              int x, int y, 
                              int width, int height, 
                              int fillType, int align) {

        layoutConstraints.gridx = x;
        layoutConstraints.gridy = y;
        layoutConstraints.gridwidth = width;
        layoutConstraints.gridheight = height;
        layoutConstraints.fill = fillType;
        layoutConstraints.anchor = align;

        // The same margins object is assigned on every call; each component gets the margin values
        // in effect at the moment add copies the constraints.
        layoutConstraints.insets = margins;
        add(c, layoutConstraints);
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        // newDir starts as the current path and is copied back into the field once the dialog has
        // been created, so the field keeps its text unless onDialogResult has replaced newDir by
        // then.
        if ("ChangeDir".equals(e.getActionCommand())) {
            newDir = pathField.getText();
            new ValidatingInputDialog(clearButton, 
                messages.getString("SP_CHANGE_CACHE_DIR"), 
                messages.getString("SP_ENTER_NEW_DIR"),
                newDir, this, new ButtonStateHolder(clearButton), "RENAMECACHEDIR",
                "BitmapCache.html");
            pathField.setText(newDir);
        } else if ("ClearCache".equals(e.getActionCommand())) {
            String title = messages.getString("SP_BITMAP_CACHE_TITLE");
            // Files are deleted only after the user confirms, and the success message appears only
            // after clearCacheFiles returns.
            if (Dialogs.confirm(this, title,
                                     messages.getString("SP_RECOMMENDED"))) {
                clearCacheFiles();
                Dialogs.showMessage(this, title,
                                    messages.getString("SP_CACHE_CLEARED"));
            }
        }
    }

    public java.awt.Insets getInsets() {
        return new java.awt.Insets(8 + 2, 8 + 2, 8 + 2, 8 + 2);
    }

    /**
     * save the cache configuration
     */
    public void save() {
        boolean enabled = cacheEnabledBox.getState();
        profile.setValue("user",
                           "WFClient",
                           "PersistentCacheEnabled",
                           String.valueOf(enabled),
                           true);

        // Converts slider megabytes back to bytes: 10 becomes 10485760, well within int range
        // because the slider stops at 10.
        int size = sizeScrollbar.getValue() * BYTES_PER_MB;
        profile.setValue("user",
                           "WFClient",
                           "PersistentCacheSize",
                           String.valueOf(size),
                           true);

        // Reverses the read in buildLayout: 8 KB saves as 8*1024+8+1 = 8201, which divides back to
        // 8 on the next load, so an unmoved slider round-trips unchanged.
        int minBitmapSize = 
            bitmapScrollbar.getValue() *
            1024 + 8 + 1;
            profile.setValue("user",
                           "WFClient",
                           "PersistentCacheMinBitmap",
                           String.valueOf(minBitmapSize),
                           true);

        profile.setValue("user",
                           "WFClient",
                           "PersistentCachePath",
                           pathField.getText(),
                           true);
    }

    /**
     * handle a user edit of the cache directory
     *
     * @param result the directory entered by the user
     * @param tag to filter messages
     */
    public void onDialogResult(String result, Object tag) {
        // Only results tagged RENAMECACHEDIR, the tag passed when the dialog was opened, update
        // newDir; any other tag is ignored.
        if ((tag instanceof String) && 
            "RENAMECACHEDIR".equals((String)tag)) {
            newDir = result;
        }
    }

    /**
     * delete all cache files
     */
    private void clearCacheFiles() {
        java.io.File cacheDir = new java.io.File(pathField.getText());
        // File.list returns null when the path does not exist or is not a directory, and in that
        // case nothing is deleted. Otherwise only the names accepted by CacheFileFilter are
        // deleted, one entry at a time.
        String[] list = cacheDir.list(new CacheFileFilter(this));
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            new java.io.File(cacheDir, list[i]).delete();
        }
    }

    /**
     * These static accessors let other classes in the package, when given a panel, reach the
     * shared bundle and the panel's two value labels.
     */
    static java.util.ResourceBundle getMessages() {
        return messages;
    }

    static java.awt.Label getSizeLabel(BitmapCachePanel bcp) {
        return bcp.sizeLabel;
    }

    static java.awt.Label getMinBitmapLabel(BitmapCachePanel bcp) {
        return bcp.minBitmapLabel;
    }
}
