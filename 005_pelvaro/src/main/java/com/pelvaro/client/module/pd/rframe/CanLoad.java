/*
 * Reports that the frame driver module can always be loaded.
 */
package com.pelvaro.client.module.pd.rframe;

public class CanLoad {

	public static boolean canLoad() 
	{
		return true;
	}
}
