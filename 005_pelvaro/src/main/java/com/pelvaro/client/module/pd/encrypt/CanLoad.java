/*
 * Reports that the encryption driver module can always be loaded, since canLoad returns true with
 * no condition.
 */
package com.pelvaro.client.module.pd.encrypt;

public class CanLoad {

	public static boolean canLoad()
	{
		return true;
	}
}
