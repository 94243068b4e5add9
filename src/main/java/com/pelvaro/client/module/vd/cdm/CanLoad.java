package com.pelvaro.client.module.vd.cdm;

/**
 * Checks whether the CDM virtual driver class can be loaded.
 */
public class CanLoad extends com.pelvaro.client.module.ModuleFeature {
	public boolean isAvailable() {
		try {
			// Loading the class is the test. ClassFormatError is an Error, not an Exception, so it
			// needs its own catch.
			Class.forName(
					"com.pelvaro.client.module.vd.cdm.CDMVirtualDriver");
			return true;
		} catch (Exception cnfe) {
			return false;
		} catch (ClassFormatError cnfe) {
			return false;
		}
	}
}
