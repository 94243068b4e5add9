/*
 * Opens the settings dialog by invoking the static showInstance method with the panel's parent and
 * profile; every exception, including a failed invocation, is swallowed.
 */
package com.pelvaro.client.Ui.conncenter;

class SettingsListener implements java.awt.event.ActionListener
{
    private final ConnectionCenterPanel panel;

    SettingsListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        try
        {
            Object args[] =
            { panel.getParent(), ConnectionCenterPanel.getProfileOf(panel) };
            ConnectionCenterPanel.getShowInstanceMethod().invoke(null, args);
        }
        catch (Exception x)
        {
        }
    }
} // end of SettingsListener
