/*
 * Runs a page-by-page wizard that creates a new ICA connection. It uses input fields inherited
 * from AbstractCustomConnPanel and pre-fills them from the parent connection's defaults. changing
 * validates each forward move and vetoes it when validation returns a message. changed swaps the
 * side image between the entry picture and the LAN picture. On finish, onOk saves the new
 * connection's settings, attaches them to the parent connection and tells the host panel to
 * reload.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.application.ImageCanvas;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.Ui.settings.widgets.AbstractCardPanel;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.connections.AddIcaConnectionNode;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.Anchor;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.util.Locale;

/**
 * Wizard for a new ICA connection, registered as the ChangeListener for its own pages. Page names
 * used in the constructor, onHelp and changing must match, so renaming a page means changing
 * all three.
 */
public class ConfigWizard extends AbstractCustomConnPanel implements ChangeListener
{

    /**
     * Returns insets of 5 on the left and right and none above or below.
     */
    private final class PageLabel extends MultiParagraphCanvas
    {

        public Insets getLabelInsets()
        {
            return new Insets(0, 5, 0, 5);
        }

        PageLabel(String label)
        {
            super(label);
        }
    }

    /**
     * Returns insets of 15 above and 60 below, with 5 on each side.
     */
    private final class PageHeaderLabel extends MultiParagraphCanvas
    {

        public Insets getHeaderInsets()
        {
            return new Insets(15, 5, 60, 5);
        }

        PageHeaderLabel(String label)
        {
            super(label);
        }
    }


    private static final String connectionPage = "connection";
    private static final String socksPage = "socks";
    private static final String locationPage = "location";
    private static final String loginPage = "login";
    private static final String optionsPage = "options";
    private static final String applicationPageName = "application";
    private static final String finishPage = "finish";
    private Image wizardImage;
    private Image entryImage;
    private CustomConnection settings;
    private ItemContainerPanel wizardHost;
    private Component lanPage;
    private Component entryPage;
    private CardLayout cardLayout;
    private Panel cardPanel;
    private Component applicationPage;

    public ConfigWizard(AddIcaConnectionNode node, ItemContainerPanel parent)
    {
        // The superclass receives a new, unnamed CustomIcaConnection that uses the node's profile.
        super(parent, new CustomIcaConnection("", node.getProfile()));
        wizardImage = StringUtils.loadImage(this, "com/pelvaro/client/wizardlan.gif", 2740);
        entryImage = StringUtils.loadImage(this, "com/pelvaro/client/entrywiz.gif", 1378);
        lanPage = new ImageCanvas(wizardImage);
        entryPage = new ImageCanvas(entryImage);
        cardLayout = new CardLayout();
        cardPanel = new Panel(cardLayout);
        // Kept in a field so changing can enable or disable this page after the location
        // page is left.
        applicationPage = createApplicationPage();
        setTitle(WizardDialog.resources.getString("ICA_WIZ_TITLE"));
        wizardHost = parent;
        // The node's parent must be a CustomConnection, or this cast throws ClassCastException.
        settings = (CustomConnection)node.getParent();
        // These lines fill the address list, colour and window-size fields from the parent
        // connection's settings.
        setAddressList(settings.getEffectiveTcpBrowserAddresses());
        setColorsValue(settings.getDesiredColor());
        sizeSettings.selectMode(settings.getDesiredWinType());
        sizeSettings.setWidthText(String.valueOf(settings.getDesiredHRes()));
        sizeSettings.setHeightText(String.valueOf(settings.getDesiredVRes()));
        sizeSettings.setPercentText(String.valueOf(settings.getScreenPercent()));
        setBackground(SystemColor.menu);
        // Pages are added in order, and changing and changed compare these indexes.
        // Index 0 is "connection", so any reordering changes which page shows the entry image and
        // the direction test for validation.
        AbstractCardPanel pageView = createWizardPage();
        pageView.addChangeListener(this);
        pageView.add("connection", createConnectionPage());
        pageView.add("location", createLocationPage());
        pageView.add("socks", createSocksPage());
        pageView.add("login", createLoginPage());
        pageView.add("options", createOptionsPage());
        pageView.add("application", applicationPage);
        pageView.add("finish", createFinishPage());
        // CardLayout shows the first card added, so "entry" is visible at first, matching page
        // index 0.
        cardPanel.add("entry", entryPage);
        cardPanel.add("lan", lanPage);
        add("West", cardPanel);
        pack();
        centerOn(parent);
        setResizable(false);
    }

    private Container createConnectionPage()
    {
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new PageHeaderLabel(WizardDialog.resources.getString("ICA_WIZ_STARTED_LABEL")));
        panel.add(new PageLabel(WizardDialog.resources.getString("ICA_WIZ_SELECT_CONNECTION_LABEL")));
        panel.add(networkChoice);
        // The first network choice is selected by default.
        networkChoice.select(0);
        return panel;
    }

    private Container createLocationPage()
    {
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new LabeledCheckPanel(hostField, WizardDialog.resources.getString("ICA_WIZ_DESCRIPTION_LABEL")));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_SERVER_APP_LABEL")));
        panel.add(addressField);
        addressField.setFilter(new NameFieldFilter(hostField));
        return panel;
    }

    private Container createSocksPage()
    {
        // proxyUserField holds the proxy host and proxyPasswordField holds the port, as filled in
        // below.
        LabeledCheckPanel serverControl = new LabeledCheckPanel(proxyUserField, WizardDialog.resources.getString("SOCKS_ADDRESS"));
        LabeledCheckPanel protocolControl = new LabeledCheckPanel(proxyPasswordField, WizardDialog.resources.getString("SOCKS_PORT"));
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("SOCKS_ICA_SETUP")));
        panel.add(socksCheck);
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("SOCKS_ICA_SOCKS_GROUP")));
        panel.add(serverControl);
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("SOCKS_ICA_SOCKS_PORT")));
        panel.add(protocolControl);
        // The page works on a clone of appSettings' SOCKS settings, not on the object appSettings
        // returns.
        proxySettings = (SocksConfig)appSettings.getSocksSettings().clone();
        // A null host leaves the host field as it is, but the port is always written, so port 1080
        // shows as "1080".
        if(proxySettings.getHost() != null)
            proxyUserField.setText(proxySettings.getHost());
        proxyPasswordField.setText(Integer.toString(proxySettings.getPort()));
        socksCheck.addItemListener(new FieldPairEnabler(serverControl, protocolControl));
        // The enabled state is set here from the checkbox's current state, because the item
        // listener reacts only to later changes.
        serverControl.setEnabled(socksCheck.getState());
        protocolControl.setEnabled(socksCheck.getState());
        return panel;
    }

    private Container createLoginPage()
    {
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_USERCREDENTIALS_LABEL")));
        panel.add(credentialsGroup);
        return panel;
    }

    private Container createOptionsPage()
    {
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_WINDOWPROP_LABEL")));
        panel.add(colorsOption);
        panel.add(sizeOption);
        return panel;
    }

    private Container createApplicationPage()
    {
        Container panel = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_APP_PROP_DESC_LABEL")));
        // proxyHostField is the application field and proxyPortField is the working-directory
        // field on this page.
        panel.add(new LabeledCheckPanel(proxyHostField, WizardDialog.resources.getString("APPLICATION_STRING")));
        panel.add(new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_WORKDIR_DESC_LABEL")));
        panel.add(new LabeledCheckPanel(proxyPortField, WizardDialog.resources.getString("WORKING_DIRECTORY_STRING")));
        return panel;
    }

    private Container createFinishPage()
    {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        // In GridBagConstraints, gridwidth 0 is REMAINDER and fill 2 is HORIZONTAL. Each label
        // gets its own full-width row, and weighty spreads the three rows over the page's height.
        cons.gridwidth = 0;
        cons.fill = 2;
        cons.weightx = 1.0D;
        cons.weighty = 1.0D;
        Container panel = new Panel(layout);
        Component comp = new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_FINISHED_LABEL"));
        layout.setConstraints(comp, cons);
        panel.add(comp);
        comp = new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_CLICK_FINISH_LABEL"));
        layout.setConstraints(comp, cons);
        panel.add(comp);
        comp = new MultiParagraphCanvas(WizardDialog.resources.getString("ICA_WIZ_USE_PROPERTIES_LABEL"));
        layout.setConstraints(comp, cons);
        panel.add(comp);
        return panel;
    }

    protected void onOk()
    {
        // The superclass finishes first, then the profile is taken from the parent connection,
        // saved and attached as a child. The host reload shows the new entry.
        super.onOk();
        appSettings.setProfile(settings.getProfile());
        appSettings.save();
        settings.attachChild(appSettings);
        appSettings.setImage(StringUtils.getConnectionIcon(null));
        wizardHost.reloadCurrent();
    }

    /**
     * Maps the current page name to a help topic; a null page name or an unknown name opens no
     * help.
     */
    protected void onHelp()
    {
        String topic = getPageValue();
        Locale locale = getLocale();
        if(topic == null)
            return;
        if(topic.equals("connection"))
        {
            HelpViewer.showHelp("pnh00121.htm", locale);
            return;
        }
        if(topic.equals("location"))
        {
            HelpViewer.showHelp("pnh00122.htm", locale);
            return;
        }
        if(topic.equals("login"))
        {
            HelpViewer.showHelp("pnh00123.htm", locale);
            return;
        }
        if(topic.equals("socks"))
        {
            HelpViewer.showHelp("pnh00202.htm", locale);
            return;
        }
        if(topic.equals("options"))
        {
            HelpViewer.showHelp("pnh00124.htm", locale);
            return;
        }
        if(topic.equals("application"))
        {
            HelpViewer.showHelp("pnh00120.htm", locale);
            return;
        }
        if(topic.equals("finish"))
            HelpViewer.showHelp("pnh00137.htm", locale);
    }

    public void changing(ValueChangeEvent e)
    {
        // Backward moves are never validated, so the user can always go back to fix an earlier
        // page.
        if(e.getOldIndex() > e.getNewIndex())
            return;
        String fromName = e.getOldLabel();
        String message = null;
        if("location".equals(fromName))
        {
            // The application page is enabled only for a server, not for a published application.
            applicationPage.setEnabled(!addressField.isPublishedApp());
            // An empty description is filled from the name chooser's value before the description
            // is validated.
            if(hostField.getText().equals(""))
                hostField.setText(nameChooser.getValue());
            // The validators run in order and the first non-null message stops the rest, so the
            // user sees one problem at a time.
            if(message == null)
                message = validateDescription();
            if(message == null)
                message = validateAddress();
        } else
        if("options".equals(fromName))
        {
            if(message == null)
                message = validateInput();
        } else
        if("socks".equals(fromName) && socksCheck.getState())
        {
            if(message == null)
                message = validateProxyHost();
            if(message == null)
                message = validateProxyPort();
        }
        if(message != null)
        {
            showMessage(message);
            // Consuming the event vetoes the page change, so the user stays on the page that
            // failed.
            e.consume();
        }
    }

    public void changed(ValueChangeEvent e)
    {
        // The first page shows the entry image, all later pages the LAN image
        boolean fromLan = e.getOldIndex() == 0;
        // Only moves into or out of index 0 switch the card. For example, 0 to 1 shows "lan", 2 to
        // 0 shows "entry", and 3 to 4 changes nothing.
        boolean toLan = e.getNewIndex() == 0;
        if(fromLan && !toLan)
            cardLayout.show(cardPanel, "lan");
        if(!fromLan && toLan)
            cardLayout.show(cardPanel, "entry");
        transferFocus();
    }
}
