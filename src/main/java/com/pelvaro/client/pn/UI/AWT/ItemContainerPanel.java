/*
 * Shows the children of one ConfigNode as item panels laid out by a WrapLayout, and keeps track of
 * which item is selected. Item panels and the mouse and key handlers report selection and opening
 * through onNodeEvent, which calls selectItem or activateItem. selectItem turns highlighting on
 * and off with onAttach and onDetach and sets the toolbar commands from the node's type.
 * activateItem reloads the node, opens a wizard, shows a dialog or starts a background load,
 * depending on the type. Bulk rebuilds clear the updating flag, which isUpdating exposes, and
 * subclasses supply the concrete item panels through createItem(node, container).
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.application.ApplicationDialog;
import com.pelvaro.client.Ui.application.DialogListener;
import com.pelvaro.client.connections.AddApplicationSetNode;
import com.pelvaro.client.connections.AddIcaConnectionNode;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.connections.SubscribedItem;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;
import com.pelvaro.client.pn.UI.EventSource;
import com.pelvaro.client.pn.UI.NeighborhoodNodeHandler;
import com.pelvaro.client.pn.UI.NodeController;
import com.pelvaro.client.pn.UI.NodeEvent;
import com.pelvaro.client.pn.UI.NodeEventListener;
import com.pelvaro.client.pn.UI.PopupMenuProvider;
import com.pelvaro.client.pn.UI.WrapLayout;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

public abstract class ItemContainerPanel extends Panel implements NodeController, NodeEventListener, DialogListener{
    /**
     * The selected item handler, or null when nothing is selected; it is the only item that should
     * be in the attached, highlighted state.
     */
    protected NeighborhoodNodeHandler currentItem;
    protected NeighborhoodView model;
    protected ApplicationDialog dialog;
    
    /**
     * Cleared while removeNode, expandAll and deselectAll rebuild or refresh the items, and set
     * again when they finish.
     */
    private boolean updating = true;
    /**
     * Set in the constructor when custom colours are on; the first paint clears it and applies
     * backgroundRgb.
     */
    protected boolean needsRepaint = false;
    private int backgroundRgb;
    /**
     * The add-connection wizard that was last opened, kept so that a second one is not created
     * while it is still showing.
     */
    private Component popupWindow = null;
    /**
     * The add-application-set wizard that was last opened, kept for the same single-window check.
     */
    private Component infoWindow = null;

    /**
     * PopupMenuProvider objects that are asked to show a menu when the panel background, rather
     * than an item, is right-clicked.
     */
    protected Vector listeners;
    private boolean suppressed = false;
    
    ItemContainerPanel(NeighborhoodView model) {
        this.model = model;
        this.model.setStatusText(null);
        
        // The instance read and the static read on the next lines are the same
        // NeighborhoodView.customColors field.
        if (model.customColors){
       		needsRepaint=true;
        }
        WrapLayout lay = new WrapLayout();
        this.setLayout(lay);
       if (NeighborhoodView.customColors){ 
	        this.backgroundRgb = SystemColor.window.getRGB();
	//Nudge the background colour slightly so it differs from the system window colour
	//until the first paint sets the real one.
	        setBackground(new Color(  backgroundRgb>0?(backgroundRgb-1):(backgroundRgb+1) ));
	    }
       else setBackground(SystemColor.window);
        listeners = new Vector();
        // The model is registered as a popup provider, so clicks on empty space show its menu
        // through showPopup.
        addListener(model);
        // These handlers receive events on the panel itself; each item panel listens to its own
        // label and icon.
        addMouseListener(new ItemMouseHandler(model, this));
        addKeyListener(new ItemKeyHandler(model, this));
    }

    public void addListener(PopupMenuProvider listener) {
        listeners.addElement(listener);
    }
    
    public void removeListener(PopupMenuProvider listener) {
        listeners.removeElement(listener);
    }

    public NeighborhoodNodeHandler getSelectedItem() {
        return currentItem;
    }
    
    public void focusItem(NeighborhoodNodeHandler item) {
        currentItem = item;
    }
    
    /**
     * Detaches the old item and attaches the new one only when the selection changes, but the
     * toolbar state is recomputed every time. item is dereferenced, so it must not be null.
     */
    public void selectItem(NeighborhoodNodeHandler item) {
    	
        if (item != currentItem){
            if (currentItem != null)
                currentItem.onDetach();
            currentItem = item;
            currentItem.onAttach();
        }
        ConfigNode node = item.getNode();
        ConfigNode parent = node.getParent();
        // Properties is offered only for farms, custom connections, custom ICA connections,
        // subscribed items and server entries.
        boolean canEdit = node instanceof ProgramNeighborhoodFarm || node instanceof CustomIcaConnection || 
        				  node instanceof CustomConnection || node instanceof SubscribedItem
        				  || node instanceof ServerEntry;
        int typeSelected = 0;
        // typeSelected becomes 1 for nodes under a custom connection, for custom ICA connections
        // and for the add-connection node, and Refresh is enabled only while it stays 0.
        if( parent instanceof CustomConnection || node instanceof AddIcaConnectionNode || node instanceof CustomIcaConnection){
        	typeSelected = 1;
        }
        // Only custom ICA connections and farms can be deleted.
        boolean canDelete = (node instanceof CustomIcaConnection || node instanceof ProgramNeighborhoodFarm);
        
        ToolBar menuState = model.getToolBar();
        menuState.setCommandEnabled(EventSource.COMMAND_PROPERTIES, canEdit);
        menuState.setCommandEnabled(EventSource.COMMAND_REFRESH, (typeSelected==0));
        menuState.setCommandEnabled(EventSource.COMMAND_DELETE, canDelete);
    }
    
    /**
     * Activates the item, as on double-click or Enter. The action depends on the node's type
     * code, and codes not listed here do nothing.
     */
    public void activateItem(NeighborhoodNodeHandler item) {
    	    
        switch(item.getNode().getType()) {
            case ConfigNode.TYPE_NONE:
            case ConfigNode.TYPE_SET_FOLDER:
            case ConfigNode.TYPE_CONNECTION:
                model.reloadNode(item.getNode());
                break;
            case ConfigNode.TYPE_CUSTOM_ICA_CONNECTION:
                ((CustomIcaConnection)item.getNode()).launchIconBrowser();
                break;
            case ConfigNode.TYPE_SERVER_ENTRY:
                // When the lowest bit of the server settings' attributes is set, the modal message
                // dialog is shown instead of sending the attributes.
                if ((((ServerEntry)item.getNode()).getServerSettings().getAttributes() & 1) != 0 ){
                        dialog = createDialog();
                        dialog.show();
                }
                else ((ServerEntry)item.getNode()).sendAttributes();
                break;
            case ConfigNode.TYPE_ADD_ICA_CONNECTION:
               // A new wizard is created only when none exists or the last one is no longer
               // showing.
               if (popupWindow == null || !popupWindow.isShowing()){
            	   AddIcaConnectionNode node = (AddIcaConnectionNode)item.getNode();
                  popupWindow = new ConfigWizard(node, this);
                  popupWindow.setVisible(true);
               }
            break;
            case ConfigNode.TYPE_APPLICATION_SET:
               // The farm's applications are fetched on a separate thread so the event thread
               // stays responsive, and that thread reloads the node afterwards.
               new ItemActivationThread((ProgramNeighborhoodFarm)item.getNode()).start();
            break;
            case ConfigNode.TYPE_ADD_APPLICATION_SET:
                if (infoWindow == null || !infoWindow.isShowing()){
               	    AddApplicationSetWizard infoDialog = new AddApplicationSetWizard((AddApplicationSetNode)item.getNode() ,this);
               	    infoWindow = infoDialog; 
                    infoWindow.setVisible(true);
                }
            break;
        }
    }
    
    /**
     * Item panels send SELECT on a mouse press and OPEN on a double-click; the Enter key sends
     * OPEN for the current item.
     */
    public void onNodeEvent(NodeEvent event) {
        switch(event.getType()) {
            case NodeEvent.KIND_SELECT:
                selectItem(event.getNode());
                break;
            case NodeEvent.KIND_OPEN:
                activateItem(event.getNode());
                break;
        }
    }
    
    /**
     * Builds the modal message dialog with this panel as its listener, so dialogUpdate receives
     * its result.
     */
    private final ApplicationDialog createDialog() {
		ItemContainerPanel page = this;
		String title = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
		String message = LocaleManager.pnStrings.getString("APPLICATION_DISABLED_STRING");

		return new ApplicationDialog(page, 
				StringUtils.getParentFrame(this),
				true, title, message, 2, 1, 1);
    }

    /**
     * Only the dialog this panel opened is handled: it is disposed and the field cleared, so the
     * next activation builds a new one. len is not used.
     */
    public void dialogUpdate(Object source, int len) { 
        if (source == dialog) {
        	dialog.dispose();
      	    dialog = null;
        }
    }
    
    /**
     * Removes every child component, starting from the last. getComponents is read again on each
     * pass, so with three children the indices 2, 1 and 0 stay valid as the array shrinks.
     */
    public void clearSelection () {
        int count = getComponentCount();
       
        if ( count >0 ) {
            for (int i = (count-1);i >= 0;i--){
                remove(getComponents()[i]);
            }
        }
    }
    
    public boolean isFocusTraversable() {
        return true;
    }
    
    /**
     * Adds one item panel for each sorted child of node, selects the first one, reports the count,
     * lays everything out again and scrolls to the top. Existing components are not removed here,
     * and getParent must not be null when the layout is redone.
     */
    public void removeNode(ConfigNode node) {
    	updating = false;

        int count = 0;
        
        Vector items = new Vector();
        
        ConfigNode[] children = node.getSortedChildren();
        
        int i =0;
        
        if ( children != null) {
            for ( i = 0; i < children.length; i++) {
                
                NeighborhoodNodeHandler item = createItem(children[i]);
                
                count++;
                // Selecting the first child gives the toolbar and status line a valid state; with
                // no children the count is 0 and currentItem stays as it was.
                if (i == 0)
                    selectItem(item);
            }
        }
                        
        model.showObjectCount(count);
        
        validate();
        // The parent is laid out again so it picks up the size of the new set of items.
        getParent().doLayout();
        
        model.scrollToTop();
        updating = true;
    }
    
    public EventSource getCommandContext() {
        return model.getToolBar();
    }

    /**
     * Wraps the subclass factory: the new panel reports events to this panel, sends menu requests
     * to the model, and is added to the layout.
     */
    public NeighborhoodNodeHandler createItem(ConfigNode node) {
        ItemPanel item = createItem(node, this);
        
        item.addListener(this);
        item.addMenuListener(model);
        
        add(item);
        return item;
    }
    
    abstract ItemPanel createItem(ConfigNode node, ItemContainerPanel container);

    /**
     * Attaching the current item again restores its highlight, status text and menu; validate then
     * runs with updating cleared.
     */
    public void expandAll() {
        if (currentItem != null)
            currentItem.onAttach();
        updating = false;
        validate();
        updating = true;
    }
    
    public void reloadCurrent() {
        model.reloadNode(model.currentNode());
    }
    
    public void addNode(ConfigNode node) {
        // nop
    }
    
// With custom colours, the first paint restores the real background and refreshes all items.

	public void paint (Graphics g){

		if (needsRepaint){
			needsRepaint = false;
			  // Get the size of the panel
                Dimension dim = getSize();
                // Set the background color to the actual one
                setBackground(new Color(backgroundRgb));
				// The whole area is cleared before the children paint, so nothing drawn in the
				// nudged colour is left behind.
				g.clearRect(0, 0, dim.width, dim.height);
				super.paint(g);
				// Refreshing every item redraws them against the real background and reselects the
				// previous item.
				deselectAll();
				return;
		}

		super.paint(g);
	}
	
	/**
	 * Refreshes every item panel and then reselects the item that was current, if there was one.
	 */
	void deselectAll(){
    	updating = false;
    	//create a list containing all the item components of the neighborhood
        Component[] comps = this.getComponents();
        // Only components that are node handlers are gathered into c, and count is the number of
        // them; other children are skipped.
        Component[] c = new Component[comps.length];
        int count =0;
        for (int i =0; i < comps.length ; i++){
        	if (comps[i] instanceof NeighborhoodNodeHandler){
        		c[count] = comps[i];
        		count++;
        	}
        }
        

        NeighborhoodNodeHandler temp = null;
        
        temp = currentItem;
        for (int i =0; i < count ; i++){
        	flashItem((NeighborhoodNodeHandler)c[i]);
        }
        // currentItem is cleared first because every refresh ends with onDetach; selectItem then
        // sees a change and attaches temp again, bringing back its highlight.
        currentItem = null;
        updating = true;
        if (temp != null)
            selectItem(temp);

    }

	void flashItem(NeighborhoodNodeHandler item){
		
		// refresh attaches and then detaches the item, so it always ends up unhighlighted.
		item.refresh();
	}


	/**
	 * Returns the existing component whose name matches item's name. Otherwise it returns a new
	 * panel from the subclass factory, which is not added to this panel and has no listeners
	 * registered.
	 */
	public NeighborhoodNodeHandler insertItemAfter(NeighborhoodNodeHandler item) {
		Component[] comps = this.getComponents();

		for (int i =0; i < comps.length ; i++){
			if (comps[i] instanceof NeighborhoodNodeHandler && ((NeighborhoodNodeHandler)comps[i]).getName().equals(item.getName()))
				return (NeighborhoodNodeHandler)comps[i];
		}
		    
		return createItem(item.getNode(), this);
	} 
    
    
    /**
     * Handles clicks on empty space. pressed records that a press began here; release and click
     * both call handleRelease, so after a press and release the following mouseClicked sees
     * pressed false and does nothing.
     */
    private final class ItemMouseHandler extends MouseAdapter {
        private final NeighborhoodView model;
        private final ItemContainerPanel panel;
        private boolean pressed;
        
        ItemMouseHandler(NeighborhoodView model, ItemContainerPanel panel) {
            this.model = model;
            this.panel = panel;
            pressed = false;
        }
        
        public void mousePressed(MouseEvent e) {
        	pressed = true;
        	// Where the platform reports the popup trigger on press, the menu is shown at once and
        	// pressed is cleared, so the release does not deselect the item.
        	if (e.isPopupTrigger()) {
        	    panel.updateMenuState();
        	    panel.showPopup(e.getX(), e.getY());
        	    pressed = false;
        	}
        }
        
        public void mouseReleased(MouseEvent e) {
            handleRelease(e);
        }
        
        public void mouseClicked(MouseEvent e) {
            handleRelease(e);
        }
        
        private void handleRelease(MouseEvent e) {
            if (pressed) {
                pressed = false;
                panel.updateMenuState();
                // Platforms that report the popup trigger on release show the menu here instead.
                if (e.isPopupTrigger())
                    panel.showPopup(e.getX(), e.getY());
                panel.requestFocus();
                // A click on the background deselects: the item is unhighlighted, Delete and Open
                // are disabled, and the status text is cleared.
                if (panel.currentItem != null) {
                    panel.currentItem.onDetach();
                    panel.currentItem = null;
                    model.getToolBar().setCommandEnabled(EventSource.COMMAND_DELETE, false);
                    model.getToolBar().setCommandEnabled(EventSource.COMMAND_OPEN, false);
                    model.setStatusText(null);

                    ConfigNode node = model.currentNode();

                    // Properties is disabled when the current folder holds the add-application-set
                    // or custom-ICA-connection entry, matched by their localized names, and
                    // enabled otherwise.
                    if (node.hasChild(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET")) ||
	                	node.hasChild(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")))
                	{
                    	model.getToolBar().setCommandEnabled(EventSource.COMMAND_PROPERTIES, false);
					}
                    else
                    	model.getToolBar().setCommandEnabled(EventSource.COMMAND_PROPERTIES, true);
                }
            }
        }
    }
    
    /**
     * x and y are in this panel's coordinates. Over an item, that item refreshes and shows its own
     * menu; over the background, every registered provider is asked; anywhere else nothing
     * happens.
     */
    protected void showPopup(int x, int y) {
        Component c = getComponentAt(x, y);
        if (c != null && c != this && c instanceof ItemPanel) {
            ((ItemPanel)c).updateMenu();
            ((ItemPanel)c).notifyPopup(x, y);
        } else {
        	if (c != null && c == this) {
        		Enumeration e = listeners.elements();
        		while (e.hasMoreElements())
        			((PopupMenuProvider)e.nextElement()).showPopup(this, x, y);
        	}
        }
    }
    
    /**
     * Rebuilds each provider's popup menu, passing true when the current folder holds one of the
     * two add entries.
     */
    void updateMenuState() {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            PopupMenuProvider listener = (PopupMenuProvider)e.nextElement();

        	ConfigNode node = model.currentNode();
        	if(node.hasChild(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET")) ||
                	node.hasChild(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")))
        	{
        		listener.setPopupMenu(listener.buildPopupMenu(true));
	        }
	        else
	        	listener.setPopupMenu(listener.buildPopupMenu(false));
        }
    }
    
    /**
     * Backspace goes up a level, Enter opens the current item, Delete runs the delete command, and
     * the arrow keys move the selection across the grid.
     */
    private final class ItemKeyHandler extends KeyAdapter {
        private final NeighborhoodView model;
        private final ItemContainerPanel panel;
        
        ItemKeyHandler(NeighborhoodView model, ItemContainerPanel panel) { 
            this.model = model;
            this.panel = panel;
        }
        
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            switch (keyCode) {
                case KeyEvent.VK_BACK_SPACE:
                    model.onIndexChanged(EventSource.COMMAND_UP);
                    break;
                case KeyEvent.VK_ENTER:
                    if (panel.currentItem != null)
                        panel.onNodeEvent(new NodeEvent(panel.currentItem, 
                                NodeEvent.KIND_OPEN));
                    break;
                case KeyEvent.VK_DELETE:
                    model.onIndexChanged(EventSource.COMMAND_DELETE);
                    break;
                    
                // Arrow keys move the selection through the grid of items
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_LEFT: {
                    if (panel.currentItem == null)
                        return;
                        
                    LayoutManager layout = panel.getLayout();
                    int total = panel.getComponentCount();
                    Component[] comps = panel.getComponents();
                    
                    Component[] c = new Component[comps.length];
                    int count =0;
                    for (int i =0; i < comps.length ; i++){
                    	if (comps[i] instanceof NeighborhoodNodeHandler){
                    		c[count] = comps[i];
                    		count++;
                    	}
                    }
                    // we basically need to save the count of interested items, not the total
                    total = count;
                    
                    // Without a WrapLayout the items are treated as a single column.
                    int columns = 1;
                    if (layout instanceof WrapLayout) {
                        WrapLayout flow = (WrapLayout)layout;
                        flow.preferredLayoutSize(panel);
                        columns = flow.getColumns();
                    }
                    
                    int index = total;
                    for (int i = 0; i < total; i++) {
                        if (c[i] == panel.currentItem) {
                            index = i;
                            break;
                        }
                    }
                        
                    // With 3 columns and index 4 (row 1, column 1): Left gives 3, Up gives 1,
                    // Right gives 5, Down gives 7. Left from 3 (3 % 3 == 0) and Right from 5 (6 %
                    // 3 == 0) return, so the selection never wraps to another row.
                    int seek = -1;
                    switch (keyCode) {
                        case KeyEvent.VK_LEFT:
                            if (index % columns == 0)
                                return;
                            seek = index - 1;
                            break;
                        case KeyEvent.VK_UP:
                            seek = index - columns;
                            break;
                        case KeyEvent.VK_RIGHT:
                            if ((seek = index + 1) % columns == 0)
                                return;
                            break;
                        case KeyEvent.VK_DOWN:
                            seek = index + columns;
                            break;
                    }
                    
                    // Moves that fall outside the item list are ignored; for example, Down from 4
                    // with 6 items would give 7.
                    if (seek > (total - 1) || seek < 0)
                        return;
                        
                    panel.onNodeEvent(new NodeEvent((NeighborhoodNodeHandler)c[seek], 
                            NodeEvent.KIND_SELECT));
                            
                    ScrollPane scroller = model.getScrollPane();
                    
                    int itemY = c[seek].getLocation().y;
                    int height = c[seek].getSize().height;
                    int scrollY = scroller.getScrollPosition().y;
                    int viewportHeight = scroller.getViewportSize().height;
                    
                    Adjustable scroll = scroller.getVAdjustable();
                
                    // Scrolls only as far as needed. For itemY 400, height 80, scrollY 100 and
                    // viewport 300: 400 > 320, so the value becomes 180 and the item's bottom edge
                    // (480) lines up with the viewport's bottom edge (180 + 300).
                    if (itemY < scrollY)
                        scroll.setValue(itemY);
                        
                    if (itemY > (scrollY + viewportHeight - height))
                        scroll.setValue(itemY - viewportHeight  + height);
                    
                    break;
                }
            }            
        }
    }
    
    void onComponentAdded(Component comp) {
    	// override me
    }
    
    /**
     * Loads a farm's applications away from the event thread, then asks the outer panel's model to
     * reload the farm node.
     */
    private class ItemActivationThread extends Thread {
    	private final ItemContainerPanel panel;
        ProgramNeighborhoodFarm item;
        
        ItemActivationThread(ProgramNeighborhoodFarm item) {
            this.panel = ItemContainerPanel.this;
            this.item = item;
        }
        
        public void run() {
            item.getApplications();
            this.panel.model.reloadNode(item);
        }
    }

	/**
	 * Returns false while a bulk rebuild or refresh is running.
	 */
	public boolean isUpdating() {
		return updating;
	}
}
