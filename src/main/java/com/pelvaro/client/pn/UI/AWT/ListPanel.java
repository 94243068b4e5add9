/*
 * Arranges a container's item panels in one column, aligned left and stacked from the top with a
 * spacing argument of 0, and creates each item as an IconItemPanel.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

public class ListPanel extends ItemContainerPanel {
   ListPanel(NeighborhoodView mgr) {
      super(mgr);
      setLayout(new StackLayout(Anchor.LEFT, Anchor.TOP, 0));
   }

   ItemPanel createItem(ConfigNode node, ItemContainerPanel container) {
      return new IconItemPanel(node, container);
   }
}
