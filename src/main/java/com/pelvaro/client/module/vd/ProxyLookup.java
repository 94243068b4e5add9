/*
 * Resolves an app with parameters and reports a found or not-found code.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.session.SessionStateHandler;

public interface ProxyLookup {
	
	public static final int CODE_FOUND		= 0;
	public static final int CODE_NOT_FOUND	= 1;
	
	public boolean resolve(String app, String params, SessionStateHandler handler);
	public int getResult();
	
}
