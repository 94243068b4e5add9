package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

/** This interface defines the API of a platform-independent combo box (dropdown list). */
public interface ComboBox
{
    /** @return The count of items contained in this combo. */
    public abstract int getItemCount();


    /**
     * Returns the item at index.
     * 
     * @param index
     *            The item's index position.
     */
    public abstract String getItem(int index);


    /**
     * Adds an item to this combo's item list.
     * 
     * @param item
     *            The item to add.
     */
    public abstract void add(String item);

    /**
     * Adds an item to this combo's item list.
     * 
     * @param item
     *            The item to be added.
     */
    public abstract void addItem(String item);


    /** @return The currently selected item. */
    public abstract String getSelectedItem();


    /** @return The currently selected item's index. */
    public abstract int getSelectedIndex();


    /**
     * Selects an item at the given index position.
     * 
     * @param index
     *            The index of the item to select.
     */
    public abstract void select(int index);


    /**
     * Selects the given item.
     * 
     * @param prefix
     *            The item text to select.
     */
    public abstract void select(String prefix);


    /**
     * Enables / Disables this combo field.
     * 
     * @param enable
     *            Enable / disable this field.
     */
    public abstract void setEnabled(boolean enable);


    /** Removes all items from this component. */
    public abstract void removeAll();


    /**
     * Adds an item listener.
     * 
     * @param l
     *            The listener.
     */
    public abstract void addItemListener(ItemListener l);


    /**
     * Removes an item listener.
     * 
     * @param l
     *            The listener.
     */
    public abstract void removeItemListener(ItemListener l);


    /**
     * @return The selected objects.
     */
    public abstract Object[] getSelectedObjects();


    /**
     * Add a key handler.
     * 
     * @param kl
     *            The key handler.
     */
    public abstract void addKeyListener(KeyListener kl);
    
    
    /**
     * Returns the platform dependent component.
     * 
     * @return The Java component.
     */
    public abstract Component asComponent();

}
