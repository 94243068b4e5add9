/*
 * Carries one connect-button update to the event thread; run applies the label and action command
 * only when they are non-null, and always applies the enabled flag.
 */
package com.pelvaro.client.Ui.settings.widgets;

class ConnectUpdateTask implements Runnable
{
    private final String label;
    private final String actionCommand;
    private final boolean enabled;
    private final ConnectPanel owner;

    ConnectUpdateTask(ConnectPanel owner, String label, String actionCommand, boolean enabled)
    {
        this.owner = owner;
        this.label = label;
        this.actionCommand = actionCommand;
        this.enabled = enabled;
    }

    public void run()
    {
        if (this.label != null)
            ConnectPanel.applyConnectText(this.owner, this.label);
        if (this.actionCommand != null)
            ConnectPanel.getConnectButton(this.owner).setActionCommand(this.actionCommand);
        // The enabled flag is applied last, after the label and command have been set.
        ConnectPanel.getConnectButton(this.owner).setEnabled(this.enabled);
    }
}
