/*
 * Reports to the module loader that this module can always load.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.LoadableModule;

public class CanLoad extends LoadableModule
{
	public final boolean canLoad()
	{
		return true;
	}
}
