/*
 * Top-level window holding the main menu bar and a NeighborhoodView that shows one ConfigNode at a
 * time. A TreeView registers itself through setView; setSelectedNode closes the active frame,
 * resets the title and shows the node. Closing the window runs hideWindow, which unregisters from
 * that TreeView, hides the frame and releases the view. updateTitle builds the title from the base
 * string plus a suffix chosen by node type.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.connections.SubscribedItem;
import com.pelvaro.client.connections.TreeView;
import com.pelvaro.client.pn.UI.MainWindowHost;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Program neighborhood frame window contains
 * menu bar (pulldown menus) and farm content view.
 */
 
public class ProgramNeighborhoodFrame extends Frame implements MainWindowHost {
    // TreeView that currently uses this frame
    TreeView currentView = null;
    /**
     * Built with this frame as its host, after the menu bar is set.
     */
    NeighborhoodView contentPane;
    
    MainMenuBar menuBar;
    private static Image iconImage = null;
    /**
     * Extra text appended as " - suffix" to the title when set; null means no suffix.
     */
    private String titleSuffix;
  
    public ProgramNeighborhoodFrame() {
        super(LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD"));

        setMenuBar(menuBar = new MainMenuBar());
        contentPane = new NeighborhoodView(this);

        addWindowListener( new WindowCloser() );
        setSize(600, 400);
        StringUtils.setFrameIcon(this);
    }
    
    public TreeView getView() {
        return currentView;
    }

    public void setView(TreeView newView) {
        this.currentView = newView;
    }
    
    public void setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
    }

    public void setSelectedNode(ConfigNode node) {
        // Any other active frame is closed before this one takes the node and is shown.
        TreeView.closeActiveFrame();
        setTitle(LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD") + (titleSuffix == null ? "" : (" - " + titleSuffix)));
        contentPane.showNode(node);
        setVisible(true);
    }
    
    public void hideWindow() {
        // Needs setView to have been called first, since currentView is used without a null check.
        currentView.removeFrame(this);
        setVisible(false);
        contentPane.release();
    }

    public MainMenuBar getMainMenuBar() {
        return menuBar;
    }
    
    public void updateTitle(ConfigNode node) {
        String title = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
        if (node == null) {
            setTitle(title + (titleSuffix == null ? "" : (" - " + titleSuffix)));
        } else if (node instanceof ProgramNeighborhoodFarm) {
            String farmName = ((ProgramNeighborhoodFarm) node).getName();
            // A farm titles by its own name and a subscribed item by its parent set's name; an
            // empty or null name leaves the bare title.
            setTitle(title + (((farmName != null) && (!farmName.equals(""))) ? (" - " + farmName) : ""));
        } else if (node instanceof SubscribedItem) {
            String appSetName = ((SubscribedItem) node).getParentSet().getName();
            setTitle(title + (((appSetName != null) && (!appSetName.equals(""))) ? (" - " + appSetName) : ""));
        } else {
            // Other nodes are matched by their localized names: the application set manager gets
            // the bare title, custom connections their label, anything else the suffix.
            if (node.getName().equals( LocaleManager.pnStrings.getString("PN_APP_SET_MGR") ) ) {
                setTitle(title);
            } else if (node.getName().equals( LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN") ) ) {
                setTitle(title + " - " + LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN"));
            } else {
                setTitle(title + (titleSuffix == null ? "" : (" - " + titleSuffix)));
            }
        }
    }

    private final class WindowCloser extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            // Closing hides the frame through hideWindow; dispose is not called.
            hideWindow();
        }
    }
}
