/*
 * Records which item an event concerns and its kind, KIND_SELECT or KIND_OPEN; both values are set
 * only by the constructor.
 */
package com.pelvaro.client.pn.UI;

public class NodeEvent
{
	public static final int KIND_SELECT = 1;
	public static final int KIND_OPEN = 2;
	
	private NeighborhoodNodeHandler node;
	private int type;
	
	public NodeEvent(NeighborhoodNodeHandler node, int type)
	{
		this.node = node;
		this.type = type;
	}
	
	public NeighborhoodNodeHandler getNode()
	{
		return node;
	}
	
	public int getType()
	{
		return type;
	}
}
