package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.session.SessionException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class FullScreenListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  FullScreenListener(final ConnectionCenterPanel connectionCenterPanel) {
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

    if (tn == null || tn instanceof SessionNode == false) {
      return;
    }
    final SessionNode sNode = (SessionNode) tn;
    final SessionManager s = sNode.getSession();
    if (s == null) {
      return;
    }

    boolean doFullscreen = true;

    // check if there are hotkey shortcuts defined
    final String[] szParts = IcaProfileHelper.getHotkey(s.getProfile(), 3);

    // Part 1 is the modifier and part 0 is the main key. "(none)" drops a part.
    String modifierName = szParts[1];
    String keyName = szParts[0];

    if (keyName.equals("(none)")) {
      keyName = null;
    } else {
      keyName =
          ConnectionCenterPanel.getKeyName(
              this.connectionCenterPanel, keyName);
    }

    if (modifierName.equals("(none)")) {
      modifierName = null;
    } else {
      modifierName =
          ConnectionCenterPanel.getKeyName(
              this.connectionCenterPanel, modifierName);
    }

    // ask for confirmation, naming the hotkey
    if (keyName != null) {
      final String title = sNode.toString();
      final String template =
          ConnectionCenterPanel.getResources(this.connectionCenterPanel)
              .getString("FULLSCREEN_WARNING");

      String keys = keyName;
      if (modifierName != null) {
        keys = modifierName + "+" + keyName;
      }
      final String message = MessageFormat.format(template, new Object[]{keys});

        doFullscreen =
            ConnectionCenterPanel.getConfirmer(this.connectionCenterPanel)
                .confirm(title, message);
    }

    if (doFullscreen) {
      try {
        // Window mode 1 is requested. A failure is ignored and nothing changes.
        s.setDisplayMode(1);
      } catch (final SessionException ce) {
        // ignore
      }
    }
  }

}
