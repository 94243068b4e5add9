package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

/**
 * The server location fields: the browser addresses (up to 15, added, renamed and deleted
 * through an InputDialog), the alternate address option and the SOCKS proxy.
 */
final class KeyboardInput extends Panel implements ActionListener, InputListener
{
    private static final int MAX_ADDRESSES = 15;
    private static final String RENAME_TARGET = "RENAME";

    private final ResourceBundle resources = LocaleManager.pnStrings;
    private final List addressList = new List(5);
    private final Button addButton = new Button(resources.getString("ADD"));
    private final Button renameButton = new Button(resources.getString("RENAME"));
    private final Button deleteButton = new Button(resources.getString("DELETE"));
    private final Checkbox alternateCheck = new Checkbox(resources.getString("ALTERNATE_ADDRESS"));
    private final TextField proxyHostField = new TextField();
    private final TextField proxyPortField = new TextField();
    private final Checkbox socksCheck = new Checkbox(resources.getString("SOCKS_CHECK"));
    private String[] serverGroups;
    private SocksConfig socksConfig = new SocksConfig();

    KeyboardInput()
    {
        setLayout(new StackLayout(Anchor.FILL, Anchor.TOP));
        Container addresses = new Panel(new BorderLayout());
        addresses.add("Center", addressList);
        Container buttons = new Panel(new GridLayout(0, 1));
        buttons.add(addButton);
        buttons.add(renameButton);
        buttons.add(deleteButton);
        addresses.add("East", buttons);
        add(addresses);
        add(alternateCheck);
        add(new SocksProxyPanel(proxyHostField, proxyPortField, socksCheck));
        addButton.addActionListener(this);
        renameButton.addActionListener(this);
        deleteButton.addActionListener(this);
    }

    public void addKeyListener(KeyListener listener)
    {
        addressList.addKeyListener(listener);
        alternateCheck.addKeyListener(listener);
        proxyHostField.addKeyListener(listener);
        proxyPortField.addKeyListener(listener);
        socksCheck.addKeyListener(listener);
    }

    void setServerGroups(String[] groups)
    {
        serverGroups = groups;
    }

    String[] getServerGroups()
    {
        return serverGroups;
    }

    void setBrowserAddresses(String[] addresses)
    {
        addressList.removeAll();
        for (int i = 0; addresses != null && i < addresses.length; i++)
            if (addresses[i] != null)
                addressList.add(addresses[i]);
    }

    /** Null when the list is empty, so the node falls back to its parent's addresses. */
    String[] getBrowserAddresses()
    {
        return addressList.getItemCount() == 0 ? null : addressList.getItems();
    }

    void setAlternateAddress(boolean alternate)
    {
        alternateCheck.setState(alternate);
    }

    boolean isAlternateAddress()
    {
        return alternateCheck.getState();
    }

    void setSocksConfig(SocksConfig config)
    {
        socksConfig = config;
        proxyHostField.setText(config.getHost() == null ? "" : config.getHost());
        proxyPortField.setText(Integer.toString(config.getPort()));
        socksCheck.setState(config.getVersion() != -1);
    }

    /** Version 0 when the SOCKS box is ticked, -1 otherwise; a port that is no number stays 1080. */
    SocksConfig getSocksConfig()
    {
        socksConfig.setHost(proxyHostField.getText());
        int port = 1080;
        try {
            port = Integer.parseInt(proxyPortField.getText().trim());
        } catch (NumberFormatException e) {
        }
        socksConfig.setPort(port);
        socksConfig.setVersion(socksCheck.getState() ? 0 : -1);
        return socksConfig;
    }

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        int selected = addressList.getSelectedIndex();
        if (source == addButton && addressList.getItemCount() < MAX_ADDRESSES) {
            new InputDialog(this, resources.getString("BROWS_SEL_NEW_SERVER_TITLE"),
                resources.getString("NAME"), this, null).setVisible(true);
        } else if (source == renameButton && selected >= 0) {
            new InputDialog(this, resources.getString("BROWS_SEL_RENAME_SERVER_TITLE"),
                resources.getString("NAME"), addressList.getItem(selected), this, RENAME_TARGET).setVisible(true);
        } else if (source == deleteButton && selected >= 0) {
            addressList.remove(selected);
        }
    }

    public void onConfirm(String value, Object target)
    {
        value = value.trim();
        if (value.length() == 0)
            return;
        int selected = addressList.getSelectedIndex();
        if (target == RENAME_TARGET && selected >= 0)
            addressList.replaceItem(value, selected);
        else if (target != RENAME_TARGET)
            addressList.add(value);
    }
}
