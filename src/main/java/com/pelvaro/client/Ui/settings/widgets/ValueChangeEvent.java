package com.pelvaro.client.Ui.settings.widgets;

import java.awt.AWTEvent;
import java.awt.Component;

/**
* Notification of change of an AbstractCardPanel
*/
public class ValueChangeEvent extends AWTEvent
{
    /**
     * CHANGING - when change is requested.
     */
    public static final int CHANGING = 2999;

    /**
     * CHANGED - when change is completed.
     */
    public static final int CHANGED = 3000;

    /**
     * oldLabel - label on the object that was switched out.
     * oldIndex - index of the old widget being shown.
     * newLabel - label on the new object to be displayed.
     * newIndex - index of the new widget to be displayed.
     */
    private String oldLabel, newLabel;
    /**
     * Indices may be -1 when no card was showing; labels may be null for a card without a
     * registered name.
     */
    private int oldIndex, newIndex;

    /**
     * Create a ValueChangeEvent with the information about the change.
     */
    public ValueChangeEvent(Component source, int id, String oldLabel,
                            int oldIndex, String newLabel, int newIndex)
    {
        super(source, id);
        this.oldLabel = oldLabel;
        this.oldIndex = oldIndex;
        this.newLabel = newLabel;
        this.newIndex = newIndex;
    }

    /**
     * @return the old label
     */
    public String getOldLabel()
    {
        return oldLabel;
    }

    /**
     * @return the old index
     */
    public int getOldIndex()
    {
        return oldIndex;
    }

    /**
     * @return the new label
     */
    public String getNewLabel()
    {
        return newLabel;
    }

    /**
     * @return the new index
     */
    public int getNewIndex()
    {
        return newIndex;
    }

    /**
     * consume() - this makes the event not happen.
     */
    public void consume()
    {
        // Sets the inherited AWTEvent flag directly; listeners of a CHANGING event call this to
        // veto the switch.
        consumed = true;
    }

    /**
     * consumed - true if the consume() is called on this event.
     */
    public boolean isConsumed()
    {
        return super.isConsumed();
    }

    /**
     * @return a string describing the event
     */
    public String paramString()
    {
        String label;
        // Any id other than the two constants here prints as an unknown change rather than
        // failing.
        switch (id)
        {
            case ValueChangeEvent.CHANGING:
                label = "CHANGING";
                break;
            case ValueChangeEvent.CHANGED:
                label = "CHANGED";
                break;
            default:
                label = "UNKNOWN CHANGE";
        }
        return label + " from " + oldIndex +
                "(" + oldLabel + ") to " + newIndex + "(" + newLabel + ")" +
                (isConsumed() ? ", consumed" : "");
    }
}
