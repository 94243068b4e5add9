package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NameChooser;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

/**
 * Server or published application choice above the address NameChooser; an AddressFiller fills
 * the chooser's list with the names of that kind from the browser addresses.
 */
final class AddressField extends Panel implements ItemListener
{
    private static final int SERVER_NAMES = 2;
    private static final int APPLICATION_NAMES = 11;

    private final CheckboxGroup typeGroup = new CheckboxGroup();
    private final Checkbox serverCheck = new Checkbox(LocaleManager.pnStrings.getString("SERVER"), typeGroup, true);
    private final Checkbox applicationCheck = new Checkbox(LocaleManager.pnStrings.getString("PUBLISHED_APPLICATION"), typeGroup, false);
    private final Component parent;
    private final NameChooser nameChooser;
    private final SocksConfig socksSettings;
    private String[] addresses;

    AddressField(Component parent, NameChooser nameChooser, SocksConfig socksSettings)
    {
        this.parent = parent;
        this.nameChooser = nameChooser;
        this.socksSettings = socksSettings;
        setLayout(new StackLayout(Anchor.FILL, Anchor.TOP));
        Container types = new Panel(new StackLayout(Anchor.LEFT, Anchor.CENTER, 0));
        types.add(serverCheck);
        types.add(applicationCheck);
        add(types);
        add(nameChooser);
        serverCheck.addItemListener(this);
        applicationCheck.addItemListener(this);
    }

    public void addKeyListener(KeyListener listener)
    {
        serverCheck.addKeyListener(listener);
        applicationCheck.addKeyListener(listener);
    }

    boolean isPublishedApp()
    {
        return applicationCheck.getState();
    }

    void setPublishedApp(boolean publishedApp)
    {
        typeGroup.setSelectedCheckbox(publishedApp ? applicationCheck : serverCheck);
    }

    void setFilter(ItemListener filter)
    {
        nameChooser.addChoiceItemListener(filter);
    }

    void setAddressList(String[] addresses)
    {
        this.addresses = addresses;
        fillNames();
    }

    public void itemStateChanged(ItemEvent event)
    {
        if (event.getStateChange() == ItemEvent.SELECTED)
            fillNames();
    }

    private void fillNames()
    {
        new AddressFiller(parent, nameChooser, addresses,
            isPublishedApp() ? APPLICATION_NAMES : SERVER_NAMES, socksSettings).start();
    }
}
