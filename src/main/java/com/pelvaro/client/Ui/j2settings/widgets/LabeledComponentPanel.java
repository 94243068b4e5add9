package com.pelvaro.client.Ui.j2settings.widgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for managing a labeled component. This
 * displays the label above the component.
 */
public class LabeledComponentPanel extends JPanel {
    private JComponent component;
    private JLabel label;

    /**
     * Constructor.
     *
     * @param c     The component in this labeled panel.
     * @param text  The text of the label.
     * @exception IllegalArgumentException if c is null.
     */
    public LabeledComponentPanel(JComponent c, String text) {
        if (c == null) {
            throw new IllegalArgumentException("No component to label");
        }

        label = new JLabel(text);
        component = c;
        layoutComponents();
    }

    /**
     * Override of Swing method.
     * When enabling/disabling the component, set the label to match.
     *
     * @param enabled True for enabled.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        component.setEnabled(enabled);
    }

    /**
     * The label sits in the first row anchored bottom-left with all the spare weight, so extra
     * space collects above and to its right; the component fills the row below.
     */
    private void layoutComponents() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbcs = new GridBagConstraints();
        gbcs.fill = GridBagConstraints.NONE;
        gbcs.anchor = GridBagConstraints.SOUTHWEST;
        gbcs.weightx = 1.0;
        gbcs.weighty = 1.0;
        gbcs.gridwidth = GridBagConstraints.REMAINDER;
        add(label, gbcs);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        add(component, gbc);
        // Links the label to the component so the label's mnemonic moves focus to the component.
        label.setLabelFor(component);
        return;
    }

    /**
     * The key code is shown on the label; through setLabelFor it focuses the wrapped component.
     */
    public void setMnemonic(int code) {
        label.setDisplayedMnemonic(code);
    }

}
