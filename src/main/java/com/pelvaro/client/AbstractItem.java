/*
 * Base for items that compare equal, report activity, reset and copy another item's state.
 */
package com.pelvaro.client;

public abstract class AbstractItem {
	public abstract boolean equals(Object obj);

	public abstract boolean isActive();

	public abstract void reset();

	public abstract void copyFrom(AbstractItem aie);
}
