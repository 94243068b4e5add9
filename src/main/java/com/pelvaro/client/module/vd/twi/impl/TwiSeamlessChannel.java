/*
 * Decodes seamless-window channel opcodes and forwards them to a SeamlessWindowManager. It creates
 * and tears down that manager as TWI mode, desktop size and display state change. It also sends
 * control codes and open requests back, and tracks open requests by id until their reply arrives.
 * bindDriver must run before onInput, because the input filter that attachRenderer hands to the
 * manager exists only in TWI mode. While no manager is attached, window messages are still read
 * from the stream and their data is discarded.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.vd.twi.TWIChannelHandler;
import com.pelvaro.client.module.vd.twi.TWIVirtualDriver;
import com.pelvaro.client.session.ChannelMessage;
import com.pelvaro.client.session.SeamlessEvent;
import com.pelvaro.client.session.SeamlessEventListener;
import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.SessionStateHandler;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.ScreenBounds;
import com.pelvaro.client.util.ScreenListener;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Enumeration;

public class TwiSeamlessChannel extends TWIChannelHandler
        implements DisplayStateListener, ScreenListener {

    /**
     * Size hints shared with the current manager and refilled by surface info; null whenever no
     * manager is attached.
     */
    private WindowSizeHints params;
    private SeamlessWindowManager renderer;
    private FilteredInputHandler inputState;
    private HidController hidDevice;
    private ChannelMessage sessionListener;

    private String primaryName;
    private String secondaryName;

    private int desktopWidth;
    private int desktopHeight;
    private boolean twiEnabled;
    private boolean minimized;
    /**
     * Set when the server desktop does not match the local work area or on refresh; read by
     * isDisplayAccepting.
     */
    private volatile boolean resetPending = false;

    private Session session;
    private int wsrTimeout;
    private int dragBoxType;

    private Rectangle windowBounds;
    /**
     * Maps request ids to handlers waiting for a reply; nextHandleId grows by one for each request
     * sent.
     */
    private IntHashtable handlers = new IntHashtable();
    private int nextHandleId = 0;

    /**
     * Each handler reads its fields even when no manager exists, which keeps the stream aligned
     * with the next opcode; remaining is the count of payload bytes left.
     */
    protected void dispatchOpcode(byte opcode, int remaining) throws IOException {
        switch (opcode) {
            case 0x0E:  // DATA_PACKET_OPCODE
                handleDataPacket(remaining);
                break;

            case 0x14:  // WINDOW_DESTROY_OPCODE
                handleWindowDestroy();
                break;

            case 0x18:  // STATE_CHANGE_OPCODE
                handleStateChange();
                break;

            case 0x19:  // REGION_UPDATE_OPCODE
                handleRegionUpdate();
                break;

            case 0x1A:  // MSWI_CHANNEL_CONTROL_SEAMLESS
                skipBytes(remaining);
                break;

            case 0x1B:  // MSWI_CHANNEL_CONTROL_NOOP
                handleNoop();
                break;

            case 0x32:  // HANDLE_REPLY_OPCODE
                handleHandleReply();
                break;

            case 0x0D:  // SURFACE_INFO_OPCODE
                handleSurfaceInfo(remaining);
                break;

            case 0x3A:  // SESSION_STATUS_INFO
                // Marks the session as disconnecting, resends the visible bounds and discards the
                // rest of the payload.
                session.flagDisconnect();
                updateBounds();
                skipBytes(remaining);
                break;

            default:
                super.dispatchOpcode(opcode, remaining);
        }
    }

    public void attachWinstation(Session sess) {
        super.attachWinstation(sess);
        this.session = sess;
        sess.addEventListener(this);
    }

    /**
     * The manager is attached only when the server desktop matches the local work area and the
     * size has changed. Otherwise TWI mode is turned off and the connection state is set to 1.
     * Example: work area 1920x1040 with server size 1024x768 disables TWI, while a repeat of the
     * same matching size does nothing.
     */
    protected void onStartDone(int width, int height) {
        if (!twiEnabled) {
            return;
        }

        Rectangle workArea = ScreenBounds.getWorkArea();
        windowBounds = ScreenBounds.getVisibleArea();
        // Bounds are made relative to the work area, so work area (0,40) and visible area
        // (0,40,1920,1040) give (0,0,1920,1040).
        windowBounds.translate(-workArea.x, -workArea.y);
        int oldWidth = desktopWidth;
        int oldHeight = desktopHeight;

        desktopWidth = width;
        desktopHeight = height;

        if ((workArea.width == width) && (workArea.height == height)) {
            if ((oldWidth != width) || (oldHeight != height)) {
                try {
                    // The same pair of codes sent when the display is torn down and restored. A
                    // failed send is ignored so the manager still attaches.
                    sendControlCode(5);
                    sendControlCode(6);
                } catch (IOException io) {
                    // ignore
                }
                attachRenderer();
            }
        } else {
            resetPending = true;
            twiEnabled = false;
            detachRenderer();
            session.setConnectionState(1);
        }
    }

    public void onDesktopChanged() {
        // Runs even when TWI mode is off, asking the session to match the local work area size.
        session.resizeDisplay(ScreenBounds.getWorkArea().getSize());
    }

    public void onVisibleAreaChanged() {
        if (!twiEnabled) {
            return;
        }

        Rectangle workArea = ScreenBounds.getWorkArea();
        windowBounds = ScreenBounds.getVisibleArea();
        windowBounds.translate(-workArea.x, -workArea.y);
        updateBounds();
    }

    protected boolean isTwiEnabled() {
        return twiEnabled;
    }

    protected void handleStart() throws IOException {
        super.handleStart();
        if (twiEnabled) {
            attachRenderer();
        }
        updateBounds();
    }

    /**
     * Does nothing until windowBounds has been computed; a new writer is created for each send.
     */
    private void updateBounds() {
        if (windowBounds != null) {
            new TwiMessageWriter(this).sendWindowInfo(windowBounds);
        }
    }

    /**
     * The screen listener is removed even when there is no manager. Fields are cleared before
     * shutdown, so incoming messages stop reaching the old manager.
     */
    private void detachRenderer() {
        ScreenBounds.removeListener(this);
        if (renderer != null) {
            SeamlessWindowManager oldRenderer = renderer;
            params = null;
            renderer = null;
            session.removeUiListener(oldRenderer.getSessionUi());
            inputState.setFilter((SeamlessWindowManager) null);
            oldRenderer.shutdown();
        }
    }

    /**
     * Detaches first, so at most one manager is registered with the session, the input filter and
     * the screen listener at a time.
     */
    private void attachRenderer() {
        detachRenderer();
        ScreenBounds.addListener(this);
        params = new WindowSizeHints();
        SeamlessWindowManager newRenderer = new SeamlessWindowManager(this, params, hidDevice,
                                                                     inputState,
                                                                     desktopWidth,
                                                                     desktopHeight);
        session.addUiListener(newRenderer.getSessionUi());
        inputState.setFilter(newRenderer);
        renderer = newRenderer;
    }

    protected void notifyRectangleUpdate(int handle, String title, int parent, int flags,
                                         int exStyle, int style, Rectangle frame,
                                         Rectangle personality, boolean isWindow) {
        super.notifyRectangleUpdate(handle, title, parent, flags, exStyle, style,
                                    frame, personality, isWindow);
        // Frame updates reach the manager only while one is attached; the base class is always
        // told first.
        if (renderer != null) {
            renderer.createWindow(handle, title, parent, flags, style, exStyle,
                                  frame, personality, isWindow);
        }
    }

    protected void handleRectRemove(int windowId) {
        super.handleRectRemove(windowId);
        if (renderer != null) {
            renderer.destroyWindow(windowId);
        }
    }

    protected void notifyWindowInfo(int handle,
                                boolean hasState, int state,
                                boolean hasStyle, int style,
                                Rectangle screen, Rectangle visible,
                                boolean hasParent, int parent,
                                String title) {
        super.notifyWindowInfo(handle, hasState, state, hasStyle, style,
                           screen, visible, hasParent, parent, title);
        // Each part of the update is applied only when its flag is set or its value is non-null,
        // so partial updates leave the other properties as they are.
        if (renderer != null) {
            if (hasState) {
                renderer.setWindowState(handle, state);
            }
            if (hasStyle) {
                renderer.setWindowStyle(handle, style);
            }
            if (screen != null) {
                renderer.setWindowBounds(handle, screen);
            }
            if (visible != null) {
                renderer.setWindowExtent(handle, visible);
            }
            if (hasParent) {
                renderer.setWindowParent(handle, parent);
            }
            if (title != null) {
                renderer.setWindowTitle(handle, title);
            }
        }
    }

    /**
     * With hints present, the fields are read in order into the object the manager holds, and the
     * rest of the payload is skipped; without hints, the payload is skipped directly.
     */
    private void handleSurfaceInfo(int remaining) throws IOException {
        driver.readVarInt();

        if (params != null) {
            params.minimumSize = readDimension();
            params.maximumSize = readDimension();
            params.preferredSize = readDimension();
            params.baseSize = readDimension();
            params.startSize = readDimension();
            params.decorationSize = readDimension();
            params.frameSize = readDimension();
            params.contentSize = readDimension();
            params.borderWidth = driver.readShort();
            params.borderHeight = driver.readShort();
            params.iconSize = readDimension();
            params.screenSize = readDimension();
            driver.readInt();
            driver.readInt();
            driver.readInt();
            // bytes consumed by the fields read above
            remaining -= 54;
            skipBytes(remaining);
        } else {
            skipBytes(remaining - 4);
        }
    }

    /**
     * After the handle and width, all remaining bytes are the image data. They are read even with
     * no manager attached, and an image that fails to decode is dropped.
     */
    private void handleDataPacket(int remaining) throws IOException {
        int handle = driver.readVarInt();
        int width = driver.readVarInt();
        remaining -= 8;

        if (remaining > 0) {
            byte[] bitmap = new byte[remaining];
            driver.readBytes(bitmap, 0, remaining);
            try {
                if (renderer != null) {
                    IconImageProducer iip
                            = new IconImageProducer(bitmap);
                    renderer.setWindowData(handle, width, iip);
                }
            } catch (ProtocolException p) {
                // bail
            }
        }
    }

    private void handleWindowDestroy() throws IOException {
        int windowID = driver.readVarInt();
        if (renderer != null) {
            renderer.releaseWindowById(windowID);
        }
    }

    private void handleStateChange() throws IOException {
        int windowID = driver.readVarInt();
        if (renderer != null) {
            renderer.activateWindow(windowID);
        }
    }

    private void handleRegionUpdate() throws IOException {
        int windowID = driver.readVarInt();
        Rectangle bounds = readRectangle();
        if (renderer != null) {
            renderer.setWindowRegion(windowID, bounds);
        }
    }

    private void handleNoop() throws IOException {
        driver.readVarInt();
    }

    /**
     * Synchronized like resolve, so a reply cannot look up its id before resolve has stored the
     * handler. The handler is removed before it is called, so it fires once, and unknown ids are
     * ignored.
     */
    private synchronized void handleHandleReply() throws IOException {
        int handle = driver.readVarInt();
        int state = driver.readVarInt();

        SessionStateHandler ssh
                = (SessionStateHandler) handlers.get(handle);
        if (ssh != null) {
            handlers.remove(handle);
            ssh.onStateChanged(state);
        }
    }

    /**
     * Each string is NUL-terminated and encoded in the channel charset, falling back to the
     * platform default. Offsets count from the start of the string area. Example: "a.exe" with
     * empty dir and args gives byte lengths 6, 1 and 1, offsets 0, 6 and 7, and a pktsize of 22.
     */
    private void sendOpenRequest(int options, int handleID, String exename,
                                 String dir, String args) throws IOException {
        String enc = getCharset();

        String exename2 = exename + "\0";
        String dir2 = dir + "\0";
        String args2 = args + "\0";
        byte[] exenameBytes, dirBytes, argsBytes;

        try {
            exenameBytes = exename2.getBytes(enc);
            dirBytes = dir2.getBytes(enc);
            argsBytes = args2.getBytes(enc);
        } catch (UnsupportedEncodingException ex) {
            exenameBytes = exename2.getBytes();
            dirBytes = dir2.getBytes();
            argsBytes = args2.getBytes();
        }

        int headerLen = 14;
        int pktsize = headerLen
                + exenameBytes.length + dirBytes.length
                + argsBytes.length;

        int offset1 = 0;
        int offset2 = offset1 + exenameBytes.length;
        int offset3 = offset2 + dirBytes.length;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x34);
        PacketWriter.writeShort(stream, pktsize);
        PacketWriter.writeInt(stream, options);
        PacketWriter.writeInt(stream, handleID);
        PacketWriter.writeShort(stream, offset1);
        PacketWriter.writeShort(stream, offset2);
        PacketWriter.writeShort(stream, offset3);
        stream.write(exenameBytes);
        stream.write(dirBytes);
        stream.write(argsBytes);
        byte[] ary = stream.toByteArray();
        writeData(ary, 0, ary.length);
    }

    /**
     * Sends options 0 with empty directory and arguments. The id is stored and advanced only when
     * the send succeeds; an IOException returns false and stores nothing.
     */
    public synchronized boolean resolve(String exe, String dir,
                                                 SessionStateHandler ssh) {
        boolean ok = true;
        try {
            sendOpenRequest(0, nextHandleId, exe, "", "");
            if (ssh != null) {
                handlers.put(nextHandleId, ssh);
            }
            nextHandleId++;
        } catch (IOException ex) {
            ok = false;
        }
        return ok;
    }

    /**
     * A control packet is the code byte followed by two zero bytes.
     */
    private void sendControlCode(int cc) throws IOException {
        byte[] pkt = new byte[3];
        pkt[0] = (byte) cc;
        pkt[1] = (byte) 0;
        pkt[2] = (byte) 0;
        writeData(pkt, 0, pkt.length);
    }

    protected Dimension readDimension() throws IOException {
        int width = driver.readShort();
        int height = driver.readShort();
        return new Dimension(width, height);
    }

    public void onAttach(ChannelMessage sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Clears the listener only if it is the one registered, so a late detach cannot drop a newer
     * listener.
     */
    public void onDetach(ChannelMessage sessionListener) {
        if (sessionListener == this.sessionListener) {
            this.sessionListener = null;
        }
    }

    public void forwardSessionEvent(SeamlessEvent event) {
        // The stored listener must also implement SeamlessEventListener, or the cast throws.
        if (sessionListener != null) {
            ((SeamlessEventListener) sessionListener).dispatchEvent(event);
        }
    }

    public void onPause() {
        if (renderer != null) {
            renderer.pauseTracking();
        }
    }

    public void onResume() {
        if (renderer != null) {
            renderer.resumeTracking();
        }
    }

    int getDragBoxType() {
        return dragBoxType;
    }

    public boolean isSessionConnected() {
        return session.isConnected();
    }

    public int getSessionFlags() {
        return session.getSessionStatus();
    }

    public int getWsrTimeout() {
        return wsrTimeout;
    }

    public void onInput(HidController dev) {
        hidDevice = dev;

        // The input filter is created only in TWI mode, so twiEnabled must already be set by
        // bindDriver.
        if (twiEnabled) {
            inputState = new FilteredInputHandler();
            dev.setEventSink(inputState);
        }
    }

    protected void bindDriver(TWIVirtualDriver driver,
                             IcaProfileReader config) {
        super.bindDriver(driver, config);

        // TWI mode needs both the profile setting and platform support.
        twiEnabled = config.getBoolean("TWIMode", false)
                && PlatformInfo.hasTwiSupport();

        String[] hotkey = IcaProfileHelper.getHotkey(config, 3);
        primaryName = hotkey[1];
        secondaryName = hotkey[0];

        wsrTimeout = config.getIntInSection("user", "WFClient",
                "TWIWSRTimeout", 10, 500);

        // Matching is case-insensitive; any unrecognized value, including the "unknown" default,
        // selects 1, the same as "outline".
        String type = config.getString("TWIDragBoxType", "unknown");
        if (type.equalsIgnoreCase("none")) {
            dragBoxType = 0;
        } else if (type.equalsIgnoreCase("outline")) {
            dragBoxType = 1;
        } else if (type.equalsIgnoreCase("solid")) {
            dragBoxType = 2;
        } else if (type.equalsIgnoreCase("eggy")) {
            dragBoxType = 3;
        } else {
            dragBoxType = 1;
        }
    }

    /**
     * A hidden display gets the same teardown as an initialized one.
     */
    public void onDisplayHidden(SessionEvent e) {
        onDisplayInitialized(e);
    }

    public void onDisplayInitialized(SessionEvent evt) {
        // The minimized flag makes this teardown happen once; onDisplayMinimized undoes it,
        // attaching a manager and sending code 6.
        if (twiEnabled && !minimized) {
            try {
                sendControlCode(5);
            } catch (IOException io) {
                // ignore
            }
            detachRenderer();
            minimized = true;
        }
    }

    public void onDisplayMinimized(SessionEvent evt) {
        if (twiEnabled && minimized) {
            attachRenderer();
            try {
                sendControlCode(6);
            } catch (IOException io) {
                // ignore
            }
            minimized = false;
        }
    }

    public void onDisplayRestored(SessionEvent e) {
        // no-op
    }

    public boolean isDisplayAccepting(SessionEvent evt) {
        // Accepts only events of type 2, and only while a reset is pending.
        return (evt.getType() == 2) && resetPending;
    }

    /**
     * Every registered handler is told state 6; the handler map itself is left as it is.
     */
    public void onRefresh() {
        resetPending = true;
        detachRenderer();
        Enumeration enumvar = handlers.elements();
        while (enumvar.hasMoreElements()) {
            SessionStateHandler ssh = (SessionStateHandler) enumvar.nextElement();
            if (ssh != null) {
                ssh.onStateChanged(6);
            }
        }
    }

    public void onClose() {
        try {
            // Sends control code 51; a failed send is ignored.
            sendControlCode(51);
        } catch (IOException io) {
            // ignore
        }
    }
}
