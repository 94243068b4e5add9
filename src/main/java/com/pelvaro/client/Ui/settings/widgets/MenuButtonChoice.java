package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.Vector;

/**
 * A button that pops up a hierarchical menu of choices,
 * splitting long lists into nested "more" menus.
 */
public class MenuButtonChoice extends Button
        implements ItemSelectable, ActionListener, ComboBox
{
    /**
     * peered indicates if we've been added to a peer yet.
     * items - the vector of strings in the items.
     * selectedItem - the currently selected item.
     * selectedIndex - index of the selected item.
     * overflowMenu - the first menu in the hierarchy.
     * menus - vector of menu objects in the item.
     * itemListeners - listeners for selection events.
     * itemsPerMenu - how many items per menu, computed from the
     * screen height and font size on first use.
     */
    boolean peered = false;
    Vector items = new Vector();
    String selectedItem;
    int selectedIndex;
    PopupMenu overflowMenu;
    Vector menus = new Vector();
    Vector itemListeners = new Vector();
    private static int itemsPerMenu = -1;

    /**
     * Computed once and shared by every instance, so later font or screen changes do not alter it.
     * Example: a 768-pixel work area and 16-pixel line height give 768 / 32 - 1 = 23 items per
     * menu.
     */
    static int getItemsPerMenu(MenuButtonChoice inst)
    {
        if (itemsPerMenu == -1)
        {
            Font f = inst.getFont();
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
            itemsPerMenu = ScreenBounds.getWorkArea().height /
                    (2 * (fm.getAscent() + fm.getDescent())) - 1;
        }
        return itemsPerMenu;
    }

    /**
     * Create a MenuButtonChoice.
     * Create with no label.
     * Register ourselves as an action listener for activity.
     */
    public MenuButtonChoice()
    {
        super("");
        addActionListener(this);
    }

    /**
     * Tell us that our peer has been notified.
     * Add any items we have now.
     */
    public void addNotify()
    {
        super.addNotify();
        peered = true;
        // Menu entries are built only after the peer exists; items added earlier are held in the
        // vector and placed here.
        int size = items.size();
        for (int i = 0; i < size; ++i)
        {
            addToMenu((String)items.elementAt(i), i);
        }
    }

    /**
     * @return the number of items we contain.
     */
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * @param i the offset of the item you want.
     * @return the item.
     */
    public String getItem(int i)
    {
        return (String)items.elementAt(i);
    }

    /**
     * Add an item with a given name.
     * @param item the name of the item to add.
     */
    public synchronized void add(String item)
    {
        addItem(item);
    }

    /**
     * Add an item with a given name.
     * @param item the name of the item to add.
     */
    public synchronized void addItem(String item)
    {
        items.addElement(item);
        if (peered)
        {
            // The new item is always last, so its index is size - 1.
            addToMenu(item, items.size() - 1);
        }
        // The first item added becomes the selection and the button label; later adds keep the
        // selection.
        if (selectedItem == null)
        {
            setSelection(item, items.size() - 1);
        }
    }

    /**
     * Add an item into the appropriate menu.
     * @param item the item to add.
     * @param index the offset in the tree that we're inserting.
     */
    private void addToMenu(String item, int index)
    {
        getMenuFor(index).add(item);
    }

    /**
     * Get the menu to add an item to.
     * Create more if you have to.
     * @param index the offset of the item you want to insert.
     * @return a menuitem you can insert to.
     */
    private Menu getMenuFor(int index)
    {
        int itemsPerMenu = getItemsPerMenu(this);
        // Example with 23 per menu: index 50 goes to menu 2 at slot 4. The slot value is not used
        // to place the item; it is simply appended.
        int menu = index / itemsPerMenu;
        int item = index % itemsPerMenu;

        // Menus are filled in order, so at most one new menu is needed per call and it is the next
        // one in sequence.
        if (menu >= menus.size())
        {
            if (menus.size() == 0)
            {
                overflowMenu = new PopupMenu();
                overflowMenu.addActionListener(this);
                add(overflowMenu);
                menus.addElement(overflowMenu);
                return overflowMenu;
            }
            else
            {
                // Each overflow menu hangs as the last entry of the previous menu, making a nested
                // "more" chain below the popup.
                Menu prevMenu = (Menu)menus.elementAt(menu - 1);
                Menu newMenu = new Menu
                        (LocaleManager.configStrings.getString("MORE_MENU_ENTRIES"));
                newMenu.addActionListener(this);
                prevMenu.add(newMenu);
                menus.addElement(newMenu);
                return newMenu;
            }
        }
        else
        {
            return (Menu)menus.elementAt(menu);
        }
    }

    /**
     * @return the text of the currently selected item.
     */
    public synchronized String getSelectedItem()
    {
        return selectedItem;
    }


    /**
     * @return the offset of the currently selected item.
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Select the item at a given offset.
     * @param index the offset of the item to select.
     */
    public synchronized void select(int index)
    {
        // Only the upper bound is checked; a negative index fails in Vector.elementAt instead.
        if (index >= items.size())
        {
            throw new IllegalArgumentException
                    ("illegal item position: " + index);
        }
        setSelection((String)items.elementAt(index), index);
    }


    /**
     * Select the item with a given name.
     * @param name the name of the item to select.
     */
    public synchronized void select(String name)
    {
        // An unknown name leaves the selection unchanged without error.
        int pos = items.indexOf(name);
        if (pos >= 0)
        {
            select(pos);
        }
    }

    /**
     * Actually do the selection.
     * @param name the name of the item to select.
     * @param pos the offset of the item to select.
     */
    private void setSelection(String name, int pos)
    {
        selectedItem = name;
        selectedIndex = pos;
        setLabel(name);
    }

    /**
     * Remove all items.
     */
    public synchronized void removeAll()
    {
        // The popup menus already attached to the button are not detached here; only the
        // bookkeeping is cleared.
        items.removeAllElements();
        menus.removeAllElements();
        overflowMenu = null;
        selectedItem = null;
        selectedIndex = -1;
    }

    /**
     * actionPerformed - show the menu on a button press, or select the
     * chosen menu entry.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // A press on the button itself shows the popup at the top left corner; any other source is
        // a menu entry, whose action command is its label.
        if (ae.getSource() == this)
        {
            if (overflowMenu != null)
            {
                overflowMenu.show(this, 0, 0);
            }
        }
        else
        {
            // Matching is by label text, so with duplicate labels the first matching index is
            // selected.
            int index = items.indexOf(ae.getActionCommand());
            if (index != -1)
            {
                // Listeners first receive DESELECTED for the old item, then SELECTED for the new,
                // with the selection updated in between.
                ItemEvent de = new ItemEvent
                        (this, ItemEvent.ITEM_STATE_CHANGED, selectedItem,
                         ItemEvent.DESELECTED);
                for (int i = 0; i < itemListeners.size(); ++i)
                {
                    ItemListener listener =
                            (ItemListener)itemListeners.elementAt(i);
                    listener.itemStateChanged(de);
                }
                setSelection((String)items.elementAt(index), index);
                ItemEvent ie = new ItemEvent
                        (this, ItemEvent.ITEM_STATE_CHANGED, selectedItem,
                         ItemEvent.SELECTED);
                for (int i = 0; i < itemListeners.size(); ++i)
                {
                    ItemListener listener =
                            (ItemListener)itemListeners.elementAt(i);
                    listener.itemStateChanged(ie);
                }
            }
        }

    }


    /**
     * Add the listener.
     * Registration for when you use a menu.
     */
    public synchronized void addItemListener(ItemListener il)
    {
        itemListeners.addElement(il);
    }

    /**
     * Remove the listener.
     * Removal to stop notification for when you use a menu.
     */
    public synchronized void removeItemListener(ItemListener il)
    {
        itemListeners.removeElement(il);
    }

    /**
     * @return all objects that have been selected (always one or zero)
     */
    public Object[] getSelectedObjects()
    {
        // Null, not an empty array, when nothing is selected.
        if (selectedItem == null)
        {
            return null;
        }
        String[] objs = new String[1];
        objs[0] = selectedItem;
        return objs;
    }

    public void attachKeyListener(KeyListener ctp)
    {
        addKeyListener(ctp);
    }

    public Component asComponent()
    {
        return (Component)this;
    }
}
