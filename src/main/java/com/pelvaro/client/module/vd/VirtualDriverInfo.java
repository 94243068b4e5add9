/*
 * Adds the channel name, number, flags and compression setting to a module descriptor. The base
 * descriptor gets type 3 and "ICA", and the shorter constructor defaults compressed to false.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleDescriptor;

public final class VirtualDriverInfo extends ModuleDescriptor {

	public final String channelName;
	public final int channelNumber;
	public final int channelFlags;
	public final boolean compressed;
	
	public VirtualDriverInfo(String name, int major, int minor, String channelName, 
			int channelNumber, int priority, int flags) {
		this(name, major, minor, channelName, channelNumber, priority, flags, false);
	}
	
	public VirtualDriverInfo(String name, int major, int minor, String channelName, 
			int channelNumber, int priority, int flags, boolean compressed) {
		super(name, 3, major, minor, null, "ICA", null, 0, priority);
		this.channelNumber = channelNumber;
		this.channelName = channelName;
		this.channelFlags = flags;
		this.compressed = compressed;
	}
	
}
