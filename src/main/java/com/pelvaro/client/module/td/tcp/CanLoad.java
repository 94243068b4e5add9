package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.module.ModuleFeature;

/**
 * TCP needs no runtime check, so this feature always reports itself available.
 */
public class CanLoad extends ModuleFeature {

	public final boolean isAvailable() {
		// we can always talk TCP
		return true;
	}

}
