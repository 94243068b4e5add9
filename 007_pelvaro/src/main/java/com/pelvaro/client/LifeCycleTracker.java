/*
 * Tracks registered consumers in a shared Vector and ends the VM when the last one unregisters;
 * equal objects count once, and unregistering an unknown consumer does nothing.
 */
package com.pelvaro.client;

import java.util.Vector;

public final class LifeCycleTracker {
	private static Vector registry = new Vector();

	private LifeCycleTracker() {
	}

	public static void register(Object consumer) {
		synchronized (registry) {
			if (!registry.contains(consumer)) {
				registry.addElement(consumer);
			}
		}
	}

	// Exits the VM once the last registered consumer is gone.
	public static void unregister(Object consumer, int exitValue) {
		synchronized (registry) {
			if (registry.contains(consumer)) {
				registry.removeElement(consumer);
				if (registry.isEmpty())
					System.exit(exitValue);
			}
		}
	}
}
