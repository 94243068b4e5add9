package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.ModuleException;

/**
 * What a virtual driver threw, wrapped with the driver's name.
 */
public class DriverFault extends ModuleException {

	public DriverFault(Throwable x, ModuleBase driver) {
		super(x, driver);
	}
}
