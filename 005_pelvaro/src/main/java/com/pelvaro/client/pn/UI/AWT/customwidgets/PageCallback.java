/*
 * Listener called before a page switch, where consuming the event cancels it, and again after the
 * switch.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.util.EventListener;

public abstract interface PageCallback extends EventListener {

  public void onTabSelecting(ValueChangeEvent valueSelecting);

  public void onTabSelected(ValueChangeEvent valueSelected);

}
