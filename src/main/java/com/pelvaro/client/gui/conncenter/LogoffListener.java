/*
 * Logs off the session selected in the connection center tree after the user confirms. It reads
 * the tree selection and stops unless the last node is a SessionNode whose session is logged on
 * and non-null. It then formats the LOGOFF_WARNING text with the node's label and calls logout
 * when the panel's confirmer accepts.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.AppLauncherException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class LogoffListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  LogoffListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void actionPerformed(final ActionEvent evt) {
    final TreePath tp =
        ConnectionCenterPanel.getTree(this.connectionCenterPanel)
            .getSelectionPath();
    if (tp == null) {
      return;
    }
    final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp
        .getLastPathComponent();

    // instanceof is false for null, so a null last component also returns here.
    if (tn instanceof SessionNode == false) {
      return;
    }
    final SessionNode sNode = (SessionNode) tn;
    final SessionManager s = sNode.getSession();
    if (sNode.isSessionActive() == false || s == null) {
      // session is not logged on, or is invalid in some other way
      return;
    }

    boolean allowLogoff = true;
    final String title = sNode.toString();
    String message = ConnectionCenterPanel
        .getResources(this.connectionCenterPanel)
        .getString("LOGOFF_WARNING");
    // MessageFormat fills {0} in the resource text with the node label; a pattern such as "Log off
    // {0}?" with label host1 gives "Log off host1?".
    message = MessageFormat.format(message, new Object[]{sNode.toString()});

      allowLogoff =
          ConnectionCenterPanel.getConfirmer(this.connectionCenterPanel).confirm(
              title, message);


      if (allowLogoff) {
        try {
          // Launcher and session failures from logout are swallowed, so the user sees no message
          // if the logoff does not succeed.
          s.logout();
        } catch (final AppLauncherException uoe) {
          // ignore
        } catch (final SessionException ce) {
          // ignore
        }
      }
  }
}
