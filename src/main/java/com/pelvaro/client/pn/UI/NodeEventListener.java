/*
 * Callback that receives NodeEvents about NeighborhoodNodeHandler items.
 */
package com.pelvaro.client.pn.UI;

public interface NodeEventListener
{
	void onNodeEvent(NodeEvent event);
}
