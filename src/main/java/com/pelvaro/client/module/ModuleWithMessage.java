package com.pelvaro.client.module;

/**
 * A module check that can say, as the title of the session's error, why its module can't load.
 */
public interface ModuleWithMessage {

	String getMessage();
}
