/*
 * Module that reports a path and whether it is available, both left to subclasses.
 */
package com.pelvaro.client.module;

public abstract class ResourceModule extends ModuleBase
{
	protected ResourceModule(ModuleDescriptor descriptor) {
		super(descriptor);
	}

	public abstract String getPath();
	public abstract boolean isAvailable();
}
