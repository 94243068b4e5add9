/*
 * Builds one compact row for a ConfigNode, with its name in a LightLabel in the center and a 16 by
 * 16 icon to the west. The icon is scaled from the node's own image or, when the node has none,
 * from the view's big folder icon.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.widgets.LightLabel;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.widgets.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Image;

public class IconItemPanel extends ItemPanel 
{  
   private static final int ICON_WIDTH = 16;
   private static final int ICON_HEIGHT = 16;

   public IconItemPanel(ConfigNode node, ItemContainerPanel parent) {
      super(node, parent);
   }

   void buildUi(ConfigNode node, ItemContainerPanel parent) { 
     setLayout(new BorderLayout(5, 0));
      label = new LightLabel(node.getName(), 0);
      add(BorderLayout.CENTER, label);
      // create image, falling back to the default icon
      Image nodeIcon = node.getImage();
      if (nodeIcon == null) {
         nodeIcon = NeighborhoodView.getBigFolderIcon();
      }
      // Whichever source was chosen above is scaled to 16 by 16 with smooth scaling; if this
      // yields null, the canvas below is built straight from the folder icon with the same size.
      icon = nodeIcon.getScaledInstance(ICON_WIDTH, ICON_HEIGHT,
                                                        Image.SCALE_SMOOTH);
      if (icon == null) {
         iconWidget = new ImageCanvas(
            NeighborhoodView.getBigFolderIcon(), ICON_WIDTH, ICON_HEIGHT,
            0, true);
      } else {
         iconWidget = new ImageCanvas(
            icon, ICON_WIDTH, ICON_HEIGHT, 0, true);
      }
      add(BorderLayout.WEST, iconWidget);
   }
}
