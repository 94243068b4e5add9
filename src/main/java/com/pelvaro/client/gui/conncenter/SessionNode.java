package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionException;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class extends a node object and associates it with a session. Also
 * provides an easy way for the (rendering) code to find out which session
 * this node is for.
 */
class SessionNode extends DefaultMutableTreeNode {
  private SessionManager session;

  private Image normalIcon;

  private Image connectedIcon;

  private Image inactiveIcon;

  private Image activeIcon;

  /**
   * The icons map to states as follows: sessionIcon when not connected and not logged on,
   * iconConnected when connected only, iconIdleActive when logged on but not connected, and
   * iconNotConnectedActive when both.
   */
  public SessionNode(
      final String sessionName,
      final Image sessionIcon,

      final Image iconConnected, final Image iconIdleActive,
      final Image iconNotConnectedActive, final SessionManager session) {
    this.session = session;
    this.normalIcon =
        sessionIcon;
    this.connectedIcon = iconConnected;
    this.inactiveIcon = iconIdleActive;
    this.activeIcon = iconNotConnectedActive;

  }

  /**
   * Returns the session associated with this tree node.
   * 
   * @return associated session
   */
  public SessionManager getSession() {
    return this.session;
  }

  /**
   * Is session is active
   * 
   * @return true if the session is logged on
   */
  public boolean isSessionActive() {

    return this.session.isSessionActive();
  }

  public String toString() {
    String name = null;
    try {
      // The title is tried first, then the display name, then the name. A failure getting the
      // title moves on to the next choice.
      if (isSessionActive()) {
        name = this.session.getDomainName();
      }
    } catch (final SessionException ignore) {
    }
    if (name == null) {
      name = this.session.getSessionName();
    }
    if (name == null) {
      name = this.session.getAddress();
    }
    return name;

  }

  public ImageIcon getIcon() {
    Image image;
    try {
      if (this.session.isActive()) {
        image = this.session.isSessionActive() ? this.activeIcon : this.connectedIcon;
      } else {
        image = this.session.isSessionActive() ? this.inactiveIcon : this.normalIcon;
      }

    } catch (final SessionException ignore) {
      // If the state can't be read, the plain session icon is used.
      image = this.normalIcon;
    }

    return new ImageIcon(image);
  }
}
