package com.pelvaro.client.sdkexamples.ping;

import com.pelvaro.client.sdk.BaseCanLoad;

/**
 * This CanLoader always allows the channel to load
 *
 */
public class PingCanLoader extends BaseCanLoad {
	public boolean canLoad() {
		return true;
	}
}
