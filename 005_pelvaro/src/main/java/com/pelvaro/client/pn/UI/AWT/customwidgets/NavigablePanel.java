package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;

/**
 * Panel that uses a CardLayout to emulate a tabless folder and allows you to
 * select each tab by name or position.
 */
class NavigablePanel extends PageView {
	protected CardLayout cardLayout;

	protected final Hashtable componentNames = new Hashtable();
	protected PageCallback tabListener;

	/**
	 * Creates a panel with an empty set of components and no gap.
	 */
	public NavigablePanel() {
		this(new CardLayout());
	}

	/**
	 * Creates a panel with an empty set of components.
	 * 
	 * @param gap
	 *          the horizontal and vertical gaps
	 */
	public NavigablePanel(int gap) {
		this(new CardLayout(gap, gap));
	}

	private NavigablePanel(CardLayout cardLayout) {
		super(cardLayout);
		this.cardLayout = cardLayout;
	}

	/**
	 * Adds a tab listener that is notified before the tab is actually selected so
	 * that the selection can be inhibited.
	 */
	public void addListener(PageCallback tabListener) {
		// Event ids: 2999 for the selecting event that listeners may consume, 3000 for the
		// selected event.
		this.tabListener = EventMulticaster.add(this.tabListener, tabListener);
	}

	/**
	 * Removes a tab listener previously added with addListener.
	 */
	public void removeListener(PageCallback tabListener) {
		this.tabListener = EventMulticaster.remove(this.tabListener, tabListener);
	}

	public boolean hasNext() {
		return fireTabSelectingAt(getSelectedIndex());
	}

	/**
	 * Selects a given tab by name
	 * 
	 * @param toTabName
	 *          the name of the tab to select
	 */
	public void selectTab(String toTabName, int toTabIndex) {
		if (fireTabSelecting(toTabName, toTabIndex)) {
			showTab(toTabName, toTabIndex);
		}
	}

	private boolean fireTabSelecting(String toTabName, int toTabIndex) {
		String fromTabName = getSelectedKey();
		int fromTabIndex = getSelectedIndex();
		ValueChangeEvent valueChange = new ValueChangeEvent(this, 2999, fromTabName, fromTabIndex, toTabName, toTabIndex);

		if (tabListener != null) {
			tabListener.onTabSelecting(valueChange);
		}

		// A null target name also blocks the change, which covers indexes with no registered name.
		return !valueChange.isConsumed() && (toTabName != null);
	}

	private boolean fireTabSelectingAt(int toTabIndex) {
		Component component = getComponent(toTabIndex);
		String toTabName = (String) componentNames.get(component);
		return fireTabSelecting(toTabName, toTabIndex);
	}

	private void showTab(String toTabName, int toTabIndex) {
		String fromTabName = getSelectedKey();
		int fromTabIndex = getSelectedIndex();
		cardLayout.show(this, toTabName);
		// A page is re-enabled whenever it is shown, even if previous and next skipped it as
		// disabled.
		getSelectedComponent().setEnabled(true);
		if (tabListener != null) {
			ValueChangeEvent valueChange = new ValueChangeEvent(this, 3000, fromTabName, fromTabIndex, toTabName, toTabIndex);
			tabListener.onTabSelected(valueChange);
		}
	}

	private void showTabAt(int toTabIndex) {
		Component component = getComponent(toTabIndex);
		String toTabName = (String) componentNames.get(component);
		showTab(toTabName, toTabIndex);
	}

	/**
	 * Selects a given tab by name
	 * 
	 * @param toTabName
	 *          the name of the tab to select
	 * @see #selectIndex(int)
	 */
	public void selectKey(String toTabName) {
		int toTabIndex = indexOfTab(toTabName);
		if (toTabIndex >= 0)
			selectTab(toTabName, toTabIndex);
	}

	/**
	 * Selects a given tab by index
	 * 
	 * @param toTabIndex
	 *          the index of the tab to select
	 * @see #selectKey(String)
	 */
	public void selectIndex(int toTabIndex) {
		Component component = getComponent(toTabIndex);
		String toTabName = (String) componentNames.get(component);
		selectTab(toTabName, toTabIndex);
	}

	public void showPrevious() {
		if (fireTabSelectingAt(previousEnabledTabIndex())) {
			// The index is computed a second time; a listener that changes enabled states between
			// the two calls can make the shown tab differ from the one approved.
			showTabAt(previousEnabledTabIndex());
		}
	}

	/**
	 * Skips disabled tabs but falls back to 0 when none is found before the current one, even if
	 * tab 0 is disabled.
	 */
	private int previousEnabledTabIndex() {
		int previousTabIndex = getSelectedIndex() - 1;
		while (previousTabIndex > -1 && !getComponent(previousTabIndex).isEnabled()) {
			previousTabIndex--;
		}
		if (previousTabIndex < 0) {
			previousTabIndex = 0;
		}
		return previousTabIndex;
	}

	public void showNext() {
		if (fireTabSelectingAt(nextEnabledTabIndex())) {
			showTabAt(nextEnabledTabIndex());
		}
	}

	private int nextEnabledTabIndex() {
		int maxTabIndex = getComponentCount() - 1;
		int nextTabIndex = getSelectedIndex() + 1;
		while (nextTabIndex <= maxTabIndex && !getComponent(nextTabIndex).isEnabled()) {
			nextTabIndex++;
		}
		if (nextTabIndex > maxTabIndex) {
			nextTabIndex = maxTabIndex;
		}
		return nextTabIndex;
	}

	private int indexOfTab(String name) {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			// Every child must have a name, which addImpl ensures.
			if (componentNames.get(components[i]).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getSelectedKey() {
		return (String) componentNames.get(getSelectedComponent());
	}

	/**
	 * The current tab is the first visible child, as CardLayout shows only one card; -1 when none
	 * is.
	 */
	public int getSelectedIndex() {
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i].isVisible()) {
				return i;
			}
		}
		return -1;
	}

	public Component getSelectedComponent() {
		int currentTabIndex = getSelectedIndex();
		return currentTabIndex < 0 ? null : getComponent(currentTabIndex);
	}

	public int getCount() {
		return getComponentCount();
	}

	/**
	 * Every tab must be added with a String name, which is used to show and select it.
	 */
	protected void addImpl(Component component, Object constraints, int index) {
		if (constraints == null || !(constraints instanceof String)) {
			throw new IllegalArgumentException(constraints.toString());
		}
		componentNames.put(component, (String) constraints);
		super.addImpl(component, constraints, index);
	}

}
