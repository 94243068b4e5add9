package com.pelvaro.client;

import java.util.Vector;

final public class ThreadTracker {

	private static boolean registryEnabled = true;
	private static Vector registeredObjects = new Vector();

	// static utility class
	private ThreadTracker() { }

	public static void register(Object object) {
		if (registryEnabled) {
			synchronized(registeredObjects) {
				// Registering the same object twice keeps a single entry, so one unregister call
				// removes it.
				if (!registeredObjects.contains(object)) {
					registeredObjects.addElement(object);
				}
			}
		}
	}

	// exits the VM with the given code once the last registered object is removed
	public static void unregister(Object object, int exitCode) {
		if (registryEnabled) {
			synchronized(registeredObjects) {
				// An object that was never registered is ignored and cannot trigger the exit.
				if (registeredObjects.contains(object)) {
					registeredObjects.removeElement(object);
					if (registeredObjects.isEmpty()) {
						System.exit(exitCode);
					}
				}
			}
		}
	}

	// turns tracking off for good and drops all registered objects
	public static void disable() {
		registryEnabled = false;
		registeredObjects = null;
	}


}
