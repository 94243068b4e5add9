package com.pelvaro.client.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A third-party virtual channel. The client wraps each one in its own virtual driver
 * (sdkimpl.ChannelDriver), which calls these methods through the driver's life: driverInitialize
 * with the profile, driverInfo for the channel's part of the module description, driverStart once
 * the stream is open, processCommand over and over while the session runs, driverShutdown at the
 * end.
 */
public abstract class VirtualChannel {

	private final VirtualChannelParameters params;

	protected VirtualChannel(VirtualChannelParameters params) {
		this.params = params;
	}

	public final VirtualChannelParameters getVCParams() {
		return params;
	}

	public void driverInitialize(ICAProfile profile) {
	}

	public void driverInfo(ByteArrayOutputStream out) {
	}

	public void driverStart(VirtualChannelStream stream) {
	}

	/** Reads one command of the server from the stream and answers it there. */
	public abstract void processCommand(VirtualChannelStream stream) throws IOException;

	public void driverShutdown() {
	}
}
