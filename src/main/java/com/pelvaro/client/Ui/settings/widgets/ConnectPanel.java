/*
 * Builds a single-row control bar with three grid bag slots: the connect button (plus a hidden
 * second button), a status label that takes the extra width, and a settings button. Session state
 * reaches the bar through onStateChanged. That method maps each state to a label, action command
 * and enabled flag, then hands them to a ConnectUpdateTask queued on the event thread. setState
 * separately shows or hides the second button. Until setLocale has loaded the config strings,
 * localize returns the raw keys. The settings button opens SettingsDialog only when the stored
 * profile is writable.
 */
package com.pelvaro.client.Ui.settings.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.ClientWindow;
import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.Ui.settings.SettingsDialog;
import com.pelvaro.client.icaprofile.DelegatingProfile;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.session.SessionManager;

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

public final class ConnectPanel extends Panel
    implements ClientWindow,
        ActionListener,
        StatusSink,
        EventHandler
{
    private final Panel buttonPanel;
    /**
     * Each visible part is wrapped in a BorderedContainer, and only the wrappers are added to this
     * panel's grid.
     */
    private final BorderedContainer buttonSlot;

    private final Label statusLabel;
    private final BorderedContainer statusSlot;

    private final Panel actionPanel;
    private final BorderedContainer actionSlot;

    /**
     * The connect button carries command "a1" while disconnected and "a2" while connected; other
     * code reads these commands to tell the two apart.
     */
    private final Button connectButton;
    private final Button disconnectButton;
    private final Button settingsButton;

    // Constraints shared by the button and action slots.
    private final GridBagConstraints gridConstraints;
    private final GridBagLayout gridLayout;

    // Current state
    private int state = 0;

    /**
     * Holds the unwrapped delegate set by setProfile; the settings action casts it to
     * IcaProfileWriter.
     */
    private IcaProfileReader profile;

    private SessionManager session;

    /**
     * Static, so one bundle is shared by all panels; it is loaded on the first setLocale call and
     * reused on every later call, whatever locale is passed.
     */
    private static ResourceBundle resources;

    public ConnectPanel()
    {
        // The GridBagLayout is passed to super so the getLayout cast below always succeeds.
        super(new GridBagLayout());

        this.buttonPanel = new Panel(new BorderLayout()); 
        this.buttonSlot = new BorderedContainer(this.buttonPanel);
        this.statusLabel = new java.awt.Label(""); 
        this.statusSlot = new BorderedContainer(this.statusLabel);
        this.actionPanel = new Panel(new BorderLayout());
        this.actionSlot = new BorderedContainer(this.actionPanel);
        this.connectButton = new Button(); 
        this.disconnectButton = new Button(); 
        this.settingsButton = new Button(); 
        // State 0 means the second button is hidden, which matches its setVisible(false) below.
        this.state = 0;

        //
        // Layout
        //

        this.gridLayout = (GridBagLayout)getLayout();
        
        this.gridConstraints = new GridBagConstraints();
        this.gridConstraints.anchor = GridBagConstraints.CENTER;
        this.gridConstraints.fill = GridBagConstraints.BOTH;
        
        // The clone is taken before weightx is changed, so the status slot gets its own weight of
        // 5 while both button slots keep 0; all extra width goes to the status slot.
        GridBagConstraints statusConstraints = (GridBagConstraints)this.gridConstraints.clone();

        // No growing for the button and settings slots
        gridConstraints.weightx = 0.0;

        // Auto-resize status panel
        statusConstraints.weightx = 5.0;

        // Connect panel
        this.connectButton.setActionCommand("a1");
        this.buttonPanel.add("Center", this.connectButton);
        // The second button sits East of the connect button and stays hidden until setState(1) or
        // setState(2).
        this.buttonPanel.add("East", this.disconnectButton);
        this.disconnectButton.setVisible(false);

        // Add panels
        add(this.buttonSlot, gridConstraints);
        // No gridx is set, so each slot is placed to the right of the previous one: buttons,
        // status, then settings.
        add(this.statusSlot, statusConstraints);
        
        // Settings panel
        this.settingsButton.setActionCommand("a0");
        // Only the settings button reports to this panel; connect and second-button listeners come
        // from addActionListener and addSessionModeListener.
        this.settingsButton.addActionListener(this);
        this.actionPanel.add(settingsButton);
        add(this.actionSlot, gridConstraints);
    }

    public Component getComponent()
    {
        return this;
    }

    public void setLocale(Locale locale)
    {
        // Lookup strings
        if (resources == null)
        {
            com.pelvaro.client.LocaleManager.loadConfigStrings(locale);
            resources = com.pelvaro.client.LocaleManager.configStrings;
        }

        super.setLocale(locale);

        // The label follows the current command: "a2" (connected) gives DISCONNECT, anything else
        // CONNECT, now looked up in the loaded bundle.
        setConnectText("a2".equals(connectButton.getActionCommand()) ? "DISCONNECT" : "CONNECT");

        // Update controls that have changed state before the locale was set.
        int currentState = this.state;
        // Setting -1 first stops setState from skipping the current value as a duplicate, so the
        // second button is relabelled in the new locale.
        this.state = -1;
        setState(currentState);

        this.settingsButton.setLabel(resources.getString("SETTINGS"));
        this.settingsButton.invalidate();
        validate();
        repaint();
    }

    public void setProfile(IcaProfileReader profile)
    {
        // Unwraps only one level of delegation.
        if (profile instanceof DelegatingProfile)
            profile = ((DelegatingProfile)profile).getDelegate();
        this.profile = profile;
    }

    public void addActionListener(ActionListener listener)
    {
        this.connectButton.addActionListener(listener);
    }

    public void addSessionModeListener(ActionListener listener)
    {
        this.disconnectButton.addActionListener(listener);
    }

    /**
     * Example: setState(2) labels the second button SESSION_EMBED with command "a4" and shows it;
     * setState(0) hides it again.
     */
    public void setState(int state)
    {
        // Ignore duplicate state changes
        if (state == this.state)
            return;

        // State 0 hides the second button; 1 and 2 show it with the frame or embed action
        switch (state)
        {
            case 0 :
                this.disconnectButton.setVisible(false);
                break;

            case 1 :
                this.disconnectButton.setLabel(LocaleManager.engineStrings
                    .getString("SESSION_FRAME"));

                this.disconnectButton.setActionCommand("a3");
                this.disconnectButton.setVisible(true);
                this.disconnectButton.invalidate();
                break;

            case 2 :
                this.disconnectButton.setLabel(LocaleManager.engineStrings
                    .getString("SESSION_EMBED"));

                this.disconnectButton.setActionCommand("a4");
                this.disconnectButton.setVisible(true);
                this.disconnectButton.invalidate();
                break;

            default :
                break;
        }

        validate();
        repaint();
        // The new value is stored even when it matches no case, which only triggers a relayout.
        this.state = state;
    }

    public void setSessionListener(SessionManager session)
    {
        // Only one session may be attached; a second call throws IllegalStateException before any
        // handler is registered.
        if (this.session != null)
            throw new IllegalStateException();
        this.session = session;
        session.addEventHandler(this);
    }

    public void setFullScreen(boolean enabled)
    {
        // The settings slot is always removed first and re-added only when enabled, so it is shown
        // only in full-screen mode and always ends up last in the row.
        remove(this.actionSlot);
        if (enabled)
            add(this.actionSlot, this.gridConstraints);
    }

    public void setStatusText(String rawText)
    {
        this.statusLabel.setAlignment(Label.CENTER);
        this.statusLabel.setText(rawText);
        this.statusSlot.invalidate();
        validate();
    }

    //
    // EventHandler
    //

    public void onStateChanged(StateChange e)
    {
        // Example: state 3 yields DISCONNECT, command "a2", enabled; states 1, 2 and 4 only
        // disable the button; unknown states return without queuing anything.
        String label;
        String actionCmd;
        boolean isEnabled;

        switch (e.getState())
        {
            case 0 :
                label = "CONNECT";
                actionCmd = "a1";
                isEnabled = true;
                break;

            case 1 :
            case 2 :
            case 4 :
                // The button is disabled on the calling thread at once, before the queued task
                // disables it again.
                connectButton.setEnabled(false);
                // Null label and command tell ConnectUpdateTask to keep the current text and
                // command.
                label = null;
                actionCmd = null;
                isEnabled = false;
                break;

            case 3 :
                label = "DISCONNECT";
                actionCmd = "a2";
                isEnabled = true;
                break;

            default :
                return;
        }

        // Update the connect button on the user interface thread
        com.pelvaro.client.util.EventQueueInvoker.invokeLater(new ConnectUpdateTask(
            this,
            label,
            actionCmd,
            isEnabled));
    }

    private void setConnectText(String text)
    {
        // Before setLocale has loaded the strings, the key itself (for example "CONNECT") becomes
        // the label.
        connectButton.setLabel(localize(text));

        // Only a visible button is invalidated, but the panel is always validated and repainted.
        if (connectButton.isShowing())
            connectButton.invalidate();
        validate();
        repaint();
    }

    // ---------------------------------------------------------------
    // StatusSink
    // ---------------------------------------------------------------

    public void showStatus2(String text)
    {
        setStatusText(text);
    }

    // ---------------------------------------------------------------
    // ActionListener
    // ---------------------------------------------------------------

    public void actionPerformed(ActionEvent evt)
    {
        // Command "a0" is set only on the settings button.
        if (evt.getActionCommand() == "a0")
        {
            try
            {
                // A profile that is not an IcaProfileWriter throws ClassCastException, which is
                // caught, so no dialog opens; the parent container is passed as the dialog's
                // owner.
                SettingsDialog.showInstance(getParent(), (IcaProfileWriter)profile);
            } 
            catch (ClassCastException e)
            {
                // Profile is not writable
            }
        }
    }

    /**
     * @param key
     *            The resource key.
     * @return The localized value, or the key if no strings are loaded.
     */
    private String localize(String key)
    {
        if (resources == null)
            return key;
        return resources.getString(key);
    }

    /**
     * These static accessors let ConnectUpdateTask reach the private setConnectText and
     * connectButton.
     */
    static void applyConnectText(ConnectPanel panel, String text)
    {
        panel.setConnectText(text);
    }

    static Button getConnectButton(ConnectPanel panel)
    {
        return panel.connectButton;
    }
}
