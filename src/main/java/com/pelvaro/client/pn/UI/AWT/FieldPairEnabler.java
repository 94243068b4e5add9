package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Enables or disables two panels together from one checkbox.
 */
final class FieldPairEnabler implements ItemListener {
    LabeledCheckPanel pn1;  
    LabeledCheckPanel pn2;

    public FieldPairEnabler(LabeledCheckPanel pn1, LabeledCheckPanel pn2) {
        this.pn1 = pn1;
        this.pn2 = pn2;
    }

    public void itemStateChanged(ItemEvent e) {
        // A deselected checkbox disables both panels.
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        pn1.setEnabled(on);
        pn2.setEnabled(on);
    }
}
