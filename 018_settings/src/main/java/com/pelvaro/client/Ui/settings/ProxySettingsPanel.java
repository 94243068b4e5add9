/*
 * AWT panel that shows and edits the proxy and secure gateway settings kept in the user profile's
 * WFClient section. The constructor builds the controls and then loads the profile values into
 * them, since loading needs every control to exist. validateSettings returns the resource key of
 * the first problem it finds, or null, and saveSettings writes the controls back into the profile
 * without storing it. itemStateChanged keeps the enabled state of the address and port rows in
 * step with the browser, proxy type and gateway checkboxes.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.ClientSettingsKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.Resources;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.Ui.settings.widgets.LabeledField;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.widgets.MessageLabel;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

public class ProxySettingsPanel extends Panel
    implements ItemListener, ClientSettingsKeys {
    private IcaProfile profile;
    /**
     * Default for absent string values and the empty label of both colon separators.
     */
    private static final String EMPTY = "";
    private Checkbox alternateAddressBox;
    private Checkbox webBrowserBox;
    private Checkbox gatewayBox;
    /**
     * Makes None, Secure and Socks mutually exclusive; all three start unselected, so
     * getSelectedCheckbox can return null until loadSettings or setProxyControlsEnabled picks one.
     */
    private CheckboxGroup proxyTypeGroup;
    private Checkbox noProxyBox;
    private Checkbox secureProxyBox;
    private Checkbox socksProxyBox;
    /**
     * Enabling and disabling is done on these rows rather than directly on the text fields.
     */
    private LabeledField addressRow;
    private LabeledField portRow;
    private TextField addressText;
    private TextField portText;
    private TextField gatewayAddressText;
    private TextField gatewayPortText;
    private LabeledField gatewayAddressRow;
    private LabeledField gatewayPortRow;
    private ResourceBundle messages;

    /** 
     * Class Constructor
     * @param i the current user  profile
     */
    public ProxySettingsPanel(IcaProfile i) {
        profile = i;
        // messages has no initializer, so it is still null here and is always taken from
        // Resources.
        if (messages == null) {
            messages = Resources.messages;
        }
        // Layout must run first, because loadSettings sets states on the checkboxes and text
        // fields that initLayout creates.
        initLayout();
        loadSettings();
    }

    /** 
     * Construct the panel and its child parts. Children are:
     *
     *     use alternate address
     *     use web proxy settings (browser)
     *     custom proxy group (type, address : port)
     *     gateway group (enable, address : port)
     *
     */
    private void initLayout() {
        GridBagLayout gblayout = new GridBagLayout();
        setLayout(gblayout);
        alternateAddressBox = 
            new Checkbox(messages.getString("SP_PROXY_USE_ALTERNATE"));
        webBrowserBox = 
            new Checkbox(messages.getString("SP_PROXY_USE_WEB_BROWSER"));
        gatewayBox = 
            new Checkbox(messages.getString("SP_PROXY_USE_GATEWAY"));
        alternateAddressBox.addItemListener(this);
        webBrowserBox.addItemListener(this);
        gatewayBox.addItemListener(this);
        gatewayAddressText = new TextField();
        gatewayPortText = new TextField();
        GridBagConstraints con = new GridBagConstraints();
        // One constraints object is reused for every child; GridBagLayout.setConstraints stores a
        // copy, so later changes to fill do not affect children already added.
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.VERTICAL;
        con.weightx = 1.0;
        con.weighty = 1.0;
        add(alternateAddressBox);
        gblayout.setConstraints(alternateAddressBox, con);
        add(webBrowserBox);
        gblayout.setConstraints(webBrowserBox, con);
        // The two grouped panels fill both ways, while the plain checkboxes above only stretch
        // vertically.
        con.fill = GridBagConstraints.BOTH;
        Panel socks = createProxyPanel();
        InsetPanel is = new InsetPanel(socks, 2);
        String temp = messages.getString("SP_PROXY_CUSTOM");
        LabeledField l = new LabeledField(is, temp);
        add(l);
        gblayout.setConstraints(l, con);
        Panel csg = createGatewayPanel();
        InsetPanel gi = new InsetPanel(csg, 2);
        temp = messages.getString("SP_PROXY_CSG_TITLE");
        LabeledField lCsg = new LabeledField(gi, temp);
        add(lCsg);
        gblayout.setConstraints(lCsg, con);
    }
    
    /**
     * Builds the gateway box: the enable checkbox, an FQDN hint, then one row holding the address,
     * a colon and the port.
     */
    private Panel createGatewayPanel() {
        GridBagLayout gblayout = new GridBagLayout();
        Panel leftHalf = new Panel(gblayout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx =  1.0;
        constraints.weighty =  1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(0, 5, 0, 5);
        leftHalf.add(gatewayBox);
        gblayout.setConstraints(gatewayBox, constraints);
        MessageLabel fqdnMessage;
        fqdnMessage = new MessageLabel(messages.getString("SP_PROXY_FQDN_MESSAGE"));
        leftHalf.add(fqdnMessage);
        constraints.fill = GridBagConstraints.VERTICAL;
        // Only the hint gets a top gap; earlier children keep their own copied insets, and top is
        // reset to 0 before the field row.
        constraints.insets.top = 5;
        gblayout.setConstraints(fqdnMessage, constraints);
        String temp;

        temp = messages.getString("SP_PROXY_GATEWAY_ADDRESS");
        gatewayAddressRow = new LabeledField(gatewayAddressText, temp);
        temp = messages.getString("SP_PROXY_GATEWAY_PORT");
        gatewayPortRow = new LabeledField(gatewayPortText, temp);

        MessageLabel colon = new MessageLabel(":");
        LabeledField colon2 = new LabeledField(colon, EMPTY);

        constraints.fill = GridBagConstraints.BOTH;
        // The address takes weight 4 and the port weight 1, so spare width splits about four to
        // one, while the colon has weight 0 and keeps its natural size.
        constraints.weightx = 4.0;
        constraints.gridwidth = 1;
        constraints.insets.top = 0;
        constraints.insets.bottom = 5;

        leftHalf.add(gatewayAddressRow);
        gblayout.setConstraints(gatewayAddressRow, constraints);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        leftHalf.add(colon2);
        gblayout.setConstraints(colon2, constraints);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        // REMAINDER on the port field ends the row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        leftHalf.add(gatewayPortRow);
        gblayout.setConstraints(gatewayPortRow, constraints);
        return leftHalf;
    }

    /**
     * Builds the custom proxy box: a type label, the three radio choices, an SSL hint, then the
     * same address : port row as the gateway box.
     */
    private Panel createProxyPanel() {
        GridBagLayout gblayout = new GridBagLayout();
        Panel leftHalf = new Panel(gblayout);
        proxyTypeGroup = new CheckboxGroup();
        noProxyBox = 
            new Checkbox(messages.getString("SP_PROXY_TYPE_NONE"),
                         proxyTypeGroup,
                         false);
        secureProxyBox = 
            new Checkbox(messages.getString("SP_PROXY_TYPE_SECURE"),
                         proxyTypeGroup, 
                         false);
        socksProxyBox = 
            new Checkbox(messages.getString("SP_PROXY_TYPE_SOCKS"), 
                         proxyTypeGroup, 
                         false);
        noProxyBox.addItemListener(this);
        secureProxyBox.addItemListener(this);
        socksProxyBox.addItemListener(this);
        addressText = new TextField();
        portText = new TextField();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx =  1.0;
        constraints.weighty =  1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(0, 5, 0, 5);
        MessageLabel proxyMessage;
        proxyMessage = new MessageLabel(messages.getString("SP_PROXY_TYPE"));
        leftHalf.add(proxyMessage);
        gblayout.setConstraints(proxyMessage, constraints);
        // Display order is None, Socks, Secure, which differs from creation order; the add order
        // is what sets the layout.
        leftHalf.add(noProxyBox);
        gblayout.setConstraints(noProxyBox, constraints);
        leftHalf.add(socksProxyBox);
        gblayout.setConstraints(socksProxyBox, constraints);
        leftHalf.add(secureProxyBox);
        gblayout.setConstraints(secureProxyBox, constraints);
        MessageLabel sslMessage;
        sslMessage = new MessageLabel(messages.getString("SP_PROXY_ENABLE_SSL_MESSAGE"));
        leftHalf.add(sslMessage);
        gblayout.setConstraints(sslMessage, constraints);

        String temp;

        temp = messages.getString("SP_PROXY_ADDRESS");
        addressRow = new LabeledField(addressText, temp);
        temp = messages.getString("SP_PROXY_PORT");
        portRow = new LabeledField(portText, temp);
        MessageLabel colon = new MessageLabel(":");
        LabeledField colon2 = new LabeledField(colon, EMPTY);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 4.0;
        constraints.gridwidth = 1;
        constraints.insets.bottom = 5;

        leftHalf.add(addressRow);
        gblayout.setConstraints(addressRow, constraints);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        leftHalf.add(colon2);
        gblayout.setConstraints(colon2, constraints);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        leftHalf.add(portRow);
        gblayout.setConstraints(portRow, constraints);
        return leftHalf;
    }

    /** 
     * Fill the panel in with the current user settings.
     */
    private void loadSettings() {
        // profile must also implement ProfileReader; otherwise each of these casts throws
        // ClassCastException.
        boolean b = ((ProfileReader) profile).getBoolean("user", "WFClient", "UseAlternateAddress", false);
        alternateAddressBox.setState(b);
        String proxyType = ((ProfileReader) profile).getString("user", "WFClient", "ProxyType", "None");
        // "Auto" means use the browser's proxy settings. Each radio box is set by a
        // case-insensitive match, so with "Auto" or an unknown value none of them is selected yet.
        webBrowserBox.setState("Auto".equalsIgnoreCase(proxyType));
        boolean disableWb = Environment.isBrowserProxySupported();
        // The browser box is enabled only where Environment reports browser proxy support; its
        // checked state is loaded either way.
        webBrowserBox.setEnabled(disableWb);
        noProxyBox.setState("None".equalsIgnoreCase(proxyType));
        secureProxyBox.setState("Secure".equalsIgnoreCase(proxyType));
        socksProxyBox.setState("Socks".equalsIgnoreCase(proxyType));
        // Example: ProxyType "Auto" checks the browser box, so this call disables the radio boxes;
        // with none selected it then selects None and disables the address and port rows.
        setProxyControlsEnabled(!webBrowserBox.getState());
        String proxyHost = 
            ((ProfileReader) profile).getString("user", "WFClient", "ProxyHost", EMPTY);
        String proxyPort = null;
        // A null result is treated as empty so the indexOf below cannot fail.
        if (proxyHost == null) {
            proxyHost = EMPTY;
        }
        // ProxyHost holds host and port as one value, split at the first colon; for example
        // "name:3128" gives "name" and "3128". Without a colon the port defaults to 8080 for
        // Secure and 1080 for Socks, and stays null otherwise.
        int pos = proxyHost.indexOf(":");
        if (pos >= 0) {
            String s = proxyHost;
            proxyHost = s.substring(0, pos);
            proxyPort = s.substring(pos + 1);
        } else {
            if (secureProxyBox.getState()) {
                proxyPort = String.valueOf(8080);
            }
            if (socksProxyBox.getState()) {
                proxyPort = String.valueOf(1080);
            }
        }
        addressText.setText(proxyHost);
        portText.setText(proxyPort);
        boolean sslEnable = 
            ((ProfileReader) profile).getBoolean("user", "WFClient", "SSLEnable", false);
        gatewayBox.setState(sslEnable);
        setGatewayControlsEnabled(sslEnable);
        String sslProxyHost = 
            ((ProfileReader) profile).getString("user", "WFClient", 
                                        "SSLProxyHost", EMPTY);
        String sslProxyPort = 
            ((ProfileReader) profile).getString("user", "WFClient", 
                                        "SSLProxyPortNumber", EMPTY);
        if (sslProxyHost == null) {
            sslProxyHost = EMPTY;
        }
        // Same split for the gateway: a port after the colon replaces the separate
        // SSLProxyPortNumber value, which is used only when the host has no colon.
        pos = sslProxyHost.indexOf(":");
        if (pos >= 0) {
            String s = sslProxyHost;
            sslProxyHost = s.substring(0, pos);
            sslProxyPort = s.substring(pos + 1);
        }
        gatewayAddressText.setText(sslProxyHost);
        gatewayPortText.setText(sslProxyPort);
    }

    /** 
     * Adds the specified key listener to receive key events from these controls.
     * @param listener the listener to add
     */
    public void addKeyListener(KeyListener listener) {
        // Overrides Component.addKeyListener: the listener goes to each of the ten child controls
        // and is not registered on the panel itself.
        alternateAddressBox.addKeyListener(listener);
        webBrowserBox.addKeyListener(listener);
        gatewayBox.addKeyListener(listener);
        noProxyBox.addKeyListener(listener);
        secureProxyBox.addKeyListener(listener);
        socksProxyBox.addKeyListener(listener);
        addressText.addKeyListener(listener);
        portText.addKeyListener(listener);
        gatewayAddressText.addKeyListener(listener);
        gatewayPortText.addKeyListener(listener);
    }


    /** 
     * Checks the settings both for the regular addresses we know about and
     * for the gateway support
     * @return error message key if we find a problem with these panels
     * otherwise, return null by default
     */
    String validateSettings() {
        // Proxy fields are checked only when the browser box is off and Socks or Secure is chosen;
        // checks run in order and the first failure's key is returned.
        if (!webBrowserBox.getState()) {
            boolean secureProxy = secureProxyBox.getState();
            boolean socks = socksProxyBox.getState();
            if (socks || secureProxy) {
                String addressString = addressText.getText();
                // Emptiness is tested on the raw text and the address rule on the trimmed text. An
                // empty port is allowed, while " 80" with a leading space fails parsing and yields
                // the invalid-port key.
                if (ClientInfo.isEmpty(addressString)) {
                    return "ERROR_PROXY_UNSET";
                }
                if (!isValidAddress(addressString.trim())) {
                    return "ERROR_PROXY_INVALID_ADDRESS";
                }
                String portString = portText.getText();
                if (!ClientInfo.isEmpty(portString)) {
                    if (!isValidPort(portText.getText())) {
                        return "ERROR_PROXY_INVALID_PORT";
                    }
                }
            }
        }
        String csgAddress = gatewayAddressText.getText();
        // Gateway checks apply only while the gateway box is on.
        if (gatewayBox.getState()) {
            if (ClientInfo.isEmpty(csgAddress)) {
                return "ERROR_CSG_UNSET";
            }
            if (!isValidAddress(csgAddress.trim())) {
                return "ERROR_CSG_INVALID_ADDRESS";
            }
            // The gateway needs a dotted host name: an IP address is refused, and so is text with
            // no dot or a leading dot, such as "gateway" or ".local".
            if (ClientInfo.isIpAddress(csgAddress)) {
                return "ERROR_CSG_FQDN_NEEDED";
            }
            if (csgAddress.indexOf(".") <= 0) {
                return "ERROR_CSG_FQDN_NEEDED";
            }
            String csgPortString = gatewayPortText.getText();
            if (!ClientInfo.isEmpty(csgPortString)) {
                if (!isValidPort(gatewayPortText.getText())) {
                    return "ERROR_CSG_INVALID_PORT";
                }
            }
        }
        return null;
    }

    /** 
     * Check if the passed string is a valid port
     * @param portString the port to check
     * @return true if it is a valid port, false if not
     */
    boolean isValidPort(String portString) {
        try {
            // Accepts any integer from 0 to 65535. "65536", "-1", "abc" and null all give false,
            // null because parseInt throws NumberFormatException for it.
            int i = Integer.parseInt(portString);
            return ((i < 0) || (i > 65535)) ? false : true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /** 
     * Check if the passed string is a valid address
     * @param address the address to check
     * @return true if it is a valid address, false if not
     */
    boolean isValidAddress(String address) {
        // An address must contain no colon and no space, so "name:80" typed into an address field
        // is rejected and the port must go in its own field. address must not be null.
        return  ((address.indexOf(":") < 0) 
                        && (address.indexOf(" ") < 0));
    }


    /** 
     * Write these settings out to the user profile (doesn't save this profile).
     */
    void saveSettings() {
        // Values are written into the profile only; storing the profile is left to the caller.
        boolean b = alternateAddressBox.getState();
        profile.setValue("user", "WFClient", "UseAlternateAddress", b ? "yes" : "no", true);
        // With the browser box on only ProxyType is written, and with None the existing ProxyHost
        // value is left untouched.
        if (webBrowserBox.getState()) {
            profile.setValue("user", "WFClient", "ProxyType", "Auto", true);
        } else {
            if (secureProxyBox.getState() || socksProxyBox.getState()) {
                if (secureProxyBox.getState()) {
                    profile.setValue("user", "WFClient", "ProxyType", "Secure", true);
                } else {
                    profile.setValue("user", "WFClient", "ProxyType", "Socks", true);
                }
                String address = addressText.getText();
                String port = portText.getText();
                // A non-empty port is joined as "host:port", the form loadSettings splits again;
                // the address is stored untrimmed.
                if (!EMPTY.equals(port)) {
                    address += ":" + port;
                }
                profile.setValue("user", "WFClient", "ProxyHost", address, true);
            } else {
                profile.setValue("user", "WFClient", "ProxyType", "None", true);
            }
        }
        boolean sslEnable = gatewayBox.getState();
        profile.setValue("user", "WFClient", "SSLEnable", sslEnable ? "yes" : "no", true);
        if (sslEnable) {
            String address = gatewayAddressText.getText();
            String port = gatewayPortText.getText();
            if (!EMPTY.equals(port)) {
                address += ":" + port;
            }
            profile.setValue("user", "WFClient", "SSLProxyHost", address, true);
            // The port now lives inside SSLProxyHost, so the separate port key is removed. With
            // the gateway off, both host values are kept as they were.
            profile.removeValue("user", "WFClient", "SSLProxyPortNumber", true);
        }
    }

    /** 
     * Handler for the checkbox item events
     * @param evt the itemevent to handle
     */
    public void itemStateChanged(ItemEvent evt) {
        // if we get an item, it is always a checkbox in this panel
        Object src = evt.getSource();
        if (src == webBrowserBox) {
            setProxyControlsEnabled(!webBrowserBox.getState());
        } else if (src == gatewayBox) {
            setGatewayControlsEnabled(gatewayBox.getState());
        } else if (src == noProxyBox 
                        || src == secureProxyBox 
                        || src == socksProxyBox) {
            // Radio changes re-run the proxy update, so picking None disables the address and port
            // rows and picking Socks or Secure enables them again.
            setProxyControlsEnabled(!webBrowserBox.getState());
        }
    }

    /** 
     * Enable or disable the proxy controls based on the input.
     * @param b true to enable the controls, false to disable them
     */
    private void setProxyControlsEnabled(boolean b) {
        // The address and port rows end enabled only when b is true and None is not selected. If
        // nothing is selected, None is chosen first, so the group always has a selection after
        // this call.
        noProxyBox.setEnabled(b);
        secureProxyBox.setEnabled(b);
        socksProxyBox.setEnabled(b);
        addressRow.setEnabled(b);
        portRow.setEnabled(b);
        if (proxyTypeGroup.getSelectedCheckbox() == null) {
            noProxyBox.setState(true);
        }
        if (noProxyBox.getState()) {
            addressRow.setEnabled(false);
            portRow.setEnabled(false);
        }
    }

    /** 
     * Enable or disable the gateway controls based on the input.
     * @param b true to enable the controls, false to disable them
     */
    private void setGatewayControlsEnabled(boolean b) {
        // Only the address and port rows change; the gateway checkbox itself stays enabled.
        gatewayAddressRow.setEnabled(b);
        gatewayPortRow.setEnabled(b);
    }

}
