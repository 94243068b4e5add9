package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SessionWindow;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class extends a node object and associates it with a service. Also
 * provides an easy way for the (rendering) code to find out which service
 * this node is for.
 */
class ServiceNode extends DefaultMutableTreeNode {
  private SessionWindow service;

  public ServiceNode(final SessionWindow service) {
    this.service = service;
  }

  /**
   * Returns null when the service has no image. Any image that is not 16x16 is scaled to 16x16, so
   * the tree rows stay even.
   */
  public ImageIcon getIcon() {
    ImageIcon icon = null;
    Image img = this.service.getIcon();
    if (img != null) {
      if (img.getWidth(null) != 16 || img.getHeight(null) != 16) {
        img = img.getScaledInstance(16, 16, java.awt.Image.SCALE_FAST);
      }
      icon = new ImageIcon(img);
    }

    return icon;
  }

  public String toString() {
    return this.service.getTitle();
  }

  /**
   * Returns the service associated with this tree node.
   * 
   * @return associated service
   */
  public SessionWindow getService() {
    return this.service;
  }
}
