/*
 * Reports whether TWIVirtualDriver can be loaded by trying Class.forName, returning false on any
 * exception or class format error.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.module.LoadCheck;

public class CanLoad extends LoadCheck {

	public boolean canLoad() {
		try {
			Class.forName("com.pelvaro.client.module.vd.twi.TWIVirtualDriver");
			return true;
		}
		catch (Exception ex) {
		}
		catch (ClassFormatError cfe) {
		}
		return false;
	}
}
