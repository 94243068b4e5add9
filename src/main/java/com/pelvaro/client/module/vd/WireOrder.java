/*
 * Two identity-compared byte-order markers; no other instances exist.
 */
package com.pelvaro.client.module.vd;

public class WireOrder {

	public static final WireOrder LITTLE_ENDIAN = new WireOrder();
	public static final WireOrder BIG_ENDIAN = new WireOrder();

	private WireOrder() {
		
	}
}
