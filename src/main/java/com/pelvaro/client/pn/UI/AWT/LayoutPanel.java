/*
 * Container that places its items in a WrapLayout built with both arguments zero and creates an
 * IconItemPanel for each configuration node.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.WrapLayout;
import com.pelvaro.client.connections.ConfigNode;

public class LayoutPanel extends ItemContainerPanel {
    LayoutPanel(NeighborhoodView model) {
	super(model);

	setLayout(new WrapLayout(0, 0));
    }

    ItemPanel createItem(ConfigNode node, ItemContainerPanel parent) {
	return new IconItemPanel(node, parent);
    }
}
