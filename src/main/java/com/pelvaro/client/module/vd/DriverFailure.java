/*
 * Driver fault type that also carries the Marker interface.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.util.Marker;

public class DriverFailure extends DriverFault implements Marker {

	public DriverFailure(Throwable x, VirtualDriver driver) {
		super(x, driver);
	}

}
