/*
 * Client side of a virtual channel whose messages create, feed and close per-handle ChannelHandler
 * objects that edit and draw text. readCommand frames each message and dispatches on its command
 * byte. Handlers live in a RectangleCache keyed by the handle byte; the last one opened or fed
 * becomes activeHandler, which also receives the mouse, key, draw and focus events from the input
 * system. A capability exchange sets the protocol version and font cache size. The enabled state,
 * gated by lockMode, is reported to the server and to the status indicator. Fonts come from the
 * bound ZLFontVirtualDriver and window bounds from the TWI driver, both listed as dependencies.
 */
package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.IcaModuleChecker;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.io.hid.InputHandler;
import com.pelvaro.client.io.hid.InputManager;
import com.pelvaro.client.module.vd.ChannelDefinition;
import com.pelvaro.client.module.vd.DependentDriver;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.twi.RegionListener;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.module.vd.zlfont.FontRenderer;
import com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.WinstationListener;
import com.pelvaro.client.session.VirtualChannelHost;
import com.pelvaro.client.session.ui.DisplayHandler;
import com.pelvaro.client.util.ByteArrayUtil;
import com.pelvaro.client.util.Config;
import com.pelvaro.client.util.RectangleCache;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Enumeration;

public final class ZLVirtualDriver extends VirtualDriver implements RegionListener, WinstationListener, InputHandler, DependentDriver
{

    private static final ChannelDefinition channelDef;

    DisplayHandler displayHandler;
    /**
     * Stays null unless the profile names a hex colour; see loadProfile.
     */
    Color debugColour;

    private ProfileSettings profile;

    /**
     * Set only when processCapabilities runs with isServer false, and stays 0 until then.
     */
    private int protocolVersion;

    private ZLInputListener inputListener;
    /**
     * Indexed by the cache id of a font message. It starts with 51 slots and is replaced with an
     * empty array when a negotiated size other than 51 arrives.
     */
    private FontRenderer fontCache[];
    /**
     * Upper bound for cache ids. It can differ from fontCache.length, because a renegotiated size
     * of 51 keeps whatever array is current, which is why handleFontCache checks both.
     */
    private int fontCacheSize = 51;
    TWIVirtualDriver twiDriver;
    private ZLFontVirtualDriver fontDriver;

    InputManager hidManager;

    /**
     * Keyed by the handle byte of each message; only handlers that passed isWindowCompatible are
     * stored here.
     */
    private RectangleCache handlers;
    /**
     * Replaced on each open and each data message, and set to null when the handle is unknown;
     * every input forwarding method reads it.
     */
    private ChannelHandler activeHandler;

    private boolean enabled;

    protected boolean trackMouse;

    private boolean capsReceived;

    /**
     * 0 lets setEnabled change enabled in both directions, 1 blocks disabling and 2 blocks
     * enabling. Only handleLockOn and handleLockOff set it, and neither sets it back to 0.
     */
    private int lockMode;

    private int bufferSize;

    /**
     * Reused receive buffer that grows to the largest message length seen and never shrinks; bytes
     * past the current message length are left over from earlier messages.
     */
    private byte buffer[];

    /**
     * Fixed packet sent by sendCursorPosition, which overwrites bytes 4 and 5 before each send.
     */
    byte statusPacket[];

    WinstationDriver winstation;

    private static final String[] dependencies = {
            "com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver",
            "com.pelvaro.client.module.vd.twi.TWIVirtualDriver"
    };

    /**
     * With lockMode 2, setEnabled(true) returns at once and enabled stays false. The new state is
     * sent to the server only after capabilities have been received, so a call made before
     * negotiation just records it.
     */
    public void setEnabled(boolean flag)
    {
        if (flag && lockMode == 2) {
            return;
        }
        if (!flag && lockMode == 1) {
            return;
        }
        enabled = flag;
        if (capsReceived) {
            sendVisibility();
        }
    }

    /**
     * trackMouse is recorded even before initInput creates the listener; the listener receives the
     * flag only if it already exists.
     */
    public void setCursorOverride(boolean flag) {
        trackMouse = flag;
        if (inputListener != null)
            inputListener.setCursorOverride(flag);
    }

    /**
     * Goes through setEnabled, so a lock can make the toggle do nothing.
     */
    public void toggleEnabled()
    {
        setEnabled(!enabled);
    }

    public ZLVirtualDriver() {
        super(channelDef);
        debugColour = null;
        fontCache = new FontRenderer[51];
        handlers = new RectangleCache();
        enabled = true;
        trackMouse = false;
        capsReceived = false;
        lockMode = 0;
        bufferSize = 0;
        buffer = null;
        statusPacket = (new byte[] {
                4, 0, -117, 0, 0, 0, 0, 0
        });
    }

    /**
     * Stops every handler before emptying the table, so no removed handler is left running.
     */
    protected final void reset()
    {
        deactivateHandlers();
        handlers.clear();
    }

    /**
     * Each message is a length, a command byte and one ignored byte, followed by that many payload
     * bytes read into the shared buffer. Example: a 10-byte message followed by a 6-byte one
     * leaves buffer at 10 bytes, with bytes 6 to 9 still holding the first message.
     */
    protected final void readCommand() throws IOException
    {
        int i = stream.readLength();
        byte command = stream.readByte();
        stream.readByte();
        if (i > bufferSize)
        {
            bufferSize = i;
            buffer = new byte[bufferSize];
        }
        stream.readBytes(buffer, 0, i);
        switch (command)
        {
            case -123:
                routeToHandler(buffer);
                break;

            case -125:
                openChannel(buffer);
                break;

            case -124:
                closeChannel(buffer);
                break;

            case -122:
                handleFontCache(buffer);
                break;

            case -128:
                // Capabilities get an exact-length copy because their range checks use the array
                // length, and the shared buffer can be longer than the message. The true or false
                // argument selects the rewrite-and-reply path or the store path.
                processCapabilities(Arrays.copyOf(buffer, i), true);
                break;

            case -126:
                processCapabilities(Arrays.copyOf(buffer, i), false);
                break;

            case -120:
                handleLockOn(buffer);
                break;

            case -118:
                handleLockOff(buffer);
                break;

            case -116:
                handleHandlerEvent(buffer);
                break;

            case -115:
                handleWindowSize(buffer);
                break;

            default:
                // Any other command byte ends processing with a ProtocolException that includes
                // the formatted byte.
                throw new ProtocolException((new StringBuffer()).append("ZLC unknown command: ").append(ClientStrings.format(command)).toString());
        }
    }

    /**
     * A short at offset 0 gives the offset of the first entry, which must be at least 4, and byte
     * 2 gives the entry count. Each entry is a short id, a length byte, a pad byte and a body, and
     * the length counts the 4 header bytes. Example: offset 4, count 1 and an entry of length 8
     * means the entry fills bytes 4 to 11 and its body starts at 8. With isServer set, bodies are
     * overwritten in place with this side's answers and the result is written back; otherwise the
     * values are stored.
     */
    private void processCapabilities(byte data[], boolean isServer) throws IOException
    {
        int dataLength = data.length;

        checkRange(0, 4, dataLength);
        int i = ByteArrayUtil.readShort(data, 0);
        if (i < 4) {
            throw new ProtocolException((new StringBuffer()).append("ZLC invalid capability offset: ").append(i).toString());
        }
        boolean skip[] = null;
        int pos = i;
        int offset = i;
        byte  n = data[2];
        for (int j = 0; j < n;)
        {
            int start = offset;
            checkRange(start, 4, dataLength);
            int cap = ByteArrayUtil.readShort(data, offset);
            offset += 2;
            byte len = data[offset++];
            offset++;
            // A length below 4 could not even cover the entry header, so it is rejected, and the
            // whole entry must lie inside the data before its body is read.
            if (len < 4) {
                throw new ProtocolException((new StringBuffer()).append("ZLC invalid capability length: ").append(len).toString());
            }
            checkRange(start, len, dataLength);

            switch (cap)
            {
                case 1: // '\001'
                    checkRange(offset, 1, dataLength);
                    byte version = data[offset];
                    // On the isServer path the version is answered with 2 in place; on the other
                    // path a received version above 2 is refused.
                    if (isServer)
                    {
                        data[offset] = 2;
                        break;
                    }
                    protocolVersion = version;
                    if (protocolVersion > 2) {
                        throw new ProtocolException((new StringBuffer()).append("ZL invalid version: ").append(version).toString());
                    }
                    break;
                case 2: // '\002'
                    checkRange(offset, 2, dataLength);
                    int num = ByteArrayUtil.readShort(data, offset);
                    // With protocol version 1 the size is raised to at least 51, so 30 becomes 51
                    // and 80 stays 80; a negative result is then refused.
                    if (protocolVersion == 1) {
                        num = Math.max(51, num);
                    }
                    if (num < 0) {
                        throw new ProtocolException((new StringBuffer()).append("ZLC invalid font cache size: ").append(num).toString());
                    }
                    if (isServer) {
                        ByteArrayUtil.writeShort(data, offset, 51);
                    }
                    else {
                        fontCacheSize = num;
                        if (fontCacheSize != 51) {
                            // The array is replaced only for sizes other than 51, and replacing it
                            // drops every font cached so far.
                            fontCache = new FontRenderer[num];
                        }
                    }
                    break;
                case 3: // '\003'
                    checkRange(offset, 2, dataLength);
                    ByteArrayUtil.readShort(data, offset);
                    // Capability 3 is answered with 16 in place; the value read here is not used.
                    if (isServer) {
                        ByteArrayUtil.writeShort(data, offset, 16);
                    }
                    break;
                case 4: // '\004'
                    checkRange(offset, 4, dataLength);
                    byte capFlag4 = data[offset];
                    ByteArrayUtil.readShort(data, offset + 2);
                    // Capabilities 4 to 6 are answered with 1 in the third body byte and 0 in the
                    // fourth, and the fields read here are not used.
                    if (isServer) {
                        data[offset + 2] = 1;
                        data[offset + 3] = 0;
                    }
                    break;
                case 5: // '\005'
                    checkRange(offset, 4, dataLength);
                    byte capFlag5 = data[offset];
                    ByteArrayUtil.readShort(data, offset + 2);
                    if (isServer) {
                        data[offset + 2] = 1;
                        data[offset + 3] = 0;
                    }
                    break;
                case 6: // '\006'
                    checkRange(offset, 4, dataLength);
                    byte capFlag6 = data[offset];
                    ByteArrayUtil.readShort(data, offset + 2);
                    if (isServer) {
                        data[offset + 2] = 1;
                        data[offset + 3] = 0;
                    }
                    break;

                default:
                    // Unknown ids are logged. On the isServer path they are also marked so the
                    // reply leaves them out; on the other path they are just passed over.
                    System.out.println((new StringBuffer()).append("Skipping capability ").append(cap).toString());
                    if (isServer)
                    {
                        if (skip == null) {
                            skip = new boolean[n];
                        }
                        skip[j] = true;
                    }
                    break;
            }
            // Entries are stepped by their declared length, not by what the case read, so bodies
            // of any size are still skipped correctly.
            offset = start + len;
            j ++;
        }

        // Any capability message marks negotiation as done and reports the current enabled state.
        capsReceived = true;
        sendVisibility();
        if (isServer)
        {
            // The reply starts with a four-byte prefix: the payload length low byte, the high
            // byte, then -127 and 0.
            byte clientData[] = new byte[dataLength + 4];
            clientData[0] = (byte)dataLength;
            clientData[1] = (byte)(dataLength >> 8);
            clientData[2] = -127;
            clientData[3] = 0;
            int size = dataLength;
            if (skip != null)
            {
                // copy only the capabilities that were understood
                System.arraycopy(data, 0, clientData, 4, 4);
                int m = 0;
                // Output starts after the 4-byte prefix and the copied 4-byte header, so any bytes
                // between offset 4 and the first entry offset are not carried over. Byte 6 of the
                // reply, the header count, is then set to the number of entries kept.
                int wrDestPos = 8;
                for (int k = 0; k < n; k++)
                {
                    int entryStart = pos;
                    ByteArrayUtil.readShort(data, pos);
                    pos += 2;
                    byte entryLen = data[pos++];
                    if (!skip[k])
                    {
                        System.arraycopy(data, entryStart, clientData, wrDestPos, entryLen);
                        wrDestPos += entryLen;
                        m++;
                    }
                    pos = entryStart + entryLen;
                }
                // Example: one kept 8-byte entry gives wrDestPos 16, size 16 and a length field of
                // 12.
                size = Math.min(wrDestPos, clientData.length);
                clientData[0] = (byte)(size - 4);
                clientData[1] = (byte)((size - 4) >> 8);
                clientData[6] = (byte)m;
            }
            else
            {
                System.arraycopy(data, 0, clientData, 4, dataLength);
                size += 4;
            }

            stream.writeBytes(clientData, 0, size);
            stream.flush();
        }
    }

    /**
     * Testing count > dataLength - offset instead of offset + count > dataLength avoids an int
     * overflow in the sum. Example: offset 8, count 4 and length 10 fails because 4 > 2.
     */
    private static void checkRange(int offset, int count, int dataLength) throws ProtocolException
    {
        if (offset < 0 || count > dataLength - offset) {
            throw new ProtocolException((new StringBuffer()).append("ZLC capability out of range: ").append(offset).toString());
        }
    }

    /**
     * Stops every stored handler but leaves them all in the table, so later data messages for
     * their handles still reach them.
     */
    private synchronized void deactivateHandlers()
    {
        for (Enumeration enumeration = handlers.elements(); enumeration.hasMoreElements();)
        {
            ChannelHandler channelhandler = (ChannelHandler)enumeration.nextElement();
            channelhandler.stop();
        }

    }

    /**
     * The handle is byte 0; the short at offset 2 is read but not used, and an unknown handle is
     * ignored.
     */
    private final void closeChannel(byte data[])
    {
        byte handle = data[0];
        ByteArrayUtil.readShort(data, 2);
        ChannelHandler channelhandler = (ChannelHandler)handlers.get(handle);
        if (channelhandler != null)
        {
            handlers.remove(handle);
            channelhandler.stop();
        }
    }

    /**
     * Byte 0 is the handle and the short at offset 2 is the handler type; the header follows at
     * offset 4. The previous active handler is stopped even though it stays in the table under its
     * own handle. An unknown type leaves activeHandler null, and a handler whose flags fail
     * isWindowCompatible is stopped and not stored.
     */
    private final void openChannel(byte data[])
    {
        byte handle = data[0];
        int i = ByteArrayUtil.readShort(data, 2);
        if (activeHandler != null)
            activeHandler.stop();
        activeHandler = createHandler(i, handle);
        if (activeHandler != null)
        {
            activeHandler.setSurface(context.displayWindow);
            activeHandler.readHeader(data, 4);
            if (!isWindowCompatible(activeHandler.flags))
            {
                activeHandler.stop();
                activeHandler = null;
            } else
            {
                handlers.put(handle, activeHandler);
            }
        }
    }

    /**
     * Types 1 to 4 all get a ZLEdit; any type outside 1 to 6 gives null.
     */
    private ChannelHandler createHandler(int type, int handle)
    {
        switch (type)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                return new ZLEdit(this, handle);
            case 5:
                return new OverlayRegion(this, handle);
            case 6:
                return new WindowHandler(this, handle);
            default:
                return null;
        }
    }

    /**
     * A handle with no stored handler sets activeHandler to null, so input events are dropped
     * until a known handle is opened or fed. The handler's payload starts at offset 1.
     */
    private final void routeToHandler(byte data[])
    {
        byte handle = data[0];
        activeHandler = (ChannelHandler)handlers.get(handle);
        if (activeHandler != null)
            activeHandler.handleData(data, 1);
    }

    public void forwardMouseEvent(int flags, int lparam, int wparam, int posX, int horizontal)
    {
        if (activeHandler != null) {
            activeHandler.onMouseEvent(flags, lparam, wparam, posX, horizontal);
        }
    }

    public void forwardDrawEvent(int phase, int disposalMode, int delayTime, int hotspotX, int hotspotY, int imageIndex)
    {
        if (activeHandler != null)
            activeHandler.onDrawEvent(phase, disposalMode, delayTime, hotspotX, hotspotY, imageIndex);
    }

    public void forwardFocus(int direction)
    {
        if (activeHandler != null)
            activeHandler.onFocus(direction);
    }

    /**
     * Needs twiDriver, which bindDriver sets.
     */
    Rectangle getRegion(int index)
    {
        return twiDriver.getWindowBounds(index);
    }

    /**
     * Synchronized because it writes into the shared statusPacket array before sending it; without
     * that, two callers could send each other's coordinates.
     */
    final synchronized void sendCursorPosition(int x, int y)throws IOException
    {
        statusPacket[4] = (byte)x;
        statusPacket[5] = (byte)y;
        stream.writeBytes(statusPacket, 0, statusPacket.length);
        stream.flush();
    }

    /**
     * Byte 0 picks the handler, byte 1 the flag and the short at 4 the cache slot; the short at 6
     * is passed on to loadFont. Flag 0 reuses the slot and gives a NullFont for an empty one, flag
     * 1 loads a font from the message and stores it, and any other flag is refused. A message for
     * an unknown handler is ignored before any of these checks.
     */
    private final void handleFontCache(byte data[]) throws ProtocolException
    {
        byte handlerID = data[0];
        ChannelHandler h = (ChannelHandler)handlers.get(handlerID);
        if (h != null) {
            byte flag = data[1];
            int cacheID = ByteArrayUtil.readShort(data, 4);
            int renderCharSet = ByteArrayUtil.readShort(data, 6);
            if (cacheID < 0 || cacheID >= fontCacheSize || cacheID >= fontCache.length) {
                throw new ProtocolException((new StringBuffer()).append("ZLC invalid font index: ").append(cacheID).toString());
            }
            FontRenderer renderer;
            if (flag == 0)
            {
                renderer = fontCache[cacheID];
                if (renderer == null) {
                    renderer = new NullFont();
                }
            } 
            else if (flag == 1)
            {
                renderer = loadFont(h.areaWidth, data, renderCharSet);
                fontCache[cacheID] = renderer;
            } else
            {
                throw new ProtocolException((new StringBuffer()).append("ZLC invalid font cache flag ").append(flag).toString());
            }
            h.setFont(renderer);
        }
    }

    /**
     * This method and the two after it delegate to the font driver that bindDriver sets.
     */
    FontRenderer loadFont(int version, byte data[], int dataLen)
    {
        return fontDriver.loadFont(version, data, dataLen);
    }

    int getFontCount()
    {
        return fontDriver.getFontCount();
    }

    void drawGlyph(FontRenderer renderer, char ch)
    {
        fontDriver.drawGlyph(renderer, ch);
    }

    /**
     * Byte 1 is passed to the handler as the command; an unknown handle is ignored.
     */
    private void handleHandlerEvent(byte data[])
    {
        byte handlerID = data[0];
        ChannelHandler h = (ChannelHandler)handlers.get(handlerID);
        if (h != null)
        {
            byte evtType = data[1];
            h.handleCommand(evtType);
        }
    }

    /**
     * Value 2 disables and sets lockMode 2, so later setEnabled(true) calls are refused; any other
     * value enables without touching lockMode. Only the status indicator is updated here, and
     * nothing is sent to the server.
     */
    private void handleLockOn(byte data[])
    {
        if (data[0] == 2)
        {
            enabled = false;
            lockMode = 2;
        } else
        {
            enabled = true;
        }
        notifyVisibility();
    }

    /**
     * Value 2 enables and sets lockMode 1; any other value disables and stops every handler, which
     * all remain stored.
     */
    private void handleLockOff(byte data[])
    {
        if (data[0] == 2)
        {
            enabled = true;
            lockMode = 1;
        } else
        {
            enabled = false;
            deactivateHandlers();
        }
        notifyVisibility();
    }

    private void notifyVisibility()
    {
        context.statusIndicator.setActive(enabled);
    }

    /**
     * Sends a four-byte packet whose third byte depends on enabled, written and flushed at once.
     */
    private void sendVisibility()
    {
        byte data[] = new byte[4];
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte)(enabled ? 135 : 137);
        data[3] = 0;
        stream.writeBytes(data, 0, data.length);
        stream.flush();
    }

    /**
     * The int at offset 0 is checked against the active window id, and a mismatch disables through
     * setEnabled; the int at offset 4 is read but not used.
     */
    private void handleWindowSize(byte data[])
    {
        int winstationID = ByteArrayUtil.readInt(data, 0);
        ByteArrayUtil.readInt(data, 4);
        isWindowCompatible(winstationID);
    }

    /**
     * An active window id of 0 accepts any id. Otherwise a different id returns false and calls
     * setEnabled(false), which lockMode 1 can block. Example: active 7 with id 7 passes, active 7
     * with id 9 fails.
     */
    private boolean isWindowCompatible(int windowID)
    {
        boolean flag = true;
        int i = winstation.getActiveWindowId();
        if (i != 0 && i != windowID)
        {
            flag = false;
            setEnabled(flag);
        }
        return flag;
    }

    /**
     * Only the location is passed on, and only to the active handler.
     */
    public void onMouseEvent(Object source, long time, int ID, int clickCount, int buttonNumber, Point location, boolean wasPopped)
    {
        if (activeHandler != null)
            activeHandler.onPointer(location);
    }

    public void onKeyTyped(Object source, long time, int modifiers, int keyCode, char keyChar, int keyLocation)
    {
        if (activeHandler != null)
            activeHandler.handleKey(modifiers, keyCode, keyChar, keyLocation);
    }

    public void onKeyEvent(Object source, long time, int ID, char keyChar, int keyLocation)
    {
        if (activeHandler != null)
            activeHandler.handleChar(ID, keyChar, keyLocation);
    }

    /**
     * Can be set only once; a second call throws IllegalStateException even when given the same
     * handler.
     */
    public void setDisplayHandler(DisplayHandler displayhandler)
    {
        if (displayHandler != null)
            throw new IllegalStateException();
        else
            displayHandler = displayhandler;
    }

    /**
     * winstation must be set here before any open or window-size message arrives, since
     * isWindowCompatible reads it.
     */
    public void attach(VirtualChannelHost vch)
    {
        super.attach(vch);
        winstation = vch.getWinstationDriver();
        winstation.addListener(this);
    }

    /**
     * Expects loadProfile to have run, because the hotkey lookup reads profile. The listener is
     * added as a filter, and the hotkey at index 10 is registered with this driver as its target.
     */
    public void initInput(InputManager hidevent)
    {
        hidManager = hidevent;
        inputListener = new ZLInputListener(this);
        hidManager.addFilter(inputListener);
        String name[] = IcaModuleChecker.getHotkey(profile, 10);
        hidManager.getHotkeyManager().registerHotkey(name[1], name[0], this);
    }

    public void onConfigChanged(Config config)
    {
    }

    public String[] getDependencies()
    {
        return dependencies;
    }

    /**
     * Called for each dependency. The TWI driver also gets this object as a region listener, and
     * any other driver type is ignored.
     */
    public void bindDriver(VirtualDriver virtualdriver)
    {
        if (virtualdriver instanceof TWIVirtualDriver) {
            twiDriver = (TWIVirtualDriver)virtualdriver;
            twiDriver.addRegionListener((RegionListener)this);
        } else if (virtualdriver instanceof ZLFontVirtualDriver) {
            fontDriver = (ZLFontVirtualDriver)virtualdriver;
        }
    }

    /**
     * ZLDebugColour is parsed as hex, so "FF0000" gives Color(0xFF0000); a value that is not hex
     * throws NumberFormatException.
     */
    public final void loadProfile(ProfileSettings profilesettings)
    {
        profile = profilesettings;
        String s = profilesettings.getString("user", "WFClient", "ZLDebugColour", null);
        if (s != null)
            debugColour = new Color(Integer.parseInt(s, 16));
    }

    /**
     * Toggles enabled, subject to lockMode.
     */
    public void onRefresh()
    {
        toggleEnabled();
    }

    /**
     * Builds one channel definition, shared by every instance and passed to the VirtualDriver
     * constructor.
     */
    static
    {
        channelDef = new ChannelDefinition("SpeedScreen", 1, 1, "CTXZLC ", 8192, 1, 0);
    }
}
