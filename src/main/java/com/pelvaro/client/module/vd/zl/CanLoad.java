/*
 * Reports whether ZLVirtualDriver can be loaded, returning false on any exception or class format
 * error.
 */
package com.pelvaro.client.module.vd.zl;

public class CanLoad extends com.pelvaro.client.module.ModuleFeature {

	public boolean isAvailable() {
		try {
			Class.forName("com.pelvaro.client.module.vd.zl.ZLVirtualDriver");
			return true;
		}
		catch (Exception ex1) {
		}
		catch (ClassFormatError cfe) {
		}
		return false;
	}
}
