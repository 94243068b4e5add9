package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.widgets.ParagraphCanvas;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

/**
 * LabeledComponent combines a label with a component, and lays them
 * out with the label at the top.
 */
public final class LabeledComponent extends Panel
{
    /**
     * component - the component we're labeling.
     * label - the label of the component.
     */
    private Component component;
    private Component label;

/**
 * Create a labeled component.
 * @param component - the Component to label
 * @param string - the Label for the Component
 */
    public LabeledComponent(Component component, String string)
    {
	// A null label string is passed through unchecked; only the component is required.
	if (component == null)
            throw new IllegalArgumentException("No component to label");
        label = new ParagraphCanvas(string);

        this.component = component;

        layoutComponents();
    }

/**
 * setEnabled - enable it all.
 */
    public void setEnabled(boolean b)
    {
	super.setEnabled(b);

        label.setEnabled(b);
        component.setEnabled(b);
    }

/**
 * layoutComponents - set up this component.
 */
    private void layoutComponents()
    {
	/* set the layout */
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // HACK.  By setting ipady to a negative value,
        // we bump the label closer to the component below it.
        gbc.ipady = -5;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

	/* label at the top */
        add(label, gbc);

	/* make a gbc for the other component */
        GridBagConstraints gbc2 = new GridBagConstraints();
	/* take the rest of the row */
        gbc2.gridwidth = GridBagConstraints.REMAINDER;
        // The component fills its cell both ways while the label keeps its natural size.
        gbc2.fill = GridBagConstraints.BOTH;

	/* add the component in as appropriate */
        add(component, gbc2);
    }
}
