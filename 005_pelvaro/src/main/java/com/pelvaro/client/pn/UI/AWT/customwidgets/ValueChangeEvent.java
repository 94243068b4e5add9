package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.AWTEvent;
import java.awt.Component;

/**
 * An event indicating a changed value from one state to another
 */
public class ValueChangeEvent extends AWTEvent {
    /** indicates that a value change is in progress */
    public static final int CHANGING_ID = AWTEvent.RESERVED_ID_MAX + 1000;

    /** indicates that a value change just occurred */
    public static final int CHANGED_ID = AWTEvent.RESERVED_ID_MAX + 1001;

    /**
     * The names and indexes are fixed at construction; there are no setters.
     */
    private String fromName, toName;
    private int fromIndex, toIndex;

    /**
     * Creates a ValueChangeEvent
     * 
     * @param source The source of the object
     * @param id The id of the event
     * @param fromName the from name
     * @param fromIndex the from index
     * @param toName the to name
     * @param toIndex the to index
     */
    public ValueChangeEvent(Component source, int id, String fromName, int fromIndex, String toName,
            int toIndex) {
        super(source, id);
        this.fromName = fromName;
        this.fromIndex = fromIndex;
        this.toName = toName;
        this.toIndex = toIndex;
    }

    /** gets the from name */
    public String getFromName() {
        return fromName;
    }

    /** gets the from index */
    public int getFromIndex() {
        return fromIndex;
    }

    /** gets the to name */
    public String getToName() {
        return toName;
    }

    /** gets the to index */
    public int getToIndex() {
        return toIndex;
    }

    /** sets the consumed status */
    public void consume() {
        consumed = true;
    }

    /** gets the consumed status */
    public boolean isConsumed() {
        return super.isConsumed();
    }

    /** string conversion */
    public String paramString() {
        String desc;
        switch (id) {
            case CHANGING_ID:
                desc = "CHANGING";
                break;
            case CHANGED_ID:
                desc = "CHANGED";
                break;
            default:
                desc = "UNKNOWN CHANGE";
                break;
        }
        // Example output: "CHANGING from 0(a) to 1(b), consumed".
        return new StringBuffer(desc).append(" from ").append(fromIndex).append("(").append(
            fromName).append(") to ").append(toIndex).append("(").append(toName).append(")").append(
            isConsumed() ? ", consumed" : "").toString();
    }
}
