/*
 * Keeps the owner panel's size label in step with an adjustable's value, rendered through the
 * SP_M_BYTES pattern on each change.
 */
package com.pelvaro.client.Ui.settings;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.MessageFormat;

class MegabyteListener implements AdjustmentListener {
    private final PersistentCachePanel owner;

    MegabyteListener(PersistentCachePanel panel) {
        owner = panel;
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // A String argument avoids MessageFormat's locale grouping, so 2048 shows as "2048", not
        // "2,048".
        Object[] args = { "" + e.getValue()};
        PersistentCachePanel.getSizeLabel(owner).setText(
            MessageFormat.format(
                PersistentCachePanel.getBundle().getString(
                    "SP_M_BYTES"),
                args));
    }
};
