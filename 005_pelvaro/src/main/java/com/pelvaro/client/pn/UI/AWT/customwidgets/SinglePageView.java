package com.pelvaro.client.pn.UI.AWT.customwidgets;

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
 * A PageView that uses a Panel with Navigation Buttons and another Panel
 * representing the pages/panels to be navigated through
 */

final public class SinglePageView extends PageView implements ActionListener, KeyListener, PageCallback {
	/**
	 * Used both as the content inset and as the thickness of the drawn border.
	 */
	final static int BORDER_WIDTH = 2;
	
	// Panel containing a Panel per tab
	PageView content;

	// container for buttons
	KeyNavPanel tabBar;

	// whichever button is selected
	NavigationButton selectedTab;

	// One button per tab, indexed so we can look up a button using the key
	private Hashtable tabsByKey;
	
	public SinglePageView() {
		this(new NavigablePanel());
	}
	
	public SinglePageView(int style) {
		this(new NavigablePanel(style));
	}
	
	private SinglePageView(PageView newContent) {
		tabsByKey = new Hashtable();
		content = newContent;
		  
		tabBar = new KeyNavPanel(this);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridbag);
		c.fill = GridBagConstraints.BOTH;
		// REMAINDER puts each child in its own full-width row, with tabs above the content.
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Add view navigation tabs at the top
		super.addImpl(tabBar, null, -1);
		gridbag.setConstraints(tabBar, c);

		// Add view at the bottom
		c.weighty = 1.0;
		c.insets = new Insets(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);

		super.addImpl(content, null, -1);
		gridbag.setConstraints(content, c);
  		// Lets a selection made in the content move the tab highlight, through onTabSelected.
  		content.addListener(this);
	}
	
	// Draw a raised border border around the active area (content + margins)
	public void paint(Graphics g) {
		super.paint(g);
		
		Color lightColor = getBackground().brighter();
		Color darkColor = getBackground().darker();

		Rectangle client = content.getBounds();
		int r = client.x + client.width - 1; // last point of right side
		int b = client.y + client.height - 1; // last point of bottom side

		// Open part of top side so folder tab looks joined to frame
		Point tabLocation = tabBar.getLocation();
		// Nothing more is drawn until a tab is selected, which happens once the first page has been added.
		BaseWidget selectedTab = getSelectedTab();
		if (selectedTab == null)
			return;
		Rectangle clientTab = selectedTab.getBounds();
		clientTab.translate(tabLocation.x, tabLocation.y); // transl. to frame cord.
		// The tab edges are widened by the border width so the gap in the top border covers the
		// tab's own border.
		int tl = clientTab.x - BORDER_WIDTH;
		int tr = clientTab.x + clientTab.width - 1 + BORDER_WIDTH; // last point of tab under frame edge
		
		// Draw dark border at right and bottom
		g.setColor(darkColor);
		for (int i = 1; i <= BORDER_WIDTH; i++) {
			// i runs 1 to BORDER_WIDTH, drawing lines 1 and 2 pixels outside the content.
			g.drawLine(r + i, client.y - 2, r + i, b + i); // right
			g.drawLine(tr + i, client.y - 4, tr + i, client.y - i);
			g.drawLine(client.x - i, b + i, r + i, b + i); // bottom
		}

		// Draw light border at left and top
		g.setColor(lightColor);
		for (int i = 1; i <= BORDER_WIDTH; i++) {
			g.drawLine(client.x - i, client.y - 2, client.x - i, b + i); // left
			// The top border is drawn only to the left and right of the tab, leaving it open under
			// the tab.
			if (client.x < tl) { // top with tab
				g.drawLine(client.x, client.y - i, tl - i, client.y - i);
			}
			if (tr < r) {
				g.drawLine(tr + i, client.y - i, r + i, client.y - i);
			}
      
			g.drawLine(tl - i, client.y - 4, tl - i, client.y - i);
		}
	}

	// All key events go through handleKeyEvent
	public void keyTyped(KeyEvent event) {
		handleKeyEvent(event);
	}
	
	public void keyReleased(KeyEvent event) {
		handleKeyEvent(event);
	}
	
	public void keyPressed(KeyEvent event) {
		handleKeyEvent(event);
	}
	
	private void handleKeyEvent(KeyEvent event) {
		// Only presses of F1, Enter and Escape are passed on again. All other key events are
		// dropped here.
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			// Some keys are dispatched again
			switch (event.getKeyCode()) {
				case KeyEvent.VK_F1 :
				case KeyEvent.VK_ENTER :
				case KeyEvent.VK_ESCAPE :
					dispatchEvent(event);
					break;
			}
		}
	}

	void selectTab(NavigationButton newSelectedTab) {
		// deselect old button, if any
		if (selectedTab != null) {
			// Only the selected tab stays focus-traversable.
			selectedTab.setFocusTraversable(false);		
		}
		selectedTab = newSelectedTab;
		selectedTab.setFocusTraversable(true);		
		
		// lay out button so selected looks different
		tabBar.doLayout();
		tabBar.repaint();
		
		// cause new button to be drawn pressed (must be after doLayout()) 
		newSelectedTab.requestFocus();		

        // needed to paint selected border on selected tab
		repaint();
	}

	NavigationButton getSelectedTab() {
		return selectedTab;
	}
	
	public String getSelectedKey2() {
	    BaseWidget selected = getSelectedTab();
	    return selected == null ? null : selected.getText();
	}
	
	public void actionPerformed(ActionEvent event) {
		// The button's action command is its page key.
		selectKey(event.getActionCommand());
	}
	
	public void selectTabByKey(String key) {
		NavigationButton newSelectedTab = (NavigationButton) tabsByKey.get(key);
		if (newSelectedTab == null) {
			// Unknown keys are rejected rather than ignored.
			throw new IllegalArgumentException();
		}
    
		selectTab(newSelectedTab);		
	}
	
	public Insets getInsets() {
		// Fixed 5-pixel insets, independent of BORDER_WIDTH.
		return new Insets(5,5,5,5);
	}
	  
    /**
	 * Add a component to this view
	 * We'll pick up the name of the component ourselves so that we can add a
	 * visual tab to the tabBar.
	 */
	protected void addImpl(Component comp, Object constraints, int index) {
		// Every page must be added with a String constraint. It becomes both the page key and the
		// tab label.
		if ((constraints == null) || (!(constraints instanceof String))) {
			throw new IllegalArgumentException(constraints.toString());
		}

		// add the page's content
		String key = (String) constraints;
    
		// The page and its button are added atomically
		NavigationButton newButton;
		// The page and its button are added under the AWT tree lock so the indices of the two stay
		// aligned.
		synchronized (getTreeLock()) {
			content.add(comp, key, index);
      
			newButton = tabBar.addButton(key, index);
		}
		
		// A duplicate key replaces the earlier button in this lookup.
		tabsByKey.put(key, newButton);

		// The first page added becomes the selected one.
		if (selectedTab == null) {
			selectTab(newButton);
		}
	}

	public void addListener(PageCallback listener) {
		content.addListener(listener);
	}
	
	public void removeListener(PageCallback listener) {
		content.removeListener(listener);
	}
	
	public boolean hasNext() {
		return content.hasNext();
	}

	public void selectKey(String key) {
		content.selectKey(key);
	}	
	
	public void selectIndex(int index) {
		content.selectIndex(index);
	}	
	
	public void showPrevious() {
		content.showPrevious();
	}
	
	public void showNext() {
		content.showNext();
	}
	
	public Component getSelectedComponent() {
		return content.getSelectedComponent();
	}
	
	public String getSelectedKey() {
		return content.getSelectedKey();
	}
	
	public int getSelectedIndex() {
		return content.getSelectedIndex();
	}
	
	public int getCount() {
		return content.getCount();
	}
  
  /*
   * Implementation of PageCallback
   */
	public void onTabSelecting(ValueChangeEvent event) {
	  // nothing to do
	}
	
	public void onTabSelected(ValueChangeEvent event) {
		// The event's target name must be a key that has been added.
		selectTabByKey(event.getToName());	
	}
}
