/*
 * Holds a one-row AWT panel with a connect button, a centred status label and a settings button,
 * all laid out by a GridBagLayout. Session state codes passed to updateForState switch the connect
 * button between a connect command (a1) and a disconnect command (a2), or disable it while neither
 * applies. setMode shows or hides an extra session-mode button. setLocale loads the shared label
 * bundle and relabels everything in place. Clicks on the connect and session-mode buttons go to
 * listeners the caller registers. This panel handles only the settings button, which opens a
 * settings dialog for the current profile.
 */
package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.ProfileAware;
import com.pelvaro.client.Ui.Localizable;
import com.pelvaro.client.Ui.settings.IcaSettingsDialog;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.icaprofile.ProfileWrapper;
import com.pelvaro.client.session.SessionAware;
import com.pelvaro.client.session.SessionHost;
import com.pelvaro.client.session.SessionState;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

public final class ConnectionPanel
extends Panel
implements ProfileAware, ActionListener, Localizable, SessionAware {
    private static final int UNSET_MODE = Integer.MIN_VALUE;
    private static final int MODE_NONE = 0;
    private static final int MODE_MAX = Integer.MAX_VALUE;
    /**
     * Shared by every instance and loaded only by the first setLocale call; later calls reuse it
     * whatever their locale, and until then localize returns keys unchanged.
     */
    private static ResourceBundle resources;
    private final Panel buttonPanel;
    private final InsetPanel buttonPanelHolder;
    private final Label statusLabel;
    private final InsetPanel statusLabelHolder;
    private final Panel settingsPanel;
    private final InsetPanel settingsPanelHolder;
    private final Button connectButton;
    private final Button settingsButton;
    private final Button sessionModeButton;
    private final GridBagConstraints baseConstraints;
    private final GridBagLayout layout;
    /**
     * Session-mode value last applied by setMode; 0 keeps the session-mode button hidden.
     */
    private int mode = 0;
    private ProfileReader profile;
    private SessionHost session;
    /**
     * Blocks a second settings dialog while this is true; it can be set from outside through
     * setSettingsOpen.
     */
    private volatile boolean settingsOpen = false;
    private volatile IcaSettingsDialog settingsDialog = null;

    public ConnectionPanel() {
        super(new GridBagLayout());
        this.buttonPanel = new Panel(new BorderLayout());
        this.buttonPanelHolder = new InsetPanel(this.buttonPanel);
        this.statusLabel = new Label("");
        this.statusLabelHolder = new InsetPanel(this.statusLabel);
        this.settingsPanel = new Panel(new BorderLayout());
        this.settingsPanelHolder = new InsetPanel(this.settingsPanel);
        this.connectButton = new Button();
        this.sessionModeButton = new Button();
        this.settingsButton = new Button();
        this.layout = (GridBagLayout)this.getLayout();
        this.baseConstraints = new GridBagConstraints();
        // Anchor 10 is GridBagConstraints.CENTER and fill 1 is BOTH, so each holder fills its
        // cell.
        this.baseConstraints.anchor = 10;
        this.baseConstraints.fill = 1;
        // The clone shares anchor and fill, but only the status label gets weightx 5.0, so it
        // takes all spare width while both button holders keep weight 0.
        GridBagConstraints sc = (GridBagConstraints)this.baseConstraints.clone();
        this.baseConstraints.weightx = 0.0;
        sc.weightx = 5.0;
        // Connect starts in the a1 state that updateForState uses for code 0; its clicks reach
        // only listeners added through addConnectListener.
        this.connectButton.setActionCommand("a1");
        this.buttonPanel.add("Center", this.connectButton);
        this.buttonPanel.add("East", this.sessionModeButton);
        // Stays hidden until setMode(1) or setMode(2).
        this.sessionModeButton.setVisible(false);
        this.add(this.buttonPanelHolder);
        this.layout.setConstraints(this.buttonPanelHolder, this.baseConstraints);
        this.add(this.statusLabelHolder);
        this.layout.setConstraints(this.statusLabelHolder, sc);
        this.settingsButton.setActionCommand("a0");
        // Only the settings button reports to this panel, and actionPerformed reacts to its a0
        // command.
        this.settingsButton.addActionListener(this);
        this.settingsPanel.add(this.settingsButton);
        this.add(this.settingsPanelHolder);
        this.layout.setConstraints(this.settingsPanelHolder, this.baseConstraints);
    }

    public Component asComponent() {
        return this;
    }

    public void setLocale(Locale l) {
        if (resources == null) {
            Resources.loadSettingsBundle(l);
            resources = Resources.settingsBundle;
        }
        super.setLocale(l);
        // The current command decides the text: a2 means the session is connected, so the
        // localized DISCONNECT is shown.
        this.updateConnectButton("a2".equals(this.connectButton.getActionCommand()) ? "DISCONNECT" : "CONNECT");
        int oldMode = this.mode;
        // The -1 sentinel makes setMode pass its equality check and relabel the session-mode
        // button for the new locale; e.g. mode 2 becomes -1, then setMode(2) reapplies
        // SESSION_EMBED.
        this.mode = -1;
        this.setMode(oldMode);
        this.settingsButton.setLabel(resources.getString("SETTINGS"));
        this.settingsButton.invalidate();
        this.validate();
        this.repaint();
    }

    public void setProfile(ProfileReader profile) {
        // A ProfileWrapper is unwrapped so the stored reader is the inner one, which
        // actionPerformed later casts to IcaProfile.
        this.profile = profile instanceof ProfileWrapper ? ((ProfileWrapper)profile).unwrap() : profile;
    }

    public void addConnectListener(ActionListener l) {
        this.connectButton.addActionListener(l);
    }

    public void addSessionModeListener(ActionListener l) {
        this.sessionModeButton.addActionListener(l);
    }

    /**
     * Returns at once when m equals the current mode. 1 shows the button as SESSION_FRAME with
     * command a3, 2 shows it as SESSION_EMBED with a4, and 0 hides it; any other value leaves the
     * button as it is but is still stored.
     */
    public void setMode(int m) {
        if (m == this.mode) {
            return;
        }
        switch (m) {
            case 0: {
                this.sessionModeButton.setVisible(false);
                break;
            }
            case 1: {
                this.sessionModeButton.setLabel(Resources.clientBundle.getString("SESSION_FRAME"));
                this.sessionModeButton.setActionCommand("a3");
                this.sessionModeButton.setVisible(true);
                this.sessionModeButton.invalidate();
                break;
            }
            case 2: {
                this.sessionModeButton.setLabel(Resources.clientBundle.getString("SESSION_EMBED"));
                this.sessionModeButton.setActionCommand("a4");
                this.sessionModeButton.setVisible(true);
                this.sessionModeButton.invalidate();
                break;
            }
        }
        this.validate();
        this.repaint();
        // Stored only after layout, so the -1 set by setLocale is replaced by the real mode.
        this.mode = m;
    }

    /**
     * One host per panel: a second call throws IllegalStateException. The panel then registers
     * itself as the host's listener.
     */
    public void attachSession(SessionHost host) {
        if (this.session != null) {
            throw new IllegalStateException();
        }
        this.session = host;
        host.addListener(this);
    }

    public void setSettingsVisible(boolean b) {
        // Removing first keeps the holder from being added twice; when shown again it becomes the
        // last child, with the base constraints.
        this.remove(this.settingsPanelHolder);
        if (b) {
            this.add(this.settingsPanelHolder);
            this.layout.setConstraints(this.settingsPanelHolder, this.baseConstraints);
        }
    }

    public void setStatusText(String text) {
        // Alignment 1 is Label.CENTER.
        this.statusLabel.setAlignment(1);
        this.statusLabel.setText(text);
        this.statusLabelHolder.invalidate();
        this.validate();
    }

    /**
     * Code 0 sets CONNECT with a1 and code 3 sets DISCONNECT with a2, both enabled. Codes 1, 2 and
     * 4 only disable the button and keep its label, and any other code changes nothing.
     */
    public void updateForState(SessionState state) {
        switch (state.getCode()) {
            case 0: {
                this.updateConnectButton("CONNECT");
                this.connectButton.setActionCommand("a1");
                this.connectButton.setEnabled(true);
                break;
            }
            case 3: {
                this.updateConnectButton("DISCONNECT");
                this.connectButton.setActionCommand("a2");
                this.connectButton.setEnabled(true);
                break;
            }
            case 1: 
            case 2: 
            case 4: {
                this.connectButton.setEnabled(false);
            }
        }
    }

    private void updateConnectButton(String label) {
        // On some platforms the button must be removed and re-added for a new label to show.
        boolean swing = Environment.relabelRequiresReadd();
        if (swing) {
            this.buttonPanel.remove(this.connectButton);
        }
        this.connectButton.setLabel(this.localize(label));
        if (swing) {
            this.buttonPanel.add(this.connectButton);
        } else if (this.connectButton.isShowing()) {
            this.connectButton.invalidate();
        }
        this.validate();
        this.repaint();
    }

    public void setStatus(String status) {
        this.setStatusText(status);
    }

    public void actionPerformed(ActionEvent e) {
        // Acts only on the settings button's a0 command, and only while no dialog is marked open.
        if (e.getActionCommand() == "a0" && !this.settingsOpen) {
            this.settingsOpen = true;
            try {
                // The cast throws ClassCastException when the profile is not an IcaProfile, and
                // the method then returns without a dialog.
                this.settingsDialog = new IcaSettingsDialog(this.getParent(), (IcaProfile)this.profile);
                this.settingsDialog.addWindowListener(new SettingsDialogListener(this));
            }
            catch (ClassCastException ex) {
                return;
            }
        }
    }

    private String localize(String string) {
        // Before setLocale loads the bundle, the key itself is returned, so a label set earlier
        // shows as e.g. CONNECT.
        return resources == null ? string : resources.getString(string);
    }

    /**
     * Package-level static setter for a panel's open flag; it returns the value it stored.
     */
    static boolean setSettingsOpen(ConnectionPanel panel, boolean open) {
        panel.settingsOpen = open;
        return open;
    }

}
