/*
 * Displays one ConfigNode as an icon and a label, both built by the subclass in buildUi and both
 * watched by this panel's mouse listener. A mouse press sends SELECT to the selection listeners,
 * usually the container. A double-click whose modifiers match the first click sends OPEN. onAttach
 * and onDetach switch the highlight colours, and onAttach also sets the status text, enables Open
 * and refreshes the menu. updateMenu picks a provider menu from the node type, and notifyPopup
 * shows it.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.pn.UI.EventSource;
import com.pelvaro.client.pn.UI.NodeController;
import com.pelvaro.client.pn.UI.NodeEvent;
import com.pelvaro.client.pn.UI.NodeEventListener;
import com.pelvaro.client.pn.UI.NeighborhoodNodeHandler;
import com.pelvaro.client.pn.UI.PopupMenuProvider;
import com.pelvaro.client.widgets.ImageCanvas;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

public abstract class ItemPanel extends Panel implements NeighborhoodNodeHandler, MouseListener {
    protected ConfigNode item;
    protected ItemContainerPanel container;
    protected Vector selectionListeners;
    protected Image icon;
    protected Component label;
    protected ImageCanvas iconWidget;
    protected Vector menuListeners;
    private boolean pressed = false;
    /**
     * Modifiers of the last single click, or -1 after an open, so that a double-click counts only
     * if both clicks used the same modifiers.
     */
    private int lastModifiers = -1;
    
    public ItemPanel(ConfigNode item, ItemContainerPanel container) {
        selectionListeners = new Vector();
        menuListeners = new Vector();
        this.item = item;
        this.container = container;
        // buildUi must set label and iconWidget, because the next two lines attach listeners to
        // them.
        buildUi(item, container);
        
        label.addMouseListener(this);
        iconWidget.addMouseListener(this);
    }
    
    abstract void buildUi(ConfigNode item, ItemContainerPanel container);
    
    /**
     * Returns the node's name, replacing Component.getName; insertItemAfter matches panels by this
     * value.
     */
    public String getName() {
        return item.getName();
    }

    public ConfigNode getNode() {
        return item;
    }

    /**
     * The controller is cast, so it has to be an ItemContainerPanel.
     */
    public void setController(NodeController controller) {
        container = (ItemContainerPanel)controller;
    }
    
    public NodeController getController() {
        return container;
    }
    
    public void addListener(NodeEventListener listener) {
        selectionListeners.addElement(listener);
    }
    
    public void removeListener(NodeEventListener listener) {
        selectionListeners.removeElement(listener);
    }
    
    /**
     * Reads container.model, so container must be set before the item is selected.
     */
    public void onAttach() {
        container.model.setStatusText(item.getDescription());
        container.model.getToolBar().setCommandEnabled(EventSource.COMMAND_OPEN, true);
        label.setForeground(SystemColor.textHighlightText);
        label.setBackground(SystemColor.textHighlight);
        label.repaint();
        iconWidget.setPressed(true);
        repaint();
        onSelected();
        updateMenu();
    }
    
    public void onDetach() {
        label.setForeground(SystemColor.textText);
        label.setBackground(SystemColor.window);
        label.repaint();
        iconWidget.setPressed(false);
        repaint();
        onDeselected();
    }
    
    public void onSelected() {
        // nop
    }
    
    public void onDeselected() {
        // nop
    }

    /**
     * Highlights the item and then removes the highlight, ending detached, with the icon
     * background back to the window colour; deselectAll relies on every item ending up in this
     * state.
     */
    public void refresh() {
		iconWidget.setBackground(SystemColor.textHighlight);
		onAttach();
		iconWidget.setBackground(SystemColor.window);
		onDetach();
    }

    public void addMenuListener(PopupMenuProvider listener) {
        menuListeners.addElement(listener);
    }
    
    protected void notifyPopup(int x, int y) {
        Enumeration e = menuListeners.elements();
        while (e.hasMoreElements())
            ((PopupMenuProvider)e.nextElement()).showPopup(this, x, y);
    }
    
    /**
     * Sets each provider's menu from the node type; node types not listed in the switch leave the
     * current menu unchanged.
     */
    void updateMenu() {
        Enumeration e = menuListeners.elements();
        while (e.hasMoreElements()) {
           PopupMenuProvider listener = (PopupMenuProvider)e.nextElement();
           switch (item.getType()) {
               case ConfigNode.TYPE_NONE:
               case ConfigNode.TYPE_SET_FOLDER:
               case 8:
               case ConfigNode.TYPE_ADD_ICA_CONNECTION:
               case ConfigNode.TYPE_ADD_APPLICATION_SET:
                   listener.setPopupMenu(listener.getDefaultMenu());
                   break;
               case ConfigNode.TYPE_CONNECTION:
                   listener.setPopupMenu(listener.getEmptyMenu());
                   break;
               case ConfigNode.TYPE_APPLICATION_SET:
                   listener.setPopupMenu(listener.getSelectionMenu());
                   break;
               case ConfigNode.TYPE_SERVER_ENTRY:
                   listener.setPopupMenu(listener.getNodeMenu());
                   break;
               case ConfigNode.TYPE_CUSTOM_ICA_CONNECTION:
                   listener.setPopupMenu(listener.getFolderMenu());
                   break;
           }
       }
    }
            
    public void mouseClicked(MouseEvent e) {
    	if (pressed) {
            pressed = false;
            if (e.isPopupTrigger()) {
                updateMenu();
		        notifyPopup(e.getX(), e.getY());
        	    return;
            }
        }
    
        // For example, a plain click followed by a Ctrl-click with a click count of 2 does not
        // open, because the modifiers differ.
        if (e.getClickCount() == 1) {
            lastModifiers = e.getModifiers();
        }
        
        if (e.getClickCount() >= 2 && !e.isPopupTrigger() && lastModifiers == e.getModifiers()) {
            // Resetting to -1 means the next open must start again with a single click.
            lastModifiers = -1;
            Enumeration listeners = selectionListeners.elements();
            while (listeners.hasMoreElements()) {
                NodeEventListener listener = (NodeEventListener)listeners.nextElement();
                listener.onNodeEvent(new NodeEvent(this, 
                        NodeEvent.KIND_OPEN));
            }
        }
    }
        
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    	pressed = true;
    	// Focus goes to the container so that its key handler receives the arrow keys.
    	getParent().requestFocus();
    	Enumeration listeners = selectionListeners.elements();
        while (listeners.hasMoreElements()) {
        	NodeEventListener listener = (NodeEventListener)listeners.nextElement();
        	// SELECT is sent before the popup check, so a right-click selects the item under the
        	// pointer before its menu is built.
        	listener.onNodeEvent(new NodeEvent(this, NodeEvent.KIND_SELECT));
        }
    	
        if (e.isPopupTrigger()) {
        	pressed = false;
        	updateMenu();
		    notifyPopup(e.getX(), e.getY());
            return;
        }
    }

    /**
     * On platforms that report the popup trigger on release, the menu is shown here, but only when
     * the press also happened on this item.
     */
    public void mouseReleased(MouseEvent e) {
        if (pressed) {
            pressed = false;
            if (e.isPopupTrigger()) {
                updateMenu();
                notifyPopup(e.getX(), e.getY());
    	        return;
            }
        }
    }
}
