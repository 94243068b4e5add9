/*
 * Reads framed window-region messages from the server stream and keeps a map from window handle to
 * Rectangle, reporting each change to an optional TWIUpdateListener. run loops on processMessage,
 * which reads a command byte and a 16-bit payload length. The init, rectangle update, rectangle
 * state and remove commands are parsed field by field by their handlers, and every other command
 * has its payload discarded by length. The init handler answers with a state message and, when the
 * server's state value is 1, a further short message. getRegion exposes the map to other code, and
 * configure installs the listener that the handlers call.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.TWICapability;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverDescriptor;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.util.Environment;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.IOException;

public final class TWIVirtualDriver extends VirtualDriver {

    private static final VirtualDriverDescriptor DRIVER_INFO = new VirtualDriverDescriptor("Transparent Windowing", 1, 1, "CTXTWI\0", 8192);

    private static final byte MSG_SHOW = 1;

    private static final byte MSG_HIDE = 2;

    /**
     * Handle to Rectangle in pixels, filled by handleRectUpdate, edited in place by
     * handleRectFlags and emptied per handle by handleRectRemove.
     */
    private IntHashtable regionMap = new IntHashtable();

    /**
     * May stay null; every handler checks it before calling.
     */
    private TWIUpdateListener updateListener;

    private static final int CMD_INIT = 1, CMD_SHOW = 2, CMD_HIDE = 3,
            CMD_RECT_MOVE = 10, CMD_RECT_REMOVE = 11, CMD_RECT_STATE = 12,
            CMD_SET_CURSOR = 13, CMD_SET_ICON = 14, CMD_SET_TITLE = 20,
            CMD_SET_FLAGS = 21, CMD_SET_ORDER = 22, CMD_RECT_UPDATE = 23,
            CMD_SET_BOUNDS = 24, CMD_SET_LAYER = 25, CMD_SET_ALPHA = 26,
            CMD_SET_SHAPE = 27, CMD_QUERY = 50, CMD_END = 58;

    private static final int FLAG_POS = 0x01, FLAG_SIZE = 0x02, FLAG_CLIP = 0x04,
            FLAG_BOUNDS = 0x08, FLAG_REDRAW = 0x10, FLAG_ORDER = 0x20, FLAG_ICON = 0x40;

    private static final int KIND_ONE = 1, KIND_TWO = 2, KIND_THREE = 3,
            KIND_FOUR = 4, KIND_FIVE = 5, KIND_SIX = 6;

    private static final int SUB_TEN = 10, SUB_ELEVEN = 11, SUB_TWELVE = 12,
            SUB_FOURTEEN = 14, SUB_TWENTY = 20, SUB_FIFTY = 50,
            SUB_FIFTY_ONE = 51, SUB_FIFTY_TWO = 52, SUB_FIFTY_THREE = 53,
            SUB_FIFTY_FOUR = 54, SUB_FIFTY_FIVE = 55, SUB_FIFTY_SIX = 56,
            SUB_FIFTY_SEVEN = 57;

    private static final int STATE_ONE = 1, STATE_TWO = 2, STATE_THREE = 3;

    private static final int MAX_RECTS = 500;

    private static final int MASK_BYTE = 0xff;

    private static final int MAX_BUFFER = 1020;

    /**
     * Processes messages coming from the server until the stream ends.
     */
    public final void run() {
        // The loop only ends by exception: end of stream is reported as a normal close, other
        // exceptions as driver errors, and Errors are reported and then rethrown.
        try {
            // Loop forever, processing virtual channel
            // messages sent from the server.
            while (true) {
                processMessage();
            }
        } catch (EOFException eof) {
            stream.onEndOfStream();
            // The end of the stream was reached.
        } catch (Exception ex) {
            stream.reportError(new VirtualDriverException(ex, this));
        } catch (Error e) {
            stream.reportError(new VirtualDriverException(e, this));
            throw e;
        }
    }

    private final void processMessage() throws IOException {
        byte command = stream.readByte();
        int length = stream.readUInt16();
        // The parsing handlers read their own fixed layouts and ignore length, so what they
        // consume must match what the server sent or later commands are read out of step.
        switch (command) {
        case CMD_INIT:
            handleInitMessage();
            break;
        case CMD_SHOW:
            skipPayload(length);
            break;
        case CMD_HIDE:
            skipPayload(length);
            break;
        case CMD_RECT_MOVE:
            handleRectUpdate(length, CMD_RECT_MOVE);
            break;

        case CMD_RECT_REMOVE:
            handleRectRemove(length);
            break;
        case CMD_RECT_STATE:
            handleRectFlags(length);
            break;
        case CMD_SET_CURSOR:
            skipPayload(length);
            break;
        case CMD_SET_ICON:
            skipPayload(length);
            break;
        case CMD_SET_TITLE:
            skipPayload(length);
            break;
        case CMD_SET_FLAGS:
            skipPayload(length);
            break;
        case CMD_SET_ORDER:
            skipPayload(length);
            break;
        case CMD_RECT_UPDATE:
            handleRectUpdate(length, CMD_RECT_UPDATE);
            break;
        case CMD_SET_BOUNDS:
            skipPayload(length);
            break;
        case CMD_SET_LAYER:
            skipPayload(length);
            break;
        case CMD_SET_ALPHA:
            skipPayload(length);
            break;
        case CMD_SET_SHAPE:
            skipPayload(length);
            break;
        case CMD_QUERY:
            skipPayload(length);
            break;
        case CMD_END:
            // this is a nop on the client side.
            skipPayload(length);
            break;
        default:
            // received an unrecognised message from the server,
            // skip past it without throwing an exception.
            skipPayload(length);
        }
    }

    /**
     * Discards count bytes one read at a time; a count of zero reads nothing, and the result is
     * always true.
     */
    private boolean skipPayload(int count) throws IOException {
        for (int count_idx = 0; count_idx < count; count_idx++) {
            stream.readByte();
        }

        return true;
    }

    /**
     * The leading bytes and 16-bit fields are read only to advance the stream; the final 32-bit
     * value is the state that decides the reply.
     */
    private final void handleInitMessage() throws IOException {
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readByte();
        stream.readUInt16();
        stream.readUInt16();
        stream.readUInt16();
        stream.readByte();
        if (sendWindowState(stream.readInt32())) {
            sendFlush();
        }
    }

    /**
     * Always sends the state message; the status byte is 0 for state 1 and 1 for any other state,
     * and the result tells the caller whether to follow with sendFlush.
     */
    private final boolean sendWindowState(int state) throws IOException {

        boolean active = (state == STATE_ONE);

        int status = active ? 0 : 1;

        byte[] msg = {
                MSG_SHOW, // command
                8, 0, // length of payload
                0, 2, 2, (byte) status, 3, 0, 0, 0
        };

        stream.write(msg, 0, msg.length);
        stream.flush();
        return active;
    }

    private final void sendFlush() throws IOException {
        byte[] msg = {
                1, // command
                0, 0, // length of payload
        };

        stream.write(msg, 0, msg.length);
        stream.flush();
    }

    /**
     * Returns null for a handle that was never stored or has been removed.
     */
    public Rectangle getRegion(int index) {
        return (Rectangle) regionMap.get(index);
    }

    /**
     * Fields are read in order: handle, a skipped 16-bit value, parent, owner, the four edges, a
     * skipped rectangle and an order value. Width and height are edge differences, so left 10, top
     * 20, right 110, bottom 70 gives a 100 by 50 region. A repeated handle replaces the stored
     * region. CMD_RECT_MOVE reports through onRectUpdate, and CMD_RECT_UPDATE reports through
     * onRectMove with the order value.
     */
    private final boolean handleRectUpdate(int length, int SUBCode)
            throws IOException {
        int handle = stream.readInt32();

        stream.readUInt16();
        int parent = stream.readInt32();
        int owner = stream.readInt32();

        int left = stream.readInt32();
        int top = stream.readInt32();
        int right = stream.readInt32();
        int bottom = stream.readInt32();

        Rectangle normalPos = new Rectangle(left, top, right - left, bottom
                - top);
        skipRectangle();

        int order = stream.readInt32();

        regionMap.put(handle, new Rectangle(left, top, right - left, bottom - top));

        if (SUBCode == CMD_RECT_MOVE) {
            if (updateListener != null)
                updateListener.onRectUpdate(handle, left, top, right - left, bottom - top);
        } else {
            if (updateListener != null)
                updateListener.onRectMove(handle, order, left, top, right - left, bottom
                        - top);
        }

        // skip up to the terminating zero byte
        while (stream.readByte() != 0)
            ;

        return true;
    }

    /**
     * Optional fields follow the flags word, each present only when its bit is set, and are read
     * in this order: size, clip, bounds, a redraw rectangle, order, then a zero-terminated tail
     * when FLAG_POS is set. For example flags 0x28 reads the four bounds values and then the order
     * value. Only the bounds values change any state.
     */
    private final boolean handleRectFlags(int length) throws IOException {
        int handle = stream.readInt32();
        int flags = stream.readInt32();
        int owner = stream.readUInt16();

        if ((flags & FLAG_SIZE) != 0) {
            int right = stream.readInt32();
        }

        if ((flags & FLAG_CLIP) != 0) {
            int bottom = stream.readInt32();
        }

        if ((flags & FLAG_BOUNDS) != 0) {
            int left = stream.readInt32();
            int top = stream.readInt32();
            int right = stream.readInt32();
            int bottom = stream.readInt32();

            // The stored Rectangle is changed in place; no region is created for an unknown
            // handle, yet the listener is still told of the new bounds.
            Rectangle region = getRegion(handle);
            if (region != null) {
                region.x = left;
                region.y = top;
                region.width = right - left;
                region.height = bottom - top;
            }
            if (updateListener != null) {
                updateListener.onRectUpdate(handle, left, top, right - left, bottom
                        - top);
            }
        }

        if ((flags & FLAG_REDRAW) != 0) {
            skipRectangle();
        }

        if ((flags & FLAG_ORDER) != 0) {
            int order = stream.readInt32();
        }

        // skip up to the terminating zero byte
        if ((flags & FLAG_POS) != 0) {
            while (stream.readByte() != 0)
                ;
        }

        return true;
    }

    /**
     * The listener is told of the removal even when the handle was not in the map.
     */
    private final boolean handleRectRemove(int length) throws IOException {
        int handle = stream.readInt32();

        regionMap.remove(handle);

        if (updateListener != null) {
            updateListener.onRectRemove(handle);
        }

        return true;
    }

    /**
     * Consumes four 32-bit values, sixteen bytes, without using them.
     */
    protected void skipRectangle() throws IOException {
        stream.readInt32();
        stream.readInt32();
        stream.readInt32();
        stream.readInt32();

    }

    /**
     * Passing null stops all listener callbacks.
     */
    public void configure(TWIUpdateListener listener) {
        updateListener = listener;
    }

    public void attach(Environment value) {
    }

    public TWIVirtualDriver() {
        super("Transparent Windowing", DRIVER_INFO);
        setDriverType(1);
    }

    public final void applyProfile(IcaProfile profile) {
    }

    /**
     * Advertises a single TWICapability built with -1.
     */
    public CapabilityList getCapabilities() {
        CapabilityList caps = new CapabilityList();
        caps.add(new TWICapability(-1));
        return caps;
    }

    public void applyCapabilities(CapabilityList caps) {
        TWICapability entry = (TWICapability) caps.get(3);
    }
}
