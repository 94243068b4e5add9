/*
 * Module feature whose availability check always returns true.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

	public final boolean isAvailable() { return true; }
}
