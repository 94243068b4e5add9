/*
 * Copies each new scrollbar value into the panel's scrollOffset and refreshes the panel, so its
 * next paint redraws the rows starting at that offset.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollListener implements AdjustmentListener
{
    private final TreePanel tree;

    ScrollListener(TreePanel tree)
    {
        this.tree = tree;
    }

    public void adjustmentValueChanged(AdjustmentEvent event)
    {
        if (tree.scrollOffset != event.getValue())
        {
        }
        tree.scrollOffset = event.getValue();
        tree.refresh();
    }
}
