/*
 * Reports the TCP transport module as always loadable.
 */
package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.module.BaseCanLoad;

public class CanLoad extends BaseCanLoad
{
	public final boolean isLoadable()
	{
		return true;
	}
}
