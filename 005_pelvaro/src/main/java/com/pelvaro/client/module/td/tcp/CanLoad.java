package com.pelvaro.client.module.td.tcp;

public class CanLoad {
	
	/** Determines whether the module can be loaded
	 * 
	 * @return true if this version of the client should be able to load it
	 */
	public static boolean canLoad() {
		// Always true; this module has no load-time condition to check.
		return true;
	}
}
