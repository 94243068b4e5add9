/*
 * Contract for the view that manages NeighborhoodNodeHandler items for configuration nodes: it
 * adds, removes, selects, focuses and activates them. Because it is itself a NodeEventListener,
 * items can report events straight to it.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.connections.ConfigNode;

public interface NodeController extends NodeEventListener
{
    /**
     * Distinct view-mode codes.
     */
    public final static int VIEW_LARGE_ICONS = 1;
    public final static int VIEW_SMALL_ICONS = 2;
    public final static int VIEW_LIST = 3;
    public final static int VIEW_DETAILS = 4;
    
    NeighborhoodNodeHandler createItem(ConfigNode node);
    
    void addNode(ConfigNode node);
    void clearSelection();
    void removeNode(ConfigNode node);
    void expandAll();
    
    void selectItem(NeighborhoodNodeHandler node);
    void activateItem(NeighborhoodNodeHandler node);
    NeighborhoodNodeHandler getSelectedItem();
    
    void focusItem(NeighborhoodNodeHandler node);

    NeighborhoodNodeHandler insertItemAfter(NeighborhoodNodeHandler node);
    
}
