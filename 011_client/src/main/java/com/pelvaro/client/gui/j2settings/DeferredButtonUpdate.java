/*
 * A Runnable that carries a pending change to a ConnectionToolbar's connect button and applies it
 * when run; a null name or action command leaves that part unchanged, while the enabled flag is
 * always applied.
 */
package com.pelvaro.client.gui.j2settings;

class DeferredButtonUpdate implements Runnable {
	private final String name;
	private final String actionCommand;
	private final boolean enabled;

	private final ConnectionToolbar target;

	DeferredButtonUpdate(ConnectionToolbar target, String name,
		String actionCommand, boolean enabled) {
		this.target = target;
		this.name = name;
		this.actionCommand = actionCommand;
		this.enabled = enabled;
	}

	public void run() {
		if (name != null) {
			ConnectionToolbar.updateConnectText(target, name);
		}
		if (actionCommand != null) {
			ConnectionToolbar.getConnectButton(target).setActionCommand(actionCommand);
		}
		ConnectionToolbar.getConnectButton(target).setEnabled(enabled);
	}
}
