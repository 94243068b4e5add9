/*
 * Prints consumed exceptions between banners using shared, lazily created DebugSettings.
 * logException needs verbose mode, while logTerminalException needs only debug on.
 */
package com.pelvaro.sdk.security.logging;

/**
 * This class performs debug logging based on the settings obtained
 * from DebugSettings. 
 *
 */
public class DebugLogger {

	private static DebugSettings settings = null;

	/**
	 * Synchronized so that concurrent first calls still create only one shared instance.
	 */
	public static synchronized DebugSettings getSettings() {
        if (settings == null) {
            settings = new DebugSettings();
        }
        return settings;
    }

    public static void logException(Throwable e) {
    	DebugSettings settings = getSettings();
        if (settings.isVerbose()) {
            System.out.println("======\nConsuming Exception");
            // The trace goes to standard error while the banners go to standard output, so the two
            // can interleave.
            e.printStackTrace();
            System.out.println("======");
        }
    }

    public static void logTerminalException(Throwable e) {
    	DebugSettings settings = getSettings();
        if (settings.isDebugOn()) {
            System.out.println("******\nConsuming Terminal Exception");
            e.printStackTrace();
            System.out.println("======");
        }

    }

   
}
