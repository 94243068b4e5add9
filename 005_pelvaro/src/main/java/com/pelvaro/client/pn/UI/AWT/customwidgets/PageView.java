package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * A Component that ensures that one of its children is considered 'selected' at a given time.
 */
 
public abstract class PageView extends Panel {
	public PageView() {
		super();
	}
	
	public PageView(LayoutManager layout) {
		super(layout);
	}
	
	public abstract boolean hasNext();
	
	// select page by key
	public abstract void selectKey(String name);

	// select page by index
	public abstract void selectIndex(int index);

	public abstract void showPrevious();
	public abstract void showNext();
	
	public void selectFirst() {
		selectIndex(0);
	}
	
	public void selectLast() {
		// The index comes from the child count, so an empty view passes -1.
		selectIndex(getComponentCount() - 1);
	}
	
	public abstract Component getSelectedComponent();
	public abstract String getSelectedKey();
	public abstract int getSelectedIndex();
	public abstract int getCount();
	
	public abstract void addListener(PageCallback listener);
	public abstract void removeListener(PageCallback listener);
}
