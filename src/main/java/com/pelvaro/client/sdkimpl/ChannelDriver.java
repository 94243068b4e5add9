/*
 * Adapts an SDK VirtualChannel to the client's VirtualDriver lifecycle. Profile processing calls
 * driverInitialize, settings call driverInfo, and start wraps the driver's packet channel in a
 * stream and calls driverStart. Each process call then forwards one processCommand, and stop calls
 * driverShutdown. The stream field is set in onStart and is null before it.
 */
package com.pelvaro.client.sdkimpl;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.sdk.BaseCanLoad;
import com.pelvaro.client.sdk.VirtualChannel;
import com.pelvaro.client.sdk.VirtualChannelParameters;
import com.pelvaro.client.sdk.VirtualChannelStream;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

public final class ChannelDriver extends VirtualDriver {
	
	private static final int BUFFER_SIZE = 8192;
	private final VirtualChannel virtualChannel;
	private VirtualChannelStream stream;

	public ChannelDriver(VirtualChannel virtualChannel) {
		super(toDriverParams(virtualChannel.getVCParams()));
		this.virtualChannel = virtualChannel;
	}

	@Override
	public void process(IcaProfileReader profile)
			throws ModuleException {
		virtualChannel.driverInitialize(new ProfileAdapter(profile));
	}

	@Override
	public void onSettings(PatchableByteArrayOutputStream out) {
		virtualChannel.driverInfo(out);
	}

	@Override
	protected void onStart() {
		stream = new ChannelStreamAdapter(this.channel);
		virtualChannel.driverStart(stream);
	}

	@Override
	protected void process() throws Exception {
		virtualChannel.processCommand(stream);
	}

	@Override
	protected void onStop() {
		virtualChannel.driverShutdown();
	}

	private static VirtualDriverInfo toDriverParams(VirtualChannelParameters params) {
		// The driver is given the fixed BUFFER_SIZE of 8192, not the bufferSize that a channel
		// reports in driverInfo.
		return new VirtualDriverInfo(params.displayName, params.minVersion, params.maxVersion, params.streamName, BUFFER_SIZE, 1, 0, params.streamFramed);
	}

	/**
	 * Returns a three-way result: FALSE when the object is not a BaseCanLoad or its canLoad
	 * returns false, null when shouldLoad declines for this profile, and TRUE otherwise.
	 * shouldLoad is checked before canLoad.
	 */
	public static Boolean testCanLoad(Object candidate, IcaProfileReader profile) {
		if(!(candidate instanceof BaseCanLoad)) {
			return Boolean.FALSE;
		}else {
			BaseCanLoad canLoadPlugin = (BaseCanLoad)candidate;
			if(!canLoadPlugin.shouldLoad(new ProfileAdapter(profile)))
				return null;
			else
				return canLoadPlugin.canLoad() ? Boolean.TRUE : Boolean.FALSE;
		}
	}
}
