package com.pelvaro.client.Ui.j2settings.widgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.ClientWindow;
import com.pelvaro.client.Ui.StatusSink;
import com.pelvaro.client.Ui.j2settings.SettingsDialog;
import com.pelvaro.client.icaprofile.DelegatingProfile;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.util.EventQueueInvoker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A simple panel with connect, session and settings buttons
 * and a status label.
 *
 */
public final class SettingsPanel
    extends JPanel
    implements ClientWindow, ActionListener, StatusSink, EventHandler {

	/** Smallest int value */
	private static final int MIN_INT = -2147483648;
	
	/** No mode selected */
	private static final int NONE = 0;
	
	/** Largest int value */
	private static final int MAX_INT = 2147483647;

    private final JPanel buttonPanel;
    private final JLabel statusLabel = new JLabel("");
    private final JPanel bottomPanel;
    private final JButton connectButton;
    private final JButton sessionButton;
    private final JButton settingsButton;
    private GridBagConstraints constraints = null;
    private GridBagLayout gridLayout = null;
    private int mode = NONE;
    private IcaProfileReader profile;
    private SessionManager session;
    /**
     * Volatile because setLocale can be reached from the superclass constructor before the fields
     * are set; these flags record that case.
     */
    private volatile boolean initialized = false;
    private volatile Locale pendingLocale = null;
    /**
     * Static, so the first locale that loads a bundle fixes the settings text for every panel in
     * the process.
     */
    private static ResourceBundle resources;


    /**
     * Standard constructor.
     */
    public SettingsPanel() {
        super(new GridBagLayout());

        // Any failure to apply the system look and feel is ignored and the default one stays in
        // use.
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception ex){
        }

        buttonPanel = new JPanel(new BorderLayout());
        bottomPanel = new JPanel(new BorderLayout());
        connectButton = new JButton();
        sessionButton = new JButton();
        settingsButton = new JButton();

        buttonPanel.setBackground(SystemColor.control);
        bottomPanel.setBackground(SystemColor.control);
        gridLayout = (GridBagLayout) getLayout();
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        // Cloned before weightx is set, so both share anchor and fill but the status label alone
        // takes horizontal weight 5.0.
        GridBagConstraints labelConstraints = (GridBagConstraints)constraints.clone();

        constraints.weightx = 0.0;

        labelConstraints.weightx = 5.0;

        connectButton.setActionCommand("a1");

        buttonPanel.add(connectButton, BorderLayout.CENTER);
        buttonPanel.add(sessionButton, BorderLayout.EAST);

        sessionButton.setVisible(false);
        add(buttonPanel, constraints);
        add(statusLabel, labelConstraints);
        settingsButton.setActionCommand("a0");
        settingsButton.addActionListener(this);
        bottomPanel.add(settingsButton, BorderLayout.CENTER);
        add(bottomPanel, constraints);

        initialized = true;

        // Applies a locale that arrived while construction was still running, now that the buttons
        // exist.
        if (pendingLocale != null) {
            Locale loc = pendingLocale;
            pendingLocale = null;
            setLocale(loc);
        }
    }

    /**
     * @return This panel as a component.
     */
    public Component getComponent() {
        return this;
    }
    /**
     * Configure the UI components to match the platform.
     *
     * @param locale       The platform locale.
     */
    public void setLocale(Locale locale) {
        // The bundle loads only on the first call; later locales change the component locale but
        // not the loaded text.
        if (resources == null) {
            LocaleManager.loadConfigStrings(locale);
            resources = LocaleManager.configStrings;
        }

        super.setLocale(locale);

        //Just save the locale for later on if we are still
        //finishing up construction.
        if (!initialized) {
            pendingLocale = locale;
            return;
        }

        setConnectText("a2".equals(connectButton.getActionCommand()) ? "DISCONNECT" : "CONNECT");
        int saveMode = mode;

        // Setting an impossible mode makes setMode skip its equality check and redo the session
        // button text in the new locale.
        mode = -1;
        setState(saveMode);
        settingsButton.setText(resources.getString("SETTINGS"));
        settingsButton.invalidate();
        validate();
        repaint();
    }

    /**
     * Assign the profile.
     * @param profile The profile to use.
     */
    public void setProfile(IcaProfileReader profile) {
        // Keeps the unwrapped profile, because actionPerformed casts it to IcaProfileWriter.
        if (profile instanceof DelegatingProfile) {
            profile = ((DelegatingProfile) profile).getDelegate();
        }
        this.profile = profile;
    }
    /**
     * Add a listener to notify when the connect operation
     * has been initiated.
     *
     * @param listener The listener to use.
     */
    public void addActionListener(ActionListener listener) {
        connectButton.addActionListener(listener);
    }
    /**
     * Add a listener to notify when the frame/embed operation
     * has been initiated.
     *
     * @param listener The listener to use.
     */
    public void addSessionModeListener(ActionListener listener) {
        sessionButton.addActionListener(listener);
    }

    /**
     * Set the operating mode.
     *
     * @param newMode The mode to use.
     */
    public void setState(int newMode) {
        //We were already in that mode...
        if (newMode == mode) {
            return;
        }
        switch (newMode) {
            case NONE:
                sessionButton.setVisible(false);
                break;
            case 1:
                sessionButton.setText(LocaleManager.engineStrings.getString("SESSION_FRAME"));
                sessionButton.setActionCommand("a3");
                sessionButton.setVisible(true);
                sessionButton.invalidate();
                break;
            case 2:
                sessionButton.setText(LocaleManager.engineStrings.getString("SESSION_EMBED"));
                sessionButton.setActionCommand("a4");
                sessionButton.setVisible(true);
                sessionButton.invalidate();
                break;
         }
         validate();
         repaint();
         mode = newMode;
     }

    /**
     * Set the session.
     * @param session session to use.
     */
    public void setSessionListener(SessionManager session) {
        // A session may be set once only; a second call throws and the first listener stays
        // registered.
        if(this.session != null) {
            throw new IllegalStateException();
        }
        this.session = session;
        session.addEventHandler(this);
    }


    /**
     * Set the visiblity of the settings button.
     * @param visible true to make visible, false
     * invisible.
     */
    public void setFullScreen(boolean visible) {
        // Removing first keeps the bottom panel from being added twice; a shown panel returns at
        // the end of the layout.
        remove(bottomPanel);
        if (visible) {
            add(bottomPanel, constraints);
        }
    }


    /**
     * Show text in the status label.
     *
     * @param text The text to set.
     */
    public void setStatusText(String text) {
        statusLabel.setHorizontalAlignment(statusLabel.CENTER);
        statusLabel.setText(text);
        statusLabel.invalidate();
        validate();
    }

    /**
     * Update the connect button to match the session state.
     */
    public void onStateChanged(StateChange state) {
        // State codes 1, 2 and 4 disable the button at once and again through the updater; unknown
        // codes change nothing.
        String text, action;
        boolean enable;
        switch (state.getState()) {
            case 0:
                text = "CONNECT";
                action = "a1";
                enable = true;
                break;
            case 1:
            case 2:
            case 4:
                action = text = null;
                enable = false;
                connectButton.setEnabled(false);
                break;
            case 3:
                text = "DISCONNECT";
                action = "a2";
                enable = true;
                break;
            default:
                return;
        }
        EventQueueInvoker.invokeLater(new ButtonStateUpdater(this, text, action, enable));
    }

    private void setConnectText(String text) {
        connectButton.setText(localize(text));
        if (connectButton.isShowing()) {
            connectButton.invalidate();
        }
        validate();
        repaint();
    }


    /**
     * Show a status message.
     *
     * @param status The status to show.
     */
    public void showStatus2(String status) {
        setStatusText(status);
     }

    /**
     * From ActionListener
     * Action for clicking on the settings button.
     *
     * @param e The action event.
     */
    public void actionPerformed(ActionEvent e) {
        // Compares by reference, which works only because the settings button is given the same
        // string literal "a0".
        if (e.getActionCommand() == "a0") {
            SettingsDialog.showInstance(getParent(), (IcaProfileWriter)profile);

        }
    }

    /**
     * Find the localized variant of a string to improve
     * readability in code.
     *
     * @param key    The string to look for a localized value.
     * @return       The localized value or the key if no bundle is loaded.
     */
    private String localize(String key) {
        // Before any bundle is loaded the key itself becomes the text, as in "CONNECT".
        if (resources == null) {
            return key;
        }
        return resources.getString(key);
    }

    /**
     * Static package-level access used by ButtonStateUpdater to reach the private button state.
     */
    static void setConnectLabel(SettingsPanel owner, String text){
        owner.setConnectText(text);
    }

    static JButton getConnectButton(SettingsPanel owner){
        return owner.connectButton;
    }
}
