/*
 * ModuleException that implements Marker, which makes ModuleException.getLabel report it as fatal
 * and leave out the continue-disabled text.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.Marker;

public class FatalModuleException extends ModuleException implements Marker
{
	public FatalModuleException(Throwable e, ModuleBase module) {
		super(e, module);
	}
}
