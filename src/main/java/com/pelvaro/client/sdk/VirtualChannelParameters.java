package com.pelvaro.client.sdk;

/**
 * What the client announces for a third-party channel: its name, the versions it speaks, and the
 * stream (virtual channel) name, at most 7 characters, that the server opens.
 */
public class VirtualChannelParameters {

	public final String displayName;
	public final int minVersion;
	public final int maxVersion;
	public final String streamName;
	public final boolean streamFramed;

	public VirtualChannelParameters(String displayName, int minVersion, int maxVersion, String streamName) {
		this.displayName = displayName;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		this.streamName = streamName;
		this.streamFramed = false;
	}
}
