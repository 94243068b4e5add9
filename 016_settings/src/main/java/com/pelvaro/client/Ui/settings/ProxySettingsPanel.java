/*
 * Edits proxy options kept in an IcaProfile under the user section's WFClient keys
 * UseAlternateAddress, ProxyType and ProxyHost. The constructor builds the AWT controls and then
 * loadSettings copies stored values into them. A caller checks getProxyError and then calls
 * saveSettings to write the values back. saveSettings writes ProxyType as Auto, None, Secure or
 * Socks, and ProxyHost holds host and port together as host:port, split on load and joined on
 * save. itemStateChanged and updateEnabledState enable the type choices only while the browser
 * option is off.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Resources;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.Ui.settings.widgets.LabeledField;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileStore;
import com.pelvaro.client.widgets.PaddedLabel;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

public class ProxySettingsPanel extends Panel implements ItemListener, ClientConstants {
    private IcaProfile config;

    private final static String EMPTY = "";
    private Checkbox alternateAddressBox;
    private Checkbox webBrowserBox;
    private CheckboxGroup typeGroup;
    private Checkbox noneBox, secureBox, socksBox;
    private LabeledField addressField, portField;
    private TextField addressText, portText;

    private ResourceBundle bundle;

    public ProxySettingsPanel(IcaProfile config) {
        this.config = config;
        // bundle is an instance field that is still null at this point, so it always takes the
        // shared Resources.bundle.
        if(bundle == null){
            bundle = Resources.bundle;            
        }
        // layoutControls must run first, because loadSettings sets the checkboxes and text fields
        // that it creates.
        layoutControls();
        loadSettings();
    }

    private void layoutControls() {
        setLayout(new GridBagLayout());
        alternateAddressBox = new Checkbox(bundle.getString("SP_PROXY_USE_ALTERNATE"));
        webBrowserBox = new Checkbox(bundle
                .getString("SP_PROXY_USE_WEB_BROWSER"));
        alternateAddressBox.addItemListener(this);
        webBrowserBox.addItemListener(this);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(5, 5, 10, 5);
        add(alternateAddressBox, constraints);

        // Changing the shared constraints after add is safe because GridBagLayout keeps its own
        // copy for each component.
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        add(webBrowserBox, constraints);

        // Custom proxy group
        constraints.fill = GridBagConstraints.BOTH;
        Panel p = createTypePanel();

        InsetPanel insetPanel = new InsetPanel(p, 2);
        String customLabel = bundle.getString("SP_PROXY_CUSTOM");
        LabeledField f = new LabeledField(insetPanel, customLabel);
        add(f, constraints);
        // The empty label with weighty 1.0 takes up the spare height, which keeps the controls
        // above it at the top.
        constraints.weighty = 1.0;
        add(new Label(EMPTY), constraints);
    }

    private Panel createTypePanel() {
        // containing panel
        GridBagLayout layout = new GridBagLayout();
        Panel p = new Panel(layout);

        // proxy type checkboxes
        typeGroup = new CheckboxGroup();
        noneBox = new Checkbox(bundle.getString("SP_PROXY_TYPE_NONE"),
                typeGroup, false);
        secureBox = new Checkbox(bundle.getString("SP_PROXY_TYPE_SECURE"),
                typeGroup, false);
        socksBox = new Checkbox(bundle.getString("SP_PROXY_TYPE_SOCKS"),
                typeGroup, false);
        noneBox.addItemListener(this);
        secureBox.addItemListener(this);
        socksBox.addItemListener(this);

        // proxy address / port fields
        addressText = new TextField();
        portText = new TextField();

        // layout checkboxes
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(0, 5, 0, 5);

        p.add(new PaddedLabel(bundle.getString("SP_PROXY_TYPE")), constraints);
        p.add(noneBox, constraints);
        p.add(socksBox, constraints);
        p.add(secureBox, constraints);

        p.add(new PaddedLabel(bundle
                .getString("SP_PROXY_ENABLE_SSL_MESSAGE")), constraints);

        // layout address and port fields
        // address : port
        String addressLabel = bundle.getString("SP_PROXY_ADDRESS");
        addressField = new LabeledField(addressText, addressLabel);
        String portLabel = bundle.getString("SP_PROXY_PORT");
        portField = new LabeledField(portText, portLabel);
        PaddedLabel colon = new PaddedLabel(":");
        LabeledField colonField = new LabeledField(colon, EMPTY);
        // In the address : port row, spare width goes 4 to 1 between the address and the port, and
        // the colon keeps its preferred size. REMAINDER on the port ends the row.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 4.0;
        constraints.gridwidth = 1;
        constraints.insets.bottom = 5;
        p.add(addressField, constraints);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        p.add(colonField, constraints);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        p.add(portField, constraints);

        return p;
    }

    private void loadSettings() {
        // config must be an IcaProfileStore here, or the cast throws ClassCastException.
        boolean altAddress = ((IcaProfileStore)config).getBoolean(
                "user", "WFClient", "UseAlternateAddress", false);
        alternateAddressBox.setState(altAddress);

        String proxyType = ((IcaProfileStore)config).getString(
                "user", "WFClient", "ProxyType", "None");
        webBrowserBox.setState("Auto".equalsIgnoreCase(proxyType));

        // The browser-provided proxy option is only offered where supported
        boolean allowProxyAuto = ClientInfo.supportsBrowserProxy();
        webBrowserBox.setEnabled(allowProxyAuto);
        // For Auto or an unrecognised ProxyType, no type box is checked here; updateEnabledState
        // then selects None.
        noneBox.setState("None".equalsIgnoreCase(proxyType));
        secureBox.setState("Secure".equalsIgnoreCase(proxyType));
        socksBox.setState("Socks".equalsIgnoreCase(proxyType));
        updateEnabledState(!webBrowserBox.getState());

        String host = ((IcaProfileStore)config).getString(
                "user", "WFClient", "ProxyHost", EMPTY);
        if (host == null)
            host = EMPTY;
        String port = null;

        // Splits at the first colon, so "gw:3128" gives host "gw" and port "3128", and "a:b:c"
        // gives host "a" and port "b:c".
        int idx = host.indexOf(":");
        if (idx >= 0) {
            port = host.substring(idx + 1);
            host = host.substring(0, idx);
        } else {
            // Without a stored port, Secure shows 80 and SOCKS shows 1080; for None the port stays
            // null.
            if (secureBox.getState())
                port = String.valueOf(80);
            if (socksBox.getState())
                port = String.valueOf(1080);
        }
        addressText.setText(host);
        portText.setText(port);
    }

    /**
     * Forwards the listener to every child control instead of registering it on the panel itself.
     */
    public void addKeyListener(KeyListener listener) {
        alternateAddressBox.addKeyListener(listener);
        webBrowserBox.addKeyListener(listener);
        noneBox.addKeyListener(listener);
        secureBox.addKeyListener(listener);
        socksBox.addKeyListener(listener);
        addressText.addKeyListener(listener);
        portText.addKeyListener(listener);
    }

    /**
     * Validates the proxy settings; returns an error key or null if valid
     */
    String getProxyError() {
        // Only an explicit Secure or SOCKS proxy is checked; browser mode and None always pass.
        // The address is trimmed before its check, but the port is parsed as typed, so " 80"
        // fails.
        if (!webBrowserBox.getState()
                && (secureBox.getState() || socksBox.getState())) {
            String address = addressText.getText();
            if (StringUtil.isBlank(address)) {
                return "ERROR_PROXY_UNSET";
            }
            if (!isValidAddress(address.trim()))
                return "ERROR_PROXY_INVALID_ADDRESS";

            // An empty port is accepted; loading then falls back to the default port for the type.
            if (!StringUtil.isBlank(portText.getText()))
                if (!isValidPort(portText.getText()))
                    return "ERROR_PROXY_INVALID_PORT";
        }
        return null;
    }

    boolean isValidPort(String port) {
        int p = 0;
        try {
            p = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            return false;
        }

        // Accepts 0 through 65535, so "70000" or "abc" gives ERROR_PROXY_INVALID_PORT.
        if (p >= 0 && p <= 65535)
            return true;
        return false;
    }

    boolean isValidAddress(String addr) {
        // Rejects any colon or space, because the port belongs in its own field and a colon would
        // break the host:port split.
        return (addr.indexOf(":") >= 0 || addr.indexOf(" ") >= 0) ? false
                : true;
    }

    void saveSettings() {
        // alternate address
        boolean altAddress = alternateAddressBox.getState();
        config.setValue("user", "WFClient",
                "UseAlternateAddress", altAddress ? "yes" : "no", true);

        boolean autoByBrowser = webBrowserBox.getState();
        // Read before the branches because the final blank-address check needs it for every type.
        String proxyHost = addressText.getText();
        
        // proxy type (auto, none, secure, or socks)
        if (autoByBrowser){
            config.setValue("user", "WFClient",
                    "ProxyType", "Auto", true);
        }else if(secureBox.getState() == false && socksBox.getState() == false){
            config.setValue("user", "WFClient",
                    "ProxyType", "None", true);
        }else {
            if(secureBox.getState()){
                config.setValue("user", "WFClient",
                        "ProxyType", "Secure", true);
            }else{
                config.setValue("user", "WFClient",
                        "ProxyType", "Socks", true);
            }
            // proxy address / port
            String proxyPort = portText.getText();
            // Joins the port as host:port only when the port text is non-empty, e.g. "gw" and
            // "3128" become "gw:3128", matching the split in loadSettings.
            if(!EMPTY.equals(proxyPort)){
                proxyHost = proxyHost + ":" + proxyPort;
            }
            config.setValue("user", "WFClient",
                    "ProxyHost", proxyHost, true);
        }
        
        // If no explicit proxy and a blank address, clear the stored host
        if ((autoByBrowser || noneBox.getState())
                && StringUtil.isBlank(proxyHost)) {
            config.setValue("user", "WFClient",
                    "ProxyHost", EMPTY, true);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        Object item = e.getSource();
        // Both branches do the same thing; a change to alternateAddressBox is ignored.
        if (item == webBrowserBox) {
            updateEnabledState(!webBrowserBox.getState());
        } else if (item == noneBox || item == secureBox || item == socksBox) {
            updateEnabledState(!webBrowserBox.getState());
        }
    }

    /**
     * With enable false, the type boxes and both fields are disabled.
     */
    private void updateEnabledState(boolean enable) {
        noneBox.setEnabled(enable);
        secureBox.setEnabled(enable);
        socksBox.setEnabled(enable);
        addressField.setEnabled(enable);
        portField.setEnabled(enable);
        // Ensures one type is always selected by falling back to None.
        if (typeGroup.getSelectedCheckbox() == null) {
            noneBox.setState(true);
        }

        // None always disables the address and port, even when enable is true, e.g. browser off
        // with None chosen.
        if (noneBox.getState()) {
            addressField.setEnabled(false);
            portField.setEnabled(false);
        }
    }
}
