/*
 * Shows one row for each drive letter from A to Z, each with an enable checkbox, a path field and
 * an access choice, and maps them to that letter's DriveEnabled, DrivePath, DriveReadAccess and
 * DriveWriteAccess entries in the profile. The rows sit in a GridBag panel inside a ScrollPane
 * that has no scrollbars of its own, and a separate vertical Scrollbar moves it by percentage.
 * Listeners on every control mark their row in changed[], and both validateMappings() and save()
 * look only at marked rows, so untouched drives are never rewritten. The row of an event source is
 * found from the first letter of the component's name, which buildRow sets.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.Resources;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IniProfile;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * A panel that allows the user to configure client drive mappings.
 */
public final class DriveMappingPanel extends java.awt.Panel 
    implements ClientConstants, AdjustmentListener, java.awt.event.ItemListener, java.awt.event.TextListener {

    private IcaProfile profile;
    private GridBagLayout gridLayout;
    private GridBagConstraints constraints;
    private Panel rowsPanel;
    private ScrollPane scrollPane;
    private Scrollbar scrollbar;
    private Insets leftInsets, rightInsets, noInsets;
    /**
     * Field initializers run in order, so DRIVE_COUNT must stay declared before the arrays it
     * sizes; there is one slot per letter from A to Z.
     */
    private int DRIVE_COUNT = 26;
    private TextField pathFields[] = new TextField[DRIVE_COUNT];
    private Checkbox enableBoxes[] = new Checkbox[DRIVE_COUNT];
    private Choice accessChoices[] = new Choice[DRIVE_COUNT];
    // to track user changes, so that we don't 
    // save stuff unless it's been modified
    private boolean changed[] = new boolean[DRIVE_COUNT];

    private static java.util.ResourceBundle messages;

    /**
     * Create the drive mapping panel
     */
    public DriveMappingPanel(IcaProfile p) {

        profile = p;

        if (messages == null) {
            messages = Resources.messages;
        }
        noInsets = new java.awt.Insets(0, 0, 0, 0);
        leftInsets = new java.awt.Insets(0, 5, 0, 0);
        rightInsets = new java.awt.Insets(0, 0, 0, 5);
        buildLayout();
    }

    /**
     * Build the drive map layout
     */
    private void buildLayout() {
        // The outer panel holds a single component, so GridLayout(1,1) lets the combined scroll
        // area fill it.
        setLayout(new java.awt.GridLayout(1,1));

        gridLayout = new java.awt.GridBagLayout();
        constraints = new java.awt.GridBagConstraints();

        // This holds the rows of controls, and gets placed inside
        // the scroll pane
        scrollPane = new java.awt.ScrollPane(java.awt.ScrollPane.SCROLLBARS_NEVER);
        rowsPanel = new ScrollContentPanel(this, gridLayout);
        // A maximum of 110 with a visible amount of 10 leaves values from 0 to 100, which
        // adjustmentValueChanged treats as a percentage of the scrollable height.
        scrollbar = new java.awt.Scrollbar(java.awt.Scrollbar.VERTICAL,
            0, 10, 0, 110);
        scrollbar.addAdjustmentListener(this);

        scrollPane.add(rowsPanel);
        // Now create a panel comprised of the scroll
        // panel and the scroll bar.
        java.awt.Panel combinedPanel = new Panel(new BorderLayout());
        combinedPanel.add(scrollPane, BorderLayout.CENTER);
        combinedPanel.add(scrollbar, BorderLayout.EAST);

        // Rows are built and added in letter order. GridBag places each cell after the previous
        // one because gridx and gridy keep their RELATIVE defaults, and the last cell of each row
        // ends that row.
        for (int i = 0; i < DRIVE_COUNT; i++) {
            buildRow(i);
            addRowToPanel(i);
        }

        add(combinedPanel);
    }

    public void addKeyListener(java.awt.event.KeyListener l) {

        for (int i=0; i < DRIVE_COUNT; i++) {
            pathFields[i].addKeyListener(l);
            enableBoxes[i].addKeyListener(l);
            accessChoices[i].addKeyListener(l);
        }
    }

    /**
     * Build one row of this dialog for drive x: (i.e. index i = 0 => a:)
     */
    private void buildRow(int i) {

        // Index 0 gives 'A' and 25 gives 'Z'. Each component's name starts with this letter, and
        // indexOfSource uses it to map an event back to the row, so the names must keep the letter
        // first.
        char letter = (char)('A' + i);

        Checkbox box = new Checkbox(letter + ":");
        box.setName(letter + ":checkbox");
        TextField field = new TextField();
        field.setName(letter + ":textfield");
        Choice choice = new Choice();
        choice.setName(letter + ":choice");

        enableBoxes[i] = box;
        pathFields[i] = field;
        accessChoices[i] = choice;

        choice.add(messages.getString("SP_CDM_READ_ONLY"));
        choice.add(messages.getString("SP_CDM_ALLOW_ALL"));

        box.setCursor(java.awt.Cursor.getPredefinedCursor(
                          java.awt.Cursor.DEFAULT_CURSOR));
        choice.setCursor(java.awt.Cursor.getPredefinedCursor(
                          java.awt.Cursor.DEFAULT_CURSOR));


        boolean isEnabled = 
            ((IniProfile) profile).getBoolean("user", "WFClient", "DriveEnabled" + letter, false);

        box.setState(isEnabled);

        String path = ((IniProfile) profile).getString("user", "WFClient", "DrivePath" + letter, "");

        field.setText(path);

        int readAccess = 
            ((IniProfile) profile).getInt("user", "WFClient", "DriveReadAccess" + letter,
                      10, 1);
        int writeAccess = 
            ((IniProfile) profile).getInt("user", "WFClient", "DriveWriteAccess" + letter,
                      10, 1);

        // Only a stored 0 for both read and write access selects the second entry (allow all);
        // every other combination shows read-only.
        if ((readAccess == 0) && (writeAccess == 0)) {
            choice.select(1);
        } else {
            choice.select(0);
        }

        // The path and access controls follow the checkbox here, and itemStateChanged keeps them
        // in step afterwards.
        boolean enabled = box.getState();
        field.setEnabled(enabled);
        choice.setEnabled(enabled);

        // Listeners are attached only after the row is filled from the profile, so loading cannot
        // mark the row as changed.
        box.addItemListener(this);
        field.addTextListener(this);
        choice.addItemListener(this);
    }

    /**
     * Add a drive value component to the specified row
     */
    private void addRowToPanel(int i) {

        // The same constraints object is reused for every cell; GridBagLayout copies it on add, so
        // later changes affect only later cells.
        constraints.insets = leftInsets;
        constraints.fill = java.awt.GridBagConstraints.BOTH;
        constraints.weightx = 0;
        constraints.gridwidth = 1;

        Checkbox checkbox = enableBoxes[i];

        rowsPanel.add(checkbox, constraints);

        constraints.insets = noInsets;
        // A weight of 1 on the path field alone gives it all extra horizontal space.
        constraints.weightx = 1;
        TextField field = pathFields[i];

        rowsPanel.add(field, constraints);

        constraints.weightx = 0;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, which makes the choice the last cell
        // in the row, so the next checkbox starts a new row.
        constraints.gridwidth = 0;
        constraints.insets = rightInsets;

        Choice choice = accessChoices[i];
        rowsPanel.add(choice, constraints);
    }

    /**
     * Validate the values in the control drive mappings
     * @return key of localized error message if the value is invalid,
     *         null if the value is correct (validated) 
     */
    String validateMappings() {
        for (int i = 0; i < DRIVE_COUNT; i++) {

            boolean hasChanges = changed[i];

            String path;

            // Only rows the user has touched are checked, so an enabled drive with an empty path
            // that was loaded and left alone passes. The first failing row returns
            // SP_CDM_PATH_MISSING, and later rows are not looked at.
            if (changed[i]) {
                if (enableBoxes[i].getState()) {
                    path = pathFields[i].getText();
                    if ((path == null) || (path.equals(""))) {
                        return "SP_CDM_PATH_MISSING"; 
                    }
                }
            }
        }
        return null;
    }

    /**
     * Save the values in the control drive mappings
     */
    void save() {
        for (int i = 0; i < DRIVE_COUNT; i++) {

            boolean hasChanges = changed[i];
            boolean isEnabled = enableBoxes[i].getState();
            String path;
            char letter = (char)('A' + i);

            // Unchanged rows are skipped entirely and keep their profile entries. A changed row
            // writes all four entries, including the path even when the drive is disabled.
            if (changed[i]) {
                profile.setValue("user",
                                   "WFClient",
                                   "DriveEnabled"+letter,
                                   isEnabled ? "yes" : "no",
                                   true);
                
                path = pathFields[i].getText();
                
                profile.setValue("user",
                                   "WFClient",
                                   "DrivePath" + letter,
                                   path,
                                   true);

                int readAccess;
                int writeAccess;

                // Converts the choice index to access values: read-only (0) stores read 0 and
                // write 1, allow all (1) stores 0 and 0, and no selection (-1) stores 1 and 1.
                // buildRow reads back only the both-zero case as allow all, so read-only
                // round-trips as read-only.
                switch(accessChoices[i].getSelectedIndex()) {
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
                    break;
                }

                profile.setValue("user", "WFClient", "DriveReadAccess" + letter,
                                   String.valueOf(readAccess), true);
                profile.setValue("user", "WFClient", "DriveWriteAccess" + letter,
                                   String.valueOf(writeAccess), true);
            }
        }
    }

    /**
     * ScrollBar movement action to make rows of drive maps visually scroll
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Slider has been moved
        Object s = e.getSource();
        if (s == scrollbar) {
            int val = e.getValue();
            java.awt.Dimension d = rowsPanel.getPreferredSize();
            java.awt.Dimension videw = scrollPane.getViewportSize();

            // Scroll distance is the scrollable height times the percentage: a preferred height of
            // 600 and a viewport of 200 leave 400, and a value of 25 gives 400 / 100.0 * 25 = 100
            // pixels.
            int finalValue = d.height - videw.height;
            finalValue = (int)((finalValue / 100.0) * val);
            scrollPane.setScrollPosition(0, finalValue);
        }
    }

    /**
     * handle changes in enabled status of a drive line
     */
    public void itemStateChanged(java.awt.event.ItemEvent e) {
        Object source = e.getSource();
        boolean state;
        int index;

        // A checkbox change also enables or disables the row's path field and access choice; a
        // choice change only marks the row as changed.
        if (source instanceof Checkbox) {

            index = indexOfSource(source);
            changed[index] = true;

            state = enableBoxes[index].getState();
            pathFields[index].setEnabled(state);
            accessChoices[index].setEnabled(state);

        } else if (source instanceof Choice) {

            index = indexOfSource(source);
            changed[index] = true;
        }
    }

    /**
     * handle user changes to the path fields
     */
    public void textValueChanged(java.awt.event.TextEvent e) {
        int i;
        Object source = e.getSource();
        if (source instanceof TextField) {
            // Any edit to a path marks the row, even if the text ends up back at its loaded value.
            i = indexOfSource(source);
            changed[i] = true;
        }
    }

    private int indexOfSource(Object source) {
        // The names set in buildRow start with the drive letter, so "C:textfield" gives 'C' - 'A'
        // = 2.
        char name = ((java.awt.Component)source).getName().charAt(0);
        return name - 'A';
    }
}
