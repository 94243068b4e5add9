package com.pelvaro.client.Ui.settings;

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

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.Ui.settings.widgets.BorderedContainer;
import com.pelvaro.client.Ui.settings.widgets.LabeledComponent;
import com.pelvaro.client.widgets.LightLabel;

/**
 * The proxy type is one of Auto (follow the web browser), None, Secure or Socks, stored as
 * WFClient ProxyType; the host and port are stored as one "host:port" value. The secure gateway
 * is stored as SSLEnable and SSLProxyHost ("host:port").
 */
public class ProxySettingsPanel extends Panel implements ItemListener, ConfigurableItem {
    private IcaProfileWriter profile;
    private static final String EMPTY = "";

    private Checkbox alternateAddressBox;
    private Checkbox webBrowserBox;

    // custom proxy boxes
    private CheckboxGroup proxyTypeGroup;
    private Checkbox noProxyBox;
    private Checkbox secureProxyBox;
    private Checkbox socksProxyBox;

    // hosts
    private LabeledComponent hostWidget;
    private LabeledComponent portWidget;

    private TextField hostField;
    private TextField portField;

    // secure gateway
    private Checkbox gatewayBox;
    private TextField gatewayAddressField;
    private TextField gatewayPortField;
    private LabeledComponent gatewayAddressWidget;
    private LabeledComponent gatewayPortWidget;

    private ResourceBundle messages;

    public ProxySettingsPanel(IcaProfileWriter prof) {
        profile = prof;
        if(messages==null)
            messages = LocaleManager.configStrings;
        initLayout();
        loadSettings();
    }

    private void initLayout() {
        setLayout(new GridBagLayout());

        alternateAddressBox = new Checkbox( messages.getString("SP_PROXY_USE_ALTERNATE") );
        webBrowserBox = new Checkbox( messages.getString("SP_PROXY_USE_WEB_BROWSER") );
        alternateAddressBox.addItemListener(this);
        webBrowserBox.addItemListener(this);

        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1;
        c.insets = new Insets(5, 5, 10, 5);

        add( alternateAddressBox, c );

        // Only the first checkbox gets the larger bottom gap; the later rows use 5 pixels above
        // and below.
        c.insets.top = 5;
        c.insets.bottom = 5;

        add( webBrowserBox, c );

        c.fill = GridBagConstraints.BOTH;

        Panel p = createProxyTypePanel();
        BorderedContainer bc = new BorderedContainer( p, 2 );

        String lbl = messages.getString("SP_PROXY_CUSTOM");
        LabeledComponent lc = new LabeledComponent( bc, lbl );
        add( lc, c );

        Panel gp = createGatewayPanel();
        LabeledComponent glc = new LabeledComponent( new BorderedContainer( gp, 2 ),
                                                     messages.getString("SP_PROXY_CSG_TITLE") );
        add( glc, c );

        // An empty label takes all the spare vertical space so the controls stay packed at the
        // top.
        c.weighty = 1;
        add( new Label(EMPTY), c );
    }

    /**
     * Builds the gateway group: enable checkbox, a hint line, then address, ":" and port on one
     * row.
     */
    private Panel createGatewayPanel() {
        Panel p = new Panel( new GridBagLayout() );
        gatewayBox = new Checkbox( messages.getString("SP_PROXY_USE_GATEWAY") );
        gatewayBox.addItemListener( this );
        gatewayAddressField = new TextField();
        gatewayPortField = new TextField();

        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(0, 5, 0, 5);
        p.add( gatewayBox, c );
        c.insets.top = 5;
        p.add( new LightLabel( messages.getString("SP_PROXY_FQDN_MESSAGE") ), c );

        gatewayAddressWidget = new LabeledComponent( gatewayAddressField,
                                                     messages.getString("SP_PROXY_GATEWAY_ADDRESS") );
        gatewayPortWidget = new LabeledComponent( gatewayPortField,
                                                  messages.getString("SP_PROXY_GATEWAY_PORT") );

        // Address, ":" and port share one row 4:0:1, as in the proxy group.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 4;
        c.gridwidth = 1;
        c.insets.top = 0;
        c.insets.bottom = 5;
        p.add( gatewayAddressWidget, c );
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        p.add( new LabeledComponent( new LightLabel(":"), EMPTY ), c );
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add( gatewayPortWidget, c );
        return p;
    }

    private Panel createProxyTypePanel() {
        GridBagLayout layout = new GridBagLayout();
        Panel p = new Panel( layout );
        proxyTypeGroup = new CheckboxGroup();
        noProxyBox = new Checkbox( messages.getString("SP_PROXY_TYPE_NONE"),
                                proxyTypeGroup, false);
        secureProxyBox = new Checkbox( messages.getString("SP_PROXY_TYPE_SECURE"),
                                proxyTypeGroup, false);;
        socksProxyBox = new Checkbox( messages.getString("SP_PROXY_TYPE_SOCKS"),
                                proxyTypeGroup, false);;

        noProxyBox.addItemListener( this );
        secureProxyBox.addItemListener( this );
        socksProxyBox.addItemListener( this );

        hostField = new TextField();
        portField = new TextField();

        GridBagConstraints c = new GridBagConstraints();

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.weighty = 1;

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.VERTICAL;
        c.insets = new Insets(0, 5, 0, 5);

        LightLabel typeLabel = new LightLabel( messages.getString("SP_PROXY_TYPE") );

        p.add( typeLabel, c );
        p.add( noProxyBox, c );
        p.add( socksProxyBox, c );
        p.add( secureProxyBox, c );

        String lbl = messages.getString("SP_PROXY_ENABLE_SSL_MESSAGE");
        LightLabel sslMessageLabel = new LightLabel( lbl );
        p.add( sslMessageLabel, c );

        String addressLabel = messages.getString("SP_PROXY_ADDRESS");
        hostWidget = new LabeledComponent( hostField, addressLabel );

        String portLabel = messages.getString("SP_PROXY_PORT");
        portWidget = new LabeledComponent( portField, portLabel );

        LightLabel colonLabel = new LightLabel(":");
        LabeledComponent colonWidget = new LabeledComponent( colonLabel, EMPTY );

        c.fill = GridBagConstraints.BOTH;
        // Host field takes four times the width share of the port field, with the ":" label
        // between them at natural size.
        c.weightx = 4;
        c.gridwidth = 1;
        c.insets.bottom = 5;

        p.add( hostWidget, c );
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        p.add( colonWidget, c );

        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        p.add( portWidget, c );

        return p;
    }

    private void loadSettings() {
        // load config settings from profile
        boolean useAlternateAddress = profile.getBooleanInSection( "user",
                                                                "WFClient",
                                                                "UseAlternateAddress",
                                                                false );
        alternateAddressBox.setState( useAlternateAddress );
        String proxyType = profile.getStringWithDefault( "user",
                                                    "WFClient",
                                                    "ProxyType",
                                                    "None" );
        // The browser-proxy checkbox is checked only for type Auto, and it is disabled when the
        // platform has no proxy handler.
        webBrowserBox.setState( "Auto".equalsIgnoreCase( proxyType ) );
        boolean avail = PlatformInfo.hasProxyHandler();
        webBrowserBox.setEnabled( avail );

        noProxyBox.setState( "None".equalsIgnoreCase( proxyType ) );
        secureProxyBox.setState( "Secure".equalsIgnoreCase( proxyType ) );
        socksProxyBox.setState( "Socks".equalsIgnoreCase( proxyType ) );
        // With browser proxy on, the custom controls are disabled; setControlsEnabled also forces
        // a selection into the radio group.
        setControlsEnabled( !webBrowserBox.getState() );

        //
        // parse proxy host:port into separate fields
        //
        String proxyHost = profile.getStringWithDefault(
                "user",
                "WFClient",
                "ProxyHost",
                EMPTY);

        if(proxyHost == null)
            proxyHost = EMPTY;

        // Splits at the first colon, e.g. "proxy:8080" gives host "proxy" and port "8080"; with no
        // colon the port defaults to 80 for Secure or 1080 for Socks, else stays empty.
        int colon = proxyHost.indexOf(":");
        String host = proxyHost;
        String port = null;
        if(colon >= 0) {
            host = proxyHost.substring(0, colon);
            port = proxyHost.substring(colon+1);
        }
        else {
            if(secureProxyBox.getState())
                port = String.valueOf(80);
            if(socksProxyBox.getState())
                port = String.valueOf(1080);
        }
        hostField.setText(host);
        portField.setText(port);

        // A port inside SSLProxyHost wins over the older separate SSLProxyPortNumber value.
        boolean sslEnable = profile.getBooleanInSection( "user", "WFClient", "SSLEnable", false );
        gatewayBox.setState( sslEnable );
        setGatewayControlsEnabled( sslEnable );
        String sslHost = profile.getStringWithDefault( "user", "WFClient", "SSLProxyHost", EMPTY );
        String sslPort = profile.getStringWithDefault( "user", "WFClient", "SSLProxyPortNumber", EMPTY );
        if(sslHost == null)
            sslHost = EMPTY;
        colon = sslHost.indexOf(":");
        if(colon >= 0) {
            sslPort = sslHost.substring(colon+1);
            sslHost = sslHost.substring(0, colon);
        }
        gatewayAddressField.setText(sslHost);
        gatewayPortField.setText(sslPort);
    }

    public void addKeyListener( KeyListener kl ) {
        alternateAddressBox.addKeyListener( kl );
        webBrowserBox.addKeyListener( kl );
        noProxyBox.addKeyListener( kl );
        secureProxyBox.addKeyListener( kl );
        socksProxyBox.addKeyListener( kl );
        hostField.addKeyListener( kl );
        portField.addKeyListener( kl );
        gatewayBox.addKeyListener( kl );
        gatewayAddressField.addKeyListener( kl );
        gatewayPortField.addKeyListener( kl );
    }

    /**
     * Returns a message key for the first problem or null; the host and port are checked only when
     * a custom Secure or Socks proxy is active, and an empty port is accepted.
     */
    String validateSettings() {
        if( !webBrowserBox.getState() &&
           ( secureProxyBox.getState() ||
             socksProxyBox.getState() ) ) {
            String address = hostField.getText();
            if( StringUtils.isEmpty( address ) )
                return "ERROR_PROXY_UNSET";

            if(!isValidHost(address.trim()))
                return "ERROR_PROXY_INVALID_ADDRESS";

            if(!StringUtils.isEmpty(portField.getText())
                && !isValidPort(portField.getText()))
                return "ERROR_PROXY_INVALID_PORT";
        }
        // The gateway needs a fully qualified host name: not an IP address, and a dot that is not
        // the first character.
        if( gatewayBox.getState() ) {
            String gateway = gatewayAddressField.getText();
            if( StringUtils.isEmpty( gateway ) )
                return "ERROR_CSG_UNSET";
            if(!isValidHost(gateway.trim()))
                return "ERROR_CSG_INVALID_ADDRESS";
            if( StringUtils.isValidIpv4( gateway ) || gateway.indexOf(".") <= 0 )
                return "ERROR_CSG_FQDN_NEEDED";
            if(!StringUtils.isEmpty(gatewayPortField.getText())
                && !isValidPort(gatewayPortField.getText()))
                return "ERROR_CSG_INVALID_PORT";
        }
        return null;
    }

    /**
     * Accepts 0 through 65535; anything else or non-numeric text fails.
     */
    boolean isValidPort(String port) {
        try {
            int p = Integer.parseInt(port);
            if (p < 0 || p > 65535)
                return false;
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * A host may not contain ':' or a space, since the colon would break the host:port split on
     * load.
     */
    boolean isValidHost(String host) {
        if (host.indexOf(":") >= 0 || host.indexOf(" ") >= 0)
            return false;
        return true;
    }

    /**
     * ProxyHost is written only for Secure or Socks, with ":port" appended when the port is
     * non-empty; for Auto or None the saved host is kept unless the field is blank.
     */
    void saveSettings() {
        // save config settings to profile
        boolean useAlternateAddress = alternateAddressBox.getState();
        profile.setStringInSection( "user",
                                    "WFClient",
                                    "UseAlternateAddress",
                                    (useAlternateAddress ? "yes" : "no"),
                                    true );

        boolean autoProxy = webBrowserBox.getState();
        String proxyHost = hostField.getText();
        if( autoProxy ) {
            profile.setStringInSection( "user",
                                        "WFClient",
                                        "ProxyType",
                                        "Auto",
                                        true );
        }
        else if( !secureProxyBox.getState() &&
                 !socksProxyBox.getState() ) {
            profile.setStringInSection( "user",
                                        "WFClient",
                                        "ProxyType",
                                        "None",
                                        true );
        }
        else {
            // secure proxy || socks proxy
            if( secureProxyBox.getState() )
                profile.setStringInSection( "user",
                                            "WFClient",
                                            "ProxyType",
                                            "Secure",
                                            true );
            else
                profile.setStringInSection( "user",
                                            "WFClient",
                                            "ProxyType",
                                            "Socks",
                                            true );

            String port = portField.getText();
            if(!"".equals(port))
                proxyHost = proxyHost + ":" + port;
            profile.setStringInSection( "user",
                                        "WFClient",
                                        "ProxyHost",
                                        proxyHost,
                                        true );
        }

        // clear address if no custom proxy is used and the host field is blank
        if( ( webBrowserBox.getState() || noProxyBox.getState() ) && StringUtils.isEmpty( proxyHost ) )
            profile.setStringInSection( "user",
                                        "WFClient",
                                        "ProxyHost",
                                        EMPTY,
                                        true );

        // The gateway port is kept inside SSLProxyHost, so the separate key is removed.
        boolean sslEnable = gatewayBox.getState();
        profile.setStringInSection( "user", "WFClient", "SSLEnable", (sslEnable ? "yes" : "no"), true );
        if( sslEnable ) {
            String gateway = gatewayAddressField.getText();
            if(!"".equals(gatewayPortField.getText()))
                gateway = gateway + ":" + gatewayPortField.getText();
            profile.setStringInSection( "user", "WFClient", "SSLProxyHost", gateway, true );
            profile.setStringInSection( "user", "WFClient", "SSLProxyPortNumber", null, true );
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //                                                                    //
    // Listener interface implementations                                 //
    //                                                                    //
    ////////////////////////////////////////////////////////////////////////

    public void itemStateChanged( ItemEvent e ) {
        Object source = e.getSource();

        if( source == webBrowserBox )
            setControlsEnabled( !webBrowserBox.getState() );
        else if( source == gatewayBox )
            setGatewayControlsEnabled( gatewayBox.getState() );
        else if( source == noProxyBox ||
             source == secureProxyBox ||
             source == socksProxyBox ) {
            setControlsEnabled( !webBrowserBox.getState() );
        }
    }

    /**
     * Enabling the type group makes sure some radio is selected, falling back to None; host and
     * port stay disabled while None is chosen, whatever enabled says.
     */
    private void setControlsEnabled( boolean enabled ) {
        noProxyBox.setEnabled( enabled );
        secureProxyBox.setEnabled( enabled );
        socksProxyBox.setEnabled( enabled );
        hostWidget.setEnabled( enabled );
        portWidget.setEnabled( enabled );

        if( proxyTypeGroup.getSelectedCheckbox() == null )
            noProxyBox.setState( true );

        if( noProxyBox.getState() ) {
            hostWidget.setEnabled( false );
            portWidget.setEnabled( false );
        }
    }

    private void setGatewayControlsEnabled( boolean enabled ) {
        gatewayAddressWidget.setEnabled( enabled );
        gatewayPortWidget.setEnabled( enabled );
    }
};
