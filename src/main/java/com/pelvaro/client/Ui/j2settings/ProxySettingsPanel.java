package com.pelvaro.client.Ui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.j2settings.widgets.LabeledComponentPanel;

public class ProxySettingsPanel extends JPanel implements ItemListener, ConfigurableItem, SettingsPanel {
    private IcaProfileWriter profile;

    private static final String EMPTY = "";

    private JLabel proxyTypeLabel;
    private JLabel colonLabel;
    private JTextArea sslNote;

    private JCheckBox alternateAddressBox;
    private JCheckBox webBrowserBox;

    private JRadioButton noneRadio;
    private JRadioButton secureRadio;
    private JRadioButton socksRadio;

    private JTextField addressField;
    private JTextField portField;

    private LabeledComponentPanel addressWidget;
    private LabeledComponentPanel portWidget;

    private ResourceBundle strings;

    public ProxySettingsPanel(IcaProfileWriter profile) {
        this.profile = profile;

        // strings is an instance field and is still null at this point, so this always loads the
        // bundle.
        if (strings == null) {
            strings = LocaleManager.configStrings;
        }

        // reset creates the widgets that apply reads, so it must run first.
        reset();
        apply();
    }

    public void load(IcaProfileWriter profile) {
        this.profile = profile;
        apply();
    }

    public void reset() {
        GridBagConstraints constraints;

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));

        alternateAddressBox = new JCheckBox(strings.getString("SP_PROXY_USE_ALTERNATE"));
        webBrowserBox = new JCheckBox(strings.getString("SP_PROXY_USE_WEB_BROWSER"));

        DialogUtil.setButtonMnemonic(alternateAddressBox, "SP_PROXY_USE_ALTERNATE.m");
        alternateAddressBox.addItemListener(this);
        DialogUtil.setButtonMnemonic(webBrowserBox, "SP_PROXY_USE_WEB_BROWSER.m");
        webBrowserBox.addItemListener(this);

        constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 10, 0);
        add(alternateAddressBox, constraints);

        // The same constraints object is reused, so changes made here carry over to later add
        // calls unless they are set again.
        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        add(webBrowserBox, constraints);

        constraints.fill = GridBagConstraints.BOTH;

        JPanel proxyPanel = buildProxyPanel();

        String customProxy = strings.getString("SP_PROXY_CUSTOM");
        proxyPanel.setBorder(new TitledBorder(customProxy));

        add(proxyPanel, constraints);

        // An empty label with vertical weight takes up the spare height and keeps the content at
        // the top.
        constraints.weighty = 1;
        add(new JLabel(EMPTY), constraints);
    }

    private JPanel buildProxyPanel() {
        GridBagLayout layout = new GridBagLayout();
        JPanel proxyPanel = new JPanel(layout);

        noneRadio = new JRadioButton(strings.getString("SP_PROXY_TYPE_NONE"), false);
        socksRadio = new JRadioButton(strings.getString("SP_PROXY_TYPE_SOCKS"), false);
        secureRadio = new JRadioButton(strings.getString("SP_PROXY_TYPE_SECURE"), false);

        ButtonGroup proxyGroup = new ButtonGroup();
        proxyGroup.add(noneRadio);
        proxyGroup.add(socksRadio);
        proxyGroup.add(secureRadio);

        DialogUtil.setButtonMnemonic(noneRadio, "SP_PROXY_TYPE_NONE.m");
        DialogUtil.setButtonMnemonic(socksRadio, "SP_PROXY_TYPE_SOCKS.m");
        DialogUtil.setButtonMnemonic(secureRadio, "SP_PROXY_TYPE_SECURE.m");

        noneRadio.addItemListener(this);
        socksRadio.addItemListener(this);
        secureRadio.addItemListener(this);

        addressField = new JTextField();
        portField = new JTextField();

        GridBagConstraints constraints;

        constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(0, 5, 0, 5);

        proxyTypeLabel = new JLabel(strings.getString("SP_PROXY_TYPE"));
        proxyPanel.add(proxyTypeLabel, constraints);
        proxyPanel.add(noneRadio, constraints);
        proxyPanel.add(socksRadio, constraints);
        proxyPanel.add(secureRadio, constraints);

        constraints.insets.top = 0;
        constraints.insets.left = 25;
        constraints.insets.bottom = 5;

        sslNote = new FocuslessTextArea(this, strings.getString("SP_PROXY_ENABLE_SSL_MESSAGE"));
        sslNote.setEditable(false);
        sslNote.setBackground(proxyPanel.getBackground());
        sslNote.setFont(proxyTypeLabel.getFont());
        sslNote.setLineWrap(true);
        sslNote.setWrapStyleWord(true);
        sslNote.setColumns(32);
        // Sets the size from the preferred size at 32 columns, so the wrapped note has a width
        // before layout.
        sslNote.setSize(sslNote.getPreferredSize());

        proxyPanel.add(sslNote, constraints);

        constraints.insets.top = 0;
        constraints.insets.left = 5;
        constraints.insets.bottom = 0;

        String addressTitle = strings.getString("SP_PROXY_ADDRESS");
        addressWidget = new LabeledComponentPanel(addressField, addressTitle);
        DialogUtil.setWidgetMnemonic(addressWidget, "SP_PROXY_ADDRESS.m");

        String portTitle = strings.getString("SP_PROXY_PORT");
        portWidget = new LabeledComponentPanel(portField, portTitle);
        DialogUtil.setWidgetMnemonic(portWidget, "SP_PROXY_PORT.m");

        colonLabel = new JLabel(":");

        LabeledComponentPanel colonWidget = new LabeledComponentPanel(colonLabel, EMPTY);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 4;
        constraints.gridwidth = 1;
        constraints.insets.bottom = 5;
        proxyPanel.add(addressWidget, constraints);

        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.CENTER;
        proxyPanel.add(colonWidget, constraints);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        proxyPanel.add(portWidget, constraints);

        return proxyPanel;
    }

    public void apply() {
        boolean alternateAddress = profile.getBooleanInSection("user", "WFClient", "UseAlternateAddress", false);
        alternateAddressBox.setSelected(alternateAddress);

        String proxyType = profile.getStringWithDefault("user", "WFClient", "ProxyType", "None");

        // "Auto" means use the browser's settings. It selects none of the radios, and it disables
        // the manual controls.
        boolean webBrowser = "Auto".equalsIgnoreCase(proxyType);
        webBrowserBox.setSelected(webBrowser);

        // The box is disabled when auto proxy is not supported, but a stored "Auto" still shows as
        // checked, and the box then stays enabled so that it can be unchecked.
        boolean autoProxySupported = PlatformInfo.hasProxyHandler();
        webBrowserBox.setEnabled(autoProxySupported || webBrowser);

        boolean noProxy = "None".equalsIgnoreCase(proxyType);
        noneRadio.setSelected(noProxy);

        boolean secureProxy = "Secure".equalsIgnoreCase(proxyType);
        secureRadio.setSelected(secureProxy);

        boolean socksProxy = "Socks".equalsIgnoreCase(proxyType);
        socksRadio.setSelected(socksProxy);

        setProxyControlsEnabled(!webBrowser);
        String proxyHost = profile.getStringWithDefault("user", "WFClient", "ProxyHost", EMPTY);

        if (proxyHost == null) {
            proxyHost = EMPTY;
        }

        // ProxyHost is "host[:port]" and is split at the first colon. Without a port, the field
        // shows 80 for secure and 1080 for SOCKS; e.g. "proxy" with SOCKS shows port 1080.
        int index = proxyHost.indexOf(":");
        String host = proxyHost;
        String port = null;

        if (index >= 0) {
            host = proxyHost.substring(0, index);
            port = proxyHost.substring(index + 1);
        } else {
            if (secureRadio.isSelected()) {
                port = String.valueOf(80);
            }

            if (socksRadio.isSelected()) {
                port = String.valueOf(1080);
            }
        }

        addressField.setText(host);
        portField.setText(port);
    }

    public String getTitle() {
        // Returns a resource key for the first error found, or null when valid. Fields are checked
        // only when a manual proxy type is active, and an empty port is allowed.
        if (!webBrowserBox.isSelected() && (secureRadio.isSelected() || socksRadio.isSelected())) {
            String address = addressField.getText();

            if (StringUtils.isEmpty(address)) {
                return "ERROR_PROXY_UNSET";
            }

            if (!isValidAddress(address.trim())) {
                return "ERROR_PROXY_INVALID_ADDRESS";
            }

            if (!StringUtils.isEmpty(portField.getText()) && !isValidPort(portField.getText())) {
                return "ERROR_PROXY_INVALID_PORT";
            }
        }

        return null;
    }

    public String getHelpText() {
        return "FirewallSettings.html";
    }

    boolean isValidPort(String port) {
        int portNumber;

        try {
            portNumber = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return false;
        }

        // Accepts 0 to 65535, so 0 passes; leading and trailing spaces make parseInt fail.
        if (portNumber < 0 || portNumber > 65535) {
            return false;
        }

        return true;
    }

    boolean isValidAddress(String address) {
        // A colon would clash with the host:port format used in save, so addresses with a colon or
        // a space are rejected.
        if ((address.indexOf(":") >= 0) || (address.indexOf(" ") >= 0)) {
            return false;
        }

        return true;
    }

    public void save() {
        boolean useAlternateAddress = alternateAddressBox.isSelected();
        profile.setStringInSection("user", "WFClient", "UseAlternateAddress", useAlternateAddress ? "yes" : "no", true);

        boolean autoSelected = webBrowserBox.isSelected();

        String proxy = addressField.getText();

        if (autoSelected) {
            profile.setStringInSection("user", "WFClient", "ProxyType", "Auto", true);
        } else if (secureRadio.isSelected() || socksRadio.isSelected()) {
            if (secureRadio.isSelected()) {
                profile.setStringInSection("user", "WFClient", "ProxyType", "Secure", true);
            } else {
                profile.setStringInSection("user", "WFClient", "ProxyType", "Socks", true);
            }

            String port = portField.getText();

            // An empty port saves just the host; e.g. "proxy" with port "8080" saves "proxy:8080".
            if (!"".equals(port)) {
                proxy = new StringBuffer().append(proxy).append(":").append(port).toString();
            }

            profile.setStringInSection("user", "WFClient", "ProxyHost", proxy, true);
        } else {
            profile.setStringInSection("user", "WFClient", "ProxyType", "None", true);
        }

        // ProxyHost is cleared only when the address field is empty. Otherwise the stored host is
        // left as it was for the auto and none types.
        if ((webBrowserBox.isSelected() || noneRadio.isSelected()) && StringUtils.isEmpty(proxy)) {
            profile.setStringInSection("user", "WFClient", "ProxyHost", "", true);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;

        // Toggling the browser box always refreshes the controls. Radio changes refresh them only
        // on selection, which skips the deselect event from the button group.
        if (source == webBrowserBox) {
            setProxyControlsEnabled(!webBrowserBox.isSelected());
        } else if (selected) {
            if ((source == noneRadio) || (source == secureRadio) || (source == socksRadio)) {
                setProxyControlsEnabled(!webBrowserBox.isSelected());
            }
        }
    }

    private void setProxyControlsEnabled(boolean enabled) {
        proxyTypeLabel.setEnabled(enabled);
        noneRadio.setEnabled(enabled);
        secureRadio.setEnabled(enabled);
        socksRadio.setEnabled(enabled);
        sslNote.setEnabled(enabled);
        addressWidget.setEnabled(enabled);
        portWidget.setEnabled(enabled);
        addressField.setEditable(enabled);
        colonLabel.setEnabled(enabled);
        portField.setEditable(enabled);

        // With no proxy chosen, the address and port stay locked while the type radios remain
        // usable.
        if (enabled) {
            if (noneRadio.isSelected()) {
                addressWidget.setEnabled(false);
                portWidget.setEnabled(false);
                addressField.setEditable(false);
                colonLabel.setEnabled(false);
                portField.setEditable(false);
            }
        }
    }
}
