package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.ListenerRegistry;

import java.util.Locale;

class HelpListener implements java.awt.event.ActionListener
{
    private final ConnectionCenterPanel panel;

    HelpListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    /**
     * Help opens through ListenerRegistry.showHelp with the page name and the current locale.
     */
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        String helpFile = "ConnectionCenter.html";
        Locale l = LocaleManager.getLocale();
        ListenerRegistry.showHelp(helpFile, l);
    }
} // end of HelpListener class
