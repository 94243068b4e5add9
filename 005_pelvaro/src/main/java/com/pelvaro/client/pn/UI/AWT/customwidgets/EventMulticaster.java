/*
 * Chains PageCallback listeners into a binary tree on AWTEventMulticaster's a and b fields, so one
 * reference can stand for many listeners. add and remove return a new head instead of changing a
 * node. Each tab event goes to a first, then b, recursing through nested nodes.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.AWTEventMulticaster;

final class EventMulticaster extends AWTEventMulticaster implements PageCallback {

	private EventMulticaster(PageCallback a, PageCallback b) {
		super(a, b);
	}

	/**
	 * When either side is null the other is returned as is, so adding to an empty chain creates no
	 * wrapper node.
	 */
	public static PageCallback add(PageCallback a, PageCallback b) {
		if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		} else {
			return new EventMulticaster(a, b);
		}
	}

	public static PageCallback remove(PageCallback l, PageCallback oldl) {
		if (l == oldl || l == null) {
			return null;
		} else if (l instanceof EventMulticaster) {
			return ((EventMulticaster)l).removeFromChain(oldl);
		} else {
			return l;
		}
	}

	private PageCallback removeFromChain(PageCallback correctLink) {
		if (correctLink == a) {
			return (PageCallback)b;
		}
		if (correctLink == b) {
			return (PageCallback)a;
		}
		PageCallback a2 = remove((PageCallback)a, correctLink);
		PageCallback b2 = remove((PageCallback)b, correctLink);
		// If neither subtree changed, this node is kept; otherwise add rebuilds it, dropping a
		// side that became null.
		if (a2 == a && b2 == b) {
			return this;
		} else {
			return add(a2, b2);
		}
	}

	public void onTabSelecting(final ValueChangeEvent event)
	{
		((PageCallback)a).onTabSelecting(event);
		((PageCallback)b).onTabSelecting(event);
	}

	public void onTabSelected(final ValueChangeEvent event)
	{
		((PageCallback)a).onTabSelected(event);
		((PageCallback)b).onTabSelected(event);
	}
}
