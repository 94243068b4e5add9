/*
 * Reports the control channel feature as available only when the CTLVirtualDriver class loads,
 * treating any exception or ClassFormatError as unavailable.
 */
package com.pelvaro.client.module.vd.cvc;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

	public boolean isAvailable() {
		try {
			Class.forName("com.pelvaro.client.module.vd.cvc.CTLVirtualDriver");
			return true;
		} catch (Exception e) {
			// Do nothing.
		} catch (ClassFormatError e) {
			// Do nothing.
		}

		return false;
	}

}
