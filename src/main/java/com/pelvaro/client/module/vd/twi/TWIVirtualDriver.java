/*
 * Connects the channel to a TWIChannelHandler. process(profile) loads the implementation class by
 * name or falls back to the base handler, and setHost then attaches that handler to the session.
 * Each process() call reads one opcode and its argument from the channel and hands them over; the
 * handler then reads the body from the same stream through getWinstationDriver. The handler's
 * outgoing bytes come back through writeData, and listener, rectangle, input, pause, resume and
 * logout calls are forwarded to it.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.SoundCapability;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.vd.ChannelListener;
import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.ProxyLookup;
import com.pelvaro.client.module.vd.RectangleSource;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.ChannelMessage;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionStateHandler;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Channel driver that reads opcode and argument pairs and passes them to a handler chosen in
 * process(profile).
 */
public final class TWIVirtualDriver extends VirtualDriver implements ProxyLookup, ChannelListener, RectangleSource, LogoutRequester {

	private static final String implClassName = "com.pelvaro.client.module.vd.twi.impl.TwiSeamlessChannel";

	private static VirtualDriverInfo info = new VirtualDriverInfo("Transparent Windowing", 1, 1, "CTXTWI\0", 8192, 1, 0);

	private TWIChannelHandler handler;

	/**
	 * Kept by setHost for the connection-state check in onStop.
	 */
	Session session2;

	/**
	 * The handler refreshes first. Then, only if the driver failed while the session's connection
	 * state is 2, the session is asked to update that state.
	 */
	protected final void onStop() {
        handler.onRefresh();
		if (isFailed() && session2.getConnectionState() == 2)
			session2.updateConnectionState();
	}

	PacketStream getWinstationDriver() {
        return channel;
    }

    /**
     * Handles one opcode per call: a byte, then an int argument that the handler uses as the body
     * length for most opcodes.
     */
    protected void process() throws IOException {
    	byte opcode = channel.readByte();
    	int argument = channel.readInt();
    	handler.dispatchOpcode(opcode, argument);
    }

    /**
     * Each call writes its bytes and finishes the channel at once; once the driver has stopped,
     * its channel is gone and the bytes go nowhere, as a send on a closed connection.
     */
    public void writeData(byte[] data, int offset, int length) {
    	// Reads the field once, so the null check, the write and the finish all use the same
    	// stream.
    	PacketStream channel = this.channel;
    	if (channel == null)
    		return;
    	channel.writeChunk(data, offset, length);
        channel.finish();
    }

    public void setListener(TWIUpdateListener listener) {
        handler.setListener(listener);
    }

    public Rectangle getRectangle(int id) {
    	return handler.getRectangleAt(id);
    }

    DisplayCanvas getSurface() {
        return session.uiHandler;
    }
    
    public void onAttach(ChannelMessage message) {
    	handler.onAttach(message);
    }

    public void onDetach(ChannelMessage message) {
    	handler.onDetach(message);
    }

    public boolean resolve(String fileName, String option, SessionStateHandler sessionStateHandler)
    {
    	return handler.resolve(fileName, option, sessionStateHandler);
    }

    public int getResult() {
        return 0;
    }

    public void onSettings(PatchableByteArrayOutputStream settingsStream) {
    }

    /**
     * Base input handling runs before the handler sees the input.
     */
    public void onInput(HidController input) {
    	super.onInput(input);
    	handler.onInput(input);
    }

    /**
     * super runs first; session2 keeps the session for onStop. The handler must already exist, so
     * process(profile) has to run before this.
     */
    public void setHost(Session session) {
    	super.setHost(session);
    	this.session2 = session;
    	handler.attachWinstation(session);
    }

    public void pause() {
    	handler.onPause();
    }

    public void resume() {
    	handler.onResume();
    }

    public void requestLogout() {
    	handler.onClose();
    }
    
	public TWIVirtualDriver() {
		super(info);
	}

	/**
	 * Any of the four listed load failures leaves handler null, and the base TWIChannelHandler is
	 * used instead. bindDriver then gives the handler this driver, which it needs before its first
	 * dispatch.
	 */
	public void process(IcaProfileReader profile) {
		try {
			handler = (TWIChannelHandler)Class.forName(implClassName).newInstance();
		} catch (ClassNotFoundException e) {
		} catch (ClassFormatError e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		if (handler == null)
			handler = new TWIChannelHandler();
		handler.bindDriver(this, profile);
	}

	/**
	 * Advertises a single sound capability built with -1.
	 */
	public CapabilitySet getCapability() {
		CapabilitySet capabilities = new CapabilitySet();
		capabilities.add(new SoundCapability(-1));
		return capabilities;
	}

	public void setCapability(CapabilitySet capabilities) {
		SoundCapability sound = (SoundCapability)capabilities.find(3);
    }
}
