/*
 * Container that creates an IconListPanel for each configuration node and, when its layout is a
 * WrapLayout, hands each component passed to onComponentAdded to setExcludedComponent.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.WrapLayout;
import com.pelvaro.client.connections.ConfigNode;

import java.awt.Component;
import java.awt.LayoutManager;

public class ComponentLayoutPanel extends ItemContainerPanel {
    ComponentLayoutPanel(NeighborhoodView model) {
	super(model);
    }

    ItemPanel createItem(ConfigNode node, ItemContainerPanel parent) {
	return new IconListPanel(node, parent);
    }

    void onComponentAdded(Component c) {
	LayoutManager lm = getLayout();
	if (lm instanceof WrapLayout)
	  ((WrapLayout) lm).setExcludedComponent(c);
    }
}
