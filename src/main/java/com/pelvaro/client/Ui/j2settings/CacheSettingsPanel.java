/*
 * Edits the persistent bitmap cache settings of a user profile in a Swing panel: an on/off
 * checkbox, a cache directory with browse and clear buttons, a cache size slider in megabytes and
 * a minimum bitmap size slider in kilobytes. The constructor builds the widgets with reset and
 * then fills them from the profile with apply. load swaps in another profile and re-applies, and
 * save writes the four WFClient keys back. apply and save convert between stored byte counts and
 * slider units, so a value that is saved and read again lands on the same slider position. The
 * resource bundles are static and shared by every instance.
 */
package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class CacheSettingsPanel extends JPanel implements ConfigurableItem, ActionListener, SettingsPanel {

    /**
     * Slider bounds for the cache size; apply clamps stored sizes into 1..10, so a stored 500000
     * bytes (0 whole megabytes) shows as 1.
     */
    private static final int MIN_CACHE_MB = 1;
    private static final int MAX_CACHE_MB = 10;
    /**
     * One megabyte, 1048576 bytes. The slider holds megabytes and the profile holds bytes, so 5 on
     * the slider is saved as 5242880.
     */
    private static final int BYTES_PER_MB = 0x100000;
    private JCheckBox useDiskCache;
    private JLabel sizeLabel;
    private JLabel minBitmapLabel;
    private JButton clearButton;
    private JButton browseButton;
    private JSlider cacheSizeSlider;
    private JSlider minBitmapSlider;
    private JTextField pathField;
    /**
     * One constraints object is reused for every add in reset. GridBagLayout copies the
     * constraints when a component is added, so changing fields between adds only affects the
     * components added later.
     */
    private GridBagConstraints constraints;
    /**
     * Profile read by apply and written by save; load replaces it.
     */
    private IcaProfileWriter profile;
    private String cachePath;
    /**
     * Static and loaded on first construction, so every panel shares the same strings; getBundle
     * exposes it to the package.
     */
    private static ResourceBundle bundle = null;
    private static ResourceBundle commonBundle = null;

    CacheSettingsPanel(IcaProfileWriter icaProfile) {
        profile = icaProfile;
        if (bundle == null) {
            bundle = LocaleManager.configStrings;
        }
        if (commonBundle == null) {
            commonBundle = LocaleManager.engineStrings;
        }
        // reset must come before apply, because apply writes into the widgets that reset creates.
        reset();
        apply();
    }

    @Override
    public void load(IcaProfileWriter icaProfile) {
        profile = icaProfile;
        apply();
    }

    @Override
    public void reset() {
        // Builds and adds every widget; apply, save and actionPerformed rely on the fields
        // assigned here.
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(20, 20, 20, 20));
        constraints = new GridBagConstraints();
        constraints.weighty = 0.0D;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0D;
        constraints.insets = new Insets(0, 0, 0, 0);
        useDiskCache = new JCheckBox(bundle.getString("SP_USE_DISK_CACHE"));
        DialogUtil.setButtonMnemonic(useDiskCache, "SP_USE_DISK_CACHE.m");
        // Width 1 keeps the checkbox on the same row as the clear button, which then ends the row
        // with REMAINDER and sits at the east edge.
        constraints.gridwidth = 1;
        add(useDiskCache, constraints);
        clearButton = new JButton(bundle.getString("SP_CLEAR_CACHE"));
        clearButton.setActionCommand("ClearCache");
        DialogUtil.setButtonMnemonic(clearButton, "SP_CLEAR_CACHE.m");
        clearButton.addActionListener(this);
        constraints.insets.left = 8;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.EAST;
        add(clearButton, constraints);
        constraints.anchor = GridBagConstraints.WEST;
        // The indent is reset and top spacing added so the directory label starts a new, separated
        // row; REMAINDER is still set, so the label fills that row alone.
        constraints.insets.left = 0;
        constraints.insets.top = 20;
        JLabel dirLabel = new JLabel(bundle.getString("SP_CACHE_DIR"));
        add(dirLabel, constraints);
        pathField = new JTextField(15);
        dirLabel.setLabelFor(pathField);
        DialogUtil.setLabelMnemonic(dirLabel, "SP_CACHE_DIR.m");
        // The path field takes one cell and the browse button ends the same row.
        constraints.insets.top = 0;
        constraints.gridwidth = 1;
        add(pathField, constraints);
        browseButton = new JButton(bundle.getString("SP_CDM_BROWSE"));
        browseButton.setActionCommand("Browse");
        DialogUtil.setButtonMnemonic(browseButton, "SP_CHANGE_DIR.m");
        browseButton.addActionListener(this);
        constraints.insets.left = 8;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        add(browseButton, constraints);
        // Range 1 to 10 megabytes, starting at 5 until apply sets the stored value.
        cacheSizeSlider = new JSlider(MIN_CACHE_MB, MAX_CACHE_MB, 5);
        cacheSizeSlider.addChangeListener(new ByteCountListener(this));
        JPanel cacheSizePanel = new JPanel(new BorderLayout());
        cacheSizePanel.add(cacheSizeSlider, "Center");
        JLabel lessLabel = new JLabel(bundle.getString("LESS"));
        lessLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        cacheSizePanel.add(lessLabel, "West");
        JLabel moreLabel = new JLabel(bundle.getString("MORE"));
        moreLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        cacheSizePanel.add(moreLabel, "East");
        cacheSizePanel.setBorder(new TitledBorder(bundle.getString("SP_AMOUNT_DISK")));
        Object sizeArgs[] = {
            ""
        };
        // The size label starts from the message formatted with an empty argument plus trailing
        // spaces, so it does not show the slider value at this point.
        sizeLabel = new JLabel((new StringBuffer()).append(MessageFormat.format(bundle.getString("SP_M_BYTES"), sizeArgs)).append("   ").toString(), SwingConstants.CENTER);
        cacheSizePanel.add(sizeLabel, "South");
        constraints.insets.top = 30;
        constraints.insets.left = 0;
        add(cacheSizePanel, constraints);
        // Minimum bitmap size in kilobytes, range 2 to 64, the same bounds apply clamps to.
        minBitmapSlider = new JSlider(2, 64, 33);
        minBitmapSlider.addChangeListener(new KiloByteCountListener(this));
        Object minBitmapArgs[] = {
            ""
        };
        minBitmapLabel = new JLabel((new StringBuffer()).append(MessageFormat.format(bundle.getString("SP_K_BYTES"), minBitmapArgs)).append("  ").toString(), SwingConstants.CENTER);
        JPanel minBitmapPanel = new JPanel(new BorderLayout());
        minBitmapPanel.add(minBitmapSlider, "Center");
        JLabel smallerLabel = new JLabel(bundle.getString("SMALLER"));
        smallerLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        minBitmapPanel.add(smallerLabel, "West");
        JLabel largerLabel = new JLabel(bundle.getString("LARGER"));
        largerLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
        minBitmapPanel.add(largerLabel, "East");
        minBitmapPanel.add(minBitmapLabel, "South");
        minBitmapPanel.setBorder(new TitledBorder(bundle.getString("SP_MIN_BITMAP_SIZE")));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(minBitmapPanel, constraints);
        // An empty label with all the vertical weight takes up spare height, keeping the settings
        // at the top of the panel.
        constraints.weighty = 1.0D;
        add(new JLabel(""), constraints);
    }

    @Override
    public void apply() {
        // Missing keys fall back to defaults: cache off, 10485760 bytes, and 8201 for the minimum
        // bitmap.
        boolean enabled = profile.getBooleanInSection("user", "WFClient", "PersistentCacheEnabled", false);
        useDiskCache.setSelected(enabled);
        int i = profile.getIntInSection("user", "WFClient", "PersistentCacheSize", 10, 10485760);
        // Integer division, then clamp: 10485760 / 1048576 = 10 stays 10; 3000000 / 1048576 = 2;
        // anything under one megabyte gives 0 and is raised to 1.
        int j = Math.min(Math.max(i / BYTES_PER_MB, MIN_CACHE_MB), MAX_CACHE_MB);
        cacheSizeSlider.setValue(j);
        String path = profile.getStringWithDefault("user", "WFClient", "PersistentCachePath", null);
        if (path == null) {
            // default to a "Cache" folder below the ini directory
            String iniDir = profile.getString("inidir", null);
            File file = FileProfile.resolveIniDir(iniDir);
            if (file != null) {
                File cacheDir = new File(file, "Cache");
                path = cacheDir.toString();
            } else {
                path = "";
            }
        }
        pathField.setText(path);
        // 8201 / 1024 truncates to 8. save stores kilobytes * 1024 + 9, and the division drops the
        // extra 9, so a saved 8 reads back as 8; values outside 2..64 are clamped below.
        int k =
                profile.getIntInSection("user", "WFClient", "PersistentCacheMinBitmap", 10, 8201)
                / 1024;
        if (k < 2) {
            k = 2;
        }
        if (k > 64) {
            k = 64;
        }
        minBitmapSlider.setValue(k);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The chooser opens at the path currently typed and shows hidden entries; focus returns to
        // the browse button after the dialog closes, whatever the outcome.
        if ("Browse".equals(event.getActionCommand())) {
            String path = pathField.getText();
            JFileChooser chooser = new JFileChooser(path);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setFileHidingEnabled(false);
            chooser.setDialogTitle(bundle.getString("SP_CHANGE_CACHE_DIR"));
            int i = chooser.showDialog(this, commonBundle.getString("OK"));
            browseButton.requestFocus();
            // A folder that fails validateDirectory leaves the field unchanged.
            if (i == JFileChooser.APPROVE_OPTION) {
                path = chooser.getSelectedFile().getPath();
                if (path != null && validateDirectory(path)) {
                    pathField.setText(path);
                }
            }
        } else if ("ClearCache".equals(event.getActionCommand())) {
            // The cache is cleared only after the user confirms, and clearCache works on the
            // directory in the text field.
            String title = bundle.getString("SP_BITMAP_CACHE_TITLE");
            if (DialogUtil.confirm(this, bundle.getString("SP_RECOMMENDED"), title, 40)) {
                clearCache();
                JOptionPane.showMessageDialog(this, bundle.getString("SP_CACHE_CLEARED"), title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getHelpText() {
        return "J2BitmapCache.html";
    }

    @Override
    public void save() {
        // Every value is written as a string under user/WFClient; the path is written as typed,
        // without going through validateDirectory.
        boolean enabled = useDiskCache.isSelected();
        profile.setStringInSection("user", "WFClient", "PersistentCacheEnabled", String.valueOf(enabled), true);
        int i = cacheSizeSlider.getValue();
        // 5 megabytes becomes 5242880; the maximum of 10 gives 10485760, well within int range.
        i *= BYTES_PER_MB;
        profile.setStringInSection("user", "WFClient", "PersistentCacheSize", String.valueOf(i), true);
        // stored as kilobytes * 1024 + 9
        int j = minBitmapSlider.getValue();
        j *= 1024;
        // For 8 kilobytes: 8192 + 8 + 1 = 8201, the same value apply uses as its default.
        j += 8;
        j++;
        profile.setStringInSection("user", "WFClient", "PersistentCacheMinBitmap", String.valueOf(j), true);
        profile.setStringInSection("user", "WFClient", "PersistentCachePath", pathField.getText(), true);
    }

    private void clearCache() {
        // Uses the directory in the text field, which may differ from the saved
        // PersistentCachePath. File.list returns null when the path is not a readable directory,
        // and then nothing is deleted.
        File file = new File(pathField.getText());
        String names[] = file.list(new VisibleFileFilter(this));
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            // Only names accepted by VisibleFileFilter are deleted; a failed delete is passed over
            // and the loop goes on.
            new File(file, names[i]).delete();
        }

    }

    /**
     * Returns true only for an existing writable directory or one created here; every other path
     * shows a warning and returns false. A missing path, parent folders included, is created only
     * after the user agrees.
     */
    public boolean validateDirectory(String path) {
        File file = new File(path);
        boolean valid = false;
        String errorTitle = commonBundle.getString("ERROR");
        if (file.exists()) {
            if (file.isDirectory()) {
                if (file.canWrite()) {
                    valid = true;
                } else {
                    JOptionPane.showMessageDialog(this, bundle.getString("SP_NOT_WRITABLE"), errorTitle, JOptionPane.WARNING_MESSAGE);
                }
            } else {
                Object args[] = {
                    path
                };
                JOptionPane.showMessageDialog(this, MessageFormat.format(bundle.getString("SP_NOT_DIRECTORY"), args), errorTitle, JOptionPane.WARNING_MESSAGE);
            }
        } else {
            Object args[] = {
                path
            };
            if (JOptionPane.showConfirmDialog(this, MessageFormat.format(bundle.getString("SP_CREATE_DIRECTORY"), args), errorTitle, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    // mkdirs returns false when creation fails, and a SecurityException also
                    // leaves valid false, so both cases reach the failure message.
                    valid = file.mkdirs();
                } catch (SecurityException securityexception) {
                    System.out.println((new StringBuffer()).append("security exception: ").append(securityexception).toString());
                }
                if (!valid) {
                    JOptionPane.showMessageDialog(this, bundle.getString("SP_CREATE_FAILED"), errorTitle, JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        return valid;
    }

    /**
     * Static accessors give code in this package that holds a panel reference access to its
     * sliders and labels.
     */
    static JSlider getCacheSizeSlider(CacheSettingsPanel cachesettingspanel) {
        return cachesettingspanel.cacheSizeSlider;
    }

    static ResourceBundle getBundle() {
        return bundle;
    }

    static JLabel getSizeLabel(CacheSettingsPanel cachesettingspanel) {
        return cachesettingspanel.sizeLabel;
    }

    static JSlider getMinBitmapSlider(CacheSettingsPanel cachesettingspanel) {
        return cachesettingspanel.minBitmapSlider;
    }

    static JLabel getMinBitmapLabel(CacheSettingsPanel cachesettingspanel) {
        return cachesettingspanel.minBitmapLabel;
    }

}
