/*
 * Module descriptor for protocol drivers. It fixes kind to KIND_EXTENDED, file name and date to
 * null, flags to 0 and priority to MODE_ASYNC, and adds a protocol id.
 */
package com.pelvaro.client.module.protocoldriver;

import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.ModuleDescriptor;

public class DriverDescriptor extends ModuleDescriptor
{
	public final int protocolId;

	public DriverDescriptor(String name, int major, int minor, String description, int protocolId)
	{
		super(name, ModuleBase.KIND_EXTENDED, major, minor, null, description, null, 0, ModuleBase.MODE_ASYNC);
		this.protocolId = protocolId;
	}
}
