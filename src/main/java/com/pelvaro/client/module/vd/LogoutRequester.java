package com.pelvaro.client.module.vd;

/**
 * The virtual driver that asks the server to log the session out.
 */
public interface LogoutRequester {

	void requestLogout();
}
