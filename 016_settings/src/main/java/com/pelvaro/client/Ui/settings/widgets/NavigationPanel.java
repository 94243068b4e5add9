/*
 * Shows the tab labels of a TabbedPanel, paints raised edges around them, and turns key presses on
 * a label into tab selection. Arrow keys pick a neighbouring label by probing a point 8 pixels
 * beyond the selected label's bounds and asking which child sits there. Ctrl with Tab, Page Up or
 * Page Down steps the selection through the controller instead. The layout is built from the
 * controller's tab list, so the controller is the single owner of selection state.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This panel holds the tab labels of a {@link TabbedPanel}.
 * <p>
 * The components contained by this panel are all {@link TabLabel}s.
 */
final class NavigationPanel extends Panel implements KeyListener {
	TabbedPanel controller;
	private NavigationLayout layout;
	private static final Insets edgeInsets = new Insets(0, 0, -2, 0);

	/**
	 * Creates a new navigation panel.
	 * 
	 * @param controller
	 *            the tabbed panel this navigation belongs to
	 */
	public NavigationPanel(TabbedPanel controller) {
		this.controller = controller;
		// The controller's tabs must already exist here, because the layout is built from that
		// shared list.
		this.layout = new NavigationLayout(controller.tabs);
		setLayout(this.layout);
	}

	/**
	 * Adds a new tab to the panel.
	 * 
	 * @param name
	 *            the name
	 * @param index
	 *            the index
	 * @return the tab control widget
	 */
	TabLabel addItem(String name, int index) {
		TabLabel l = new TabLabel(name);
		l.setController(this.controller);
		// Both this panel and the controller listen for keys on every label, so navigation keys
		// reach whichever handles them.
		l.addKeyListener(this);
		l.addKeyListener(this.controller);
		add(l, index);
		return l;
	}

	/**
	 * @return the currently selected tab
	 */
	TabLabel getCurrentItem() {
		return this.controller.getSelectedTab();
	}

	/*
	 * @see java.awt.Container#getInsets()
	 */
	public Insets getInsets() {
		return edgeInsets;
	}

	/*
	 * @see java.awt.Container#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		super.paint(g);

		Color lighter = getBackground().brighter();
		Color darker = getBackground().darker();
		Component currentComponent;
		Component[] children;
		int right, bottom;
		Rectangle r;

		currentComponent = getCurrentItem();
		children = getComponents();

		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			if (c == currentComponent) {
				// the selected tab is drawn below
				continue;
			}
			// Unselected tab example: bounds x=10, width=50 give right=59, so shadow lines fall at
			// x=60 and x=61, running from above the top down to two pixels below the bottom.
			r = c.getBounds();
			right = r.x + r.width - 1;
			bottom = r.y + r.height - 1;
			g.setColor(darker);
			for (int j = 1; j <= 2; j++) { // a two-pixel shadow
				g.drawLine(right + j, r.y - j, right + j, bottom + 2);
			}

			g.setColor(lighter);
			for (int j = 1; j <= 2; j++) { // a two-pixel bevel
				g.drawLine(r.x - j, r.y - j, r.x - j, bottom + 2);
				g.drawLine(r.x - j, r.y - j, right + j, r.y - j);
			}
		}
		if (currentComponent == null) {
			return;
		}
		Dimension sz;

		sz = getSize();
		// The selected tab's edges are pushed two pixels further out on each side and run to the
		// panel's full height, so it looks larger than its neighbours.
		r = currentComponent.getBounds();
		right = r.x + r.width - 1;
		bottom = r.y + r.height - 1;
		g.setColor(darker);
		for (int j = 1; j <= 2; j++) { // a two-pixel shadow
			g.drawLine(right + j + 2, r.y - j, right + j + 2, sz.height);
		}

		g.setColor(lighter);
		for (int j = 1; j <= 2; j++) { // a two-pixel bevel
			g.drawLine(r.x - j - 2, r.y - j, r.x - j - 2, sz.height);
			g.drawLine(r.x - j - 2, r.y - j, right + j + 2, r.y - j);
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		int mods;

		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			focusUp();
			e.consume();
			break;

		case KeyEvent.VK_DOWN:
			focusDown();
			e.consume();
			break;

		case KeyEvent.VK_LEFT:
			focusLeft();
			e.consume();
			break;

		case KeyEvent.VK_RIGHT:
			focusRight();
			e.consume();
			break;

		case KeyEvent.VK_TAB:
			// Only Ctrl+Tab is handled: with Shift the next tab is selected, without it the
			// previous one. Focus then moves to the newly selected label.
			mods = e.getModifiers();
			if ((mods & InputEvent.CTRL_MASK) != 0) {
				if ((mods & InputEvent.SHIFT_MASK) != 0) {
					this.controller.selectNextTab();
				} else {
					this.controller.selectPreviousTab();
				}
				e.consume();
				getCurrentItem().requestFocus();
			}
			break;

		case KeyEvent.VK_PAGE_UP:
			if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
				this.controller.selectNextTab();
				e.consume();
			}
			break;

		case KeyEvent.VK_PAGE_DOWN:
			if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
				this.controller.selectPreviousTab();
				e.consume();
			}
			break;

		default:
		}
	}

	private void focusRight() {
		TabLabel tab = getCurrentItem();
		if (tab == null) {
			return;
		}
		Rectangle bounds = tab.getBounds();
		Component c;
		// Example: a tab at x=100 with width 60 is probed at x=168, level with the tab's vertical
		// middle. If nothing is found, the probe wraps to x=8 on the same row.
		int x = bounds.x + bounds.width + 8;
		int y = bounds.y + bounds.height / 2;

		c = getComponentAt(x, y);
		if (c == null || !(c instanceof TabLabel)) {
			c = getComponentAt(8, y);
		}
		if (c == null || !(c instanceof TabLabel)) {
			return;
		}

		this.controller.selectTab(((TabLabel) c).getIndex());
	}

	private void focusLeft() {
		TabLabel tab = getCurrentItem();
		if (tab == null) {
			return;
		}
		Rectangle bounds = tab.getBounds();
		Component c;
		int x = bounds.x - 8;
		int y = bounds.y + bounds.height / 2;

		c = getComponentAt(x, y);
		if (c == null || !(c instanceof TabLabel)) {
			// Moving left wraps first to the right end of the same row and then to the last child.
			c = getComponentAt(getBounds().width - 8, y);
		}
		if (c == null || !(c instanceof TabLabel)) {
			c = getComponent(getComponentCount() - 1);
		}
		if (c == null || !(c instanceof TabLabel)) {
			return;
		}
		this.controller.selectTab(((TabLabel) c).getIndex());
	}

	private void focusDown() {
		TabLabel tab = getCurrentItem();
		if (tab == null) {
			return;
		}
		Rectangle bounds = tab.getBounds();
		Component c;
		int x = bounds.x + bounds.width / 2;
		// Moving down always probes y=8, the top row of the panel, at the selected tab's
		// horizontal centre.
		int y = 8;

		c = getComponentAt(x, y);
		if (c == null || !(c instanceof TabLabel)) {
			return;
		}

		this.controller.selectTab(((TabLabel) c).getIndex());
	}

	private void focusUp() {
		TabLabel tab = getCurrentItem();
		if (tab == null) {
			return;
		}
		Rectangle bounds = tab.getBounds();
		Component c;
		int x = bounds.x + bounds.width / 2;
		int y = bounds.y - 8;

		// Moving up stops at the panel's top edge instead of wrapping.
		if (!contains(x, y)) {
			return;
		}
		c = getComponentAt(x, y);
		if (c == null || !(c instanceof TabLabel)) {
			return;
		}

		this.controller.selectTab(((TabLabel) c).getIndex());
	}

}
