/*
 * Chains TabListener instances into a binary tree built on AWTEventMulticaster, so an owner keeps
 * one listener field and stores whatever combine or subtract returns. Each node forwards
 * tabChanging and tabChanged to the first listener given to its constructor, then to the second,
 * walking the tree depth first.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.AWTEventMulticaster;

final class ChainedListener
  extends AWTEventMulticaster
  implements TabListener
{
  private ChainedListener(TabListener first, TabListener second)
  {
    super(first, second);
  }

  
  
  public static TabListener combine(TabListener listenerOne,
                                    TabListener listenerTwo)
  {
    // A null side returns the other one unchanged, so a single listener is never wrapped.
    if (listenerOne == null)
    {
      return listenerTwo;
    }

    if (listenerTwo == null)
    {
      return listenerOne;
    }

    return new ChainedListener(listenerOne, listenerTwo);
  }

  
  
  
  
  
  public static TabListener subtract(TabListener oldListener,
                                     TabListener listenerToRemove)
  {
    // Removing the whole listener, or removing from null, yields null.
    if ((oldListener == listenerToRemove) || (oldListener == null))
    {
      return null;
    }

    // A plain listener that differs from the one being removed is kept as it is.
    if (oldListener instanceof ChainedListener)
    {
      return ((ChainedListener)oldListener).without(listenerToRemove);
    }

    return oldListener;
  }

  
  
  // Removes the listener from this chain, returning this chain unchanged if it is not part of it.
  private TabListener without(TabListener ingredient)
  {
    if (ingredient == this.a)
    {
      return (TabListener)this.b;
    }


    if (ingredient == this.b)
    {
      return (TabListener)this.a;
    }


    // Neither direct child matched, so the removal recurses into both subtrees. An untouched chain
    // returns this, which lets callers see that nothing changed.
    TabListener resultA = subtract((TabListener)this.a, ingredient);
    TabListener resultB = subtract((TabListener)this.b, ingredient);

    if ((resultA == this.a) && (resultB == this.b))
    {
      return this;
    }


    // combine drops a side that became null, so no node is left holding a null listener.
    return combine(resultA, resultB);
  }

  
  
  public void tabChanging(ActionListenerSource e)
  {
    ((TabListener)this.a).tabChanging(e);
    ((TabListener)this.b).tabChanging(e);
  }

  public void tabChanged(ActionListenerSource e)
  {
    ((TabListener)this.a).tabChanged(e);
    ((TabListener)this.b).tabChanged(e);
  }
}
