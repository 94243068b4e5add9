/*
 * Lists connection items as rows of three components beneath a header row of three read-only text
 * fields. Each item comes from createItem(node), which wraps the node in a NameValueListPanel,
 * registers this panel and the model as its listeners, and adds the item together with its name
 * and value labels. The captions of the second and third header fields follow a mode: state and
 * description, server and protocol, or hidden. removeNode picks the mode from the removed node's
 * name, and clearSelection restores the state mode. Horizontal scroll events shift contentPanel
 * left by the scroll value.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.NeighborhoodNodeHandler;
import com.pelvaro.client.pn.UI.HeaderGridLayout;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Container;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class ConnectionDetailsPanel extends ItemContainerPanel
                                    implements AdjustmentListener
{
    private static final int MODE_STATE = 0;
    private static final int MODE_SERVER = 1;
    private static final int MODE_HIDDEN = 2;

    /**
     * Last mode set through setupFields or removeNode; setMode itself does not update this field.
     */
    private int mode = MODE_STATE;

    private Panel outerPanel;
    private Panel contentPanel = new Panel();
    private HeaderGridLayout layout;
    /**
     * Its caption is fixed at construction, because setMode changes only the state and description
     * fields.
     */
    private TextField nameField = new TextField(LocaleManager.pnStrings.getString("NAME"));
    private TextField stateField = new TextField("");
    private TextField descriptionField = new TextField("");

    ConnectionDetailsPanel(NeighborhoodView model) {
        super(model);

        layout = new HeaderGridLayout(Anchor.LEFT, Anchor.TOP, 0, 3);
        setLayout(layout);

        setupFields(this);
    }

    private void setupFields(Container panel) 
    {
        setupFields(panel, MODE_STATE);
    }

    private void setupFields(Container panel, int mode)
    {
        this.mode = mode;

        nameField.setBackground(SystemColor.control);
        stateField.setBackground(SystemColor.control);
        descriptionField.setBackground(SystemColor.control);

        nameField.setEditable(false);
        stateField.setEditable(false);
        descriptionField.setEditable(false);

    	setMode(mode);

        panel.add(nameField);
        panel.add(stateField);
        panel.add(descriptionField);
    }

    void setMode(int mode)
    {
        // A value other than the three constants matches no case and leaves both fields as they
        // were.
        switch (mode) {
        case MODE_STATE:
            // show headers
            stateField.setVisible(true);
            descriptionField.setVisible(true);

            stateField.setText(LocaleManager.pnStrings.getString("STATE"));
            descriptionField.setText(LocaleManager.pnStrings.getString("DESCRIPTION"));
            break;
        case MODE_SERVER:
            // headers "Server or Phone", "Protocol or Device"
            stateField.setVisible(true);
            descriptionField.setVisible(true);

            stateField.setText(LocaleManager.pnStrings.getString("SERVER_PHONE"));
            descriptionField.setText(LocaleManager.pnStrings.getString("PROTOCOL_DEVICE"));
            break;
        case MODE_HIDDEN:
            stateField.setVisible(false);
            descriptionField.setVisible(false);

            stateField.setText("");
            descriptionField.setText("");
            break;
        }
    }

    ItemPanel createItem(ConfigNode node, ItemContainerPanel parent) {
        return new NameValueListPanel(node, parent);
    }

    public NeighborhoodNodeHandler createItem(ConfigNode node) {
        // The cast holds only while the two-argument createItem returns a NameValueListPanel; an
        // override returning another ItemPanel would throw ClassCastException here.
        NameValueListPanel item = (NameValueListPanel) createItem(node, this);

        item.addListener(this);
        item.addMenuListener(model);

        // Each item adds three components, in the same order as the three header fields above
        // them.
        add(item);

        add(item.getNameLabel());
        add(item.getValueLabel());

        return item;
    }

    public void clearSelection() {
	super.clearSelection();
 	setupFields(this);
    }

    public void removeNode(ConfigNode node) {
        // pick the header mode from the node's name

        String name = node.getName();

        // The header mode is chosen from the node's name compared against localized strings, so it
        // depends on the bundle text matching getName().
        if (LocaleManager.pnStrings.getString("PN_APP_SET_MGR").equals(name)) {
            // no headers
            mode = MODE_HIDDEN;
        } else
        if (LocaleManager.pnStrings.getString("CUSTOM_ICA_CONNECTIONS").equals(name)) {
            // headers "Server or Phone", "Protocol or Device"
            mode = MODE_SERVER;
        } else {
            // headers "State", "Description"
            mode = MODE_STATE;
        }
        // Applies the chosen captions to the state and description fields; the name field keeps
        // its text.
        setMode(mode);

        super.removeNode(node);
    }

    /**
     * Shifts the content panel horizontally to follow the scroll value.
     */

    public void adjustmentValueChanged(AdjustmentEvent ev)
    {
        // Example: a scroll value of 40 moves the panel to x = -40 and keeps its current y.
        contentPanel.setLocation(-ev.getValue(), contentPanel.getLocation().y);
    }
}
