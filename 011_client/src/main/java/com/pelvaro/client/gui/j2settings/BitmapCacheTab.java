/*
 * Builds and runs the disk bitmap cache page of the settings: an enable checkbox, a clear-cache
 * button, a cache directory field with a browse button, and two sliders, one for total cache size
 * in megabytes and one for the minimum cached bitmap size in kilobytes. The base constructor runs
 * buildUi and then loadValues, which reads the "user"/"WFClient" profile entries and clamps them
 * into the slider ranges. saveValues writes them back in bytes. Browse and ClearCache clicks reach
 * actionPerformed, which either checks a chosen directory through isValidCacheDir or deletes files
 * from the directory currently typed in the field.
 */
package com.pelvaro.client.gui.j2settings;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileLoader;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

class BitmapCacheTab extends SettingsPanel implements ActionListener
// The cache size slider is in megabytes, the bitmap size slider in kilobytes
{
    private javax.swing.JCheckBox persistentCheckbox;
    private javax.swing.JLabel    sizeValueLabel;
    private javax.swing.JLabel    bitmapValueLabel;
    private javax.swing.JButton   clearButton;
    private javax.swing.JButton   browseButton;
    private javax.swing.JSlider   cacheSizeSlider;
    private javax.swing.JSlider   bitmapSizeSlider;
    private javax.swing.JTextField pathField;
    /**
     * One constraints object is reused for every add in buildUi. GridBagLayout copies it on each
     * add, so changes made between adds only shape the components added after them.
     */
    private GridBagConstraints    constraints;

    BitmapCacheTab(IcaProfile profile, String profileName)
    {
		super(profile, profileName);
    } 

    protected void buildUi()
    {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // By default each component takes a full row, stretches horizontally and hugs the left
        // edge. The steps below change these settings before particular adds.
        constraints = new GridBagConstraints();
        constraints.weighty = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 0);

		persistentCheckbox = new JCheckBox(MessageDialogs.getFormattedString(messages, "SP_USE_DISK_CACHE"));
        MessageDialogs.setButtonMnemonic(persistentCheckbox, "SP_USE_DISK_CACHE.m");
        // Width 1 keeps the checkbox in the first cell, so the clear button, which ends the row
        // with REMAINDER, can sit to its right anchored east.
        constraints.gridwidth = 1;
        add(persistentCheckbox, constraints);

        clearButton   = new JButton(MessageDialogs.getFormattedString(messages, "SP_CLEAR_CACHE"));
        clearButton.setActionCommand("ClearCache");
        MessageDialogs.setButtonMnemonic(clearButton, "SP_CLEAR_CACHE.m");
        clearButton.addActionListener(this);
        constraints.insets.left = 8;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.EAST;
        add(clearButton, constraints);
        
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.left = 0;
        constraints.insets.top = 20;

        JLabel pathLabel = new JLabel(MessageDialogs.getFormattedString(messages, "SP_CACHE_DIR"));
        add(pathLabel, constraints);
        this.pathField = new javax.swing.JTextField(15);
        pathLabel.setLabelFor(pathField);
        MessageDialogs.setLabelMnemonic(pathLabel, "SP_CACHE_DIR.m");
        constraints.insets.top = 0;
        constraints.gridwidth = 1;
        add(pathField, constraints);

        browseButton = new javax.swing.JButton(MessageDialogs.getFormattedString(messages, "SP_CDM_BROWSE"));
        browseButton.setActionCommand("Browse");
        MessageDialogs.setButtonMnemonic(browseButton, "SP_CDM_BROWSE.m");
        browseButton.addActionListener(this);
        constraints.insets.left = 8;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        add(browseButton, constraints);

        // The range is 1 to 10 megabytes, starting at 10. The label below is built from the same
        // 10 so the text and the knob agree before loadValues runs.
        cacheSizeSlider = new JSlider(1, 10, 10);
        cacheSizeSlider.addChangeListener(new MegaBytesListener(this));
        JPanel cacheSizePanel = new JPanel(new BorderLayout());
        cacheSizePanel.add(cacheSizeSlider, BorderLayout.CENTER);
        JLabel cacheLess = new JLabel(messages.getString("LESS"));
        cacheLess.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        cacheSizePanel.add(cacheLess, BorderLayout.WEST);
        JLabel cacheMore = new JLabel(messages.getString("MORE"));
        cacheMore.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        cacheSizePanel.add(cacheMore, BorderLayout.EAST);
        cacheSizePanel.setBorder(BorderFactory.createTitledBorder(messages.getString("SP_AMOUNT_DISK")));
        String megaByteUnits = Integer.toString(10);
        sizeValueLabel = new JLabel(MessageFormat.format(messages.getString("SP_M_BYTES"), new Object[]{megaByteUnits}) + "   ", SwingConstants.CENTER);
        cacheSizePanel.add(sizeValueLabel, BorderLayout.SOUTH);
        constraints.insets.top = 30;
        constraints.insets.left = 0;
        add(cacheSizePanel, constraints);

        bitmapSizeSlider = new JSlider(2, 64, 2);
        bitmapSizeSlider.addChangeListener(new KiloBytesListener(this));
        String kiloByteUnits = Integer.toString(2);
        bitmapValueLabel = new JLabel(MessageFormat.format(messages.getString("SP_K_BYTES"), new Object[]{kiloByteUnits}) + "  ", SwingConstants.CENTER);
        JPanel bitmapPanel = new JPanel(new BorderLayout());
        bitmapPanel.add(bitmapSizeSlider, BorderLayout.CENTER);
        JLabel bitmapLess = new JLabel(messages.getString("SMALLER"));
        bitmapLess.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        bitmapPanel.add(bitmapLess, BorderLayout.WEST);
        JLabel bitmapMore = new JLabel(messages.getString("LARGER"));
        bitmapMore.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        bitmapPanel.add(bitmapMore, BorderLayout.EAST);
        bitmapPanel.add(bitmapValueLabel, BorderLayout.SOUTH);
        bitmapPanel.setBorder(BorderFactory.createTitledBorder(messages.getString("SP_MIN_BITMAP_SIZE")));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(bitmapPanel, constraints);

        // A blank filler with vertical weight 1 takes all spare height, which keeps the rows above
        // packed at the top.
        constraints.weighty = 1;
        add(new JLabel(""), constraints);
    }

    protected void loadValues()
    {
        boolean checked = profile.getBoolean("user", "WFClient", "PersistentCacheEnabled", false);
        persistentCheckbox.setSelected(checked);

        // The stored size is in bytes. It is divided down to whole megabytes and clamped to 1..10.
        // For example, 5242880 gives 5, a missing entry uses the 10485760 default and gives 10,
        // and 0 is raised to 1.
        int mbytes = Math.min(Math.max(profile.getInt(
                "user", "WFClient", "PersistentCacheSize", 
                10,
				10*1024*1024) / (1024 * 1024),
				1),
				10);
        cacheSizeSlider.setValue(mbytes);

        // With no stored path, the default is a "Cache" folder under the profile's inidir
        // property. It is an empty string when IcaProfileLoader.toDirectory returns null.
        String path = profile.getString("user", "WFClient", "PersistentCachePath", null);
        if ( path == null )
        {
            File iniDir = 
            	IcaProfileLoader.toDirectory(profile.getProperty("inidir", null));
            if ( iniDir != null )
                path = new File(iniDir, "Cache").toString();
            else
                path = "";
        }
        pathField.setText(path);

        // The stored minimum is in bytes, and integer division drops the remainder, so the default
        // 8201 (8*1024+8+1) reads back as 8. The result is then clamped to 2..64 to fit the
        // slider.
        int kbytes = profile.getInt("user", "WFClient", "PersistentCacheMinBitmap", 
                	10,
                	8*1024 + 8 + 1) / 1024;
        kbytes = kbytes < 2 ? 2 : kbytes;
        kbytes = kbytes > 64 ? 64 : kbytes;
        bitmapSizeSlider.setValue(kbytes);
    }

    public void actionPerformed(ActionEvent ev)
    {
        if ( "Browse".equals(ev.getActionCommand()) )
        {
            String path = pathField.getText();
            // The chooser opens at the current field text, accepts directories only and shows
            // hidden ones.
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(path);
            chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
            chooser.setFileHidingEnabled(false);
            chooser.setDialogTitle(messages.getString("SP_CHANGE_CACHE_DIR"));
            int control = chooser.showDialog(this, commonMessages.getString("OK"));
            browseButton.requestFocus();
			switch (control)
			{
                // Only approval changes anything; any other result leaves the field as it was.
                case javax.swing.JFileChooser.APPROVE_OPTION :
                    path = chooser.getSelectedFile().getPath();
					if (path != null)
					{
                        // isValidCacheDir may show warnings or create the directory after asking,
                        // and the field is updated only when it returns true.
                        if ( isValidCacheDir(path) )
                            pathField.setText(path);
                    }
                    break;
            }
        }
        else if ( "ClearCache".equals(ev.getActionCommand()) )
        {
            String title = messages.getString("SP_BITMAP_CACHE_TITLE");
            // The cache is cleared only if the user confirms, and the cleared notice is shown
            // after clearCache returns.
            if ( MessageDialogs.confirm(this, messages.getString("SP_RECOMMENDED"),
									  title, 40) )
            {
                // Clear the cache files.
                this.clearCache();
                JOptionPane.showMessageDialog(this,
                    messages.getString("SP_CACHE_CLEARED"),
                    title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    public void saveValues()
    {
        boolean  checked = persistentCheckbox.isSelected();
        profile.setValue("user", "WFClient", "PersistentCacheEnabled", String.valueOf(checked), true);

        // Megabytes are converted back to bytes, so 5 gives 5242880 and the largest value, 10,
        // gives 10485760, well inside int range.
        int size = cacheSizeSlider.getValue() * 1024 * 1024;
        profile.setValue("user", "WFClient", "PersistentCacheSize", String.valueOf(size), true);

        // Kilobytes become bytes plus 9, so 8 is stored as 8201. The integer division in
        // loadValues recovers 8 because 9 is less than 1024.
        int minbitmap = bitmapSizeSlider.getValue() * 1024 + 8 + 1;
        
        profile.setValue("user", "WFClient", "PersistentCacheMinBitmap", String.valueOf(minbitmap), true);
        // The path is saved as typed; it is only checked when chosen through Browse.
        profile.setValue("user", "WFClient", "PersistentCachePath", pathField.getText(), true);
    }

    /**
     * Delete all cache files in the cache directory.
     */
    private void clearCache()
    {
        // Works on the directory currently in the field, not the saved profile value, and lists
        // only the names the ExcludingFilenameFilter accepts.
        File    cacheDir  = new File(pathField.getText());
        String  files[]	  = cacheDir.list(new ExcludingFilenameFilter(this));
        
        // File.list returns null when the path is not a readable directory, so in that case
        // nothing is deleted.
        if ( files == null )
            return;
        for ( int i = 0; i < files.length; i++ )
        {
            File file = new File(cacheDir, files[i]);
            file.delete();
        }
    }

	/**
	 * Returns true only for an existing writable directory or one just created at the user's
	 * request. Every other outcome shows a warning and returns false, except a declined creation
	 * prompt, which returns false without a further message.
	 */
	public boolean isValidCacheDir(String path)
	{
	    File   cacheDir = new File(path);
        boolean         valid = false;
        String title = commonMessages.getString("ERROR");
    
        if ( cacheDir.exists() )
        {
        	if (cacheDir.isDirectory())
        	{
                if ( cacheDir.canWrite() )
                    valid = true;
                else
                    JOptionPane.showMessageDialog(this,
	                    messages.getString("SP_NOT_WRITABLE"),
	                    title, JOptionPane.WARNING_MESSAGE);
        	}
        	else
        	{
    		    JOptionPane.showMessageDialog(this,
    		            MessageFormat.format(messages.getString("SP_NOT_DIRECTORY"), new Object[] {path}),
    		            title, JOptionPane.WARNING_MESSAGE);
        	}
        }
        else
        {
            // A missing path prompts for creation, and mkdirs also creates any missing parent
            // directories.
            int option = JOptionPane.showConfirmDialog(this, 
                            MessageFormat.format(messages.getString("SP_CREATE_DIRECTORY"), new Object[] {path}),
                            title, JOptionPane.YES_NO_OPTION);

            if ( option == JOptionPane.YES_OPTION )
            {
                try
                {
                    // A SecurityException leaves valid false, so the creation-failed warning below
                    // still appears.
                    valid = cacheDir.mkdirs();
                }
                catch (SecurityException e)
                {
                    System.out.println("security exception: " + e);
                }
                if ( valid == false )
                    JOptionPane.showMessageDialog(this, 
                        messages.getString("SP_CREATE_FAILED"), title,
                        JOptionPane.WARNING_MESSAGE);
            }
        }
        return valid;
    }

	/**
	 * These static accessors let other classes in this package reach the private sliders and value
	 * labels without widening the fields.
	 */
	static JSlider getCacheSizeSlider(BitmapCacheTab cst) 
	{
		return cst.cacheSizeSlider;
	}

	static JLabel getSizeValueLabel(BitmapCacheTab cst) 
	{
		return cst.sizeValueLabel;
	}

	static JSlider getBitmapSizeSlider(BitmapCacheTab cst) 
	{
		return cst.bitmapSizeSlider;
	}

	static JLabel getBitmapValueLabel(BitmapCacheTab cst) 
	{
		return cst.bitmapValueLabel;
	}

}
