package com.pelvaro.client.sdkexamples.mix;

import com.pelvaro.client.sdk.BaseCanLoad;

/**
 * This CanLoader just checks if the b class is loaded
 *
 */
public class CanLoad extends BaseCanLoad {
	public CanLoad() {
	}

	public boolean canLoad() {		
		try {
			Class.forName("com.pelvaro.client.sdkexamples.mix.b");
			return true;
		}catch (Exception exc3) {
			return false;
		}
		catch (ClassFormatError exc4) {
			return false;
		}
	}
}
