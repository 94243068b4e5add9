package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.ComponentProvider;
import com.pelvaro.client.Ui.StatusListener;
import com.pelvaro.client.Ui.settings.IcaSettingsDialog;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileStore;
import com.pelvaro.client.icaprofile.ProfileHolder;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionAware;
import com.pelvaro.client.session.SessionState;
import com.pelvaro.client.util.UiThreadRunner;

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

/**
 * A panel holding a connect button, a status area and a settings button.
 */
public final class ConnectPanel extends Panel implements ComponentProvider, ActionListener, StatusListener, SessionAware {
  private static final int minInt = Integer.MIN_VALUE;
  private static final int zero = 0;
  private static final int maxInt = Integer.MAX_VALUE;

  private final Panel buttonPanel = new Panel(new BorderLayout());
  private final InsetPanel buttonPanelHolder = new InsetPanel(this.buttonPanel);
  
  private final Label statusLabel = new Label("");
  private final InsetPanel statusLabelHolder = new InsetPanel(this.statusLabel);
  
  private final Panel settingsPanel = new Panel(new BorderLayout());
  private final InsetPanel settingsPanelHolder = new InsetPanel(this.settingsPanel);
  private final Button connectButton = new Button();

  private final Button sessionButton = new Button();
  private final Button settingsButton = new Button();

  private final GridBagConstraints constraints;
  private final GridBagLayout layout;
  private int mode = 0;
  
  private IcaProfileStore profile;
  private Session session;

  private static ResourceBundle bundle;

  /**
   * Creates a new panel.
   */
  public ConnectPanel() {
    super(new GridBagLayout());
    // The cast holds because the superclass constructor was given a GridBagLayout.
    this.layout = (GridBagLayout) getLayout();

    this.constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.BOTH;

    // constraints for the various items
    GridBagConstraints errorConstraints = (GridBagConstraints) constraints.clone();

    // The buttons take no extra width and the status label takes it all, so spare horizontal space
    // goes to the status area.
    constraints.weightx = 0.0;
    errorConstraints.weightx = 5.0;

    // create the connect button. this button can become connect or disconnect
    this.connectButton.setActionCommand("a1");
    this.buttonPanel.add("Center", this.connectButton);
    this.buttonPanel.add("East", this.sessionButton);
    // The session button stays hidden until setMode is called with 1 or 2.
    this.sessionButton.setVisible(false);

    // The default RELATIVE grid position puts each child after the previous one, so the order here
    // is the on-screen order: buttons, status, settings.
    add(this.buttonPanelHolder, constraints);
    add(this.statusLabelHolder, errorConstraints);
    
    // settings button; it can be removed again with setSettingsVisible
    this.settingsButton.setActionCommand("a0");
    this.settingsButton.addActionListener(this);
    this.settingsPanel.add(this.settingsButton);
    add(this.settingsPanelHolder, constraints);
  }

  /*
   * @see com.pelvaro.client.Ui.ComponentProvider#asComponent()
   */
  public Component asComponent() {
    return this;
  }

  /*
   * @see java.awt.Component#setLocale(java.util.Locale)
   */
  public void setLocale(Locale locale) {
    // The bundle is static and shared by every panel, so only the first locale is loaded; later
    // calls with another locale keep that bundle.
    if (bundle == null) {
      // load the shared bundle once
      Resources.loadLocalizedBundle(locale);
      bundle = Resources.localizedBundle;
    }
    super.setLocale(locale);
    // relabel the connect button in the new locale
    updateConnectButton("a2".equals(connectButton.getActionCommand()) ? "DISCONNECT" : "CONNECT");
    // force the current mode to be applied again with the new labels
    int mode = this.mode;
    // -1 matches no mode, so setMode cannot take its early return.
    this.mode = -1;
    setMode(mode);
    // The session button labels come from Resources.defaultBundle, not from this localized bundle.
    this.settingsButton.setLabel(bundle.getString("SETTINGS"));
    this.settingsButton.invalidate();
    validate();
    repaint();
  }

  /**
   * Sets the profile to be edited whenever the settings button is pressed.
   * 
   * @param profile
   *          the profile to be edited
   */
  public void setProfile(IcaProfileStore profile) {
    // A holder is unwrapped, so the stored value is the profile it holds, not the holder.
    if (profile instanceof ProfileHolder) {
      profile = ((ProfileHolder) profile).getProfile();
    }
    this.profile = profile;
  }

  /**
   * Adds a listener to be triggered when the button is pressed.
   * 
   * @param listener
   *          the listener callback
   */
  public void addConnectListener(ActionListener listener) {
    this.connectButton.addActionListener(listener);
  }

  /**
   * Adds a listener to be triggered when the button is pressed.
   * 
   * @param listener
   *          the listener callback
   */
  public void addSessionListener(ActionListener listener) {
    this.sessionButton.addActionListener(listener);
  }

  /**
   * Sets the display mode.
   * 
   * @param mode
   *          the new mode
   */
  public void setMode(int mode) {
    // An unknown mode changes no button but is still stored, validated and repainted.
    if (mode == this.mode) {
      return;
    }
    switch (mode) {
    case 0:
      this.sessionButton.setVisible(false);
      break;

    case 1:
      this.sessionButton.setLabel(Resources.defaultBundle.getString("SESSION_FRAME"));
      this.sessionButton.setActionCommand("a3");
      this.sessionButton.setVisible(true);
      this.sessionButton.invalidate();
      break;

    case 2:
      this.sessionButton.setLabel(Resources.defaultBundle.getString("SESSION_EMBED"));
      this.sessionButton.setActionCommand("a4");
      this.sessionButton.setVisible(true);
      this.sessionButton.invalidate();
      break;

    default:
      break;
    }
    validate();
    repaint();
    this.mode = mode;
  }

  /**
   * Designates the session whose state this panel shows. It may be set only once.
   * 
   * @param session
   *          the session
   */
  public void setSession(Session session) {
    if (this.session != null) {
      throw new IllegalStateException();
    }
    this.session = session;
    session.addStateListener(this);
  }

  /**
   * Turns settings on and off.
   * 
   * @param visible
   *          whether the settings button is shown
   */
  public void setSettingsVisible(boolean visible) {
    // Removing the holder first means showing it twice never adds it twice. Re-adding puts it last
    // again, so it stays at the right end.
    remove(this.settingsPanelHolder);
    if (visible) {
      add(this.settingsPanelHolder, constraints);
    }
  }

  /**
   * Sets the text of the status area.
   * 
   * @param message
   *          the message to set
   */
  public void setStatusText(String message) {
    this.statusLabel.setAlignment(Label.CENTER);
    this.statusLabel.setText(message);
    this.statusLabelHolder.invalidate();
    validate();
  }

  /**
   * Carries the values for one state change to the UI thread. A null label or command leaves the
   * current one unchanged.
   */
  private static final class StateChangeTask implements Runnable {
    String label;
    String actionCommand;
    boolean visible;
    ConnectPanel panel;

    StateChangeTask(ConnectPanel panel, String label, String actionCommand, boolean visible) {
      this.panel = panel;
      this.label = label;
      this.actionCommand = actionCommand;
      this.visible = visible;
    }

    public void run() {
      if (label != null) {
        this.panel.updateConnectButton(this.label);
      }
      if (this.actionCommand != null) {
        this.panel.connectButton.setActionCommand(this.actionCommand);
      }
      // The visible flag controls whether the button is enabled, not whether it is shown.
      this.panel.connectButton.setEnabled(this.visible);
      this.panel.validate();
      this.panel.repaint();
      // Clears the panel so a queued task no longer refers to it. A second run would throw
      // NullPointerException.
      this.panel = null;
    }

  }

  /*
   * @see com.pelvaro.client.session.SessionAware#updateState(com.pelvaro.client.session.SessionState)
   */
  public void updateState(SessionState sessionState) {
    final String label;
    final String actionCommand;
    final boolean visible;
    // 0 offers Connect (a1), 3 offers Disconnect (a2), 1, 2 and 4 disable the button, and any
    // other state is ignored.
    switch (sessionState.getState()) {
    case 0:
      label = "CONNECT";
      actionCommand = "a1";
      visible = true;
      break;
    case 1:
    case 2:
    case 4:
      // The button is disabled at once on the calling thread, so no click is accepted before the
      // queued task runs.
      this.connectButton.setEnabled(false);
      label = null;
      actionCommand = null;
      visible = false;
      break;
    case 3:
      label = "DISCONNECT";
      actionCommand = "a2";
      visible = true;
      break;
    default:
      return;
    }
    UiThreadRunner.invokeLater(new StateChangeTask(this, label, actionCommand, visible));
  }

  /**
   * Sets the connect button's label.
   * 
   * @param key
   *          the resource key of the label
   */
  private void updateConnectButton(String key) {
    this.connectButton.setLabel(localize(key));
    // The button is invalidated only when it is on screen.
    if (this.connectButton.isShowing()) {
      this.connectButton.invalidate();
    }
    validate();
    repaint();
  }

  /*
   * @see com.pelvaro.client.Ui.StatusListener#setStatus(java.lang.String)
   */
  public void setStatus(String message) {
    setStatusText(message);
  }

  /*
   * @see
   * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ae) {
    // This compares identity. It matches only because setActionCommand received the same literal,
    // which Java interns; a command built at runtime would not match.
    if (ae.getActionCommand() == "a0") {
      try {
        // A null profile passes the cast. A store that is not an IcaProfile throws here and the
        // press is ignored.
        IcaSettingsDialog.showInstance(getParent(), (IcaProfile) this.profile);
      } catch (ClassCastException e) {
        // can't handle it
      }
    }
  }

  // looks the key up in the bundle, or returns it unchanged if no bundle is loaded
  private String localize(String key) {
    // Before setLocale has run, the key itself is used as the label.
    if (bundle == null) {
      return key;
    }
    return bundle.getString(key);
  }

}
