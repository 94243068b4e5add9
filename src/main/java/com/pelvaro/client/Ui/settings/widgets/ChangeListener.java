package com.pelvaro.client.Ui.settings.widgets;

import java.util.EventListener;

/**
 * <code>ChangeListener</code> defines callbacks for card selection changes
 * in a card switcher view.
 */
public interface ChangeListener extends EventListener
{

    /**
     * Called when the displayed card is changing.
     * 
     * @param evt
     *            The event.
     */
    void changing(ValueChangeEvent evt);


    /**
     * Called after changing the displayed tab/card.
     * 
     * @param evt
     *            The change event.
     */
    void changed(ValueChangeEvent evt);

}
