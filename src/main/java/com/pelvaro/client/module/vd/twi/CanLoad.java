/*
 * Reports the feature as available only when the TWIVirtualDriver class loads by name; any
 * Exception or ClassFormatError counts as unavailable.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

    @Override
	public boolean isAvailable() {
    	try {
			Class.forName("com.pelvaro.client.module.vd.twi.TWIVirtualDriver");
			return true;
		} catch (Exception e) {
			;
		} catch (ClassFormatError e) {
			;
		}
    	return false;
    }

}
