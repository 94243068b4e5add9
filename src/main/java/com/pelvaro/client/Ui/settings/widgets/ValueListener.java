package com.pelvaro.client.Ui.settings.widgets;

/**
 * Receives notifications of changed values.
 */
public interface ValueListener {	
    /**
     * Called when a widget's state has potentially changed.  This method
     * simply gives the immediate container the opportunity to react.  Along
     * with the value, the name allows separate objects to use the same
     * listener.
     * 
     * @param name The name of the changed value.
     * @param newValue The logical value that's about to get changed.
     */
    void valueChanged(String name, Object newValue);
}
