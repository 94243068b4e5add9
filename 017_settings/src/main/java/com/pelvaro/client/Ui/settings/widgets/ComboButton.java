/*
 * Button that works as a drop-down choice: its label shows the selected string, and pressing it
 * opens a PopupMenu of all items. Items are kept in a Vector and only become menu entries once the
 * peer exists; after addNotify, each addItem adds its entry at once. Long lists are split over
 * nested menus of itemsPerMenu entries each, and every full menu ends with a submenu holding the
 * next batch. Choosing an entry sends listeners a DESELECTED event for the old item and then a
 * SELECTED event for the new one.
 */
package com.pelvaro.client.Ui.settings.widgets;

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

import com.pelvaro.client.ClientResources;

public class ComboButton extends Button
                         implements ItemSelectable, ActionListener, FocusableComponent
{
  /**
   * Shared by all instances and computed once, from the font of the first instance that asks; -1
   * means not yet computed.
   */
  static int itemsPerMenu = -1;
  boolean peerReady = false;
  Vector items = new Vector();
  String selectedItem;
  int selectedIndex;
  PopupMenu overflowMenu;
  Vector menus = new Vector();
  Vector itemListeners = new Vector();
  
  
  
  
  
  
  /**
   * Example: a screen 1080 pixels high and a font with ascent 12 and descent 3 give 1080 / 30 - 1
   * = 35 entries per menu.
   */
  static int computeItemsPerMenu(ComboButton self)
  {
    if (itemsPerMenu == -1)
    {
      Font font = self.getFont();
      FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    
      
      // Entries per menu level, so that one menu stays well within the screen height.
      itemsPerMenu = Toolkit.getDefaultToolkit().getScreenSize().height
        / ((metrics.getAscent() + metrics.getDescent()) * 2) - 1;
    }
    return itemsPerMenu;
  }
  
  public ComboButton()
  {
    super("");
    addActionListener(this);
  }
  
  /**
   * Items added before the peer existed are put into menus here, in index order.
   */
  public void addNotify()
  {
    super.addNotify();
    peerReady = true;
    
    int count = items.size();
    for (int i = 0; i < count; i++)
    {
        addToMenu((String)items.elementAt(i), i);
    }
  }
  
  
  
  
  public int getItemCount()
  {
    return items.size();
  }
  
  public String getItem(int index)
  {
    return (String)items.elementAt(index);
  }
  
  public synchronized void add(String item)
  {
    addItem(item);
  }
  
  public synchronized void addItem(String item)
  {
    items.addElement(item);
    if (peerReady)
    {
        addToMenu(item, items.size() - 1);
    }
    // The first item added becomes the selection, so the label shows it at once.
    if (this.selectedItem == null)
    {
        setSelection(item, items.size()-1);
    }
  }
  
  private void addToMenu(String item, int index)
  {
    Menu menu = menuAt(index);
    menu.add(item);
  }
  
  
  
  
  // Each full menu gets a "more" submenu that holds the following entries.
  private Menu menuAt(int index)
  {
    // With 35 per menu, index 70 gives menu 2, the second nested submenu. Items arrive in index
    // order, so menuIndex never exceeds menus.size() here.
    int itemsPerMenu = computeItemsPerMenu(this);
    int menuIndex    = index / itemsPerMenu;
    int itemIndex    = index % itemsPerMenu;
    
    if (menuIndex >= menus.size())
    {
      if (menus.size() == 0)
      {
        // The first menu is the popup attached to this button; each later menu nests inside the
        // one before it.
        overflowMenu = new PopupMenu();
        overflowMenu.addActionListener(this);
        add(overflowMenu);
        menus.addElement(overflowMenu);
        return overflowMenu;
      }
      else
      {
        // The submenu is added after the previous menu's full batch, so it appears as that menu's
        // last entry.
        Menu submenu = new Menu(ClientResources.bundle.getString("MORE_MENU_ENTRIES"));
        submenu.addActionListener(this);
        ((Menu)menus.elementAt(menuIndex-1)).add(submenu);
        menus.addElement(submenu);
        return submenu;
      }
    }
    
    return (Menu)menus.elementAt(menuIndex);
  }
  
  
  
  
  
  public synchronized String getSelectedItem()
  {
    return this.selectedItem;
  }
  
  public int getSelectedIndex()
  {
    return selectedIndex;
  }
  
  public synchronized void select(int itemIndex)
  {
    // Programmatic selection updates the label and index without notifying item listeners.
    if (itemIndex >= items.size())
    {
      throw new IllegalArgumentException("illegal item position: " + itemIndex);
    }
    setSelection((String)items.elementAt(itemIndex), itemIndex);
  }
  
  public synchronized void select(String item)
  {
    // A string that is not in the list is ignored.
    int index = items.indexOf(item);
    
    if (index >= 0)
    {
      select(index);
    }
  }
  
  private void setSelection(String item, int itemIndex)
  {
    selectedItem  = item;
    selectedIndex = itemIndex;
    setLabel(selectedItem);
  }
  
  /**
   * Clears items, menus and the selection. The next addItem starts a new popup and becomes the
   * selection again.
   */
  public synchronized void removeAll()
  {
    items.removeAllElements();
    menus.removeAllElements();
    overflowMenu = null;
    selectedItem  = null;
    selectedIndex = -1;
  }
  
  
  
  
  public void actionPerformed(ActionEvent e)
  {
    // A press on the button itself opens the first menu at its top left corner; with no menu built
    // yet, nothing is shown.
    if (e.getSource() == this)
    {
      if (overflowMenu != null)
      {
        overflowMenu.show(this, 0, 0);
      }
    }
    else
    {
      // Menu events carry the item text, so when a string appears twice the first matching index
      // wins.
      int itemIndex = items.indexOf(e.getActionCommand());
    
      if (itemIndex == -1)
      {
        return;
      }
      
      
      
      // The old selection, which may be null, is reported as deselected before the change, even
      // when the same item is chosen again.
      ItemEvent ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItem, ItemEvent.DESELECTED);
      for (int i = 0; i < itemListeners.size(); i++)
      {
        ((ItemListener)itemListeners.elementAt(i)).itemStateChanged(ie);
      }
    
      setSelection((String)items.elementAt(itemIndex), itemIndex);
      ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedItem, ItemEvent.SELECTED);
      for (int i = 0; i < itemListeners.size(); i++)
      {
        ((ItemListener)itemListeners.elementAt(i)).itemStateChanged(ie);
      }
    }

  }
  
  
  
  
  public synchronized void addItemListener(ItemListener l)
  {
    itemListeners.addElement(l);
  }
  
  public synchronized void removeItemListener(ItemListener l)
  {
    itemListeners.removeElement(l);
  }
 
  
  
  
 
  /**
   * Null when nothing is selected, otherwise a one-element array holding the selected string.
   */
  public Object[] getSelectedObjects()
  {
    if (selectedItem == null)
    {
      return null;
    }
    String temp[] = new String[1];
    temp[0] = this.selectedItem;
    return temp;
  }

  /**
   * FocusableComponent hooks: key listeners go on the button itself, and the component is this
   * button.
   */
  public void bindKeyListener(KeyListener l)
  {
    this.addKeyListener(l);
  }
  
  public Component asComponent()
  {
    return this;
  }
}
