package com.pelvaro.client.module.winstation;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.VersionInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.module.ChainedReducer;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.DataSource;
import com.pelvaro.client.module.ModuleDescriptor;
import com.pelvaro.client.module.ProcessingModule;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.td.WrappedIOException;
import com.pelvaro.client.module.vd.DriverFault;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.IntObjectPair;
import com.pelvaro.client.util.Marker;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.awt.Cursor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Base class for protocol-specific ICA drivers. Manages the mapped channel
 * slots and writes the session info packet.
 */
public abstract class WinstationDriver extends ProcessingModule implements
        ClientConstants, DataSource, GraphicsHandler, WinstationFlags {

    /* Number of packet stream "slots" */
    private static final int SLOT_COUNT = 32;

    /* Max length of virtual channel name, null excluded */
    private static final int NAME_LENGTH = 7;

    /* Returned when no slot could be allocated */
    private static final int NO_SLOT = -1;

    protected static final int CLIENT_TYPE = 42;

    protected static final int CLIENT_TYPE_ALT = 84;
    
    /*
     * Flags for outgoing session info packet
     */
    private static final int FLAG_BIT_1 = 0x01;
    private static final int FLAG_BIT_2 = 0x02;
    private static final int FLAG_BIT_4 = 0x04;
    private static final int FLAG_BIT_8 = 0x08;
    private static final int FLAG_BIT_16 = 0x10;
    
    protected ConnectionContext session;

    protected MemoryBuffer context;

    protected DataSink sink;
    
    protected Session sessionHandler;
    
    private Vector listeners;

    private BitSet usedSlots;

    private BitSet reservedSlots;

    private String[] slotNames;

    private PacketStream[] channels;
    
    protected boolean pending = false;
    
    protected boolean locked = false;
    
    protected ReconnectListener transportHandler = null;

    protected HidController hidDevice = null;
    
    protected BandwidthController bandwidth;
    
    protected WinstationDriver(ModuleDescriptor descriptor) {
        super(descriptor);
        listeners = new Vector();
        usedSlots = new BitSet(SLOT_COUNT);
        reservedSlots = new BitSet(SLOT_COUNT);
        slotNames = new String[SLOT_COUNT];

        // Slots named by the subclass are reserved up front so the generic allocator in
        // allocateSlot never hands them to another channel name.
        int[] slots = getSlotIndices();
        for (int i = 0; i < slots.length; i++) {
            reservedSlots.set(slots[i]);
        }

        channels = new PacketStream[SLOT_COUNT];
    }

    /**
     * Attaches a bandwidth controller to this driver.
     */
    public abstract void attachBandwidthController(BandwidthController controller);

    /**
     * Adds an ActivityListener to the driver. Once added, the listener will
     * receive ActivityListener callbacks through <code>notifyListeners</code>.
     * 
     * @param listener
     *            the listener to add
     */
    public final void addListener(ActivityListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Notifies all registered listeners of IO activity on the channel
     * identified by <code>slot</code>.
     * 
     * @param slot
     *            the numeric slot ID for which IO occurred
     */
    protected final void notifyListeners(int slot) {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            ((ActivityListener) e.nextElement()).onActivity(slot);
        }
    }

    /**
     * Returns a list of the current mapped slots, along with the integer ID of
     * each slot.
     * 
     * @return the list of named slots
     */
    protected final IntObjectPair[] getNamedSlots() {
        // Slots come out in ascending index order, and only named slots are listed, so the array
        // length equals the count written into the session info.
        Vector temp = new Vector();
        for (int i = 0; i < slotNames.length; i++) {
            String name = slotNames[i];
            if (name != null) {
                temp.addElement(new IntObjectPair(i, name));
            }
        }
        IntObjectPair[] channels = new IntObjectPair[temp.size()];
        int index = 0;
        for (Enumeration e = temp.elements(); e.hasMoreElements();) {
            channels[index++] = (IntObjectPair) e.nextElement();
        }
        return channels;
    }

    /**
     * Returns the <code>PacketStream</code> corresponding to the given mapped
     * slot. If no packet stream is currently open in the specified slot,
     * <code>null</code> is returned.
     * 
     * @param slot
     *            the slot ID for which to return the packet stream
     * @return the corresponding packet stream
     */
    public final PacketStream getChannel(int slot) {
        // No range check is made; a slot outside 0..31 throws ArrayIndexOutOfBoundsException.
        return channels[slot];
    }

    /**
     * Opens and returns the <code>PacketStream</code> associated with the
     * virtual channel identified by <code>name</code>. The allocation is first
     * performed using the <code>name</code>, and if that slot is already open,
     * that stream is returned. If no PacketStream already exists in the
     * requested slot, one is opened and returned.
     * 
     * @param name
     *            the name of the virtual channel to open
     * @param priority
     *            passed on to the new PacketStream
     * @param virtual
     *            passed on to the new PacketStream
     * @return the PacketStream corresponding to the virtual channel, or null
     *         on error
     */
    public final PacketStream openChannel(String name, int priority,
            boolean virtual) {
        // Repeated opens of the same name map to the same slot, so a second open returns the
        // stream already stored there and ignores the new priority and virtual arguments.
        int slot = allocateSlot(name);
        PacketStream ps = null;
        if (slot != NO_SLOT) {
            if (channels[slot] != null) {
                ps = channels[slot]; // reuse existing stream
            } else {
                ps = new PacketStream(slot, this, priority, virtual);
                channels[slot] = ps;
            }
        }
        return ps;
    }

    /**
     * Allocate a mapped channel slot for <code>name</code>. If no slots are
     * currently free, the special value NO_SLOT (-1) is returned.
     * 
     * @param name
     *            the name of the mapped channel to allocate
     * @return the slot to which <code>name</code> was allocated, or NO_SLOT
     *         to indicate error
     */
    private int allocateSlot(String name) {

        // Return any exiting mapped channels for name, to avoid allocating
        // multiple conflicting channels for the same name.
        for (int i = 0; i < SLOT_COUNT; i++) {
            String slotName = slotNames[i];
            if (slotName != null && slotName.equals(name)) {
                return i;
            }
        }

        // check client slots
        String names[] = getSlotNames();
        int[] slots = getSlotIndices();
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                int slot = slots[i];
                usedSlots.set(slot);
                slotNames[slot] = name;
                return slot;
            }
        }

        // Allocate remaining slots
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (!usedSlots.get(i) && !reservedSlots.get(i)) {
                usedSlots.set(i);
                slotNames[i] = name;
                return i;
            }
        }
        return NO_SLOT;
    }

    public void process(IcaProfileReader reader) {
    }

    public void onSessionStart() {
    }

    public final void onSessionEnd() {
    }

    /**
     * Listeners are dropped before the streams close, so activity raised while closing reaches
     * nobody; after this, addListener and notifyListeners would hit a null vector.
     */
    public void disconnect(int reason, Throwable exception) {
        logError(exception);
        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                PacketStream packetStream = channels[i];
                if (packetStream != null) {
                    packetStream.onErrorCode(0, null);
                }
                channels[i] = null;
            }
        }
        Object tt = new Object();
        ThreadTracker.register(tt);
        sessionHandler.shutdownVirtualDrivers();
        sessionHandler.notifyReady();
        if (exception != null) {
            // A transport failure hands over to the reconnect listener, when one is set, instead
            // of reporting the error to the session.
            if(exception instanceof WrappedIOException){
                final WrappedIOException te = (WrappedIOException)exception;
                if(this.transportHandler != null){
                    transportHandler.onTransportFailure();
                } else {
                    sessionHandler.reportFatal(exception);
                }
            }
            else{
                sessionHandler.reportFatal(exception);
            }
        }
        // The second argument is true only when the disconnect carried an exception.
        ThreadTracker.unregister(tt, (exception != null) ? 1 : 0);
    }

    synchronized void reportError(Throwable e) {
        this.sessionHandler.reportError(e);
    }
    
    public synchronized void logError(Throwable e) {
        this.sink.onError(e);
    }

    MemoryBuffer getContext() {
        return context;
    }

    public void setCapability(MemoryBuffer capability) {
        this.context = capability;
    }

    public void handleError(DriverFault error) {
        // Only errors that are also Markers count as fatal; those go to the sink, while the rest
        // are shown to the user through the connection context.
        boolean fatal = (error != null && error instanceof Marker);
        if (error != null) {
            System.err.println(""
                    + (fatal ? "Fatal" : "Ignorable") + " error in "
                    + error.getDetail() + ":");
            error.getWrappedCause().printStackTrace(System.err);
        }
        Object tt = new Object();
        ThreadTracker.register(tt);
        try {
            if (fatal) {
                logError(error);
            } else {
                if (error != null) {
                    // This needs setSession to have been called, or it throws
                    // NullPointerException.
                    session.displayHandler.logError(error, false);
                }
            }
        } finally {
            ThreadTracker.unregister(tt, fatal ? 1 : 0);
        }
    }

    public void setSink(DataSink sink) {
        this.sink = sink;
    }

    /**
     * Sets the connection context to which ignorable errors are reported.
     * 
     * @param session
     *            the connection context
     */
    public void setSession(ConnectionContext session) {
        this.session = session;
    }

    /**
     * Sets the cursor image of the driver.
     * 
     * @param cursor
     *            the new cursor
     */
    public abstract void setCursor(Cursor cursor);

    /**
     * Returns the names of the dedicated winstation virtual channels.
     */
    public abstract String[] getSlotNames();

    /**
     * Returns the mapped indices for each dedicated winstation channel,
     * corresponding to the names returned by <code>getSlotNames</code>.
     * 
     * @see #getSlotNames()
     */
    public abstract int[] getSlotIndices();

    public abstract void sendKey(int scancode) throws IOException;

    public abstract void sendPointerEvent(int x, int y, int flags);

    /**
     * Returns the client ID for the specific winstation driver.
     */
    protected abstract int getClientType();

    /**
     * Reports connected state.
     * 
     * @return connected state
     */
    public abstract boolean isConnected();

    /**
     * Reports whether the output packets from this driver are compressed.
     * 
     * @return true if the output packet stream is compressed
     */
    protected abstract boolean usesCompression();

    /**
     * Reports whether the output packets from this driver are encrypted.
     * 
     * @return true if the output packet stream is encrypted
     */
    protected abstract boolean usesEncryption();

    /**
     * Returns additional driver-specific information to be written into the
     * session info packet, in entries of 12 bytes each.
     * 
     * @return the driver-specific data field
     */
    protected abstract byte[] getDriverInfo();

    /**
     * Returns the width parameter to be written into the session info packet.
     * 
     * @return width parameter for session
     */
    protected abstract int getWidthParam();

    /**
     * Returns the height parameter to be written into the session info packet.
     * 
     * @return height parameter for session
     */
    protected abstract int getHeightParam();

    /**
     * Returns the depth parameter to be written into the session info packet.
     * 
     * @return depth parameter for session
     */
    protected abstract int getDepthParam();

    /**
     * Returns the flags parameter to be written into the session info packet.
     * 
     * @return flags parameter for session
     */
    protected abstract int getFlagsParam();

    /**
     * Returns the extra parameter to be written into the session info packet.
     * 
     * @return extra parameter for session
     */
    protected abstract int getExtraParam();

    /**
     * Returns the capabilities value of this driver.
     * 
     * @return the capabilities field
     */
    public abstract int getCapabilities();

    public abstract int getTimeoutMs();

    public void writeSessionInfo(PatchableByteArrayOutputStream stream) {

        // client type
        PacketWriter.writeInt(stream, getClientType());

        // Write the current local time
        Date now = new Date();
        // The calendar is built for the current moment; the unused Date does not feed it.
        Calendar c = new GregorianCalendar(TimeZone.getDefault(), Locale
                .getDefault());
        // The local time is packed as day, month (1-12, since Calendar months start at 0), a
        // 16-bit year, then hour, minute, second and hundredths.
        stream.write((byte) c.get(Calendar.DAY_OF_MONTH));
        stream.write((byte) (c.get(Calendar.MONTH) + 1));
        PacketWriter.writeShort(stream, c.get(Calendar.YEAR));

        // This rebuilds a 0-23 hour from the 12-hour fields; for example 3 PM gives 12 + 3 = 15.
        int hour = (c.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12);
        stream.write((byte) (hour + c.get(Calendar.HOUR)));
        stream.write((byte) c.get(Calendar.MINUTE));
        stream.write((byte) c.get(Calendar.SECOND));
        stream.write((byte) (c.get(Calendar.MILLISECOND) / 10));

        // write extra feature flags
        int flags = 0;
        if (usesCompression()) {
            flags |= FLAG_BIT_1;
        }
        if (usesEncryption()) {
            flags |= FLAG_BIT_2;
        }
        // if reconnect hasn't been disabled
        if ((this.transportHandler != null) && (this.transportHandler.isReconnectEnabled())) {
            flags |= FLAG_BIT_16;
        }
        // use extended attributes field in session info
        flags |= FLAG_BIT_4;
        PacketWriter.writeInt(stream, flags);

        // Extended attributes: write driver-specific extended attributes.
        byte[] data = getDriverInfo();
        // The count is in whole 12-byte entries; trailing bytes past a multiple of 12 are still
        // appended but not counted.
        PacketWriter.writeShort(stream, data.length / 12); // number of 12-byte entries
        // The data is placed later and this position receives a 16-bit offset to it, so the fixed
        // header fields that follow keep their positions.
        stream.addOffset16Fixup(data);

        // Write w/h/bpp parameters
        PacketWriter.writeShort(stream, getWidthParam());
        PacketWriter.writeShort(stream, getHeightParam());
        PacketWriter.writeShort(stream, getDepthParam());

        // Write flags/extra values
        PacketWriter.writeShort(stream, getFlagsParam());
        PacketWriter.writeShort(stream, getExtraParam());

        // Write build number
        PacketWriter.writeShort(stream, VersionInfo.getBuildNumber());

        PacketWriter.writeInt(stream, getTimeoutMs());

        // # of named virtual channels
        IntObjectPair[] slots = getNamedSlots();
        PacketWriter.writeShort(stream, slots.length);

        // Write virtual channel list
        ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
        for (int i = 0; i < slots.length; i++) {
            String name = (String) slots[i].value;
            int slotId = slots[i].key;

            // channel name, followed by a terminating zero byte
            writeFixedString(tempStream, name, NAME_LENGTH);
            tempStream.write(0);

            // channel number
            PacketWriter.writeShort(tempStream, slotId);
        }
        // The channel list is also placed by offset fixup, after the fixed fields.
        stream.addOffset16Fixup(tempStream.toByteArray());
    }

    /**
     * Writes a fixed-length string into the byte stream, zero-filled (or
     * truncated if necessary) to the given number of bytes.
     * 
     * @param stream
     *            the stream to write into
     * @param str
     *            the string to write
     * @param length
     *            the number of bytes to write
     */
    protected static final void writeFixedString(ByteArrayOutputStream stream,
            String str, int length) {

        // Zero-fill the array to handle a null str
        byte[] buf = new byte[length];
        if (str != null) {
            // The cut is by character count, yet the copy is from the platform-default encoding,
            // so a name that encodes to fewer bytes than characters makes arraycopy throw.
            int n = Math.min(str.length(), length);
            byte[] ascii = str.getBytes();
            System.arraycopy(ascii, 0, buf, 0, n);
        }
        stream.write(buf, 0, length);
    }

    /**
     * Writes a byte to the transport, checking for errors.
     * 
     * @param command
     *            the command byte
     * @param length
     *            the length of the command's data
     * @return the result of the write
     * @exception IOException
     *                if the write fails
     */
    protected abstract boolean writeByteChecked(byte command, int length)
            throws IOException;

    /**
     * Sets the reducer to which data received by this driver is delegated.
     * 
     * @param owner
     *            the reducer for the next-level protocol
     */
    public abstract void setCallbackHandler(ChainedReducer owner);

    /**
     * Sends an input event to the server.
     * 
     * @param x
     *            the left edge of the rectangle
     * @param y
     *            the top edge of the rectangle
     * @param dx
     *            the width of the rectangle
     * @param dy
     *            the height of the rectangle
     * @exception IOException
     *                if the write fails
     */
    public abstract void sendInput(int x, int y, int dx,
            int dy) throws IOException;

    /**
     * Sends a data packet to the server.
     * 
     * @param data
     *            the data to send
     * @exception IOException
     *                if the write fails
     * @see #sendDataWithLength(byte[],int)
     */
    public abstract void sendData(byte[] data) throws IOException;

    /**
     * Sends a data packet to the server.
     * 
     * @param data
     *            the data to send
     * @param length
     *            the number of bytes of data to send
     * @exception IOException
     *                if the write fails
     * @see #sendData(byte[])
     */
    public abstract void sendDataWithLength(byte[] data, int length)
            throws IOException;

    /**
     * Registers a graphics handler with this driver.
     */
    public abstract void setGraphicsHandler(GraphicsHandler handler);

    /**
     * Flushes pending output.
     */
    public abstract void flushOutput();

    /**
     * Sends the client's current mouse position to the server.
     * 
     * @param x
     *            the client-screen x position
     * @param y
     *            the client-screen y position
     */
    public abstract void sendPosition(int x, int y);

    public abstract void clearBuffers();

    /**
     * Begins the session.
     */
    public abstract void beginSession();

    public abstract void endSession();

    public abstract void stopTimers();

    public abstract int getStatus();

    public abstract String getEncodingName();

    public abstract int getMaxPacketSize();

    /**
     * Sets the TransportDriver used by this driver.
     */
    public abstract void setTransport(TransportDriver transport);

    /**
     * Sends a block of bytes to the specified mapped channel.
     * 
     * @param slot
     *            the slot ID to send the bytes into
     * @param buf
     *            the array of bytes to send
     * @param offset
     *            the offset into the array of the first byte to send
     * @param length
     *            the number of bytes to send
     */
    public abstract void sendBytes(int slot, byte[] buf, int offset, int length);

    /**
     * Sends an event to the specified mapped channel.
     * 
     * @param slot
     *            the slot ID to send the event into
     * @param event
     *            the ID of the event to send
     */
    public abstract void sendEvent(int slot, int event);

    /**
     * Returns the codec id for data sent by this driver.
     */
    public abstract int getCodecId();

    /**
     * Enables or disables the driver.
     */
    public abstract void setEnabled(boolean enabled);

    public void setSessionListener(Session sessionListener) {
        this.sessionHandler = sessionListener;
    }

    public void setTransportHandler(ReconnectListener listener) {
        this.transportHandler = listener;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * While locked is set the pending flag stays as it is.
     */
    public void clearPending() {
        if (!locked) {
            pending = false;
        }
    }

    public void setHidDevice(HidController hidDevice) {
        this.hidDevice = hidDevice;
    }
    
    public abstract void attachTo(WinstationDriver winstation); 
    
}
