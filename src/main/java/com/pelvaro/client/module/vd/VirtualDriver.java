/*
 * Base for channel drivers that run on their own thread. setHost opens the channel named by the
 * descriptor, and run then calls process repeatedly until it throws. An EOFException closes the
 * channel normally. Any other Exception or Error marks the driver failed and reports it on the
 * channel, with the fault class chosen by bit 0 of the descriptor flags. onStop always runs, and
 * the channel is cleared afterwards.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.ThreadModule;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.ChannelEvent;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.EOFException;

public abstract class VirtualDriver extends ThreadModule {
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_INPUT = 1;
	public static final int TYPE_OUTPUT = 2;
	public static final int TYPE_BOTH = 3;
	
	protected static final int DEFAULT_FLAG = 1;
	
	private final VirtualDriverInfo descriptor;
	
	protected ConnectionContext session;
	protected PacketStream channel;
	private boolean failed = false;
	
	protected VirtualDriver(VirtualDriverInfo descriptor) {
		super(descriptor, "Virtual Driver - " + descriptor.name);
		this.descriptor = descriptor;
	}
	
	/**
	 * Must be called before run, which uses channel without a null check.
	 */
	public void setHost(Session sessionHandler) {
		this.channel = sessionHandler.openChannel(this.descriptor.channelName,
				this.descriptor.channelNumber, this.descriptor.compressed);
		if (channel == null) {
			throw new IllegalStateException("Stack couldn't create a VD for: " + this.getName());
		}
	}
	public final String getDriverName() {
		return this.descriptor.channelName;
	}
	
	public void setSession(ConnectionContext context) {
		this.session = context;
	}
	
	public void setListenerRegistry(ChannelEvent evt) {
		// null impl.
	}
	
	public void onInput(HidController inputHandler) {
		// null impl.
	}
	
	/**
	 * Bit for this channel's id, so id 3 gives 8; it is 0 before setHost or after run ends.
	 */
	public final int getFlagMask() {
		return this.channel != null ? 1 << this.channel.getChannelId() : 0; 
	}

	public final int getDefaultFlags() {
		return 0;
	}
	
	public void onSettings(PatchableByteArrayOutputStream settingsStream) {
	}

	public String[] getDependencies() {
		return new String[0];
	}
	
	public void onPeer(VirtualDriver peer) {		
	}
	
	/**
	 * Only an exception from process ends the loop.
	 */
	public final void run() {
		// lifecycle call back for subclass
		this.onStart();
		try {
			while (true) {
				process();
			}
		} 
		catch (EOFException e) {
			channel.sendClose();
		}
		catch (Exception x) {
			// unexpected exception
			this.failed = true;
			// Bit 0 clear reports a DriverFault, and bit 0 set reports the DriverFailure subtype.
			if ((this.descriptor.channelFlags & 1) == 0) {
				this.channel.onError(new DriverFault(x, this));
			}
			else {
				this.channel.onError(new DriverFailure(x, this));
			}
		}
		catch (Error x) {
			// unexpected error
			this.failed = true;
			if ((this.descriptor.channelFlags & 1) == 0) {
				this.channel.onError(new DriverFault(x, this));
			}
			else {
				this.channel.onError(new DriverFailure(x, this));
			}
			// Errors are reported first and then rethrown, unlike exceptions.
			throw x;
		}
		finally {
			// Clearing channel makes getFlagMask return 0 once the driver stops.
			this.onStop();
			this.channel = null;
		}
	}
	
	protected final boolean isFailed() {
		return this.failed;
	}
	
	protected abstract void process() throws Exception;
	
	protected void onStart() { /*default noop*/ }
	protected void onStop() { /*default noop*/ }
	
}
