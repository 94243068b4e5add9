/*
 * Module that subclasses complete with process, which works from an IcaProfileReader and may fail
 * with ModuleException.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.IcaProfileReader;

public abstract class ProcessingModule extends ModuleBase
{
	protected ProcessingModule(ModuleDescriptor descriptor) {
		super(descriptor);
	}

	public abstract void process(IcaProfileReader profile) throws ModuleException;
}
