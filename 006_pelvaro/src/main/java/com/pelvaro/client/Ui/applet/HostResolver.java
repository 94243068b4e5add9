package com.pelvaro.client.Ui.applet;

import java.io.IOException;
import java.net.InetAddress;

public class HostResolver implements Runnable {
	private volatile String hostName = null;
	private volatile InetAddress address = null;

	public HostResolver(String name) {
		hostName = name;
	}
	/**
	 * If the lookup fails, address stays null, and getAddress returns null until a run succeeds.
	 */
	public synchronized void run() {
		try {
			address = InetAddress.getByName(hostName);
		} catch (IOException e) {
			// Ok to catch and ignore, this thread was just to resolve the address
		}
	}
	public InetAddress getAddress() {
		return address;
	}
}
