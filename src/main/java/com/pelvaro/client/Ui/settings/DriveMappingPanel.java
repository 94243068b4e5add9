package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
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

/**
 * The settings window panel on which the user can configure drive
 * mappings.
 */
public final class DriveMappingPanel
extends Panel
implements ConfigurableItem, AdjustmentListener, ItemListener, TextListener
{
    /** Number of drives to map */
    private int driveCount = 26;
    
    /** The profile from which settings are loaded and saved */
    private IcaProfileWriter profile;
    
    /** Layout of the content panel */
    private GridBagLayout gridLayout;
    
    /** Constraints for the grid layout */
    private GridBagConstraints constraints;

    /** The panel that contains all the drive sections */
    private Panel contentPanel;
    
    /** The scrolling pane contains the viewport */
    private ScrollPane scrollPane;

    /** The scrollbar that lets us shift the scroll pane */
    private Scrollbar scrollbar;
    
    /** Layout constant with no insets */
    private Insets zeroInsets = new Insets(0, 0, 0, 0);
    
    /** Layout constant with left insets */
    private Insets leftInsets = new Insets(0, 5, 0, 0);
    
    /** Layout constant with right insets */
    private Insets rightInsets = new Insets(0, 0, 0, 5);
        
    
    /** The path fields for the drive letters */
    private TextField[] pathFields;
 
    /** The enabled checkboxes for the drive letters */
    private Checkbox[] enableBoxes;

    /** The access mode choices for the drive letters */
    private Choice[] accessChoices;
    
    /** Tracks which fields were changed by the user */
    private boolean[] changed;
    
    /** The localized resource strings */
    private static ResourceBundle resources;
    
    
    /**
     * Constructs a new instance.
     * 
     * @param p
     *     The profile file from which settings are loaded
     */
    public DriveMappingPanel(IcaProfileWriter p)
    {
        // Initialize the members
        this.pathFields = new TextField[this.driveCount];
        // All four per-drive arrays share the same length and index, so row i is drive letter 'A'
        // + i everywhere in this class.
        this.enableBoxes = new Checkbox[this.driveCount];
        this.accessChoices = new Choice[this.driveCount];
        this.changed = new boolean[this.driveCount];
        
        profile = p;
        // The bundle is static and filled once, so every panel instance created later reuses the
        // first locale's strings.
        if (resources == null) {
            resources = LocaleManager.configStrings;
        }
        
        // Build the panel, layout, and listeners
        buildUi();
    }
    
    
    /**
     * Builds the entire user interface.
     */
    private void buildUi() {
        Container outerPanel;
        
        // Set the parent layout
        setLayout(new GridLayout(1, 1));
        
        // Set up the grid layout
        gridLayout = new GridBagLayout();
        constraints = new GridBagConstraints();
        
        // Set up the scroll pane
        scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_NEVER);
        // The content panel reports the viewport width as its preferred width, so the pane never
        // needs horizontal scrolling.
        contentPanel =
            new ScrollContentPanel(this, gridLayout);
        // With a visible amount of 10 and a maximum of 110 the reachable values run 0..100, which
        // adjustmentValueChanged treats as a percentage.
        scrollbar = 
            new Scrollbar(Scrollbar.VERTICAL, 0, 10, 0, 110);
        scrollbar.addAdjustmentListener(this);
        scrollPane.add(contentPanel);

        // Create the outer panel that contains the scroll pane and bar    
        outerPanel = new Panel(new BorderLayout());
        outerPanel.add(scrollPane, BorderLayout.CENTER);
        outerPanel.add(scrollbar, BorderLayout.EAST);
    
        // Build each section of the dialog
        for (int i = 0; i < this.driveCount; i++) {
            // Build must precede layout for each row, because layoutDriveRow reads the components
            // that buildDriveRow stores in the arrays.
            buildDriveRow(i);
            layoutDriveRow(i);
        }

        // Add the panel as our only display object
        add(outerPanel);
    }


    /**
     * Forwards the listener to every child control, since key events go to the focused child and
     * not to this panel.
     */
    public void addKeyListener(KeyListener k) {
        for (int i = 0; i < driveCount; i++) {
            pathFields[i].addKeyListener(k);
            enableBoxes[i].addKeyListener(k);
            accessChoices[i].addKeyListener(k);
        }
    }
    
    /**
     * Builds the user interface for editing the given drive letter's
     * mapping.
     * 
     * @param which
     *     The zero-based drive at which the construction is to happen
     */
    private void buildDriveRow(int which) {
        // Row 0 is 'A' and row 25 is 'Z'; the letter prefixes each component name so that
        // rowIndexOf can recover the row.
        char drive = (char)('A' + which);
        Checkbox checkbox = new Checkbox("" + drive + ":");
        TextField field = new TextField();
        Choice choice = new Choice();
        
        // Give each a unique name
        checkbox.setName("" + drive + ":checkbox");
        // rowIndexOf reads only the first character of the name, so these names must keep the
        // drive letter first.
        field.setName("" + drive + ":textfield");
        choice.setName("" + drive + ":choice");
        
        // Save the construction artifacts
        enableBoxes[which] = checkbox;
        pathFields[which] = field;
        accessChoices[which] = choice;
        
        // Add the choices
        choice.add(resources.getString("SP_CDM_READ_ONLY"));
        choice.add(resources.getString("SP_CDM_ALLOW_ALL"));

        // Use the default cursor on the checkbox and choice
        checkbox.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        choice.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        
        // Load the config settings for the item
        checkbox.setState(profile.getBooleanInSection("user", "WFClient", "DriveEnabled" + drive, false));
        field.setText(profile.getStringWithDefault("user", "WFClient", "DrivePath" + drive, ""));
        // A value of 0 in these profile entries means access is allowed, so both being 0 maps to
        // "allow all" (choice index 1).
        int readable = profile.getIntInSection("user", "WFClient", "DriveReadAccess" + drive, 10, 1);
        int writable = profile.getIntInSection("user", "WFClient", "DriveWriteAccess" + drive, 10, 1);
        if (readable == 0 && writable == 0) {
            choice.select(1);
        }
        else {
            // Any other combination, including a mode this panel cannot express, is shown as read
            // only.
            choice.select(0);
        }
        
        // Enable the fields only if the drive is enabled
        boolean enabled = checkbox.getState();
        // The path and access controls stay disabled until the drive is enabled; itemStateChanged
        // keeps them in step afterward.
        field.setEnabled(enabled);
        choice.setEnabled(enabled);
        
        // Set up the event listeners
        checkbox.addItemListener(this);
        field.addTextListener(this);
        choice.addItemListener(this);
    }
    
    
    /**
     * Lays out the GUI for the drive letter at the given position.
     *  
     * @param which
     *     The zero-based of the drive letter for which layout is to happen
     */
    private void layoutDriveRow(int which) {
        // Lay out the checkbox
        constraints.insets = leftInsets;
        // The insets, weightx and gridwidth set here carry over from the previous row, so each
        // component must reset every value it depends on.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        Checkbox checkbox = enableBoxes[which];
        contentPanel.add(checkbox, constraints);

        // Lay out the path field
        constraints.insets = zeroInsets;
        // Only the path field takes extra width, so it stretches while the checkbox and choice
        // keep their preferred sizes.
        constraints.weightx = 1.0;
        TextField field = pathFields[which];
        contentPanel.add(field, constraints);

        // Lay out the access choice
        constraints.weightx = 0.0;
        // REMAINDER ends the grid row so that the next drive starts on a new line.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = rightInsets;
        Choice choice = accessChoices[which];
        contentPanel.add(choice, constraints);
    }
    
    
    /**
     * Checks to make sure the user input is valid.
     *
     * @return
     *     The resource name of the error string if there is a problem.
     */
    String validateInput() {
        boolean didChange;
        
        for (int i = 0; i < this.driveCount; i++) {
            didChange = this.changed[i];
            // Only rows the user touched are checked, so an enabled drive loaded from the profile
            // with an empty path passes validation.
            if (this.changed[i] && this.enableBoxes[i].getState()) {
                // If enabled, we need to make sure we have a path
                String path = this.pathFields[i].getText();
                if (path == null || path.equals("")) {
                    // Returns the first failing drive only; the caller receives a resource key and
                    // not a message.
                    return "SP_CDM_PATH_MISSING";                    
                }
            }
            
        }
        
        return null;
    }

    
    /**
     * Saves the current user input into the given profile.
     */
    void save() {
        for (int i = 0; i < this.driveCount; i++) {
            boolean wasChanged = this.changed[i];
            boolean enabled = this.enableBoxes[i].getState();
            char letter = (char)(65 + i);
            // Rows the user did not touch are not written, so their existing profile entries
            // remain as loaded.
            if (wasChanged) {
                profile.setStringInSection(
                    "user", "WFClient",
                    "DriveEnabled" + letter,
                    enabled ? "yes" : "no", true);
                profile.setStringInSection(
                    "user", "WFClient",
                    "DrivePath" + letter,
                    this.pathFields[i].getText(), true);

                // These values are inverted: 0 grants access and 1 denies it, matching the reading
                // logic in buildDriveRow.
                int readable = 0, writable = 0;
                switch (this.accessChoices[i].getSelectedIndex()) {
                case 0:
                    // Read only
                    readable = 0;
                    writable = 1;
                    break;
                case 1:
                    // Read and write access
                    readable = 0;
                    writable = 0;
                    break;
                // The choice offers only indices 0 and 1, so this branch is reached only if more
                // items are added to it.
                default:
                case 2:
                    // No access
                    readable = 1;
                    writable = 1;
                    break;
                }
                
                profile.setStringInSection(
                    "user", "WFClient",
                    "DriveReadAccess" + letter,
                    String.valueOf(readable), true);
                profile.setStringInSection(
                    "user", "WFClient",
                    "DriveWriteAccess" + letter,
                    String.valueOf(writable), true);
            }
        }

    }
    
    
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (e.getSource() == scrollbar) {
            // Get the scroll pane viewport view dimensions
            int scrollPos = e.getValue();
            
            // Calculate our new scroll position
            int x = 0;
            
            // The extra height beyond the viewport is spread over the 0..100 bar range, e.g.
            // content 800, view 300: position 50 gives y = 5 * 50 = 250.
            int maxY = contentPanel.getPreferredSize().height;
            int viewHeight = scrollPane.getViewportSize().height;
            double proportion = (double)(maxY - viewHeight) / (double)100;
            int y = (int)(proportion * (double)scrollPos);
             
            // Reset the pane
            scrollPane.setScrollPosition(x, y);
        }
    }


    public void itemStateChanged(ItemEvent i) {
        Object source = i.getSource();
        if (source instanceof Checkbox) {
            // The component name supplies the row index, which relies on the names set in
            // buildDriveRow.
            int index = rowIndexOf(source);
            // Any toggle marks the row changed, even when it is later toggled back, so save
            // rewrites all of that row's entries.
            changed[index] = true;
            boolean enabled = enableBoxes[index].getState();
            pathFields[index].setEnabled(enabled);
            accessChoices[index].setEnabled(enabled);
        }
        else if (source instanceof Choice) {
            int index = rowIndexOf(source);
            changed[index] = true;
        }
    }


    public void textValueChanged(TextEvent t) {
        Object source = t.getSource();
        if (source instanceof TextField) {
            int index = rowIndexOf(source);
            changed[index] = true;
        }
    }
    
    
    /**
     * Calculate the correct array index from the component's name.
     * 
     * @return
     *      A 0 .. 25 for one of the A: .. Z: rows
     */
    private int rowIndexOf(Object source) {
        // Because 'A' is 65, a name starting with "C:" gives index 2.
        char letter = ((Component)source).getName().charAt(0);

        // Subtract ASCII 'A'
        letter -= 65;
        
        return letter;
    }
}
