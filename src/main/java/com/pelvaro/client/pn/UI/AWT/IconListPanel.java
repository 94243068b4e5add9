/*
 * Shows a configuration node as an icon above its name label. While the container is updating, it
 * overlays a full-length, highlighted copy of the name when the item is selected and removes it
 * again when the item is deselected.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.pn.UI.AWT.customwidgets.MultiLineLabel;
import com.pelvaro.client.widgets.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.SystemColor;

public class IconListPanel extends ItemPanel {
    private static final int ICON_WIDTH = 32;
    private static final int ICON_HEIGHT = 32;
    private MultiLineLabel dropList;
    
    public IconListPanel(ConfigNode n, ItemContainerPanel container) {
        super(n,container);
    }
    
    void buildUi(ConfigNode n, ItemContainerPanel container) {

        setLayout(new BorderLayout());
        label = new MultiLineLabel(n.getName(), 80, 2, 1);
        // full-length copy of the label, shown on top of the others while selected
        dropList = new MultiLineLabel(n.getName(), 80, Integer.MAX_VALUE, 1);
        dropList.addMouseListener(this);
        add(BorderLayout.CENTER,label);
        icon = n.getImage();
        // Nodes without their own image get the large folder icon.
        if (icon == null){
            iconWidget = new ImageCanvas(NeighborhoodView.getBigFolderIcon(),ICON_WIDTH,ICON_HEIGHT,0,true);
        } else {
            iconWidget = new ImageCanvas(icon,ICON_WIDTH,ICON_HEIGHT,0,true);
        }
        add(BorderLayout.NORTH,iconWidget);
    }
    
    public void onSelected() {
        if (container.isUpdating()){
            container.onComponentAdded(dropList);
            dropList.setBackground(SystemColor.textHighlight);
            dropList.setForeground(SystemColor.textHighlightText);
            // Index 0 puts the copy at the front of the container's z-order, so it paints over
            // neighbouring items. It is placed at this panel's x and at the label's y within the
            // panel, so it lies exactly over the label.
            container.add(dropList,0);
            Dimension size = dropList.getPreferredSize();
            Point loc = getLocation();
            int labelX = loc.x;
            int labelY = loc.y + label.getLocation().y;
            dropList.setBounds(labelX,labelY,size.width,size.height);
            dropList.repaint();
        }
    }

    public void onDeselected(){
        if (container.isUpdating()){
            // Removes the overlay and reports null to the container, undoing the onComponentAdded
            // call made on selection.
            container.remove(dropList);
            container.onComponentAdded(null);
        }
    }
}
