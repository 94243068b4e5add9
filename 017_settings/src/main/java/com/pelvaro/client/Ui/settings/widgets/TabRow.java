package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * This is the row that contains all the labels at the top of the {@link
 * TabbedPanel}.  An instance of this class can only be used by {@link
 * TabbedPanel} as all tab clicks or requests to focus other tabs are handled
 * within it.
 */
final class TabRow extends Panel implements KeyListener {

	//============================================================= State
	/** 
	 * The tabbed panel owning this row; it receives all requests to change
	 * tabs.
	 */
	TabbedPanel owner;
	
	/** Lays the tabs out in one or more rows. */
	private TabRowLayout layout;

	//========================================================== Constants
	/** 
	 * Prevent clutter normally associated with border painting.  This row
	 * contains only the labels, and each of the labels paints its border.  
	 */
	private static final Insets rowInsets = new Insets(0, 0, -2, 0);

	/**
	 * Creates a tab depository for the given group of tab/card pairs.
	 */
	public TabRow(TabbedPanel parent) {
		super();
		owner = parent;
		// The layout limits the width of each row to the size of the card stack, not to the size
		// of this row.
		layout = new TabRowLayout(owner.content);
		setLayout(layout);
	}
	
	/**
	 * Create and display a new tab.  This is called by the code in charge of
	 * maintaining the stack of cards.
	 */
	ClickableLabel addTab(String name, int location) {
		final ClickableLabel tab = new ClickableLabel(name);
		tab.addClickListener(owner);
		tab.addKeyListener(this);
		// Both this row and the owner receive key events, so arrow keys move between tabs and
		// Enter, Escape and F1 reach the owner.
		tab.addKeyListener(owner);
		add(tab, location);
		return tab;
	}
	
	/**
	 * Return the currently selected tab.
	 */
	ClickableLabel getSelectedTab() {
		return owner.getSelectedTab();
	}
	
	/**
	 * Can be used to adjust the position/size of the tabs when attached to a new
	 * container.
	 */
	public Insets getInsets() {
		// A bottom inset of -2 lets the tabs extend two pixels into the border of the stack.
		return rowInsets;
	}

	/**
	 * Paint a raised border around every tab, the selected one wider and
	 * reaching down to the bottom of the row.
	 */
	public void paint(Graphics graphics) {
		
		super.paint(graphics); // do whatever super does
		
		final Color highlight = getBackground().brighter();
		final Color shadow = getBackground().darker();

		final Component selected = getSelectedTab();
		final Component[] labels = getComponents();
		
		for (int i = 0; i < labels.length; i += 1) {
			final Component tab = labels[i];
			// Unselected tabs are painted first; the selected one is painted afterwards, wider and
			// reaching the bottom of the row.
			if (tab == selected) continue;
            final Rectangle bounds = tab.getBounds();
            final int tabRight = bounds.x + bounds.width - 1;
            final int tabBottom = bounds.y + bounds.height - 1;
            
            // Draw shadowed area
            graphics.setColor(shadow);
        	for (int j = 1; j <= TabbedPanel.GAP; j += 1) {
    			graphics.drawLine(tabRight + j,
    					bounds.y - j, tabRight + j, tabBottom + TabbedPanel.GAP);
        	}
    		
    		// Draw highlighted area
    		graphics.setColor(highlight);
        	for (int j = 1; j <= TabbedPanel.GAP; j += 1) {
    			graphics.drawLine(bounds.x - j, bounds.y - j,
    					bounds.x - j, tabBottom + TabbedPanel.GAP);
       			graphics.drawLine(bounds.x - j, bounds.y - j,
    					tabRight + j, bounds.y - j);
        	}
		}
		
		if (selected == null) return;			
		final Dimension rowSize = getSize();
		final Rectangle bounds = selected.getBounds();
		// GAP is added so the right edge matches the widened tab that TabbedPanel joins to the
		// stack.
		final int tabRight = TabbedPanel.GAP + bounds.x + bounds.width - 1;
		final int tabBottom = bounds.y + bounds.height - 1;
        
        // Draw shadowed area
        graphics.setColor(shadow);
    	for (int j = 1; j <= TabbedPanel.GAP; j += 1) {
			graphics.drawLine(tabRight + j,
					bounds.y - j, tabRight + j, rowSize.height);
    	}
		
		// Draw highlighted area
		graphics.setColor(highlight);
    	for (int j = 1; j <= TabbedPanel.GAP; j += 1) {
			graphics.drawLine(bounds.x - j - TabbedPanel.GAP, bounds.y - j,
					bounds.x - j - TabbedPanel.GAP, rowSize.height);
			graphics.drawLine(bounds.x - j - TabbedPanel.GAP, bounds.y - j,
					tabRight + j, bounds.y - j);
    	}
	}

	//======================================================== KeyListener
	/** Stub */
	public void keyTyped(KeyEvent e) {}

	/** Stub */
	public void keyReleased(KeyEvent e) {}

	/**
	 * Honour standard key traversal controls.<ul>
	 * <li><b>['left' arrow]</b>: Move to the next tab on the left, wrapping
	 * around</li>
	 * <li><b>['right' arrow]</b>: Move to the next tab on the right, wrapping
	 * around</li>
	 * <li><b>['up' arrow]</b>: Move to the tab above, if any</li>
	 * <li><b>['down' arrow]</b>: Move to the tab in the top row</li>
	 * <li><b>[Ctl-PageUp]</b>, <b>[Ctl-Shift-tab]</b>: Show the previous card
	 * in the stack</li>
	 * <li><b>[Ctl-PageDown]</b>, <b>[Ctl-tab]</b>: Show the next card in the
	 * stack</li>
	 * </ul>
	 */
	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP: focusUp(); e.consume(); break;
		case KeyEvent.VK_DOWN: focusDown(); e.consume(); break;
		case KeyEvent.VK_LEFT: focusLeft(); e.consume(); break;
		case KeyEvent.VK_RIGHT: focusRight(); e.consume(); break;
		case KeyEvent.VK_PAGE_DOWN:
			// Event.CTRL_MASK has the same value as InputEvent.CTRL_MASK, so it tests the key
			// event's modifiers.
			if ((e.getModifiers() & Event.CTRL_MASK) != 0) {
				owner.refresh(); e.consume();
			}
			break;
		case KeyEvent.VK_PAGE_UP:
			if ((e.getModifiers() & Event.CTRL_MASK) != 0) {
				owner.removeSelected(); e.consume();
			}
			break;
		case KeyEvent.VK_TAB:
			if ((e.getModifiers() & Event.CTRL_MASK) != 0) {
				if ((e.getModifiers() & Event.SHIFT_MASK) != 0) {
					owner.removeSelected();
				} else {
					owner.refresh();
				}
				e.consume();
				// Focus returns to the selected tab because Ctrl-Tab would otherwise move focus
				// away.
				getSelectedTab().requestFocus();
			}
		}
	}
	
	private void focusRight() {
		final Component selected = getSelectedTab();
		if (selected == null) return;
		
		final Rectangle bounds = selected.getBounds();
		// The probe point is 4 GAP (8 pixels) past the right edge, beyond the padding between
		// tabs; if nothing is found it wraps to the start of the same row.
		final int alongHorizontal = bounds.x + bounds.width + TabbedPanel.GAP * 4;
		final int alongVertical = bounds.y + bounds.height / 2;
		Component affected = getComponentAt(alongHorizontal, alongVertical);
		if (affected == null || affected instanceof ClickableLabel == false) {
			affected = getComponentAt(TabbedPanel.GAP * 4, alongVertical);
		}
		if (affected != null && affected instanceof ClickableLabel) {
			owner.selectByName(((ClickableLabel) affected).getText());
		}
	}

	private void focusLeft() {
		final Component selected = getSelectedTab();
		if (selected == null) return;
		
		final Rectangle bounds = selected.getBounds();
		final int alongHorizontal = bounds.x - TabbedPanel.GAP * 4;
		final int alongVertical = bounds.y + bounds.height / 2;
		Component affected = getComponentAt(alongHorizontal, alongVertical);
		if (affected == null || affected instanceof ClickableLabel == false) {
			affected = getComponentAt(getBounds().width - TabbedPanel.GAP * 4, alongVertical);
		}
		if (affected == null || affected instanceof ClickableLabel == false) {
			// If no tab is found at the end of the row, the last tab is chosen.
			affected = getComponent(getComponentCount() - 1);
		}
		if (affected != null && affected instanceof ClickableLabel) {
			owner.selectByName(((ClickableLabel) affected).getText());
		}
	}
	
	private void focusDown() {
		final Component selected = getSelectedTab();
		if (selected == null) return;

		final Rectangle bounds = selected.getBounds();
		final int alongHorizontal = bounds.x + bounds.width / 2;
		// The probe point at y 8 lies in the top row of tabs.
		Component affected = getComponentAt(alongHorizontal, TabbedPanel.GAP * 4);
		if (affected != null && affected instanceof ClickableLabel) {
			owner.selectByName(((ClickableLabel) affected).getText());
		}
	}

	private void focusUp() {
		final Component selected = getSelectedTab();
		if (selected == null) return;

		final Rectangle bounds = selected.getBounds();
		final int alongHorizontal = bounds.x + bounds.width / 2;
		final int alongVertical = bounds.y - TabbedPanel.GAP * 4;
		// Nothing happens for a tab already in the top row, since the probe point is then outside
		// the row.
		if (contains(alongHorizontal, alongVertical)) {
			final Component affected = getComponentAt(alongHorizontal, alongVertical);
			if (affected != null && affected instanceof ClickableLabel) {
				owner.selectByName(((ClickableLabel) affected).getText());
			}
		}
	}
}
