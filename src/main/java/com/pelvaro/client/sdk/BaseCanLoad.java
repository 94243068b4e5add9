package com.pelvaro.client.sdk;

/**
 * The check of a third-party channel, a class named CanLoad in the channel's package: shouldLoad
 * false leaves the channel out of this session; canLoad false fails it.
 */
public abstract class BaseCanLoad {

	public boolean shouldLoad(ICAProfile profile) {
		return true;
	}

	public abstract boolean canLoad();
}
