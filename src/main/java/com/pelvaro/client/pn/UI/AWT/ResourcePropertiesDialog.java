package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Tabbed properties dialog of an application set (connection, options, logon), validating each
 * page as it is left.
 */
final class ResourcePropertiesDialog extends AppSetPanel implements ChangeListener
{
    private static String connectionTab;
    private static String optionsTab;
    private static String loginTab;

    ResourcePropertiesDialog(ProgramNeighborhoodFarm farm, Component parent)
    {
        super(parent, farm);
        setTitle(MessageFormat.format(resources.getString("PROPERTIES_TITLE"), new Object[] {farm.getName()}));
        if (connectionTab == null) {
            connectionTab = resources.getString("CONNECTION");
            optionsTab = resources.getString("OPTIONS");
            loginTab = resources.getString("LOGIN_INFORMATION");
        }
        Container pages = createPage(this);
        pages.add(connectionTab, buildConnectionPage());
        pages.add(optionsTab, buildOptionsPage());
        pages.add(loginTab, credentialsGroup);
        pack();
        setResizable(false);
        setVisible(true);
    }

    private Component buildConnectionPage()
    {
        Container page = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        page.add(new LabeledCheckPanel(networkChoice, resources.getString("CONNECTION_TYPE")));
        page.add(new LabeledCheckPanel(wrapInPanel(nameChooser), resources.getString("APPSET_WIZ_SELECT_APPSET")));
        page.add(new LabeledCheckPanel(protocolField, resources.getString("NETWORK_PROTOCOL")));
        LayoutWrapper location = new TitledPanel(keyboardPanel, resources.getString("SERVER_LOCATION"));
        location.setPadding(new ComponentPadding(null, 0));
        page.add(location);
        return page;
    }

    private Component buildOptionsPage()
    {
        Container page = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        page.add(compressionCheck);
        page.add(queueEventsCheck);
        page.add(soundOption);
        Container winGroup = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        winGroup.add(colorsOption);
        winGroup.add(sizeOption);
        LayoutWrapper framePanel = new TitledPanel(winGroup, resources.getString("WINDOW_PROPERTIES"));
        framePanel.setPadding(new ComponentPadding(null, 0));
        page.add(framePanel);
        return page;
    }

    /** The stored SOCKS settings are edited as they are, not switched off as for a new set. */
    protected void cloneWorkingSettings()
    {
        workingSettings = (SocksConfig) settings.getSocksSettings().clone();
    }

    public void changing(ValueChangeEvent event)
    {
        String errorMsg = null;
        if (connectionTab.equals(event.getOldLabel()))
            errorMsg = validateServer();
        else if (optionsTab.equals(event.getOldLabel()))
            errorMsg = validateInput();
        if (errorMsg != null) {
            showMessage(errorMsg);
            event.consume();
        }
    }

    public void changed(ValueChangeEvent event)
    {
    }

    protected void onHelp()
    {
        String page = getPageValue();
        Locale locale = getLocale();
        if (connectionTab.equals(page))
            HelpViewer.showHelp("pnh00140.htm", locale);
        else if (optionsTab.equals(page))
            HelpViewer.showHelp("pnh00061.htm", locale);
        else if (loginTab.equals(page))
            HelpViewer.showHelp("pnh00063.htm", locale);
    }
}
