/*
 * Abstract panel for tab-style navigation. Subclasses keep a current selection, report it by
 * index, name and component, and notify TabListener instances of changes.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Panel;

public abstract class NavigablePanel extends Panel
{
  public NavigablePanel()
  {
    super();
  }
  
  public NavigablePanel(LayoutManager layout)
  {
    super(layout);
  }
  
  public abstract boolean hasSelection();
  public abstract void selectByName(String name);
  public abstract void selectIndex(int index);
  public abstract void removeSelected();
  public abstract void refresh();
  
  /**
   * selectFirst and selectLast both go through selectIndex, so the subclass decides how
   * out-of-range indexes behave.
   */
  public void selectFirst()
  {
    selectIndex(0);
  }
  
  /**
   * The last index comes from the child component count, so it matches getCount only when each
   * entry is exactly one child.
   */
  public void selectLast()
  {
    selectIndex(getComponentCount() - 1);
  }
  public abstract Component getSelectedComponent();
  public abstract String getSelectedName();
  public abstract int getCount();
  public abstract int getSelectedIndex();
  
  public abstract void addListener(TabListener l);
  public abstract void removeListener(TabListener l);
}
