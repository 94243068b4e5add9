/*
 * Cell renderer for the connection center tree. The default renderer first sets up the text and
 * colours. The icon is then replaced by the node's own icon for a ServiceNode or SessionNode, or
 * by the fixed default icon for any other node.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer which shows the icons of service and session nodes.
 */

class SessionTreeRenderer extends DefaultTreeCellRenderer {
  private Icon defaultIcon;

  SessionTreeRenderer(final Icon defaultIcon) {
    super();
    this.defaultIcon = defaultIcon;
  }

  public Component getTreeCellRendererComponent(final JTree tree, Object node,
                                                final boolean selected,
                                                final boolean expanded,
                                                final boolean leaf,
                                                final int row,
                                                final boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf,
        row, hasFocus);

    final Icon icon;
    if (node instanceof ServiceNode) {
      icon = ((ServiceNode) node).getIcon();
    } else if (node instanceof SessionNode) {
      icon = ((SessionNode) node).getIcon();
    } else {
      icon = this.defaultIcon;
    }
    // A ServiceNode whose service has no image returns null, and in that case the icon chosen by
    // the superclass is kept.
    if (icon != null) {
      this.setIcon(icon);
    }
    node = null;

    return this;
  }
}
