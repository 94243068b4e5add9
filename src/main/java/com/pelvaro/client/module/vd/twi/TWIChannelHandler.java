/*
 * Decodes the windowing channel's messages. TWIVirtualDriver reads an opcode byte and an int
 * argument and calls dispatchOpcode, which parses that opcode's body from the winstation
 * PacketStream. Rectangle updates and removals keep a table from window id to rectangle, which
 * getRectangleAt serves, and they are forwarded to the TWIUpdateListener when one is set. The
 * start message records a flags byte, hands two values to the onStartDone hook and answers with an
 * init packet through writeData. bindDriver must run before any dispatch, and attachWinstation
 * must run before any string is decoded, since the charset comes from the ICA30 driver. The
 * protected hooks are empty here and can be overridden.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.session.ChannelMessage;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionStateHandler;
import com.pelvaro.client.session.SessionStateListener;
import com.pelvaro.client.session.StateChange;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class TWIChannelHandler implements SessionStateListener {

	/**
	 * Set by bindDriver; it supplies the PacketStream, the UI surface and the outgoing write path.
	 */
	private TWIVirtualDriver virtualDriver;
	/**
	 * Taken lazily from virtualDriver on the first dispatchOpcode; every read helper below depends
	 * on it.
	 */
	protected PacketStream driver;
	/**
	 * Set by attachWinstation from the session; getCharset reads its encoding name.
	 */
	public ICA30WinstationDriver ica30Driver;
	/**
	 * Maps each window id to a copy of the last rect0 from a rectangle update; an entry is dropped
	 * when a removal request arrives.
	 */
	private IntHashtable rectangles = new IntHashtable();
    private TWIUpdateListener listener;
    /**
     * First byte of the start message, returned by getFlags.
     */
    private int flags;

    public final static int OPCODE_1 = 1;
    public final static int OPCODE_2 = 2;
    public final static int OPCODE_3 = 3;
    public final static int OPCODE_10 = 10;
    public final static int OPCODE_11 = 11;
    public final static int OPCODE_12 = 12;
    public final static int OPCODE_13 = 13;
    public final static int OPCODE_14 = 14;
    public final static int OPCODE_20 = 20;
    public final static int OPCODE_21 = 21;
    public final static int OPCODE_22 = 22;
    public final static int OPCODE_23 = 23;
    public final static int OPCODE_24 = 24;
    public final static int OPCODE_25 = 25;
    public final static int OPCODE_26 = 26;
    public final static int OPCODE_27 = 27;
    public final static int OPCODE_50 = 50;
    public final static int OPCODE_58 = 58;

    public final static int FLAG_1 = 1;
    public final static int FLAG_2 = 2;
    public final static int FLAG_4 = 4;
    public final static int FLAG_8 = 8;
    public final static int FLAG_16 = 16;
    public final static int FLAG_32 = 32;
    public final static int FLAG_64 = 64;

    public final static int CODE_1 = 1;
    public final static int CODE_2 = 2;
    public final static int CODE_3 = 3;
    public final static int CODE_4 = 4;
    public final static int CODE_5 = 5;
    public final static int CODE_6 = 6;
    public final static int CODE_7 = 10;
    public final static int CODE_8 = 20;
    public final static int CODE_9 = 11;
    public final static int CODE_10 = 4;
    public final static int CODE_11 = 12;
    public final static int CODE_12 = 4;
    public final static int CODE_13 = 14;
    public final static int CODE_14 = 4;
    public final static int CODE_15 = 20;
    public final static int CODE_16 = 50;
    public final static int CODE_17 = 51;
    public final static int CODE_18 = 52;
    public final static int CODE_19 = 14;
    public final static int CODE_20 = 53;
    public final static int CODE_21 = 456;
    public final static int CODE_22 = 54;
    public final static int CODE_23 = 20;
    public final static int CODE_24 = 55;
    public final static int CODE_25 = 56;
    public final static int CODE_26 = 57;
    public final static int CODE_27 = 1;
    public final static int CODE_28 = 2;

    /**
     * Largest chunk that readString reads in one call.
     */
    private static final int LIMIT_1020 = 1020;
    private static final int OPTION_3 = 3;
    private static final int OPTION_2 = 2;

    /**
     * Opcodes 10 and 23 are rectangle updates, 12 is window info, 11 a removal and 1 the start
     * message, which reads a fixed layout and ignores arg. Every other opcode, listed or falling
     * to default, skips arg bytes so that the next opcode starts in the right place.
     */
    protected void dispatchOpcode(byte opcode, int arg) throws IOException {
        // The stream is fetched from the virtual driver on first use and kept afterwards.
        if (driver == null) {
            driver = virtualDriver.getWinstationDriver();
        }
        switch (opcode) {
	    case 58: skipBytes(arg); break;
	    case 10:
            case 23: handleRectUpdate(arg, opcode); break;
            case 2: skipBytes(arg); break;
            case 3: skipBytes(arg); break;
            case 21: skipBytes(arg); break;
            case 22: skipBytes(arg); break;
            case 12: handleWindowInfo(arg); break;
            case 11: handleRequest(arg); break;
            case 1: handleStart(); break;
            default: skipBytes(arg); break;
        }
    }

    /**
     * The cast means a session with another winstation driver type throws ClassCastException here;
     * the handler also registers for the session's state changes.
     */
    public void attachWinstation(Session session) {
    	ica30Driver = (ICA30WinstationDriver)session.getWinstationDriver();
    	session.addStateListener(this);
    }

    /**
     * Reads the first byte into the flags field, skips five bytes and an int, reads two ints for
     * onStartDone, skips a byte, then reads the varint mask that sets the init packet's flag byte.
     * The local named flags hides the field, so getFlags still returns the first byte.
     */
    protected void handleStart() throws IOException {
        flags = driver.readByte();
        driver.readByte();
        driver.readByte();
        driver.readByte();
        driver.readByte();
        driver.readByte();
        driver.readInt();
        int flags = driver.readInt();
        int flags2 = driver.readInt();
        driver.readByte();
        int mask = driver.readVarInt();
        onStartDone(flags, flags2);
        sendInitPacket(mask);
    }

    /**
     * Hook called with the start message's two ints, and with width and height from onResize;
     * empty here.
     */
    protected void onStartDone(int left, int top) {
    }

    /**
     * The trailing string takes length minus 50 bytes. With length 80 it is read from 30 bytes;
     * with length 50 or less readString returns null and reads nothing.
     */
    private void handleRectUpdate(int length, int opcode) throws IOException {
        int windowId = driver.readVarInt();
        int windowFlags = driver.readInt();
        int firstValue = driver.readVarInt();
        int secondValue = driver.readVarInt();
        Rectangle rect0 = readRectangle();
        Rectangle rect1 = readRectangle();
        int extraValue = driver.readVarInt();
        String string = readString(length - 50);
        // Opcode 23 is passed as click true and reaches onRectMove; opcode 10 reaches
        // onRectUpdate.
        notifyRectangleUpdate(windowId, string, extraValue, windowFlags, firstValue, secondValue, rect0, rect1, opcode != 10);
    }

    /**
     * Stores a copy of rect0, so later changes to the caller's rectangle leave the table
     * unchanged. rect0 must not be null, which holds here because readRectangle always builds one.
     * rect1, the string and the remaining values are not passed on.
     */
    protected void notifyRectangleUpdate(int windowId, String string, int extraValue, int windowFlags, int firstValue, int secondValue, Rectangle rect0, Rectangle rect1, boolean click) {
        rectangles.put(windowId, new Rectangle(rect0));
        if (listener != null) {
        	if (click)
        		listener.onRectMove(windowId, extraValue, rect0.x, rect0.y, rect0.width, rect0.height);
        	else
        		listener.onRectUpdate(windowId, rect0.x, rect0.y, rect0.width, rect0.height);
        }
    }

    /**
     * The leading window id is read from the body, and the rest of it is skipped.
     */
    private void handleRequest(int length) throws IOException {
        int windowId = driver.readVarInt();
        // The window id counts as four bytes of the body; a length under 4 skips nothing.
        skipBytes(length - 4);
        handleRectRemove(windowId);
    }

    /**
     * The entry is dropped and the listener told even when no rectangle was stored for the id.
     */
    protected void handleRectRemove(int windowId) {
        rectangles.remove(windowId);
        if (listener != null) {
        	listener.onRectRemove(windowId);
        }
    }

    /**
     * Each field after the header is present only when its bit in flags2 is set, and n tracks the
     * bytes left so the optional string gets what remains. Example: n 60 with FLAG_2, FLAG_8 and
     * FLAG_1 set leaves 60-10-4-16 = 30 string bytes.
     */
    private void handleWindowInfo(int n) throws IOException {
    	int firstValue = 0;
    	int secondValue = 0;
    	Rectangle rect0 = null;
    	Rectangle rect1 = null;
    	int extraValue = 0;
    	String string = null;
        int windowId = driver.readVarInt();
        int flags2 = driver.readVarInt();
        driver.readInt();
        n -= 10;
        if ((flags2 & FLAG_2) != 0) {
        	firstValue = driver.readVarInt();
        	n -= 4;
        }
        if ((flags2 & FLAG_4) != 0) {
        	secondValue = driver.readVarInt();
        	n -= 4;
        }
        if ((flags2 & FLAG_8) != 0) {
        	rect0 = readRectangle();
        	// 2 << 3 is 16, counting the rectangle's four varints at four bytes each, as elsewhere
        	// in this method.
        	n -= OPTION_2 << OPTION_3;
        }
        if ((flags2 & FLAG_16) != 0) {
        	rect1 = readRectangle();
        	n -= OPTION_2 << OPTION_3;
        }
        if ((flags2 & FLAG_32) != 0) {
        	extraValue = driver.readVarInt();
            n -= 4;
        }
        // The string comes last, after every fixed optional field has been subtracted from n.
        if ((flags2 & FLAG_1) != 0) {
        	string = readString(n);
        }
        // With FLAG_64 but no string, one more varint follows; it is read to keep the stream in
        // step, and its value is dropped.
        if ((flags2 & FLAG_64) != 0 && (flags2 &FLAG_1) == 0) {
        	driver.readVarInt();
        }
        notifyWindowInfo(windowId, (flags2 & FLAG_2) != 0, firstValue, (flags2 & FLAG_4) != 0, secondValue, rect0, rect1, (flags2 & FLAG_32) != 0, extraValue, string);
    }

    /**
     * Only rect0 matters here: without it the listener hears nothing, and unlike rectangle updates
     * this path never touches the table.
     */
    protected void notifyWindowInfo(int windowId, boolean flag1, int firstValue, boolean flag2, int secondValue, Rectangle rect0, Rectangle rect1, boolean flag3, int extraValue, String string) {
        if (listener != null && rect0 != null) {
        	listener.onRectUpdate(windowId, rect0.x, rect0.y, rect0.width, rect0.height);
        }
    }

    public void writeData(byte[] data, int offset, int length) {
    	virtualDriver.writeData(data, offset, length);
    }

    protected boolean isExtended() {
    	return false;
    }

	/**
	 * Builds an 11-byte packet ending in a flag byte and a little-endian int. When not extended,
	 * mask 2 gives flag 1 and value 3, sent as 3,0,0,0, while mask 1 gives flag 0. When extended,
	 * the flag is always 0 and the value 0.
	 */
	private void sendInitPacket(int mask) throws IOException {
        byte flags = (byte)((mask == 1 || isExtended()) ? 0 : 1);
        int value = (isExtended() ? 0 : 3);
        byte[] packet = new byte[] { 1, 8, 0, 0, 3, 2, flags, (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) };
        writeData(packet, 0, packet.length);
    }

    /**
     * The base handler never resolves; TWIVirtualDriver.resolve returns this result unchanged.
     */
    public synchronized boolean resolve(String fileName, String option, SessionStateHandler sessionStateHandler)
    {
    	return false;
    }

    /**
     * Reads and discards one byte per pass; a zero or negative count reads nothing.
     */
    protected void skipBytes(int count) throws IOException {
        for (int i = 0; i < count; i++) {
        	driver.readByte();
        }
    }

    /**
     * Fields arrive as left, top, right, bottom and become width and height. For example, 10, 20,
     * 110, 70 gives a Rectangle at 10,20 that is 100 wide and 50 high.
     */
    protected Rectangle readRectangle() throws IOException {
        int left = driver.readVarInt();
        int top = driver.readVarInt();
        int right = driver.readVarInt();
        int bottom = driver.readVarInt();
        return new Rectangle(left, top, right - left, bottom - top);
    }

    /**
     * Needs attachWinstation to have set ica30Driver.
     */
    protected String getCharset() {
        return ica30Driver.getEncodingName();
	}

	/**
	 * Reads exactly length bytes in chunks of at most 1020, so the whole field is consumed even
	 * past the first zero byte; 2500 bytes arrive as 1020, 1020 and 460. Returns null when length
	 * is zero or less. A charset the runtime lacks falls back to the platform default.
	 */
	private String readString(int length) throws IOException {
		String string = null;
        if (length > 0) {
	        byte[] chunk = new byte[Math.min(length, LIMIT_1020)];
	        ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
	        int remaining = length;
	        while (remaining > 0) {
	            int count = Math.min(remaining, chunk.length);
	            driver.readBytes(chunk, 0, count);
	            received.write(chunk, 0, count);
	            remaining -= count;
	        }
	        byte[] bits = received.toByteArray();
	        int end;
	        // The string ends at the first zero byte
	        for (end = 0; end < bits.length && bits[end] != 0; end++) ;
	        try {
		        string = new String(bits, 0, end, getCharset());
	        } catch (UnsupportedEncodingException e) {
	        	string = new String(bits, 0, end);
	        }
        }
        return string;
	}

	public void setListener(TWIUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the stored copy itself, so a caller that changes it also changes the table entry.
     */
    public Rectangle getRectangleAt(int id) {
    	return (Rectangle)rectangles.get(id);
    }

	public void onAttach(ChannelMessage message) {
    }

	/**
	 * The base handler takes no action on the session's states.
	 */
	public void onStateChanged(StateChange event) {
	}

    public void onDetach(ChannelMessage message) {
    }

    public void onInput(HidController input) {
    }

	/**
	 * Keeps the virtual driver; the profile is not read here.
	 */
	protected void bindDriver(TWIVirtualDriver driver, IcaProfileReader profile) {
		this.virtualDriver = driver;
	}

	public DisplayCanvas getUi() {
		return virtualDriver.getSurface();
	}

	public void onRefresh() {
	}
	
	public void onPause() {
	}

    public void onResume() {
	}

    public void onClose() {
	}

    public int getFlags() {
        return flags;
    }

	/**
	 * Reuses the onStartDone hook, passing width and height where the start message passes its two
	 * ints.
	 */
	public void onResize(Dimension dimension) {
		onStartDone(dimension.width, dimension.height);
	}
}
