/*
 * Carries one connect-button update that SettingsPanel.onStateChanged builds on each session state
 * change and passes to EventQueueInvoker.invokeLater, so run applies the label, command and
 * enabled flag later.
 */
package com.pelvaro.client.Ui.j2settings.widgets;

/**
 * Used to schedule Button state update with proper
 * thread encapsulation.
 *
 */
class ButtonStateUpdater implements Runnable{
    private final String text;
    private final String actionCommand;
    private final boolean enabled;
    private final SettingsPanel owner;

    ButtonStateUpdater(SettingsPanel owner, String text, String actionCommand, boolean enabled){
        this.owner = owner;
        this.text = text;
        this.actionCommand = actionCommand;
        this.enabled = enabled;
    }

    public void run(){
        // A null text or command keeps the current value; for states 1, 2 and 4 both are null, so
        // only the enabled flag changes.
        if (text != null) {
            SettingsPanel.setConnectLabel(owner, text);
        }
        if (actionCommand != null) {
            SettingsPanel.getConnectButton(owner).setActionCommand(actionCommand);
        }
        // Applied on every run, even when text and command are skipped.
        SettingsPanel.getConnectButton(owner).setEnabled(enabled);
    }
}
