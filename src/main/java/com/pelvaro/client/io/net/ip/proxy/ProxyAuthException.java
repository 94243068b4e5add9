package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.util.Marker;

/**
 * Proxy authentication failure. Being a {@link Marker}, it stops any
 * further connection attempts.
 *
 */

public class ProxyAuthException extends ProxyException implements Marker {
	/**
	 * It carries no format arguments, so both texts are shown unformatted.
	 */
	public ProxyAuthException(String messageKey, String detailKey) {
		super(messageKey,detailKey);
	}
}
