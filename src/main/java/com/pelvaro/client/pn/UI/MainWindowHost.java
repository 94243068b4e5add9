/*
 * Contract for the main window: it holds the selected configuration node and the current TreeView,
 * and defines default window dimensions.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.TreeView;

public interface MainWindowHost 
{
    public final static int DEFAULT_WIDTH = 600;
    public final static int DEFAULT_HEIGHT = 400;

    void setSelectedNode(ConfigNode node);

    TreeView getView();
    void setView(TreeView view);
}
