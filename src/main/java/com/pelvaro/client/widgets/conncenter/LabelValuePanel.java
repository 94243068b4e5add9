package com.pelvaro.client.widgets.conncenter;

import com.pelvaro.client.widgets.LightLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * This is a helper class for displaying information in a label-value format.
 * It has a single column for the labels and a single column for the values.
 * These values can be any gui component.
 *
 */
public class LabelValuePanel extends Panel{

    /**
     * This is the grid row the next addComponentRow call will use. It only ever increases.
     */
    private int rowIndex = 0;
    private GridBagLayout layout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints();

    public LabelValuePanel(){
        setLayout(layout);
        // The same constraints object is reused and changed for each add. GridBagLayout copies it
        // on add, so earlier rows keep their settings.
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(4, 4, 4, 4);
    }

    /**
     * Add a row with the given label text and the given value text.
     */
    public void addRow(String label, String value){
        addComponentRow(new LightLabel(label), new LightLabel(value));
    }

    /**
     * Add a row with the given label component and the given value component.
     */
    public void addComponentRow(Component label, Component value){
        constraints.gridx = 0;
        constraints.gridy = rowIndex;
        // A zero weight keeps the label column at its preferred width. Column 1, with weight 1,
        // takes all the extra width.
        constraints.weightx = 0.0;
        this.add(label, constraints);

        constraints.gridx = 1;
        constraints.gridy = rowIndex;
        constraints.weightx = 1.0;
        this.add(value, constraints);

        rowIndex++;
    }
}
