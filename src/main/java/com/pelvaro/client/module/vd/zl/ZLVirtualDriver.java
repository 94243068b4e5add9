/*
 * Runs the client end of a virtual channel that negotiates capabilities with the server, manages
 * per-id channel handlers drawing with server-supplied fonts, and exchanges on and off state with
 * the server. process reads a 32-bit length, a command byte and a flags byte, loads the payload
 * into a reusable buffer and dispatches on the command; unknown commands raise ProtocolException.
 * Opened handlers are kept in channelTable by one-byte id, and the most recently opened or written
 * one becomes activeChannel, which receives input callbacks and the rectangle events forwarded
 * from the window-region driver. Setup has an order: process(profile) must run before onInput
 * reads the hotkey, setHost supplies the winstation driver used by applyTimeout, and onPeer
 * supplies the region and font drivers.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.io.hid.HotkeyAction;
import com.pelvaro.client.module.vd.RectangleSource;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.vd.twi.TWIUpdateListener;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.richtext.NullFont;
import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.PacketWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Enumeration;

public final class ZLVirtualDriver extends VirtualDriver implements
        TWIUpdateListener {

    private static final VirtualDriverInfo DESCRIPTOR = new VirtualDriverInfo("SpeedScreen", 1,
            1, "CTXZLC ", 8192, 1, 0);

    Color debugColour = null;

    private static final byte PROTOCOL_ID = 2;

    private int version;

    private static final byte CMD_NEGOTIATE_SERVER = (byte) 128,
            CMD_CAPS_REPLY = (byte) 129, CMD_NEGOTIATE_CLIENT = (byte) 130,
            CMD_OPEN_CHANNEL = (byte) 131, CMD_CLOSE_CHANNEL = (byte) 132,
            CMD_WRITE_CHANNEL = (byte) 133, CMD_SET_FONT = (byte) 134,
            CMD_ENABLE_ON = (byte) 135, CMD_ENABLE_ON_REPLY = (byte) 136,
            CMD_ENABLE_OFF = (byte) 137, CMD_ENABLE_OFF_REPLY = (byte) 138,
            CMD_SET_DEBUG = (byte) 139, CMD_KEY_EVENT = (byte) 140,
            CMD_SET_TIMEOUT = (byte) 141;

    private static final byte FLAG_ENABLED = 0x01, FLAG_NONE = 0;

    static final byte FLAG_CLIENT = 0x00, FLAG_SERVER = 0x02;

    private static final int CAP_ONE = 1, CAP_TWO = 2, CAP_THREE = 3,
            CAP_FOUR = 4, CAP_FIVE = 5, CAP_SIX = 6;

    private static final byte MODE_ONE = 1, MODE_ZERO = 0, MODE_TWO = 2;

    private static final byte STATE_ONE = 1, STATE_ZERO = 0, STATE_TWO = 2;

    private static final byte LEVEL_ONE = 1, LEVEL_ZERO = 0;

    static final int VERSION_ONE = 1, VERSION_TWO = 2, VERSION_THREE = 3,
            VERSION_FOUR = 4, VERSION_FIVE = 5, VERSION_SIX = 6,
            VERSION_SEVEN = 7;

    private static final int LIMIT_ONE = 1;

    private static final int MAX_BUFFER = 1020;

    private static final int FONT_COUNT = 51;

    private static final int FONT_CACHE_SIZE = FONT_COUNT;

    private static final int CHANNEL_LIMIT = 16;

    /**
     * Indexed by the font slot in setFont messages; its length follows the negotiated
     * fontCacheSize, and setFont checks the slot against both.
     */
    private TextRun[] fontCache = new TextRun[FONT_CACHE_SIZE];

    private int fontCacheSize = FONT_COUNT;

    private RectangleSource twiDriver;

    private ZLFontVirtualDriver zlFontDriver;

    /**
     * Channel handlers keyed by the one-byte id from the server; closeAllChannels deactivates and
     * clears them all.
     */
    private IntHashtable channelTable = new IntHashtable();

    /**
     * Receives pointer, key and rectangle callbacks; each is dropped while this is null.
     */
    private SurfaceHandler activeChannel;

    private boolean enabled = true;

    private boolean negotiated = false;

    private static final int NEG_NONE = 0, NEG_LOCAL = 1, NEG_REMOTE = 2;

    /**
     * NEG_REMOTE and NEG_LOCAL are set only by the server's enable replies, and they lock enabled
     * at false and true respectively against setEnabled.
     */
    private int negotiatedState = NEG_NONE;

    private int bufferSize = 0;

    /**
     * Grows to the largest payload seen and is never shrunk, so bytes past the current length may
     * hold data from an earlier message.
     */
    private byte[] buffer = null;

    /**
     * Shared template for sendCursorPosition, which overwrites bytes 4 and 5 on each send while
     * holding this array's lock.
     */
    byte[] enableMessage = { 4, 0, CMD_SET_DEBUG, 0, 0, 0, 0, 0 };

    TextRun currentFont;

    WinstationDriver winstationDriver;

    DisplayCanvas uiWindow;

    HidController hidController;

    private String[] hotkey;

    private static final String[] VIRTUAL_DRIVER_NAMES = {
            "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver",
            "com.pelvaro.client.module.vd.twi.TWIVirtualDriver" };

    public ZLVirtualDriver() {
        super(DESCRIPTOR);
    }

    public void setEnabled(boolean value) {
        // Enabling is refused once the server has switched ZL off
        if (value && negotiatedState == NEG_REMOTE)
            return;

        // Disabling is refused once the server has switched ZL on
        if (!value && negotiatedState == NEG_LOCAL)
            return;

        // Before negotiation only the local flag changes; negotiateCapabilities sends it once
        // negotiation completes.
        enabled = value;
        if (negotiated)
            sendEnableState();
    }

    public void toggleEnabled() {
        setEnabled(!enabled);
    }

    protected final void onStop() {
        // Clean up any channels we have left over.
        closeAllChannels();
    }

    protected final void process() throws IOException {
        int length = channel.readInt();
        byte command = channel.readByte();
        byte flags = channel.readByte();

        // Reallocates only when this payload is larger than any before it: lengths 40, 100, 60
        // allocate at 40 and 100 and reuse the 100-byte array for 60.
        if (length > bufferSize) {
            bufferSize = length;
            buffer = new byte[bufferSize];
        }

        channel.readBytes(buffer, 0, length);

        switch (command) {
        case CMD_NEGOTIATE_SERVER:
            // Server negotiation gets a copy trimmed to length because the reply size is taken
            // from the array length; the other handlers read the shared buffer at fixed offsets.
            negotiateCapabilities(Arrays.copyOf(buffer, length), true);
            break;

        case CMD_NEGOTIATE_CLIENT:
            negotiateCapabilities(buffer, false);
            break;

        case CMD_OPEN_CHANNEL:
            openChannel(buffer);
            break;

        case CMD_CLOSE_CHANNEL:
            closeChannel(buffer);
            break;

        case CMD_WRITE_CHANNEL:
            writeChannel(buffer);
            break;

        case CMD_SET_FONT:
            setFont(buffer);
            break;

        case CMD_ENABLE_ON_REPLY:
            handleEnableOn(buffer);
            break;

        case CMD_ENABLE_OFF_REPLY:
            handleEnableOff(buffer);
            break;

        case CMD_KEY_EVENT:
            handleKeyCommand(buffer);
            break;

        case CMD_SET_TIMEOUT:
            handleTimeout(buffer);
            break;

        default:
            // The command is masked to 0..255 so the hex is unsigned, e.g. (byte) 143 prints 8f.
            throw new ProtocolException("ZLC unknown command: "
                    + Integer.toHexString(command & 0xff));
        }
    }

    /**
     * The payload starts with a 16-bit offset to the first capability and a count byte at offset
     * 2. Each capability begins with a 16-bit kind, a length byte covering the whole entry and a
     * mode byte, and the next is found at its start plus that length whatever the case read.
     * Server side, answers are written back into the array in place and echoed; client side,
     * values are stored. version stays 0 until a client-side version capability is read, and
     * values above 2 are rejected.
     */
    private void negotiateCapabilities(byte[] buffer, boolean serverSide)
            throws IOException {
        int pos, next;
        pos = next = PacketWriter.readUInt16(buffer, 0);
        int count = buffer[2];
        boolean[] remap = null;

        for (int c = 0; c < count; ++c) {
            int limit = pos;

            // Read capability header
            int kind = PacketWriter.readUInt16(buffer, pos);
            pos += 2;
            int length = buffer[pos++];
            byte mode = buffer[pos++];

            int value;

            switch (kind) {
            case CAP_ONE: // Protocol version
                value = buffer[pos];
                if (serverSide)
                    buffer[pos] = PROTOCOL_ID;
                else {
                    version = value;
                    if (version > VERSION_TWO)
                        throw new ProtocolException("ZL invalid version: "
                                + value);
                }
                break;

            case CAP_TWO: // Font cache size
                value = PacketWriter.readUInt16(buffer, pos);

                // Version 1 peers never get a cache smaller than the default
                if (version == VERSION_ONE) {
                    // For example an offer of 20 becomes 51, while 80 stays 80.
                    value = Math.max(FONT_CACHE_SIZE, value);
                }

                if (serverSide)
                    PacketWriter.writeShort(buffer, pos, FONT_CACHE_SIZE);
                else {
                    fontCacheSize = value;

                    // Normally left at default of 51.
                    // Only re-allocated if we are told to do so.
                    if (fontCacheSize != FONT_CACHE_SIZE)
                        fontCache = new TextRun[value];
                }
                break;

            case CAP_THREE:
                value = PacketWriter.readUInt16(buffer, pos); // Ignored in this implementation
                if (serverSide)
                    PacketWriter.writeShort(buffer, pos, CHANNEL_LIMIT);
                break;

            case CAP_FOUR:
                mode = buffer[pos];
                value = PacketWriter.readUInt16(buffer, pos + 2);
                if (serverSide) {
                    // The 16-bit answer is stored low byte first, two bytes past the mode byte.
                    value = LIMIT_ONE;
                    buffer[pos + 2] = (byte) value;
                    buffer[pos + 3] = (byte) (value >> 8);
                }
                break;

            case CAP_FIVE:
                mode = buffer[pos];
                value = PacketWriter.readUInt16(buffer, pos + 2);
                if (serverSide) {
                    value = LIMIT_ONE;
                    buffer[pos + 2] = (byte) value;
                    buffer[pos + 3] = (byte) (value >> 8);
                }
                break;

            case CAP_SIX:
                mode = buffer[pos];
                value = PacketWriter.readUInt16(buffer, pos + 2);
                if (serverSide) {
                    value = LIMIT_ONE;
                    buffer[pos + 2] = (byte) value;
                    buffer[pos + 3] = (byte) (value >> 8);
                }
                break;

            default:
                // ignore unrecognised capabilities
                System.out.println("Skipping capability " + kind);
                // Unrecognised kinds are marked so the reply can leave them out.
                if (serverSide) {
                    if (remap == null)
                        remap = new boolean[count];

                    remap[c] = true;
                }
                break;
            }

            pos = limit + length;
        }

        // Note that ZL is now negotiated
        negotiated = true;
        // The enable state is sent on both sides of negotiation, ahead of the capability reply.
        sendEnableState();

        // Reply with the accepted capabilities
        if (serverSide) {
            // The reply is a four-byte header, holding the payload length low byte first,
            // CMD_CAPS_REPLY and a zero, followed by the capability data.
            int limit = buffer.length;
            byte[] message = new byte[limit + 4];

            message[0] = (byte) limit;
            message[1] = (byte) (limit >> 8);
            message[2] = CMD_CAPS_REPLY;
            message[3] = 0;

            int length = count;

            // When entries were dropped, the payload's first four bytes are copied, kept entries
            // are packed from offset 8, and the length field and the count at message offset 6 are
            // rewritten. With three 6-byte entries and one unrecognised, the count becomes 2 and
            // the packed data is 12 bytes.
            if (remap != null) {
                // Copy the header across first
                System.arraycopy(buffer, 0, message, 4, 4);

                int src, dst;
                dst = 8;
                src = next;

                length = 0;

                // Only send data for the capabilities that we considered
                for (int c = 0; c < count; ++c) {
                    limit = src;

                    // Read capability header
                    int kind = PacketWriter.readUInt16(buffer, src);
                    src += 2;
                    int length2 = buffer[src++];

                    if (!remap[c]) {
                        // This one is OK, copy it across
                        System.arraycopy(buffer, limit, message, dst, length2);
                        dst += length2;
                        ++length;
                    }

                    src = limit + length2;
                }

                limit = dst;
                message[0] = (byte) (limit - 4);
                message[1] = (byte) ((limit - 4) >> 8);
                message[6] = (byte) length;
            } else {
                // Copy all remaining data across
                System.arraycopy(buffer, 0, message, 4, buffer.length);
                limit = buffer.length + 4;
            }

            channel.writeChunk(message, 0, limit);
            channel.finish();
        }
    }

    /**
     * Deactivates every stored handler and then empties the table.
     */
    private synchronized void closeAllChannels() {
        Enumeration enumeration = this.channelTable.elements();
        while (enumeration.hasMoreElements()) {
            SurfaceHandler vc = (SurfaceHandler) enumeration.nextElement();
            vc.deactivate();
        }

        this.channelTable.clear();
    }

    /**
     * The handler is removed from the table before it is deactivated; an unknown id is ignored.
     */
    private final void closeChannel(byte[] buffer) {
        byte channelID = buffer[0];
        int label = PacketWriter.readUInt16(buffer, 2);

        SurfaceHandler channel = (SurfaceHandler) channelTable.get(channelID);
        if (channel != null) {
            channelTable.remove(channelID);
            channel.deactivate();
        }
    }

    /**
     * Any current activeChannel is deactivated first, though it stays in channelTable. Types 1 to
     * 6 create a handler; any other type leaves activeChannel null. A new handler is stored only
     * if applyTimeout accepts its flags; otherwise it is deactivated and discarded.
     */
    private final void openChannel(byte[] buffer) {
        byte channelID = buffer[0];
        int type = PacketWriter.readUInt16(buffer, 2);

        if (activeChannel != null)
            activeChannel.deactivate();

        activeChannel = createChannel(type, channelID);

        if (activeChannel != null) {
            activeChannel.attach(uiWindow);
            // Bounds start at payload offset 4, after the id byte and the 16-bit type at offset 2.
            activeChannel.readBounds(buffer, 4);
            if (!applyTimeout(activeChannel.flags)) {
                activeChannel.deactivate();
                activeChannel = null;
            }

            else
                channelTable.put(channelID, activeChannel);
        }
    }

    private SurfaceHandler createChannel(int type, int id) {
        switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
            return new TextHost(this, id);
        case 5:
            return new ZLPasswordField(this, id);

        case 6:
            return new PasswordChannel(this, id);

        default:
            return null;
        }
    }

    /**
     * Writing to a channel also makes it the active one; an unknown id leaves activeChannel null.
     * The handler reads its command from offset 1.
     */
    private final void writeChannel(byte[] buffer) {
        byte channelID = buffer[0];
        activeChannel = (SurfaceHandler) channelTable.get(channelID);
        if (activeChannel != null)
            activeChannel.dispatchCommand(buffer, 1);
    }

    public void onRectUpdate(int index, int left, int top, int width, int height) {
        if (activeChannel != null) {
            activeChannel.setCursorPosition(index, left, top, width, height);
        }
    }

    public void onRectMove(int index, int order, int left, int top, int width,
            int height) {
        if (activeChannel != null) {
            activeChannel.setClipRegion(index, order, left, top, width, height);
        }
    }

    public void onRectRemove(int index) {
        if (activeChannel != null) {
            activeChannel.onRegionHidden(index);
        }
    }

    Rectangle getWindowRect(int index) {
        return twiDriver.getRectangle(index);
    }

    /**
     * Only the low byte of each value is sent, so a time of 300 goes out as 44.
     */
    final void sendCursorPosition(int time, int threshold)
            throws IOException {
        synchronized (enableMessage) {
            enableMessage[4] = (byte) time;
            enableMessage[5] = (byte) threshold;

            channel.writeChunk(enableMessage, 0, enableMessage.length);
            channel.finish();
        }
    }

    /**
     * The payload holds the channel id, a cache flag at offset 1, a 16-bit slot at offset 4 and a
     * 16-bit length at offset 6. Flag 0 reuses the font cached in that slot, falling back to an
     * uncached NullFont when the slot is empty; flag 1 loads a new font and caches it. With the
     * default 51 slots, slot 51 is rejected. Unknown channel ids are ignored.
     */
    private final void setFont(byte[] buffer) throws ProtocolException {
        byte channelID = buffer[0];

        SurfaceHandler channel = (SurfaceHandler) channelTable
                .get(channelID);
        if (channel != null) {
            byte type = buffer[1];
            int index = PacketWriter.readUInt16(buffer, 4);
            int length = PacketWriter.readUInt16(buffer, 6);

            if (index < 0 || index >= fontCacheSize || index >= fontCache.length)
                throw new ProtocolException("ZLC invalid font index: "
                        + index);

            if (type == FLAG_CLIENT) {
                currentFont = fontCache[index];
                if (currentFont == null) {
                    currentFont = new NullFont();
                }
            } else if (type == 1) {
                // Needs zlFontDriver, which onPeer supplies.
                currentFont = zlFontDriver.openFont(channel.right, buffer, length);
                fontCache[index] = currentFont;
            } else {
                throw new ProtocolException(
                        "ZLC invalid font cache flag " + type);
            }

            channel.bindFont(currentFont);
        }
    }

    /**
     * Loads a font through the font driver.
     */
    TextRun readFont(int fontID, byte[] data, int length) {
        return zlFontDriver.openFont(fontID, data, length);
    }

    int getFontRecordSize() {
        return zlFontDriver.getHeaderSize();
    }

    void storeGlyph(TextRun zlFont, char ch) {
        zlFontDriver.requestGlyph(zlFont, ch);
    }

    /**
     * Byte 1 is passed on as a signed byte, so 200 arrives as -56.
     */
    private void handleKeyCommand(byte[] buffer) {
        byte channelID = buffer[0];
        SurfaceHandler channel = (SurfaceHandler) channelTable
                .get(channelID);
        if (channel != null) {
            byte length = buffer[1];
            channel.onPing(length);
        }
    }

    /**
     * A server-side reply turns the flag off and blocks enabling; any other side turns it on. The
     * indicator is refreshed either way.
     */
    private void handleEnableOn(byte[] buffer) {
        int side = buffer[0];
        if (side == FLAG_SERVER) {
            enabled = false;
            negotiatedState = NEG_REMOTE;
        } else
            enabled = true;

        notifyState();
    }

    /**
     * A server-side reply turns the flag on and blocks disabling; any other side turns it off and
     * closes every channel.
     */
    private void handleEnableOff(byte[] buffer) {
        int side = buffer[0];
        if (side == FLAG_SERVER) {
            enabled = true;
            negotiatedState = NEG_LOCAL;
        } else {
            enabled = false;
            closeAllChannels();
        }

        notifyState();
    }

    /**
     * Shows the localized on or off text on the session indicator.
     */
    private void notifyState() {
        String status = LocaleManager.engineStrings.getString(enabled ? "ZL_ON" : "ZL_OFF");
        session.setIndicator(status, enabled, 1);
    }

    /**
     * Four bytes: a zero 16-bit length, the on or off command chosen from enabled, and a zero.
     */
    private void sendEnableState() {
        byte[] buffer = { 0, 0, enabled ? CMD_ENABLE_ON
                : CMD_ENABLE_OFF, 0 };

        channel.writeChunk(buffer, 0, buffer.length);
        channel.finish();
    }

    /**
     * Only the first 32-bit value is checked against the local timeout; the second is read and
     * left unused.
     */
    private void handleTimeout(byte[] buffer) {
        int actual = PacketWriter.readInt32(buffer, 0);
        int desired = PacketWriter.readInt32(buffer, 4);

        applyTimeout(actual);
    }

    /**
     * A local timeout of 0 accepts any value. Otherwise a mismatch disables output and returns
     * false even when setEnabled refuses the change: local 500 with 300 gives false, 500 with 500
     * gives true.
     */
    private boolean applyTimeout(int desired) {
        // ZL is switched off when the winstation has a timeout set
        // that differs from the given one.
        int localTimeout = winstationDriver.getTimeoutMs();

        boolean result = true;
        if (localTimeout != 0 && localTimeout != desired) {
            result = false;
            setEnabled(result);
        }

        return result;
    }

    // Call backs implemented

    void onPointerClick(Point p) {
        if (activeChannel != null) {
            activeChannel.onPointerClick(p);
        }
    }

    void sendChar(int modifiers, int vkey, char keyChar) {
        if (activeChannel != null) {
            activeChannel.sendChar(modifiers, vkey, keyChar, 0);
        }
    }

    void onKeyEvent(int vkey, char keyChar, int modifiers) {
        if (activeChannel != null) {
            activeChannel.onKeyEvent(vkey, keyChar, modifiers);
        }
    }

    public void onInput(HidController input) {
        hidController = input;
        input.setEventSink(new ZLInputListener(this));
        // hotkey 10 switches the echo off and on
        input.getHotkeys().addHotkey(hotkey[1], hotkey[0], new HotkeyAction() {
            public void perform() {
                toggleEnabled();
            }
        });
    }

    public void setHost(Session session) {
        super.setHost(session);
        // applyTimeout reads winstationDriver, so this must run before channels open or timeouts
        // arrive.
        winstationDriver = session.getWinstationDriver();
    }

    public void setSession(ConnectionContext context) {
        super.setSession(context);
        // uiWindow is attached to each new channel in openChannel.
        uiWindow = context.uiHandler;
    }

    /**
     * The named drivers are handed back through onPeer.
     */
    public String[] getDependencies() {
        return VIRTUAL_DRIVER_NAMES;
    }

    public void onPeer(VirtualDriver vd) {
        if (vd instanceof TWIVirtualDriver) {
            twiDriver = (RectangleSource) vd;
            // Registering here routes region updates, moves and removals to activeChannel.
            twiDriver.setListener(this); // this is the ZLVD

        } else if (vd instanceof ZLFontVirtualDriver) {
            zlFontDriver = (ZLFontVirtualDriver) vd;
        }
    }

    public final void process(IcaProfileReader profile) {
        // Reads hotkey slot 10 for onInput. The debug colour is parsed as hex, so FF0000 gives
        // red, and a malformed value makes Integer.parseInt throw NumberFormatException.
        hotkey = IcaProfileHelper.getHotkey(profile, 10);
        String colour = profile.getStringWithDefault("user", "WFClient", "ZLDebugColour", null);
        if (colour != null)
            debugColour = new Color(Integer.parseInt(colour, 16));
    }

}
