/*
 * Package-private pair of fields holding an integer level and an enabled flag.
 */
package com.pelvaro.client.module.vd.ccm;

class LoadOption {

	int level;
	boolean enabled;
	
	LoadOption(int level, boolean enabled) {
  		this.level = level;
        this.enabled = enabled;
	}
}
