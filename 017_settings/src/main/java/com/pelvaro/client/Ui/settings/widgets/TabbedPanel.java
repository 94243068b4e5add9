package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.widgets.StyledLabelBase;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

/**
 * A tabbed panel able to contain any number of components.  Each component
 * can be displayed one at a time using either the keyboard, or by click on a
 * tab to bring it to the foreground.
 */
public final class TabbedPanel extends NavigablePanel
		implements ActionListener, KeyListener, TabListener {
	
	//============================================================= Constants
	/** Border thickness in pixels */
	static final int GAP = 2;

	//============================================================= State
	/**
	 * A panel representing the region of the parent panel that's dedicated to
	 * hosting tabs.
	 */
	TabRow tabRow;
	
	/**
	 * A stack of cards.  Only the component currently on top of the stack is
	 * displayed.
	 */
	NavigablePanel content;
	
	/**
	 * The currently selected tab.  Once the first component is added, this
	 * should never be null.
	 */
	ClickableLabel selectedTab = null;
	
	/** All of the tabs, indexed by name. */
	private Hashtable tabsByName = new Hashtable();

	//========================================================== Behaviour
	/**
	 * Create an empty panel.
	 */
	public TabbedPanel() {
		this(new TabCards());
	}

	/**
	 * Create an empty panel.  The <code>gap</code> parameter is propogated to
	 * the card stack's layout.  
	 * 
	 * @param gap The number of pixels that will be added around all the
	 *            components laid out using the {@link TabCards} that are
	 *            contained within it.
	 */
	public TabbedPanel(int gap) {
		this(new TabCards(gap));
	}

	/**
	 * Create a new tabbed panel hosting the given card stack below its row
	 * of tabs.
	 * 
	 * @param cards The card stack holding the panel's components
	 */
	private TabbedPanel(NavigablePanel cards) {
		content = cards;
		tabRow = new TabRow(this);
		
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
		
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// super.addImpl is called directly because this class's own addImpl routes children into
		// the card stack and adds a tab; the row and the stack must become children of this panel
		// itself.
		super.addImpl(tabRow, null, -1);
		layout.setConstraints(tabRow, constraints);
		
		// Only the stack takes extra vertical space; the row of tabs keeps its preferred height.
		constraints.weighty = 1;
		constraints.insets = new Insets(GAP, GAP, GAP, GAP);
		super.addImpl(content, null, -1);
		layout.setConstraints(content, constraints);
		// The panel registers itself so tabChanged keeps the highlighted tab in step with the card
		// shown.
		content.addListener(this);
	}

	/**
	 * Draw the raised border around the card stack, joined to the selected
	 * tab.
	 * 
	 * @param graphics A paintable canvas
	 */
	public void paint(Graphics graphics) {
		
		super.paint(graphics); // do whatever super does

		final Color highlight = getBackground().brighter();
		final Color shadow = getBackground().darker();
		
		final Rectangle stackBounds = content.getBounds();
		final int stackRight = stackBounds.x + stackBounds.width - 1;
		final int stackBottom = stackBounds.y + stackBounds.height - 1;
		
		final Point rowOffset = tabRow.getLocation();
		// The border is not drawn if the panel paints before any card is added, since
		// no tab is selected yet.
		if (getSelectedTab() == null) return;
		final Rectangle tabBounds = ((Component) getSelectedTab()).getBounds();
		tabBounds.translate(rowOffset.x, rowOffset.y);
		final int tabLeft = tabBounds.x - GAP;
		// The selected tab is widened by GAP on each side, matching the border TabRow draws for
		// it. Example: a tab at x 10, width 40, GAP 2 gives tabLeft 8 and tabRight 51.
		final int tabRight = tabBounds.x + tabBounds.width - 1 + GAP;

		// Draw shadowed area
		graphics.setColor(shadow);
		for (int i = 1; i <= GAP; i += 1) {
			graphics.drawLine(stackRight + i, stackBounds.y - GAP, 
					stackRight + i, stackBottom + i);
			graphics.drawLine(tabRight + i, stackBounds.y - GAP * 2,
					tabRight + i, stackBounds.y - i);
			graphics.drawLine(stackBounds.x - i, stackBottom + i,
					stackRight + i, stackBottom + i);
		}
		
		// Draw highlighted area
		graphics.setColor(highlight);
		for (int i = 1; i <= GAP; i += 1) {
			graphics.drawLine(stackBounds.x - i, stackBounds.y - GAP,
					stackBounds.x - i, stackBottom + i);
			
			// The top edge is split around the selected tab so the tab and the stack look joined
			// without a line between them.
			if (stackBounds.x < tabLeft) {
				graphics.drawLine(stackBounds.x, stackBounds.y - i,
						tabLeft - i, stackBounds.y - i);
			}
			
			if (tabRight < stackRight) {
				graphics.drawLine(tabRight + i, stackBounds.y - i,
						stackRight + i, stackBounds.y - i);
			}
			
			graphics.drawLine(tabLeft - i, stackBounds.y - GAP * 2,
					tabLeft - i, stackBounds.y - i);
		}
	}

	/**
	 * If a key is pressed while one of the tabs holds keyboard focus, Enter,
	 * Escape and F1 are passed on to this panel.
	 * 
	 * @param evt A keyboard event.
	 */
	public void keyPressed(KeyEvent evt) {
		dispatchNavigationKey(evt);
	}
	
	/**
	 * If a key is released while one of the tabs holds keyboard focus, Enter,
	 * Escape and F1 are passed on to this panel.
	 * 
	 * @param evt A keyboard event.
	 */
	public void keyReleased(KeyEvent evt) {
		dispatchNavigationKey(evt);
	}
	
	/**
	 * Typed keys are ignored; only pressed and released keys are passed on.
	 * 
	 * @param evt A keyboard event.
	 */
	public void keyTyped(KeyEvent evt) {
		dispatchNavigationKey(evt);
	}
	
	private void dispatchNavigationKey(KeyEvent evt) {
		final int id = evt.getID();
		// KEY_TYPED events carry VK_UNDEFINED, so only pressed and released events are forwarded.
		if (id != KeyEvent.KEY_PRESSED && id != KeyEvent.KEY_RELEASED) return;
		switch (evt.getKeyCode()) {
			case KeyEvent.VK_F1:
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_ESCAPE: dispatchEvent(evt); break;
		}
	}
	
	void activateTab(ClickableLabel tab) {
		// Only the selected tab takes part in focus traversal; the previous one is taken out
		// first.
		if (selectedTab != null) selectedTab.setTraversable(false);
		selectedTab = tab;
		selectedTab.setTraversable(true);
		tabRow.doLayout();
		tabRow.repaint();
		tab.requestFocus();
		repaint();
	}
	
	ClickableLabel getSelectedTab() {
		return selectedTab;
	}
	
	public String getSelectedTabName() {
		StyledLabelBase selectedTab = getSelectedTab();
		return selectedTab == null ? null : selectedTab.getText();
	}

	//====================================================== ActionListener
	/**
	 * One of the tabs in the row telling us to make it current.
	 */
	public void actionPerformed(ActionEvent evt) {
		// The action command of a tab is its name, which is also the card's name; the request goes
		// through the stack so listeners may veto it.
		selectByName(evt.getActionCommand());
	}
	
	//======================================================== Package stuff
	public void selectTabByName(String name) {
		final ClickableLabel tab = (ClickableLabel) tabsByName.get(name);
		if (tab == null) {
			throw new IllegalArgumentException(
					"Tab not found: " + name);
		}
		activateTab(tab);
	}
	
	//========================================================= NavigablePanel
	public Insets getInsets() {
		return new Insets(5, 5, 5, 5);
	}
	
	protected void addImpl(
			Component component, Object constraint, int location) {
		// The name must be a String because it keys the card, the tab and tabsByName together.
		if (constraint == null) throw new IllegalArgumentException();
		if (constraint instanceof String == false) {
			throw new IllegalArgumentException(constraint.toString());
		}
		final String name = (String) constraint;
		
		final ClickableLabel tab;
		// Both additions happen under the tree lock so the card and its tab are added at the same
		// location together.
		synchronized (getTreeLock()) {
			content.add(component, name, location);
			tab = tabRow.addTab(name, location);
		}
		tabsByName.put(name, tab);
		// The first card added selects its tab, so selectedTab is not null afterwards.
		if (selectedTab == null) activateTab(tab);
	}
	
	/**
	 * Get notified of changes to the card selected in the stack.
	 */
	public void addListener(TabListener newListener) {
	content.addListener(newListener);
	}
	
	/**
	 * Stop listening for notifications.
	 */
	public void removeListener(TabListener newListener) {
	content.removeListener(newListener);
	}
	
	/**
	 * Ask the stack whether its current card may be selected.
	 */
	public boolean hasSelection() {
	return content.hasSelection();
	}
	
	/**
	 * Show a the requested card.
	 */
	public void selectByName(String name) {
	content.selectByName(name);
	}
	
	/**
	 * Show a the requested card.
	 */
	public void selectIndex(int index) {
	content.selectIndex(index);
	}
	
	/**
	 * Move the previous enabled card to the front of the stack.
	 */
	public void removeSelected() {
	content.removeSelected();
	}
	
	/**
	 * Move the next enabled card to the front of the stack.
	 */
	public void refresh() {
	content.refresh();
	}
	
	/**
	 * Return the component that is currently raised in the card stack.
	 */
	public Component getSelectedComponent() {
	return content.getSelectedComponent();
	}
	
	/**
	 * Return the name of the current card in the stack.
	 */
	public String getSelectedName() {
	return content.getSelectedName();
	}
	
	/**
	 * Return the 0-based index of the currently selected card in the stack.
	 */
	public int getCount() {
	return content.getCount();
	}
	
	/**
	 * Return the number of cards in the stack.
	 */
	public int getSelectedIndex() {
	return content.getSelectedIndex();
	}

	/**
	 * No change is vetoed here.
	 */
	public void tabChanging(TabEvent e) {
	}
	
	/**
	 * Activate the tab matching the card that the stack has just selected.
	 */
	public void tabChanged(TabEvent e) {
	// The tab follows the card only after the change; a vetoed change leaves the tab as it was.
	selectTabByName(e.getTabName());
	}

}
