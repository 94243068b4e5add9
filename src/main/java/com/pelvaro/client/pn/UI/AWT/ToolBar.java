/*
 * Provides a toolbar panel with a row of image buttons, split into groups by grips, on the left
 * and a white panel holding an icon on the right. Constructor flags can leave out the open,
 * settings and help buttons. The toolbar is the mouse listener of every button, and its handlers
 * share pressed, pressedButton and hoverButton to drive each button's look. A press and release
 * over the same button notifies each registered IndexListener with that button's command id.
 * setCommandEnabled and setShowText let the owner adjust the buttons afterwards.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ImageButton;
import com.pelvaro.client.pn.UI.AWT.customwidgets.SplitGrip;
import com.pelvaro.client.pn.UI.EventSource;
import com.pelvaro.client.pn.UI.IndexListener;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.ImageCanvas;
import com.pelvaro.client.widgets.PaddedFlowLayout;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

public class ToolBar extends Panel implements EventSource, MouseListener {

    private final static int ICON_SMALL = 0;
    private final static int ICON_LARGE = 1;

    private Vector listeners;
    private Panel buttonPanel;
    private Vector separators;
    private Panel iconPanel;
    private ImageCanvas iconLabel;
    /**
     * Set from the constructor; a set COMMAND_OPEN, COMMAND_SETTINGS or COMMAND_HELP bit leaves
     * that button out, so its field stays null.
     */
    private int flags;

    ImageButton openButton;
    ImageButton refreshButton;
    ImageButton deleteButton;
    ImageButton upButton;
    ImageButton propertiesButton;
    ImageButton viewButton;
    ImageButton helpButton;
    ImageButton settingsButton;

    /**
     * Press tracking shared by the mouse handlers. pressed and pressedButton are set on press and
     * cleared at the end of every release or click; hoverButton is the button under the pointer,
     * or null after the pointer leaves one.
     */
    private boolean pressed = false;
    private ImageButton pressedButton;
    private ImageButton hoverButton;

    public ToolBar(int flags) {
        this.flags = flags;
        buildButtons();
        listeners = new Vector();
    }

    public void setShowText(boolean on) {
        for (int i=0; i< buttonPanel.getComponentCount(); i++){
            if (buttonPanel.getComponent(i) instanceof ImageButton){
                ((ImageButton)buttonPanel.getComponent(i)).setShowText(on);
            }
        }
        // Each grip takes the up button's current minimum height, so the grips follow the buttons
        // after their text setting changes.
        for (Enumeration e=separators.elements(); e.hasMoreElements();){
            SplitGrip grip = (SplitGrip)e.nextElement();
            grip.setHeight(upButton.getMinimumSize().height);
        }
        // Text off selects ICON_LARGE and text on selects ICON_SMALL for the right-hand icon.
        if (!on) {
            setIconSize(ICON_LARGE);
        } else {
            setIconSize(ICON_SMALL);
        }
        
    }

    public void addListener(IndexListener listener){
        listeners.addElement(listener);
    }

    public void removeListener(IndexListener listener){
        listeners.removeElement(listener);
    }

    public void setIconSize(int bigIcons) {
        // The old icon is removed first, so repeated calls leave only one icon in the panel.
        if (iconLabel != null) {
            iconPanel.remove(iconLabel);
        }
        // ICON_SMALL uses StringUtils.getBigIcon(); any other value loads smallica.gif instead.
        if (bigIcons == ICON_SMALL){
            iconLabel = new ImageCanvas(StringUtils.getBigIcon(),32,32,10,false);            
        } else {
            iconLabel = new ImageCanvas(
                    StringUtils.loadImage(this, "com/pelvaro/client/smallica.gif",635),
                    28, 29, 0, false);
        }
        iconPanel.add(iconLabel);
        // Invalidating marks the new icon for layout the next time the container is validated.
        iconLabel.invalidate();
    }

    public void buildButtons() {
        setBackground(SystemColor.control);
        setLayout(new BorderLayout());
        buttonPanel = new Panel();
        PaddedFlowLayout flowLayout = new PaddedFlowLayout();
        buttonPanel.setLayout(flowLayout);
        add(BorderLayout.WEST,buttonPanel);

        iconPanel = new Panel();
        add(BorderLayout.EAST,iconPanel);
        iconPanel.setLayout(new StackLayout(Anchor.LEFT,Anchor.CENTER,10));
        iconPanel.setBackground(Color.white);
        // setIconSize needs iconPanel, so the panel is created before the first icon is set.
        setIconSize(ICON_SMALL);
        ResourceBundle resources = LocaleManager.pnStrings;

        // upButton is always created, and before any separator, because addSeparator sizes each
        // grip from its minimum height.
        upButton = new ImageButton(StringUtils.loadImage(this, "com/pelvaro/client/up.gif",159),
                resources.getString("UP"));

        refreshButton = new ImageButton(
                StringUtils.loadImage(this, "com/pelvaro/client/refresh.gif",201),
                resources.getString("REFRESH"));

        if ((flags & COMMAND_OPEN)==0){
            openButton = new ImageButton(
                    StringUtils.loadImage(this, "com/pelvaro/client/open.gif",159),
                    resources.getString("OPEN"));
        }
        
        deleteButton = new ImageButton(
                StringUtils.loadImage(this, "com/pelvaro/client/delete.gif",157),
                resources.getString("DELETE"));

        propertiesButton = new ImageButton(
                StringUtils.loadImage(this, "com/pelvaro/client/properties.gif",222),
                resources.getString("PROPERTIES"));
        
        viewButton = new ImageButton(
                StringUtils.loadImage(this, "com/pelvaro/client/view.gif",193),
                resources.getString("VIEWS"));
        
        if ((flags & COMMAND_SETTINGS) ==0){
            settingsButton = new ImageButton(
                    StringUtils.loadImage(this, "com/pelvaro/client/settings.gif",155),
                    resources.getString("SP_SETTINGS"));
        }
        
        if ((flags & COMMAND_HELP) == 0){
            helpButton = new ImageButton(
                    StringUtils.loadImage(this, "com/pelvaro/client/help.gif",182),
                    resources.getString("HELP"));
        }
        
        // Layout order is up, separator, open and refresh, separator, delete and properties,
        // separator, view and settings, then a separator and help only when the help button
        // exists. addButton skips null buttons, so a left-out open or settings button just
        // shortens its group.
        separators = new Vector();
        addButton(upButton,flowLayout);
        addSeparator();
        addButton(openButton,flowLayout);
        addButton(refreshButton,flowLayout);
        addSeparator();
        addButton(deleteButton,flowLayout);
        addButton(propertiesButton,flowLayout);
        addSeparator();
        addButton(viewButton,flowLayout);
        addButton(settingsButton,flowLayout);
        if (helpButton!=null){
            addSeparator();
            addButton(helpButton,flowLayout);
        }
    }

    private void addButton(ImageButton button, PaddedFlowLayout flowLayout) {
        // Null buttons are ignored; each added button joins the layout's uniform group and reports
        // its mouse events to this toolbar.
        if (button != null) {
            buttonPanel.add(button);
            flowLayout.addUniformComponent(button);
            button.addMouseListener(this);
        }
    }

    private void addSeparator() {
        SplitGrip sep = new SplitGrip(this,upButton.getMinimumSize().height);
        separators.addElement(sep);
        buttonPanel.add(sep);
    }

    private int getCommandId(ImageButton button) {
        // Buttons not matched below get id 1.
        int commandId = 1;
        if (button == openButton) {
            commandId = COMMAND_OPEN;
        } else if (button == upButton) {
            commandId = COMMAND_UP;
        } else if (button == refreshButton) {
            commandId = COMMAND_REFRESH;
        } else if (button == deleteButton) {
            commandId = COMMAND_DELETE;
        } else if (button == propertiesButton) {
            commandId = COMMAND_PROPERTIES;
        } else if (button == viewButton) {
            commandId = COMMAND_VIEW;
        }  else if (button == settingsButton) {
            commandId = COMMAND_SETTINGS;
        }  else if (button == helpButton){
            commandId = COMMAND_HELP;
        }
        return commandId;
    }

    public void mouseClicked(MouseEvent event) {
        if (event.getSource() instanceof ImageButton) {
            ImageButton button = (ImageButton) event.getSource();
            // Fires only when the same button was pressed, is still under the pointer and is not
            // disabled. Because mouseReleased always clears pressed, in the usual pressed,
            // released, clicked order this handler finds pressed false and only resets the state.
            if (pressed && pressedButton == hoverButton && button.getState() != ImageButton.STATE_DISABLED) {
                pressed = false;
                pressedButton = null;
                for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                    ((IndexListener) e.nextElement()).onIndexChanged(getCommandId(button));
                }
            }
        }
        pressed = false;
        pressedButton = null;
    }

    public void mousePressed(MouseEvent event) {
        if (event.getSource() instanceof ImageButton){
            ImageButton button = (ImageButton) event.getSource();
            // Pressing shows the pressed look and remembers the button, so release and re-entry
            // can be matched against it.
            button.setState(ImageButton.STATE_PRESSED);
            button.repaint();
            pressed = true;
            pressedButton = button;
        }
    }

    public void mouseReleased(MouseEvent event) {
        if (event.getSource() instanceof ImageButton){
            ImageButton button = (ImageButton) event.getSource();
            // On release the button looks focused if the pointer is still over it and normal
            // otherwise.
            if (hoverButton == button){
                button.setState(ImageButton.STATE_FOCUSED);
            } else {
                button.setState(ImageButton.STATE_NORMAL);
            }
            button.repaint();
            // Notification needs pressedButton == hoverButton. Pressing a button, dragging off it
            // and releasing elsewhere leaves hoverButton null, so nothing fires.
            if (pressed && pressedButton == hoverButton && button.getState() != ImageButton.STATE_DISABLED) {
                pressed = false;
                pressedButton = null;
                for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                    ((IndexListener) e.nextElement()).onIndexChanged(getCommandId(button));
                }
            }
        }
        pressed = false;
        pressedButton = null;
    }

    public void mouseEntered(MouseEvent event) {
        if (event.getSource() instanceof ImageButton){
            ImageButton button = (ImageButton) event.getSource();
            // Entering with no press shows the focused look, and re-entering the pressed button
            // during a drag restores the pressed look. Any other button entered during a drag
            // keeps its look.
            if (!pressed){
                button.setState(ImageButton.STATE_FOCUSED);
                button.repaint();
            }  else if (pressed && button == pressedButton){
                button.setState(ImageButton.STATE_PRESSED);
                button.repaint();
            }
            hoverButton = button;
        }
    }

    public void mouseExited(MouseEvent event) {
        if (event.getSource() instanceof ImageButton){
            ImageButton button = (ImageButton) event.getSource();
            // Leaving any button clears hoverButton and resets its look, even mid-press, so a
            // later release sends no command.
            hoverButton = null;
            button.setState(ImageButton.STATE_NORMAL);
            button.repaint();
        }
    }

    public void setCommandEnabled(int commandId, boolean enabled) {
       ImageButton button = null;
       // Only delete, open, refresh, up and properties can be toggled; any other id, or a left-out
       // open button whose field is null, changes nothing.
       switch (commandId){
           case COMMAND_DELETE:
              button = deleteButton;
              break;
           case COMMAND_OPEN:
              button = openButton;
              break;
           case COMMAND_REFRESH:
               button = refreshButton;
               break; 
           case COMMAND_UP:
               button = upButton;
               break;
           case COMMAND_PROPERTIES:
               button = propertiesButton;
               break;
           default:
           break;
       }
       if (button != null){
           button.setEnabled(enabled);
       }
    }
}
