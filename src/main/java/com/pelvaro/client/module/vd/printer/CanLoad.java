/*
 * Reports printer support when PrinterVirtualDriver loads, and accepts a profile according to its
 * CPMAllowed setting.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

	public final boolean isAvailable() {
		try {
			Class.forName("com.pelvaro.client.module.vd.printer.PrinterVirtualDriver");
			return true;
		} catch (Exception e) {
			// Do nothing.
		} catch (ClassFormatError e) {
			// Do nothing.
		}

		return false;
	}

	public boolean acceptsProfile(IcaProfileReader p) {
		// The profile's own CPMAllowed wins; when absent, the user WFClient section's value is
		// used, defaulting to true.
		return p.getBoolean("CPMAllowed", p.getBooleanInSection("user", "WFClient", "CPMAllowed", true));
	}

}
