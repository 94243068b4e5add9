/*
 * Drives a browsing pane for a tree of ConfigNode entries inside a host container, which may be an
 * applet or a ProgramNeighborhoodFrame, and turns toolbar, menu and popup commands into actions on
 * the selected or current node. A history stack records visited nodes, and its top is the node on
 * screen. showNodeInView and reloadNode push onto it and the Up command pops it. The displayed
 * list is a NodeController built for the current view mode, placed in a scroll pane and rebuilt
 * whenever the mode changes. Menu commands are matched by their localized label text, toolbar
 * commands by index, and refresh work runs on a separate thread guarded by a flag. A node must be
 * shown with showNode or showNodeInView before any command that reads the view or the current
 * node.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.application.ApplicationDialog;
import com.pelvaro.client.Ui.application.DialogListener;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;
import com.pelvaro.client.pn.UI.AWT.customwidgets.EtchedLine;
import com.pelvaro.client.pn.UI.NeighborhoodPanel;
import com.pelvaro.client.pn.UI.EventSource;
import com.pelvaro.client.pn.UI.IndexListener;
import com.pelvaro.client.pn.UI.StatusSink;
import com.pelvaro.client.pn.UI.PopupMenuProvider;
import com.pelvaro.client.pn.UI.NeighborhoodNodeHandler;
import com.pelvaro.client.pn.UI.MainWindowHost;
import com.pelvaro.client.pn.UI.NodeController;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.connections.PropertyNode;
import com.pelvaro.client.help.AboutFrame;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.connections.ConnectionOptions;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.connections.FarmListener;
import com.pelvaro.client.connections.SubscribedItem;
import com.pelvaro.client.connections.AddApplicationSetNode;
import com.pelvaro.client.connections.AddIcaConnectionNode;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.pn;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

/**
 * One instance receives toolbar index changes, dialog results, input confirmations, menu actions,
 * check-item changes and container component events, and also serves as the Runnable for the
 * refresh thread.
 */
public class NeighborhoodView implements IndexListener, DialogListener, InputListener, PopupMenuProvider, ActionListener, Runnable, StatusSink, ComponentListener, ItemListener
{
/**
 * Holds the text confirmed in the rename input dialog. renameSelected seeds it with the old name
 * and reads it right after the dialog's setVisible call returns.
 */
String newName = "";

MessagePanel statusBar;
ToolBar toolBar;
/**
 * Current NodeController display. It is null until the first showNodeInView and again after
 * release; most command methods call it without a null check.
 */
NodeController view;
ScrollPane scrollPane;
/**
 * Stack of visited ConfigNodes whose top is the node on screen. A push is skipped when the same
 * node is already on top, so repeated reloads of one node do not grow it.
 */
Stack history;
Container container;
/**
 * Non-null while a delete confirmation is open; confirmDelete opens no second one until
 * dialogUpdate disposes it and clears this field.
 */
ApplicationDialog confirmDialog;
ApplicationDialog copyDialog;
NeighborhoodPanel neighborhoodPanel;
PopupMenu contextMenu;
/**
 * Profile of the node last passed to showNodeInView; openSettings does nothing while it is null.
 */
IcaProfileWriter currentProfile;
private Panel headerPanel;
/**
 * Static, so it is shared by all instances and loaded only by the first constructor call that
 * finds it null.
 */
private static Image bigFolderIcon;
// 1 = large icons, 2 = small icons, 3 = list, 4 = details
private int viewMode = NodeController.VIEW_LARGE_ICONS;
/**
 * Set once in the constructor from the container's class. For a container that is neither an
 * Applet nor a ProgramNeighborhoodFrame both stay false, and every applet- or frame-specific
 * branch is skipped.
 */
private boolean isApplet;
private boolean isStandalone;
/**
 * Optional component appended to the header by setHeaderComponent, kept so it can be removed when
 * replaced.
 */
private Component extraComponent;
private Menu viewMenu;
private Menu folderViewMenu;
/**
 * About window created on the first showAbout call and reused afterwards.
 */
private AboutFrame helpDialog;
/**
 * Seven popup menus are built once in the constructor and handed out by buildPopupMenu and the
 * get...Menu accessors; each sends its actions to actionPerformed.
 */
private PopupMenu itemPopup;
private PopupMenu containerPopup;
private PopupMenu shortcutPopup;
private PopupMenu connectionPopup;
private PopupMenu resourcePopup;
private PopupMenu nodePopup;
private PopupMenu defaultPopup;

/**
 * An AWT MenuItem with no explicit action command reports its label as the command, and
 * showMessage dispatches on that text. Items built from the same key, such as the several OPEN
 * items, therefore trigger the same action.
 */
private MenuItem refreshItem;
private MenuItem propertiesItem;
private MenuItem refreshContainerItem;
private MenuItem openItem;
private MenuItem copyToCustomItem;
private MenuItem propertiesShortcutItem;
private MenuItem openConnectionItem;
private MenuItem duplicateItem;
private MenuItem deleteItem;
private MenuItem renameItem;
private MenuItem propertiesConnectionItem;
private MenuItem openResourceItem;
private MenuItem openAppSetItem;
private MenuItem setDefaultItem;
private MenuItem duplicateAppSetItem;
private MenuItem deleteAppSetItem;
private MenuItem renameAppSetItem;
private MenuItem propertiesAppSetItem;
private MenuItem openDefaultItem;
private MenuItem setDefaultItemAlt;
private MenuItem propertiesDefaultItem;

/**
 * Two sets of four view-mode check items, one for the item popup's View submenu and one for the
 * container popup's. updateViewMenuState keeps both sets checked on the same mode.
 */
private CheckboxMenuItem largeIconsItem;
private CheckboxMenuItem smallIconsItem;
private CheckboxMenuItem listItem;
private CheckboxMenuItem detailsItem;
private CheckboxMenuItem containerLargeIconsItem;
private CheckboxMenuItem containerSmallIconsItem;
private CheckboxMenuItem containerListItem;
private CheckboxMenuItem containerDetailsItem;

/**
 * Same bundle as LocaleManager.pnStrings, which some methods read directly; every label and
 * message here comes from it.
 */
private ResourceBundle resources = LocaleManager.pnStrings;

/**
 * Formatter for the object-count message, built on first use. objectFormatFailed records a failed
 * build so later calls skip it and use the plain fallback text.
 */
static ChoiceFormat objectFormat;
static boolean objectFormatFailed;

/**
 * True while a refresh thread is running; it is read and written only inside synchronized(this).
 */
private boolean refreshing;

/**
 * Derived from the file separator. When it is a backslash, a resize or a view rebuild also reloads
 * the current node.
 */
static boolean isWindows = (File.separatorChar == '\\');

static boolean customColors;

/**
 * Builds every menu, the status bar, the scroll pane and the toolbar, then lays them into the
 * container with a new BorderLayout: header to North, scroll pane to Center, status bar to South.
 * The history stack is created last and no node is shown yet.
 */
public NeighborhoodView(Container c)
{
viewMenu = new Menu(resources.getString("VIEW"));
folderViewMenu = new Menu(resources.getString("VIEW"));
itemPopup = new PopupMenu(null);
containerPopup = new PopupMenu(null);
shortcutPopup = new PopupMenu(null);
connectionPopup = new PopupMenu(null);
resourcePopup = new PopupMenu(null);
nodePopup = new PopupMenu(null);
defaultPopup = new PopupMenu(null);

refreshItem = new MenuItem(resources.getString("REFRESH"));
propertiesItem = new MenuItem(resources.getString("PROPERTIES"));
refreshContainerItem = new MenuItem(resources.getString("REFRESH"));
openItem = new MenuItem(resources.getString("OPEN"));
copyToCustomItem = new MenuItem(resources.getString("COPY_TO_CUSTOM"));
propertiesShortcutItem = new MenuItem(resources.getString("PROPERTIES"));
openConnectionItem = new MenuItem(resources.getString("OPEN"));
duplicateItem = new MenuItem(resources.getString("DUPLICATE"));
deleteItem = new MenuItem(resources.getString("DELETE"));
renameItem = new MenuItem(resources.getString("RENAME"));
propertiesConnectionItem = new MenuItem(resources.getString("PROPERTIES"));
openResourceItem = new MenuItem(resources.getString("OPEN"));
openAppSetItem = new MenuItem(resources.getString("OPEN"));
setDefaultItem = new MenuItem(resources.getString("SET_AS_DEFAULT"));
duplicateAppSetItem = new MenuItem(resources.getString("DUPLICATE"));
deleteAppSetItem = new MenuItem(resources.getString("DELETE"));
renameAppSetItem = new MenuItem(resources.getString("RENAME"));
propertiesAppSetItem = new MenuItem(resources.getString("PROPERTIES"));
openDefaultItem = new MenuItem(resources.getString("OPEN"));
setDefaultItemAlt = new MenuItem(resources.getString("SET_AS_DEFAULT"));
propertiesDefaultItem = new MenuItem(resources.getString("PROPERTIES"));

largeIconsItem =  new CheckboxMenuItem(resources.getString("LARGE_ICONS"));
smallIconsItem = new CheckboxMenuItem(resources.getString("SMALL_ICONS"));
listItem = new CheckboxMenuItem(resources.getString("LIST"));
detailsItem = new CheckboxMenuItem(resources.getString("DETAILS"));

containerLargeIconsItem =  new CheckboxMenuItem(resources.getString("LARGE_ICONS"));
containerSmallIconsItem = new CheckboxMenuItem(resources.getString("SMALL_ICONS"));
containerListItem = new CheckboxMenuItem(resources.getString("LIST"));
containerDetailsItem = new CheckboxMenuItem(resources.getString("DETAILS"));


// An AWT menu item can belong to only one menu at a time, which is why each popup gets its own
// items even where the labels repeat.
itemPopup.add(viewMenu);
itemPopup.addSeparator();
itemPopup.add(refreshItem);
itemPopup.addSeparator();
itemPopup.add(propertiesItem);

containerPopup.add(folderViewMenu);
containerPopup.addSeparator();
containerPopup.add(refreshContainerItem);

shortcutPopup.add(openItem);
shortcutPopup.addSeparator();
shortcutPopup.add(copyToCustomItem);
shortcutPopup.addSeparator();
shortcutPopup.add(propertiesShortcutItem);

connectionPopup.add(openConnectionItem);
connectionPopup.addSeparator();
connectionPopup.add(duplicateItem);
connectionPopup.add(deleteItem);
connectionPopup.add(renameItem);
connectionPopup.addSeparator();
connectionPopup.add(propertiesConnectionItem);

resourcePopup.add(openResourceItem);

    nodePopup.add(openAppSetItem);
    nodePopup.addSeparator();

nodePopup.add(setDefaultItem);
nodePopup.addSeparator();
nodePopup.add(duplicateAppSetItem);
nodePopup.add(deleteAppSetItem);
nodePopup.add(renameAppSetItem);
nodePopup.addSeparator();
nodePopup.add(propertiesAppSetItem);

defaultPopup.add(openDefaultItem);
defaultPopup.addSeparator();
defaultPopup.add(setDefaultItemAlt);
defaultPopup.addSeparator();
defaultPopup.add(propertiesDefaultItem);

viewMenu.add(largeIconsItem);
viewMenu.add(smallIconsItem);
viewMenu.add(listItem);
viewMenu.add(detailsItem);

folderViewMenu.add(containerLargeIconsItem);
folderViewMenu.add(containerSmallIconsItem);
folderViewMenu.add(containerListItem);
folderViewMenu.add(containerDetailsItem);

if (bigFolderIcon == null)
	{
	bigFolderIcon = StringUtils.loadImage(c, "com/pelvaro/client/bigfolder.gif", 975);
	}
statusBar = new MessagePanel(c);
statusBar.setBackground(SystemColor.control);
scrollPane = new ScrollPane();

// Container kind decides the toolbar argument, the header content, title updates and which farm
// manager is used later on.
if (c instanceof Applet)
	{
	isApplet = true;
	}
else if(c instanceof ProgramNeighborhoodFrame)
	{
	isStandalone = true;
	}

if(isApplet) {
	toolBar = new ToolBar(0);
	} else {
	toolBar = new ToolBar(3104);
	}
toolBar.addListener(this);

// Delete and Up start disabled because nothing has been shown yet. showNodeInView and reloadNode
// recompute Up, and reloadNode also recomputes Delete.
toolBar.setCommandEnabled(EventSource.COMMAND_DELETE, false);
toolBar.setCommandEnabled(EventSource.COMMAND_UP, false);

// Every popup and both View submenus report to actionPerformed, which dispatches by command text.
itemPopup.addActionListener(this);
containerPopup.addActionListener(this);
shortcutPopup.addActionListener(this);
connectionPopup.addActionListener(this);
resourcePopup.addActionListener(this);
nodePopup.addActionListener(this);
defaultPopup.addActionListener(this);
viewMenu.addActionListener(this);
folderViewMenu.addActionListener(this);

// Check items raise ItemEvents rather than ActionEvents, so they are handled in itemStateChanged.
largeIconsItem.addItemListener(this);
smallIconsItem.addItemListener(this);
listItem.addItemListener(this);
detailsItem.addItemListener(this);
containerLargeIconsItem.addItemListener(this);
containerSmallIconsItem.addItemListener(this);
containerListItem.addItemListener(this);
containerDetailsItem.addItemListener(this);

// The initial context menu holds one fixed item and setPopupMenu later replaces it. A PopupMenu
// must be attached to a component before show() is called on it, hence the add to the container.
contextMenu = new PopupMenu();
contextMenu.add(new MenuItem("Testing"));
contextMenu.addActionListener(this);
c.add(contextMenu);

container = c;
c.setLayout(new BorderLayout());
c.add("Center", scrollPane);
c.add("South", statusBar);
c.addComponentListener(this);
// Header stack: the neighborhood name panel or an etched line first, then the toolbar, then any
// extra component from setHeaderComponent.
headerPanel = new Panel(new StackLayout(Anchor.FILL, Anchor.CENTER, 0));

// In the applet the name panel shows the farm manager's selected node when there is one; other
// containers get a divider line instead and neighborhoodPanel stays null.
if (isApplet)
	{
	neighborhoodPanel = new NeighborhoodPanel();
	if (((pn) c).getFarmManager().getSelectedNode() != null)
		neighborhoodPanel.setNeighborhoodName(((pn) c).getFarmManager().getSelectedNode().getName());
	headerPanel.add(neighborhoodPanel);
	} else
	headerPanel.add(new EtchedLine(0, 0));
headerPanel.add(toolBar);
c.add("North", headerPanel);

		// In the frame the main menu bar also forwards its commands to this instance.
		if (isStandalone)
			{
			((ProgramNeighborhoodFrame) c).getMainMenuBar().addListener(this);
			}
history = new Stack();
}

/**
 * Empties history and drops the view, scroll pane, status bar and container references. Methods
 * that use these fields must not be called afterwards.
 */
public void release()
{
history.removeAllElements();
view = null;
scrollPane = null;
statusBar = null;
container = null;
}

/**
The method returns the node currently being viewed.  It returns the
node at the top of the history stack.
*/
public ConfigNode currentNode()
{
// Stack.peek throws EmptyStackException when no node has been shown yet.
return (ConfigNode)history.peek();
}

public static Image getBigFolderIcon()
{
return bigFolderIcon;
}
public MessagePanel getStatusBar()
{
return statusBar;
}

public ToolBar getToolBar()
{
return toolBar;
}

public void setStatusText(String text)
{
statusBar.setLine(text, 0);
}

/**
 * Builds the message from localized entries: NUM_OBJECT_FORMATS gives the count n, and
 * OBJECT_RANGE_i and OBJECT_STRING_i give each lower limit and pattern for i from 0 to n-1.
 * ChoiceFormat picks the pattern for the count, then MessageFormat puts the count into {0}. With
 * limits 0, 1, 2, a count of 5 selects the third pattern.
 */
public void showObjectCount(int count)
{
String msg = null;

if (objectFormat == null && !objectFormatFailed)
	{
	try
		{
		int formatCount = Integer.parseInt(resources.getString("NUM_OBJECT_FORMATS"));

		double limits[] = new double[formatCount];
		String formats[] = new String[formatCount];
		for (int i = 0; i < formatCount; i++)
			{
			// ChoiceFormat expects its limits in ascending order, so the bundle must list the
			// ranges that way.
			limits[i] = Integer.parseInt(com.pelvaro.client.LocaleManager.pnStrings.getString("OBJECT_RANGE_" + i));
			formats[i] = com.pelvaro.client.LocaleManager.pnStrings.getString("OBJECT_STRING_" + i);
			}
		objectFormat = new ChoiceFormat(limits, formats);
		} catch (NumberFormatException e)
		{
		objectFormatFailed = true;
		} catch (MissingResourceException e)
		{
		objectFormatFailed = true;
		}
	}

if (!objectFormatFailed)
	{
	try
		{
		// An invalid pattern makes MessageFormat throw IllegalArgumentException; msg then stays
		// null and the plain text below is used.
		msg = new MessageFormat(objectFormat.format(count)).format(new Object[] { new Integer(count) });
		} catch (IllegalArgumentException e)
		{
		}
	}

if (msg == null)
	{
	// Fallback text, for example "3 object(s)" for a count of 3.
	msg = new StringBuffer().append(count).append(" object(s)").toString();
	}

statusBar.setLine(msg, 0);
}

public void setStatusDetail(String text)
{
statusBar.setLine(text, 1);
}

public void scrollToTop()
{
scrollPane.setScrollPosition(0, 0);
}
public ScrollPane getScrollPane()
{
return scrollPane;
}

/**
 * Maps toolbar command indexes to the same actions the menus reach through showMessage; unknown
 * indexes do nothing.
 */
public void onIndexChanged(int index)
{
switch (index)
	{
	case EventSource.COMMAND_UP:
	// pop the current node, return to the enclosing one...
	ConfigNode oldNode = (ConfigNode) history.pop();
	// With history [root, A], Up pops A and reloads root, which is already on top and is not
	// pushed again. If only A was on the stack, Up falls back to A's parent, which reloadNode then
	// pushes; with no parent nothing is reloaded.
	ConfigNode currentNode = null;
	
	if (!history.empty())
		currentNode = (ConfigNode) history.peek();
	else if (oldNode != null)
		currentNode = oldNode.getParent();
	
	if (currentNode != null)
		reloadNode(currentNode);
	break;
	
	case EventSource.COMMAND_REFRESH:
	refresh();
	break;
	
	case EventSource.COMMAND_PROPERTIES:
	showProperties();
	break;
	
	case EventSource.COMMAND_OPEN:
	openSelected();
	break;
	
	case EventSource.COMMAND_CLOSE:
	closeWindow();
	break;
	
	case EventSource.COMMAND_DELETE:
	confirmDelete();
	break;
	
	case EventSource.COMMAND_VIEW:
	cycleViewMode();
	break;

	case EventSource.COMMAND_SETTINGS:
	openSettings();
	break;

	case EventSource.COMMAND_HELP:
	showHelpContents();
	break;

	}
}

/**
 * Passes the large-icons mode, which falls to the default branch of showNodeInView; the viewMode
 * field is left unchanged.
 */
public void showNode(ConfigNode n)
{
showNodeInView(n, NodeController.VIEW_LARGE_ICONS);
}

/**
 * Pushes the node unless it is already on top and records its profile. It then swaps the old view
 * component for a new one matching the mode and hands the node to the new view through removeNode.
 * Any mode not listed, large icons included, gets a ComponentLayoutPanel.
 */
public void showNodeInView(ConfigNode n, int mode)
{
	if (history.empty() || n != history.peek())
		history.push(n);
currentProfile = n.getProfile();
if (view != null)
	{
	scrollPane.remove((Component)view);
	view = null;
	}
switch (mode)
	{
	case NodeController.VIEW_SMALL_ICONS:
	view = new LayoutPanel(this);
	break;

	case NodeController.VIEW_LIST:
	view = new ListPanel(this);
	break;

	case NodeController.VIEW_DETAILS:
	view = new ConnectionDetailsPanel(this);
	break;

	default:
	view = new ComponentLayoutPanel(this);
	break;
	}
scrollPane.add("Center", (Component)view);
view.removeNode(n);

// Up is enabled whenever there is a parent, except that a ConnectionOptions parent counts only
// once its isReady() returns true.
boolean enable = false;
if (n.getParent() != null && !(n.getParent() instanceof ConnectionOptions))
	enable = true;
if (n.getParent() != null && (n.getParent() instanceof ConnectionOptions) && ((ConnectionOptions) n.getParent()).isReady())
	enable = true;

toolBar.setCommandEnabled(EventSource.COMMAND_UP, enable);
// Refresh is disabled only on the node whose name equals the localized PN_CUSTOM_ICA_CONN text.
toolBar.setCommandEnabled(EventSource.COMMAND_REFRESH, !n.getName().equals(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")));
updateViewMenuState();

if(isStandalone) {
	((ProgramNeighborhoodFrame) container).getMainMenuBar().setViewMode(viewMode);
}

}

/**
 * Same view switch as showNodeInView, but it leaves history unchanged and reloads currentNode().
 * The view must already exist, because the old one is removed first.
 */
void recreateView(int mode)
{
	scrollPane.remove((Component)view);
	switch(mode)
	{
		case NodeController.VIEW_SMALL_ICONS:
			view = new LayoutPanel(this);
			break;
		case NodeController.VIEW_LIST:
			view = new ListPanel(this);
			break;
		case NodeController.VIEW_DETAILS:
			view = new ConnectionDetailsPanel(this);
			break;
		default:
			view = new ComponentLayoutPanel(this);
			break;
	}
	scrollPane.add("Center", (Component)view);
	view.removeNode(currentNode());
// on Windows the node is reloaded
	if(isWindows) {
		// reloadNode also clears focus and selection, so the reselection done afterwards in
		// cycleViewMode is what restores the highlighted item.
		reloadNode(currentNode());
	}
}

/**
 * Remembers the selected item, advances viewMode by one and wraps past details back to large
 * icons, then rebuilds the view. It then asks the new view to insertItemAfter the old selection
 * and selects whatever that returns. Starting from list mode, one call shows details and the next
 * wraps to large icons.
 */
void cycleViewMode()
{
NeighborhoodNodeHandler selected = view.getSelectedItem();
String selectedName;
if (selected != null)
	{
	selectedName = selected.getName();
	} else
	selectedName = null;

viewMode++;
if (viewMode > NodeController.VIEW_DETAILS)
	viewMode = NodeController.VIEW_LARGE_ICONS;

recreateView(viewMode);

	if (selected != null)
		{
		NeighborhoodNodeHandler child = view.insertItemAfter(selected);
		view.selectItem(child);
		}
view.expandAll();
}

/**
 * Opens settings for the profile of the last node shown; it does nothing before any node has set a
 * profile.
 */
void openSettings()
{
	if(currentProfile != null) {
		new SettingsDialog(container, currentProfile);
	}
}

/**
 * Opens the help contents page in the host container's locale.
 */
void showHelpContents()
{
	HelpViewer.showHelp("toc.htm", container.getLocale());
}

void showAbout()
{
	if(helpDialog == null)
	{
		helpDialog = new AboutFrame();
	}
	helpDialog.setVisible(true);
}

/**
 * Shows whichever menu setPopupMenu last installed, at the given point relative to source.
 */
public void showPopup(java.awt.Component source, int x, int y)
{
contextMenu.show(source, x, y);
}

/**
 * Detaches the previous context menu before attaching the new one, so only one stays on the
 * container. In the frame the main menu bar is rebuilt from the new popup and its view-mode check
 * is reset.
 */
public void setPopupMenu(PopupMenu m)
{
container.remove(contextMenu);
contextMenu = m;
container.add(contextMenu);
	if(isStandalone) 
	{
		MainMenuBar mmb = ((ProgramNeighborhoodFrame) container).getMainMenuBar();
		mmb.rebuildFromPopup(m);
		mmb.setViewMode(viewMode);
	}
}

/**
The method changes the node view to the specified node.  If the node
is not already on the top of history stack it is added to the stack
when the view switches.

@param n	The node which is to be displayed in the view.
*/
public void reloadNode(ConfigNode n)
{
	// Unlike showNodeInView, this keeps the current view object and only reloads its content, so
	// the view mode does not change.
	if (history.empty() || n != history.peek())
		history.push(n);

	boolean enable = false;
	if (n.getParent() != null && !(n.getParent() instanceof ConnectionOptions))
		enable = true;
	if (n.getParent() != null && (n.getParent() instanceof ConnectionOptions) && ((ConnectionOptions) n.getParent()).isReady())
		enable = true;

	toolBar.setCommandEnabled(EventSource.COMMAND_UP, enable);
	// Delete and Refresh are opposites: Delete is enabled only on the node named by
	// PN_CUSTOM_ICA_CONN and Refresh on every other node.
	toolBar.setCommandEnabled(EventSource.COMMAND_DELETE, n.getName().equals(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")));
	toolBar.setCommandEnabled(EventSource.COMMAND_REFRESH, !n.getName().equals(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")));

	// Detail line, focus and selection are cleared before loading, so no item stays selected after
	// a reload; expandAll then runs on the newly loaded content.
	setStatusDetail(null);
	view.focusItem(null);
	view.clearSelection();
	view.removeNode(n);
	view.expandAll();
	// The frame shows the node in its window title; the applet shows it in the name panel, and
	// other containers show it nowhere.
	if (isStandalone)
		{
		((ProgramNeighborhoodFrame) container).updateTitle(n);
		} else
		{
		if (neighborhoodPanel != null)
			neighborhoodPanel.updateTitle(n);
		}
	}

/**
 * The selected item goes to activateItem as is, which means null when nothing is selected.
 */
public void openSelected()
{
view.activateItem(view.getSelectedItem());
}

/**
 * Casts the container to MainWindowHost with no check, so the container must implement it. The
 * host is removed from its view's frames, and a frame is then hidden as well.
 */
public void closeWindow()
{
MainWindowHost host = (MainWindowHost)container;
host.getView().removeFrame(host);

if(isStandalone) {
	((ProgramNeighborhoodFrame)container).hideWindow();
}

}

/**
 * Without a selection it uses the current node, or the selected child of a ConnectionOptions node.
 * It opens the dialog for that node's type; a set folder opens the properties of its parent set,
 * and any other type opens nothing.
 */
public void showProperties()
{
ConfigNode selectedNode = null;
if (view.getSelectedItem() != null)
	selectedNode = view.getSelectedItem().getNode();
else
	{
	selectedNode = currentNode();
	if (selectedNode instanceof ConnectionOptions)
		{
		selectedNode = ((ConnectionOptions)selectedNode).getSelectedNode();
	}
	}

if (selectedNode != null)
	switch (selectedNode.getType())
		{
		case ConfigNode.TYPE_CUSTOM_ICA_CONNECTION:
		new PropertiesDialog((CustomIcaConnection)selectedNode, container);
		break;

		case ConfigNode.TYPE_SERVER_ENTRY:
		new ServerPropertiesDialog((ServerEntry)selectedNode, container);
		break;

		case ConfigNode.TYPE_SET_FOLDER:
		new ResourcePropertiesDialog(((SubscribedItem)selectedNode).getParentSet(), container);
		break;

		case ConfigNode.TYPE_APPLICATION_SET:
		new ResourcePropertiesDialog((ProgramNeighborhoodFarm)selectedNode, container);
		break;

		case ConfigNode.TYPE_CONNECTION:
		new ConnectionPropertiesDialog((CustomConnection)selectedNode, container);
		break;
		}
}

// delete the selected node...
public void deleteSelected()
{
ConfigNode selectedNode, oldNode;
PropertyNode toBeDeleted;

selectedNode = null;


// Called from dialogUpdate once the delete confirmation is accepted; with no selection it does
// nothing.
if (view.getSelectedItem() == null)
	return;

if (view.getSelectedItem() != null)
	selectedNode = view.getSelectedItem().getNode();

	if (selectedNode != null)
		{
			// Only custom ICA connections and application sets are deleted. The node is detached
			// from its parent, the view is reloaded without it, and the node's stored keys are
			// removed last.
			switch (selectedNode.getType())
				{
				case ConfigNode.TYPE_CUSTOM_ICA_CONNECTION:
				case ConfigNode.TYPE_APPLICATION_SET:
				oldNode = selectedNode.getParent();
				toBeDeleted = (PropertyNode)selectedNode;

				if (oldNode != null)
					oldNode.removeChild(toBeDeleted);

				reloadNode(currentNode());
				toBeDeleted.removeAllKeys();
				break;
				}
		}
}

//rename part -------------------------------------------------------------------------
public void onConfirm(String value, Object target)
{
	// Only results for the "RENAME" target passed by renameSelected are kept; any other target is
	// ignored.
	if (target instanceof String)
		if (((String) target).equals("RENAME"))
			newName = value;
}

/**
 * Works only on a selected custom ICA connection or application set. It shows an input dialog
 * prefilled with the current name and reads newName as soon as setVisible returns, so onConfirm
 * must have delivered the result by then.
 */
public void renameSelected()
{
	String oldName;

	if (view.getSelectedItem() == null)
			return;

	ConfigNode selectedNode = view.getSelectedItem().getNode();
	oldName = selectedNode.getName();

	// If the dialog never confirms, newName still equals the old name, and a connection is then
	// left untouched by the case-insensitive comparison below.
	newName = oldName;

	if ((selectedNode.getType() == ConfigNode.TYPE_CUSTOM_ICA_CONNECTION) || (selectedNode.getType() == ConfigNode.TYPE_APPLICATION_SET))
		{
			CustomIcaConnection oldNode;
				Object replacements[] = {selectedNode.getName()};
				// Both strings get the current name as {0}.
				String title = MessageFormat.format(LocaleManager.pnStrings.getString("RENAME_TITLE"), replacements);
				String command = MessageFormat.format(LocaleManager.pnStrings.getString("RENAME_COMMAND"), replacements);
				new InputDialog(container, title, command, oldName, this, "RENAME").setVisible(true);

				// Application sets are renamed through the farm manager by old and new name;
				// neither manager is used for other containers.
				if (selectedNode.getType() == ConfigNode.TYPE_APPLICATION_SET)
					{
					if (isApplet)
						{
						((pn) container).getFarmManager().renameConnection(oldName, newName);
						} else if(isStandalone)
						{
						((ProgramNeighborhoodFrame) container).getView().getManager().renameConnection(oldName, newName);
					}
				
				} else
					{
					oldNode = (CustomIcaConnection) selectedNode;
					if (!(oldNode.getName()).equalsIgnoreCase(newName))
						{
						// A connection is changed only when the new name differs ignoring case.
						// removeAllKeys runs while it still has the old name, followed by setName
						// and save.
						oldNode.removeAllKeys();
						oldNode.setName(newName);
						oldNode.save();
					}
					}

			reloadNode(currentNode());
	}
}

/**
 * Opens at most one confirmation at a time and only with a selection. The message depends on the
 * node's numeric type and stays empty for other types; the answer arrives in dialogUpdate.
 */
private final void confirmDelete()
{
	if (confirmDialog == null && view.getSelectedItem() != null)
		{
		NeighborhoodView appContext = this;
		String title = resources.getString("PN_PROGRAM_NEIGHBORHOOD");
		String message = "";

		int type = view.getSelectedItem().getNode().getType();
		if (type == 32)
			{
			message = resources.getString("PN_DELETE_APPSET_CONFIRM");
			} else if (type == 1)
			{
			message = resources.getString("PN_DELETE_ICACONN_CONFIRM");
			}

		confirmDialog = new ApplicationDialog(appContext, StringUtils.getParentFrame(container), true, title, message,
				1, 6, 4);

		confirmDialog.setVisible(true);
		}
}

/*
Duplicates the selected custom ICA connection or application set.  A copied
connection gets the COPY_OF prefix, repeated until no child of the application
set has the same name.
*/

void duplicateSelected()
{
	// Any throwable raised during the copy is rethrown unchanged at the end by rethrowUnchecked.
	String password, newName;
	String copy;
	
try
{
	NeighborhoodNodeHandler selected = view.getSelectedItem();
	if (selected == null)
	{
		return;
	}

	ConfigNode node = selected.getNode();

	if ((node != null) && (node.getType() == ConfigNode.TYPE_CUSTOM_ICA_CONNECTION))
	{
		// found a custom ICA connection, duplicate it...
		CustomIcaConnection original = (CustomIcaConnection) node;
		// The copy starts under a temporary name with the original's profile; its real name is set
		// once all fields have been copied.
		CustomIcaConnection copyNode = new CustomIcaConnection("newNode", original.getProfile());

		// Climbs to the root so that the name check below looks at the first CustomConnection
		// found anywhere in the tree.
		ConfigNode tempOriginal = original;
		ConfigNode scanner = tempOriginal;
		while (scanner.getParent() != null)
		{
			scanner = scanner.getParent();
			tempOriginal = scanner;
		}
		// With no such set found, nothing is copied, attached or saved, but the original's parent
		// is still reloaded.
		CustomConnection appset = findFirstAppSet(tempOriginal);

		if (appset != null)
		{
			copy = resources.getString("COPY_OF");
			newName = copy + ' ' + original.getName();

			boolean duplicate = true;

			// Each clash adds one more prefix and the scan restarts from the first child. With
			// prefix P, if "P X" and "P P X" both exist, the loop ends with "P P P X".
			do
			{
				duplicate = true;

				// children of the application set
				Enumeration enumer = appset.getChildren();
				while ((enumer != null) && (enumer.hasMoreElements()))
				{
					ConfigNode currentNode = (ConfigNode) enumer.nextElement();
					if (currentNode.getName().equalsIgnoreCase(newName))
					{
						newName = copy + ' ' + newName;
						duplicate = false;
						break;
					}
				}
			}
			while (duplicate == false);

				// Fields are copied one by one; strings are wrapped in new String and the browser
				// address array is cloned, so the copy holds its own array.
				copyNode.setAddress(new String(original.getAddress()));
				copyNode.setSocksSettings(original.getSocksSettingsFromProperties());
				copyNode.setAudioBandWidthLimit(original.getAudioBandWidthLimit());

				String[] serverlist = original.getTcpBrowserAddresses();
					if (serverlist != null)
						serverlist = serverlist.clone();
				copyNode.setTcpBrowserAddresses(serverlist);

				copyNode.setClientAudio(original.isClientAudio());
				copyNode.setCompress(original.isCompress());
				copyNode.setConnectType(original.getConnectType());
				copyNode.setDefaultSoundType(original.getDefaultSoundType());
				copyNode.setDescription(new String(original.getDescription()));
				copyNode.setDesiredColor(original.getDesiredColor());
				copyNode.setDesiredHRes(original.getDesiredHRes());
				copyNode.setDesiredVRes(original.getDesiredVRes());
				copyNode.setDesiredWinType(original.getDesiredWinType());
				copyNode.setDialUpNetworkName(new String(original.getDialUpNetworkName()));
				copyNode.setDomain(new String(original.getDomain()));
				copyNode.setEncryptLevel(original.getEncryptLevel());
				copyNode.setImage(original.getImage());
				copyNode.setInitialProgram(new String(original.getInitialProgram()));
				copyNode.setKeyboardTimer(original.getKeyboardTimer());
				copyNode.setMaximumCompression(original.isMaximumCompression());
				copyNode.setMouseTimer(original.getMouseTimer());
				copyNode.setType(ConfigNode.TYPE_CUSTOM_ICA_CONNECTION);
				copyNode.setParent(original.getParent());
				// The password is the only string field copied only when it is non-null.
				password = original.getPassword();
				if (password != null)
					copyNode.setPassword(new String(password));
				copyNode.setPersistentCacheEnabled(original.isPersistentCacheEnabled());
				copyNode.setSavePassword(original.isSavePassword());
				copyNode.setScreenPercent(original.getScreenPercent());
				copyNode.setUnusedOption(original.getTransportDriver());
				copyNode.setTWIMode(original.isTWIMode());
				copyNode.setUsedefaultEncryption(original.isUsedefaultEncryption());
				copyNode.setUseDefaultSound(original.isUseDefaultSound());
				copyNode.setUseDefaultWinColor(original.isUseDefaultWinColor());
				copyNode.setUseDefaultWinSize(original.isUseDefaultWinSize());
				copyNode.setUsername(new String(original.getUsername()));
				copyNode.setWorkDirectory(new String(original.getWorkDirectory()));

				copyNode.setName(newName);

				// The copy joins the original's own parent, not the set used for the name check,
				// then is saved and given the connection icon.
				ConfigNode parent = original.getParent();
				parent.attachChild(copyNode);
				copyNode.save();

				copyNode.setImage(StringUtils.getConnectionIcon(getStatusBar()));
			}
			reloadNode(original.getParent());
			
		}
		else if (node.getType() == ConfigNode.TYPE_APPLICATION_SET)
		{
			// A copied application set gets a single prefix, with no check for names already in
			// use.
			ProgramNeighborhoodFarm originalFarm = (ProgramNeighborhoodFarm) node;
			ProgramNeighborhoodFarm copyNode;

			String newFarmName = resources.getString("COPY_OF") + ' ' + new String(originalFarm.getName());
			copyNode = new ProgramNeighborhoodFarm(newFarmName, originalFarm.getProfile(), originalFarm.getCallback());

			// The farm manager comes from the applet or from the frame's view. When neither
			// applies, the copy is neither registered nor attached, though it is still configured
			// and saved.
			FarmListener listener = null;
			if (container instanceof Applet)
			{
				listener = ((pn) container).getFarmManager();

			}
			else if (container instanceof ProgramNeighborhoodFrame)
			{
				listener = ((ProgramNeighborhoodFrame) container).getView().getManager();
			}

			if (listener != null)
			{
				listener.addConnection(copyNode);
				copyNode.setListener(listener);
				ConfigNode parent = originalFarm.getParent();
				parent.attachChild(copyNode);
			}
		copyNode.setType(ConfigNode.TYPE_APPLICATION_SET);

		copyNode.setAudioBandWidthLimit(originalFarm.getAudioBandWidthLimit());

		String[] addrlist = originalFarm.getTcpBrowserAddresses();
		String[] servergrouplist = originalFarm.getServerGroupNames();

			// Address and server group arrays are cloned when present, so the copy does not share
			// them with the original.
			String[] ab = (addrlist == null) ? null : addrlist.clone();
			String[] gt = (servergrouplist == null) ? null : servergrouplist.clone();

			copyNode.setTcpBrowserAddresses(ab);
			copyNode.setServerGroupNames(gt);
		copyNode.setSocksSettings(originalFarm.getSocksSettingsFromProperties());
		copyNode.setClientAudio(originalFarm.isClientAudio());
		copyNode.setCompress(originalFarm.isCompress());
		copyNode.setConnectType(originalFarm.getConnectType());
		copyNode.setDefaultSoundType(originalFarm.getDefaultSoundType());
		copyNode.setDefaultVideoType(originalFarm.getDefaultVideoType());
		copyNode.setDescription(new String(originalFarm.getDescription()));
		copyNode.setDesiredColor(originalFarm.getDesiredColor());
		copyNode.setDesiredHRes(originalFarm.getDesiredHRes());
		copyNode.setDesiredVRes(originalFarm.getDesiredVRes());
		copyNode.setDesiredWinType(originalFarm.getDesiredWinType());
		copyNode.setDomain(new String(originalFarm.getDomain()));
		copyNode.setEncryptionLevelSession(originalFarm.getEncryptionLevelSession());
		// The image is set to the generic farm icon rather than copied from the original.
		copyNode.setImage(StringUtils.getFarmIcon(null));
		copyNode.setKeyboardTimer(originalFarm.getKeyboardTimer());
		copyNode.setMaximumCompression(originalFarm.isMaximumCompression());
		copyNode.setMouseTimer(originalFarm.getMouseTimer());
		copyNode.setNoDesktopInt(originalFarm.isNoDesktopInt());
		copyNode.setPersistentCacheEnabled(originalFarm.isPersistentCacheEnabled());
		copyNode.setPNCacheRefresh(originalFarm.isPNCacheRefresh());
		copyNode.setPNName(new String(originalFarm.getPNName()));
		
		copyNode.setSavePassword(originalFarm.isSavePassword());
		copyNode.setScreenPercent(originalFarm.getScreenPercent());
		copyNode.setTWIMode(originalFarm.isTWIMode());
		copyNode.setUseAlternateAddress(originalFarm.isUseAlternateAddress());
		copyNode.setUsedefaultEncryption(originalFarm.isUsedefaultEncryption());
		copyNode.setUseDefaultSound(originalFarm.isUseDefaultSound());
		copyNode.setUseDefaultWinColor(originalFarm.isUseDefaultWinColor());
		copyNode.setUseDefaultWinSize(originalFarm.isUseDefaultWinSize());
		copyNode.setUsername(new String(originalFarm.getUsername()));

			 copyNode.save();
			 reloadNode(originalFarm.getParent());
	
		}
	} catch (Throwable t) {
		throw rethrowUnchecked(t);
	}
}

/**
 * Asks the farm manager to select the chosen node and changes icons, mirror and title only if
 * select returns true.
 */
private void setSelectedAsDefault()
{
if (view.getSelectedItem() == null)
	return;

ConfigNode preExisting, newDefault;
ConnectionOptions mirror;
FarmListener parent = null;

if (isApplet) {
	parent = ((pn) container).getFarmManager();
	} else 
if (isStandalone) {
	parent = ((ProgramNeighborhoodFrame) container).getView().getManager();
}

// failed to get FM/parent instance, return without setting...
if (parent == null) {
	return;
}

newDefault = view.getSelectedItem().getNode();
preExisting = parent.getSelectedNode();
mirror = null;

	// The previous default gets its normal folder or farm icon back, and a previous farm is also
	// reset. The mirror ConnectionOptions comes from the previous default, or from the new node
	// when there was none, and is told about the new selection.
	if(parent.select(newDefault))
		{
		if (preExisting != null)
			{
			if (preExisting instanceof CustomConnection)
				{
				mirror = ((CustomConnection)preExisting).getConnectionOptions();
				preExisting.setImage(StringUtils.getCustomFolderIcon(null));
				} else
				{
				mirror = ((ProgramNeighborhoodFarm)preExisting).getMirror();
				preExisting.setImage(StringUtils.getFarmIcon(null));
				((ProgramNeighborhoodFarm)preExisting).onReset();
				}
			} else
				{
				// With no previous default, the new node is cast to ProgramNeighborhoodFarm, so in
				// that case it must be a farm.
				mirror = ((ProgramNeighborhoodFarm)newDefault).getMirror();
				}

		if (newDefault instanceof CustomConnection)
			{
			newDefault.setImage(StringUtils.getDefaultIcon());
			if(mirror != null) mirror.select(newDefault, container);
			} else
			{
			newDefault.setImage(StringUtils.getDefaultFarmIcon(null));
			if(mirror != null) mirror.select(newDefault, container);
			}

	// The applet branch uses neighborhoodPanel, which the constructor creates only for applets.
	if(isApplet) {
		neighborhoodPanel.setNeighborhoodName(newDefault.getName());
		} else {
		((ProgramNeighborhoodFrame)container).setTitleSuffix(newDefault.getName());
	}
	reloadNode(currentNode());
	}

}

/**
 * Depth-first in child enumeration order. It returns the first CustomConnection found, descending
 * into a non-matching child before moving on to its next sibling. The parent itself is never
 * tested, and the result is null for a null parent or when none exists.
 */
private CustomConnection findFirstAppSet(ConfigNode parent)
{
ConfigNode node = null;
Enumeration children;
CustomConnection appSet = null;

if (parent != null)
	{
	for (children = parent.getChildren(); (children != null) && (children.hasMoreElements());)
		{
		node = (ConfigNode)children.nextElement();
		if (node != null)
			{
			if (node instanceof CustomConnection)
				appSet = (CustomConnection)node;
			else
				appSet = findFirstAppSet(node);

			if (appSet != null)
				return appSet;
			}
		}
	}
return appSet;
}

/**
 * Acts only on a selected ServerEntry. It adds a custom ICA connection for the entry to the first
 * application set found from the root; when there is no such set, nothing happens.
 */
void copyToCustom()
{
NeighborhoodNodeHandler selectedItem = view.getSelectedItem();

if (selectedItem == null)
	return;

ConfigNode selectedNode = selectedItem.getNode();

if ((selectedNode == null) || (selectedNode.getType() != ConfigNode.TYPE_SERVER_ENTRY))
	return;

ServerEntry sourceNode = (ServerEntry)selectedNode;
CustomIcaConnection icaNode;
CustomConnection appSet;
ConfigNode parent = selectedNode;

// find root PNode
while (parent.getParent() != null)
	parent = parent.getParent();

// find top-level AppSet node in custom Ica nodes
appSet = findFirstAppSet(parent);
if (appSet != null)
	{
// we've got it, stuff the new node in there to copy...
	String tempName;
	boolean duplicates;

		// Starts from the entry's own name and adds the COPY_OF prefix on each case-insensitive
		// clash with a child of the set, rescanning each time.
		tempName = new String(sourceNode.getName());
		do
		{
		duplicates = false;
		for (Enumeration kids = appSet.getChildren(); (kids != null) && (kids.hasMoreElements());)
			{
			ConfigNode kid = (ConfigNode)kids.nextElement();
			if (kid.getName().equalsIgnoreCase(tempName))
				{
				// found duplicates, even if it's renamed, we want to check again
				tempName = resources.getString("COPY_OF") + ' ' + tempName;
				duplicates = true;
				break;
				}
			}
		} while(duplicates == true);

		// now, copy the node in...
	icaNode = new CustomIcaConnection(tempName, currentProfile);

	// The connection's address is the entry name, and its initial program is the name after '#',
	// so an entry named Payroll gets "#Payroll".
	icaNode.setAddress(new String(sourceNode.getName()));
	icaNode.setInitialProgram(new StringBuffer("#").append(sourceNode.getName()).toString());
	icaNode.setTcpBrowserAddresses(sourceNode.getTcpBrowserAddresses());

	icaNode.setSocksSettings(sourceNode.getSocksConfig());

	// The icon is set only when getConnectionIcon(null) returns one; it is then fetched again with
	// the status bar as argument.
	if (StringUtils.getConnectionIcon(null) != null)
		{
		icaNode.setImage(StringUtils.getConnectionIcon(getStatusBar()));
		}

  	appSet.attachChild(icaNode);
	
	String title = resources.getString("PN_PROGRAM_NEIGHBORHOOD");
	String message = resources.getString("PN_COPY_TO_CUSTOM_SUCCESS");
	// The success dialog's result only disposes it in dialogUpdate; the node is saved after
	// setVisible returns.
	copyDialog = new ApplicationDialog(this, StringUtils.getParentFrame(container), true, title, message, 0,
	1, 1);
	copyDialog.setVisible(true);
	icaNode.save();

	}
}

private AddIcaConnectionNode findMatchingNode(ConfigNode parent, int id)
{
ConfigNode children[];
AddIcaConnectionNode childMatch;
AddIcaConnectionNode match = null;

children = parent.getSortedChildren();
if (children != null && children.length != 0)
	{
	for (int i = 0; i < children.length; i++)
		{
		childMatch = findMatchingNode(children[i], id);
		if (childMatch != null)
			{
			match = childMatch;
			break;
			}
		}
	}

return match;
}

/**
 * Replaces any earlier extra header component, and null simply removes it. Both the header and the
 * container are revalidated so the layout changes at once.
 */
public void setHeaderComponent(Component c)
{
if (extraComponent != null)
	headerPanel.remove(extraComponent);
if (c == null)
	extraComponent = null;
else
	{
	extraComponent = c;
	headerPanel.add(c);
	}
headerPanel.validate();
container.validate();
}

/**
 * Routes results by dialog identity. The confirmation dialog is disposed and cleared before acting
 * so that confirmDelete can open a new one; a result with bit value 2 set triggers deleteSelected.
 */
public void dialogUpdate(Object source, int result)
{
if (source == confirmDialog)
	{
	confirmDialog.dispose();
		confirmDialog = null;

	if((result & 2) != 0)
		deleteSelected();
	} else

	if(source == copyDialog) {
		copyDialog.dispose();
		copyDialog = null;
	}

}

/**
 * The flag is tested and set under the instance lock, so two quick calls start only one thread;
 * run() clears the flag when it finishes.
 */
public void refresh()
{
synchronized (this)
	{
	if (refreshing)
		return;
	refreshing = true;
	}
	new Thread(this).start();
}

/**
 * Refreshes the selected node, or the current node when nothing is selected, then reloads the
 * view. The refreshing flag is cleared in finally, so a failed refresh does not block later ones.
 */
public void run()
{
try
{
try
	{
	ConfigNode node;

	node = null;

	if (view.getSelectedItem() == null)
		{
		node = currentNode();
		// By localized name: the application set manager node moves to its
		// PN_ADD_NEW_APPLICATIONSET child, and a ConnectionOptions node moves to its
		// PN_APP_SET_MGR child when it has one.
		if (node.getName().equals(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")))
			node = node.getChild(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET"));
		if (node instanceof ConnectionOptions)
			node = node.getChild(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")) != null ? node.getChild(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")) : node;
		} else
		node = view.getSelectedItem().getNode();

	if (node == null)
		{
		return;
		}

	node.getParent();

	// On the manager node, only the manager's selected farm is refreshed, and only when the
	// manager is connected and not in custom ICA mode.
	if (node.getName().equals(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")))
		{
		AddApplicationSetNode apsn = (AddApplicationSetNode)node.getChild(LocaleManager.pnStrings.getString("PN_ADD_NEW_APPLICATIONSET"));
		FarmListener listener = apsn != null ? apsn.getManager() : null;
		if (listener != null && listener.isConnected() && !listener.isCustomIca())
			node = listener.getSelectedNode();
		else
			node = null;

		if (node != null)
			((ProgramNeighborhoodFarm)node).refreshApplications();
		} else
		{
		if (node instanceof ProgramNeighborhoodFarm)
			((ProgramNeighborhoodFarm)node).refreshApplications();
		else
			if (node instanceof SubscribedItem)
				((SubscribedItem)node).loadProgramEntry();
			else
				if (node instanceof ServerEntry)
					((ServerEntry)node).refreshFarm();
		}

	// Runs on the refresh thread, not the thread that called refresh.
	reloadNode(currentNode());
	} finally
	{
	synchronized (this)
		{
		refreshing = false;
		}
	}
} catch (Throwable t)
{
throw rethrowUnchecked(t);
}
}

/**
 * The command text is the item's label, so dispatch happens by label in showMessage.
 */
public void actionPerformed(ActionEvent e)
{
showMessage(e.getActionCommand());
}

/**
 * A check item cannot be turned off by clicking it again: a deselect event re-checks it and
 * returns. A select event runs the matching view command, then resyncs all eight items to
 * viewMode.
 */
public void itemStateChanged(ItemEvent ie)
{
CheckboxMenuItem cmi = (CheckboxMenuItem)(ie.getSource());
if (ie.getStateChange() == ItemEvent.DESELECTED)
	{
	cmi.setState(true); 
	return;
	}
showMessage(cmi.getLabel());
updateViewMenuState();
}

/**
 * Clears all eight check items and then checks the pair for viewMode, so both View submenus agree;
 * the frame's menu bar is told the mode too. A mode outside the four cases leaves every item
 * unchecked.
 */
private void updateViewMenuState()
{
largeIconsItem.setState(false);
smallIconsItem.setState(false);
listItem.setState(false);
detailsItem.setState(false);
containerLargeIconsItem.setState(false);
containerSmallIconsItem.setState(false);
containerListItem.setState(false);
containerDetailsItem.setState(false);

switch(viewMode)
	{
	case NodeController.VIEW_LARGE_ICONS:
	largeIconsItem.setState(true);
	containerLargeIconsItem.setState(true);
	break;
	case NodeController.VIEW_SMALL_ICONS:
	smallIconsItem.setState(true);
	containerSmallIconsItem.setState(true);
	break;
	case NodeController.VIEW_LIST:
	listItem.setState(true);
	containerListItem.setState(true);
	break;
	case NodeController.VIEW_DETAILS:
	detailsItem.setState(true);
	containerDetailsItem.setState(true);
	break;
	default:
		//should never get here
	}

if(isStandalone) {
		((ProgramNeighborhoodFrame)container).getMainMenuBar().setViewMode(viewMode);
}

}

public void showMessage(String command)
{
	showMessage(command, false);
}

/**
 * Compares the command with localized labels in order and runs the first match only. The selected
 * flag matters only for the three toggles at the end, and the one-argument form passes false.
 */
public void showMessage(String command, boolean selected)
{
	if(command.equals(resources.getString("OPEN"))) 
	{
		openSelected();
	} else
	if(command.equals(resources.getString("COPY_TO_CUSTOM"))) 
	{
		copyToCustom();
	} else
    if (command.equals(resources.getString("SET_AS_DEFAULT"))) 
	{
        setSelectedAsDefault();
	} else
	if(command.equals(resources.getString("DUPLICATE"))) 
	{
		duplicateSelected();
	} else
	if(command.equals(resources.getString("DELETE"))) 
	{
		confirmDelete();
	} else
	if(command.equals(resources.getString("RENAME"))) 
	{
		renameSelected();
	} else
	if(command.equals(resources.getString("PROPERTIES"))) 
	{
		showProperties();
	} else
	if(command.equals(resources.getString("CLOSE"))) 
	{
		closeWindow();
	} else
	if(command.equals(resources.getString("VIEWS"))) 
	{
		cycleViewMode();
	} else
	if(command.equals(resources.getString("LARGE_ICONS")))
	{
		viewMode = 4; // cycles from 4 back to 1
		cycleViewMode();
	} else
	if(command.equals(resources.getString("SMALL_ICONS")))
	{
		// Each view choice stores the mode one below the wanted one, because cycleViewMode
		// increments before rebuilding; SMALL_ICONS stores 1, which cycleViewMode turns into 2.
		viewMode = 1;
		cycleViewMode();
	} else
	if(command.equals(resources.getString("LIST")))
	{
		viewMode = 2;
		cycleViewMode();
	} else
	if(command.equals(resources.getString("DETAILS")))
	{
		viewMode = 3;
		cycleViewMode();
	} else
	if(command.equals(resources.getString("REFRESH"))) 
	{
		refresh();
	} else
	if(command.equals(resources.getString("SETTINGS"))) 
	{
		openSettings();
	} else
	if(command.equals(resources.getString("CONTENTS_AND_INDEX")))
	{
		showHelpContents();
    } else
	if(command.equals(resources.getString("ABOUT_PROGRAM_NEIGHBORHOOD")))
	{
		showAbout();
	} else
	if (command.equals(LocaleManager.pnStrings.getString("SET_AS_DEFAULT")))
	{
		// nothing to do
	} else
	if (command.equals(LocaleManager.pnStrings.getString("STATUS_BAR")))  {
		// A checked toggle shows the status bar; an unchecked one, including any call through the
		// one-argument form, hides it.
		if(selected) {
			showStatusBar();
		} else {
			hideStatusBar();
		}
	} else 
	if (command.equals(LocaleManager.pnStrings.getString("STANDARD_BUTTONS"))) {
		if(selected) {
			showToolBar();
		} else {
			hideToolBar();
		}
	} else 
	if (command.equals(LocaleManager.pnStrings.getString("TEXT_LABELS"))) {
		// The toolbar switches its text labels, and the container is revalidated so the header
		// height can change.
		toolBar.setShowText(selected);
		container.validate();
	}
}

/**
 * Removing the toolbar and revalidating lets the header shrink at once.
 */
public void hideToolBar() {
	headerPanel.remove(toolBar);
	container.validate();
}

/**
 * Re-adding appends the toolbar to the end of the header panel, after any extra header component.
 */
public void showToolBar() {
	headerPanel.add("South", toolBar);
	container.validate();
}

public void hideStatusBar() {
	container.remove(statusBar);
	container.validate();
}

/**
 * Re-adding at South of the container's BorderLayout puts the bar back in its original place.
 */
public void showStatusBar() {
	container.add("South", statusBar);
	container.validate();
}

/**
 * Returns the shared menus built in the constructor, not new ones: containerPopup for a container
 * click, itemPopup otherwise.
 */
public PopupMenu buildPopupMenu(boolean isContainer)
{

if (isContainer)
	{
	return containerPopup;
	}

return itemPopup;
}

/**
 * Accessor and field names differ; each accessor returns one fixed popup built in the constructor.
 */
public PopupMenu getNodeMenu()
{
return shortcutPopup;
}

public PopupMenu getFolderMenu()
{
return connectionPopup;
}

public PopupMenu getDefaultMenu()
{
return resourcePopup;
}

public PopupMenu getEmptyMenu()
{
return nodePopup;
}

public PopupMenu getSelectionMenu()
{
return defaultPopup;
}

/**
 * Only when the file separator is a backslash does a resize reload the current node, which also
 * clears the selection.
 */
public void componentResized(ComponentEvent ce) {
	if(isWindows) {
		reloadNode(currentNode());
	}
}

/**
 * Hide, move and show events need no action.
 */
public void componentHidden(ComponentEvent ce) {	
}

public void componentMoved(ComponentEvent ce) {	
}

public void componentShown(ComponentEvent ce) {	
}

// rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
{
// The cast to T is unchecked and erased, so the original throwable propagates unchanged. The
// RuntimeException return type is never produced; it only lets callers write "throw
// rethrowUnchecked(t)" as a statement that ends the method.
throw (T) thrown;
}

}
