/*
 * Shows and stores the proxy settings kept in the profile's "WFClient" section: an
 * alternate-address box, a use-browser-proxy box, a proxy type (none, SOCKS or secure), and a host
 * and port. initComponents builds the widgets, with createProxyPanel building the custom proxy
 * group, and must run before loadSettings fills them from the profile. validateSettings returns an
 * error bundle key or null, and saveSettings writes the values back, joining host and port as
 * "host:port" in ProxyHost. The panel listens to its own boxes and radios, so itemStateChanged and
 * setFieldsEnabled keep the custom controls usable only when the browser proxy is off, and the
 * host and port only when a real proxy type is chosen.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.IcaProfile;

/**
 * This class provides a panel for setting proxy options.
 *
 */

public class ProxySettingsPanel extends SettingsPanel implements ItemListener {

    /**
     * The labels and holders are kept as fields so setFieldsEnabled can grey them out together
     * with the inputs.
     */
    private JLabel typeLabel;
    private JLabel colonLabel;
    private JTextArea sslMessage;
    private JCheckBox useAlternateCheck;
    private JCheckBox useBrowserCheck;
    private JRadioButton noneRadio;
    private JRadioButton secureRadio;
    private JRadioButton socksRadio;
    private JTextField addressField;
    private JTextField portField;
    private LabeledComponent addressHolder;
    private LabeledComponent portHolder;

    public ProxySettingsPanel(IcaProfile profile, String name) {
        super(profile, name);
    }

    protected void initComponents() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The proxy check boxes.
        useAlternateCheck = new JCheckBox(MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_USE_ALTERNATE"));
        useBrowserCheck = new JCheckBox(MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_USE_WEB_BROWSER"));

        MessageDialogs.setButtonMnemonic(useAlternateCheck, "SP_PROXY_USE_ALTERNATE.m");
        // The listener is this panel, so ticking or unticking either box reaches itemStateChanged.
        useAlternateCheck.addItemListener(this);
        MessageDialogs.setButtonMnemonic(useBrowserCheck, "SP_PROXY_USE_WEB_BROWSER.m");
        useBrowserCheck.addItemListener(this);

        // Lay it out.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 1.0;
        // The first box gets a 10-pixel gap below it; the insets are then changed to 5 above and 5
        // below, and these values carry over to the custom group and the filler.
        constraints.insets = new Insets(0, 0, 10, 0);
        add(useAlternateCheck, constraints);
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        add(useBrowserCheck, constraints);

        // The subpanel holding the proxy settings.
        constraints.fill = GridBagConstraints.BOTH;
        JPanel panel = createProxyPanel();
        panel.setBorder(BorderFactory.createTitledBorder(labelBundle.getString("SP_PROXY_CUSTOM")));
        add(panel, constraints);
    
        // Add a label at the bottom so the other stuff isn't centered.
        constraints.weighty = 1.0;
        // With weighty 1.0, this empty label takes up all the spare height, which keeps the rows
        // at the top.
        add(new JLabel(""), constraints);
    }


    /**
     * Besides returning the group panel, this assigns the radio, field and label fields that
     * loadSettings and setFieldsEnabled use. All radios start unselected, and loadSettings selects
     * one.
     */
    protected JPanel createProxyPanel() {

        // Set the layout manager and create the panel.
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);

        // Proxy type.
        noneRadio = new JRadioButton(MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_TYPE_NONE"), false);
        socksRadio = new JRadioButton(MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_TYPE_SOCKS"), false);
        secureRadio = new JRadioButton(MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_TYPE_SECURE"), false);

        // The group makes the three radios exclusive, so selecting one fires DESELECTED on the
        // previous radio and SELECTED on the new one.
        ButtonGroup group = new ButtonGroup();
        group.add(noneRadio);
        group.add(socksRadio);
        group.add(secureRadio);

        MessageDialogs.setButtonMnemonic(noneRadio, "SP_PROXY_TYPE_NONE.m");
        MessageDialogs.setButtonMnemonic(socksRadio, "SP_PROXY_TYPE_SOCKS.m");
        MessageDialogs.setButtonMnemonic(secureRadio, "SP_PROXY_TYPE_SECURE.m");

        noneRadio.addItemListener(this);
        socksRadio.addItemListener(this);
        secureRadio.addItemListener(this);

        // Address & port.
        addressField = new JTextField();
        portField = new JTextField();

        // Layout.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(0, 5, 0, 5);

        // Proxy type.
        typeLabel = new JLabel(labelBundle.getString("SP_PROXY_TYPE"));
        panel.add(typeLabel, constraints);
        panel.add(noneRadio, constraints);
        panel.add(socksRadio, constraints);
        panel.add(secureRadio, constraints);

        // Ssl message.
        constraints.insets.top = 0;
        // Indenting by 25 places the SSL note under the radio buttons, not under the "type" label.
        constraints.insets.left = 25;
        constraints.insets.bottom = 5;
        sslMessage = new WrappedTextArea(this, labelBundle.getString("SP_PROXY_ENABLE_SSL_MESSAGE"));
        sslMessage.setEditable(false);
        sslMessage.setBackground(panel.getBackground());
        sslMessage.setFont(typeLabel.getFont());
        sslMessage.setLineWrap(true);
        sslMessage.setWrapStyleWord(true);
        // Thirty-two columns plus an explicit size give the word-wrapping area a width before the
        // first layout, so its wrapped height can be worked out.
        sslMessage.setColumns(32);
        sslMessage.setSize(sslMessage.getPreferredSize());
        panel.add(sslMessage, constraints);

        // Address and port.
        constraints.insets.top = 0;
        constraints.insets.left = 5;
        constraints.insets.bottom = 0;
        String addressLabel = MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_ADDRESS");
        addressHolder = new LabeledComponent(addressField, addressLabel);
        MessageDialogs.setComponentMnemonic(addressHolder, "SP_PROXY_ADDRESS.m");

        String portLabel = MessageDialogs.getFormattedString(labelBundle, "SP_PROXY_PORT");
        portHolder = new LabeledComponent(portField, portLabel);
        MessageDialogs.setComponentMnemonic(portHolder, "SP_PROXY_PORT.m");

        // Add a colon in between the address and port fields.
        colonLabel = new JLabel(":");
        LabeledComponent colonHolder = new LabeledComponent(colonLabel, "");

        constraints.fill = GridBagConstraints.BOTH;
        // The address gets weight 4 and the port weight 1, so spare width is split 4:1; the colon
        // has weight 0 and no fill, so it stays its natural size and is centred between them.
        constraints.weightx = 4.0;
        constraints.gridwidth = 1;
        constraints.insets.bottom = 5;
        panel.add(addressHolder, constraints);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        panel.add(colonHolder, constraints);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(portHolder, constraints);
        
        return panel;
    }

    public void loadSettings() {

        // Set the alternate proxy address button.
        boolean useAlternate = profile.getBoolean("user", "WFClient", "UseAlternateAddress", false);
        useAlternateCheck.setSelected(useAlternate);

        // Set the proxy type.
        String proxyType = profile.getString("user", "WFClient", "ProxyType", "None");
        // "Auto" in ProxyType means the browser proxy. For "Auto" or any value other than None,
        // Secure or Socks, no radio ends up selected.
        useBrowserCheck.setSelected("Auto".equalsIgnoreCase(proxyType));
        boolean canUseBrowser = ClientConfig.canUseBrowserProxy();
        // The browser box is still ticked from the profile when browser proxies are not available;
        // it then stays enabled, so that it can be unticked.
        useBrowserCheck.setEnabled(canUseBrowser || useBrowserCheck.isSelected());
        // Each radio selection fires itemStateChanged before every control is set, so
        // setFieldsEnabled is called once more below, after all the controls have their values.
        noneRadio.setSelected("None".equalsIgnoreCase(proxyType));
        secureRadio.setSelected("Secure".equalsIgnoreCase(proxyType));
        socksRadio.setSelected("Socks".equalsIgnoreCase(proxyType));

        // Enable or disable the proxy panel accordingly.
        setFieldsEnabled(!useBrowserCheck.isSelected());

        // The proxy address and port.
        String address = profile.getString("user", "WFClient", "ProxyHost", "");
        if (address == null)
            address = "";
        // The stored host is split at its first colon: "host:3128" gives address "host" and port
        // "3128". With no colon, the port defaults to 80 for secure or 1080 for SOCKS, and for
        // none or browser it stays null.
        int i = address.indexOf(":");
        String port = null;
        if (i >= 0) {
            String tmp = address;
            address = tmp.substring(0, i);
            port = tmp.substring(i+1);
        } else {
            if (secureRadio.isSelected())
                port = String.valueOf(80);
            if (socksRadio.isSelected())
                port = String.valueOf(1080);
        }
        addressField.setText(address);
        portField.setText(port);
    }

    /**
     * Checks only apply when a custom SOCKS or secure proxy is chosen. The return value is a
     * bundle key naming the error, or null when the input is valid. The address must be non-empty
     * and contain no colon or space after trimming, and the port may be empty or must be a number
     * from 1 to 65535.
     */
    public String validateSettings() {
        if (!useBrowserCheck.isSelected() && 
                (secureRadio.isSelected() || socksRadio.isSelected())) {
            String address = addressField.getText();
            if (ClientStrings.isEmpty(address))
                return "ERROR_PROXY_UNSET";
            if (!isValidAddress(address.trim()))
                return "ERROR_PROXY_INVALID_ADDRESS";
            if (!ClientStrings.isEmpty(portField.getText()) && !isValidPort(portField.getText()))
                return "ERROR_PROXY_INVALID_PORT";
        }
        return null;
    }
    
    /**
     * The text is not trimmed, so " 80" fails to parse and is rejected; "0" and "65536" fall
     * outside the range.
     */
    boolean isValidPort(String port) {
        int val;
        try { val = Integer.parseInt(port); }
        catch (NumberFormatException ee) { return false; }
        if (val > 0 && val <= 65535)
            return true;
        return false;
    }
    
    boolean isValidAddress(String address) {
        // A colon is refused because saveSettings uses it to join host and port, and loadSettings
        // splits at the first one.
        if (address.indexOf(":") >=0 || address.indexOf(" ") >=0)
            return false;
        return true;
    }

    public void saveSettings() {
        // Alternate address.
        boolean useAlternate = useAlternateCheck.isSelected();
        // The flag is written as "yes" or "no" and read back with getBoolean.
        profile.setString("user", "WFClient", "UseAlternateAddress", useAlternate ? "yes" : "no", true);

        // Proxy type.
        boolean useBrowser = useBrowserCheck.isSelected();
        // The address is read before branching because the final check below also uses it.
        String address = addressField.getText();
        if (useBrowser) {
            profile.setString("user", "WFClient", "ProxyType", "Auto", true);
        } else if (secureRadio.isSelected() || socksRadio.isSelected()) {
            if (secureRadio.isSelected())
                profile.setString("user", "WFClient", "ProxyType", "Secure", true);
            else
                profile.setString("user", "WFClient", "ProxyType", "Socks", true);
            String port = portField.getText();
            // An empty port stores the bare address, which on load gets the default port for the
            // selected type.
            if (!"".equals(port))
                address = address + ":" + port;
            profile.setString("user", "WFClient", "ProxyHost", address, true);
        } else {
            profile.setString("user", "WFClient", "ProxyType", "None", true);
        }
        // For browser or none, ProxyHost is cleared only when the address field is empty;
        // otherwise the stored host is kept as it was.
        if ((useBrowserCheck.isSelected() || noneRadio.isSelected()) && ClientStrings.isEmpty(address))
            profile.setString("user", "WFClient", "ProxyHost", "", true);
    }

    /**
     * The browser box reacts both when ticked and when unticked. The radios react only on
     * SELECTED, so each switch between radios is handled once and not also on the DESELECTED
     * event. Events from the alternate-address box cause no change.
     */
    public void itemStateChanged(ItemEvent ie) {
        Object source = ie.getSource();
        boolean selected = ie.getStateChange() == ItemEvent.SELECTED;
        if (source == useBrowserCheck) {
            setFieldsEnabled(!useBrowserCheck.isSelected());
        } else if (selected && (source == noneRadio || source == secureRadio || source == socksRadio)) {
            setFieldsEnabled(!useBrowserCheck.isSelected());
        }
    }

    /**
     * Everything is first set to the requested state; then, when enabled with None selected, the
     * host and port parts are switched off again, so this order must stay. The radios themselves
     * stay enabled, so the user can move away from None. Text fields are made read-only, not
     * disabled.
     */
    private void setFieldsEnabled(boolean enabled) {
        typeLabel.setEnabled(enabled);
        noneRadio.setEnabled(enabled);
        secureRadio.setEnabled(enabled);
        socksRadio.setEnabled(enabled);
        sslMessage.setEnabled(enabled);
        addressHolder.setEnabled(enabled);
        portHolder.setEnabled(enabled);
        addressField.setEditable(enabled);
        colonLabel.setEnabled(enabled);
        portField.setEditable(enabled);

        if (enabled && noneRadio.isSelected()) {
            addressHolder.setEnabled(false);
            portHolder.setEnabled(false);
            addressField.setEditable(false);
            colonLabel.setEnabled(false);
            portField.setEditable(false);
        }
    }
}
