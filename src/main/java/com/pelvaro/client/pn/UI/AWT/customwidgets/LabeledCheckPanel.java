package com.pelvaro.client.pn.UI.AWT.customwidgets;

import com.pelvaro.client.widgets.ParagraphCanvas;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

/**
 * A combination of a label and a labeled check box with respective listeners.
 * 
 */

public final class LabeledCheckPanel extends Panel implements ItemListener {

    private Component content; /* what we have the label for */
    private Component label;
    /**
     * checkBox sits beside the label. secondCheckBox, when set, is also the label and controls
     * whether the content is enabled.
     */
    private Checkbox checkBox, secondCheckBox; /* if this exists */
    private static final Insets PANEL_INSETS = new Insets(5, 0, 5, 0);

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param labelText the text of the label
     * @param checkBox the checkbox
     */
    private LabeledCheckPanel(Component content, String labelText, Checkbox checkBox) {
        // The label text gets a colon appended; a null text becomes "null:".
        this(content, new ParagraphCanvas(new StringBuffer(String.valueOf(labelText)).append(":").toString()),
            checkBox);
    }

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param label the label
     * @param checkBox the checkBox
     */
    private LabeledCheckPanel(Component content, Component label, Checkbox checkBox) {
        this.label = label;
        this.content = content;
        this.checkBox = checkBox;
        layoutComponents();
    }

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param labelText the text of the label
     */
    public LabeledCheckPanel(Component content, String labelText) {
        this(content, labelText, (Checkbox) null);
    }

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param checkBox the checkbox used as the label
     */
    public LabeledCheckPanel(Component content, Checkbox checkBox) {
        // The checkbox itself becomes the label with no side checkbox, and it doubles as
        // secondCheckBox so that ticking it enables the content.
        this(content, checkBox, null);
        this.secondCheckBox = checkBox;
        checkBox.addItemListener(this);
        updateEnabled();
    }

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param labelText the text of the label
     * @param checkBoxState the state of the checkbox
     * @param checkBoxText the text of the checkbox
     */
    public LabeledCheckPanel(Component content, String labelText, boolean checkBoxState,
            String checkBoxText) {
        // A null checkbox text means no side checkbox, and the label is a plain paragraph.
        this(content, labelText, checkBoxText == null ? null : new Checkbox(checkBoxText,
                checkBoxState));
        updateEnabled();
        if (checkBox != null) {
            checkBox.addItemListener(this);
        }
    }

    /**
     * Constructor
     * 
     * @param content the content of the panel
     * @param labelText the text of the 1st checkbox
     * @param checkBoxState1 the state of the 1st checkbox
     * @param checkBoxText the text of the 2nd checkbox
     * @param checkBoxState2 the state of the 2nd checkbox
     */
    public LabeledCheckPanel(Component content, String labelText, boolean checkBoxState1,
            String checkBoxText, boolean checkBoxState2) {
        this(content, new Checkbox(labelText, checkBoxState1),
            (checkBoxText == null) ? null : new Checkbox(checkBoxText, checkBoxState2));
        // The label here is always the first Checkbox built just above, so this cast cannot fail.
        this.secondCheckBox = (Checkbox) label;
        updateEnabled();
        if (checkBox != null) {
            checkBox.addItemListener(this);
        }
        secondCheckBox.addItemListener(this);
    }

    /** Gets the panel Insets */
    public Insets getInsets() {
        return PANEL_INSETS;
    }

    /** sets the panel enabled */
    public void setEnabled(boolean b) {
        // Each child is enabled or disabled directly, which overrides the state updateEnabled()
        // set. It is not reapplied until the next checkbox change.
        super.setEnabled(b);
        Component[] c = getComponents();
        for (int i = 0; i < c.length; i++)
            c[i].setEnabled(b);
    }

    private void layoutComponents() {
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(5, 0, 0, 0);
        // A negative ipady trims the label and checkbox height by 5 px so the row sits tight above
        // the content.
        c.ipady = -5;
        // Without a side checkbox, the label ends its row so the content starts on the next one.
        if (checkBox == null) c.gridwidth = GridBagConstraints.REMAINDER;

        add(label);
        gridbag.setConstraints(label, c);

        if (checkBox != null) {
            c.anchor = GridBagConstraints.EAST;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(checkBox);
            gridbag.setConstraints(checkBox, c);
        }

        if (content != null) {
            GridBagConstraints contentConstraints = new GridBagConstraints();
            contentConstraints.gridwidth = GridBagConstraints.REMAINDER;
            contentConstraints.fill = GridBagConstraints.BOTH;
            add(content);
            gridbag.setConstraints(content, contentConstraints);
        }
    }

    /**
     * Listeners go to the child components instead of the panel, since keys are delivered to
     * whichever child has focus.
     */
    public void addKeyListener(KeyListener l) {
        if (content != null) {
            content.addKeyListener(l);
        }
        if (checkBox != null) {
            checkBox.addKeyListener(l);
        }
        if (secondCheckBox != null) {
            secondCheckBox.addKeyListener(l);
        }
    }

    public void setCheckBoxState(boolean b) {
        if (checkBox != null) {
            checkBox.setState(b);
        }
        updateEnabled();
    }

    public boolean isCheckBoxState() {
        return (checkBox != null && checkBox.getState());
    }

    public void setSecondCheckBoxState(boolean b) {
        if (secondCheckBox != null) {
            secondCheckBox.setState(b);
        }
        updateEnabled();
    }

    public boolean isSecondCheckBoxState() {
        return (secondCheckBox != null && secondCheckBox.getState());
    }

    public void itemStateChanged(ItemEvent e) {
        updateEnabled();
    }

    /**
     * Content is enabled only when secondCheckBox is absent or ticked and checkBox is absent or
     * unticked. The label turns off whenever checkBox is ticked.
     */
    private void updateEnabled() {
        boolean result = (secondCheckBox == null || secondCheckBox.getState()) &&
                !(checkBox != null && checkBox.getState());
        if (content != null) content.setEnabled(result);
        label.setEnabled(!(checkBox != null && checkBox.getState()));
    }
}
