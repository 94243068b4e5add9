/*
 * List-head access shared by TwiWindow and WindowManager for owner sibling chains.
 */
package com.pelvaro.client.module.vd.twi.impl;

public interface WindowChainLink 
{
	public abstract TwiWindow getFirstChild();
	public abstract void setFirstChild(TwiWindow window);
	public abstract void setLastChild(TwiWindow window);
}
