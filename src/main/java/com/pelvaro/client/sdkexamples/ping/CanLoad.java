package com.pelvaro.client.sdkexamples.ping;

import com.pelvaro.client.sdk.BaseCanLoad;

/**
 * This CanLoader always allows the channel to load
 *
 */
public class CanLoad extends BaseCanLoad {
	public boolean canLoad() {
		return true;
	}
}
