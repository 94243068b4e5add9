/*
 * Contract for a view item that wraps a ConfigNode. It knows its NodeController, gets attach,
 * detach and refresh calls, and registers NodeEventListener callbacks.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.connections.ConfigNode;

public interface NeighborhoodNodeHandler
{
    String getName();
    
    ConfigNode getNode();
    NodeController getController();
    
    void setController(NodeController controller);
    void onAttach();
    void onDetach();
    
    void refresh();

    void addListener(NodeEventListener listener);
    void removeListener(NodeEventListener listener);
}
