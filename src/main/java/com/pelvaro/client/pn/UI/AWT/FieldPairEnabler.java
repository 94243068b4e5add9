/*
 * Enables both labelled panels when the watched item becomes selected and disables both when it is
 * deselected, so the two fields always change state together.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FieldPairEnabler implements ItemListener {
    LabeledCheckPanel firstPanel;  
    LabeledCheckPanel secondPanel;

    public FieldPairEnabler(LabeledCheckPanel firstPanel, LabeledCheckPanel secondPanel) {
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        firstPanel.setEnabled(on);
        secondPanel.setEnabled(on);
    }
}
