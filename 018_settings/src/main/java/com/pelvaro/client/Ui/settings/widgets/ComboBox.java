/*
 * Defines a contract for a widget that picks one string from a list, covering item management,
 * selection by index or text, item and key listeners, and an asComponent hook that returns the AWT
 * Component so callers can add it to containers.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

public interface ComboBox {
    public int getItemCount();

    public String getItem(int index);

    public void add(String item);

    public void addItem(String item);

    public String getSelectedItem();

    public int getSelectedIndex();

    public void select(int index);

    public void select(String item);

    public void setEnabled(boolean enabled);

    public void removeAll();

    public void addItemListener(ItemListener listener);

    public void removeItemListener(ItemListener listener);

    public Object[] getSelectedObjects();

    public void addKeyListener(KeyListener listener);

    public Component asComponent();
}
