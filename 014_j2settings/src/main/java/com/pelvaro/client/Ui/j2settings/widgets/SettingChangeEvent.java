package com.pelvaro.client.Ui.j2settings.widgets;

import java.awt.AWTEvent;
import java.awt.Component;

/**
 * An event describing a setting change in the j2 settings screens.
 */
public class SettingChangeEvent extends AWTEvent {
    /**
     * Labels and values are stored as given; null labels are allowed and show as "null" in
     * paramString.
     */
    private String oldLabel;
    private String newLabel;
    private int oldValue;
    private int newValue;

    /**
     * Identifier for change operation.
     */
    public static final int CHANGING_ID = 2999;
    /**
     * Identifier for value changed operation.
     */
    public static final int CHANGED_ID = 3000;

    /**
     * @param source       The change source.
     * @param id           An identifier for the change operation.
     * @param oldLabel     Text description for the prior value.
     * @param oldValue     The prior value for the setting.
     * @param newLabel     Text description for the new value.
     * @param newValue     The new value for the setting.
     */
    public SettingChangeEvent(
        Component source,
        int id,
        String oldLabel,
        int oldValue,
        String newLabel,
        int newValue) {
        super(source, id);
        this.oldLabel = oldLabel;
        this.oldValue = oldValue;
        this.newLabel = newLabel;
        this.newValue = newValue;
    }


    /**
     * @return Text descripion for the prior value.
     */
    public String getOldLabel() {
        return oldLabel;
    }

    /**
     * @return The prior value for the setting.
     */
    public int getOldValue() {
        return oldValue;
    }

    /**
     * @return Text description for the new value.
     */
    public String getNewLabel() {
        return newLabel;
    }
    /**
     * @return The new value for the setting.
     */

    public int getNewValue() {
        return newValue;
    }

    /**
     * Consume this event.
     */
    public void consume() {
        // Sets AWTEvent's protected consumed flag directly so listeners can mark this event
        // handled; the flag is never reset here.
        consumed = true;
    }

    /**
     * Indication of consumption.
     *
     * @return true if consumed.
     */
    public boolean isConsumed() {
        return super.isConsumed();
    }

    /**
     * Builds the debug text, such as "CHANGING from 1(Low) to 2(High), consumed"; any id other
     * than the two constants prints as UNKNOWN CHANGE.
     */
    public String paramString() {
        String action;
        switch (id) {
            case CHANGING_ID :
                action = "CHANGING";
                break;
            case CHANGED_ID :
                action = "CHANGED";
                break;
            default :
                action = "UNKNOWN CHANGE";
        }
        return action
            + " from "
            + oldValue
            + "("
            + oldLabel
            + ") to "
            + newValue
            + "("
            + newLabel
            + ")"
            + (isConsumed() ? ", consumed" : "");
    }

}
