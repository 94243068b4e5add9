/*
 * Holds the head and tail of a TwiWindow sibling list; TwiWindow edits them while locked on the
 * container.
 */
package com.pelvaro.client.module.vd.twi.impl;

public abstract interface WindowContainer {
	public abstract TwiWindow getHead();

	public abstract TwiWindow getTail();

	public abstract void setHead(TwiWindow head);

	public abstract void setTail(TwiWindow tail);
}
