/*
 * Abstract base for a protocol module that owns up to 32 named channel slots, a list of status
 * listeners and the outgoing session header. findChannelIndex maps a name to a slot. A name
 * already mapped keeps its slot, a name listed by getChannelNames gets the paired id from
 * getChannelIds, and any other name takes the lowest slot that is neither used nor reserved.
 * openChannel and openWritableChannel put a RingBuffer or LengthPrefixedWriter in that slot, and
 * feedChannel and PacketParser later push received bytes into it. shutdown closes the writer,
 * drops the listeners, ends every open channel and then releases the session handler.
 */
package com.pelvaro.client.module.framing;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ModuleInfo;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.LifeCycleTracker;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.DecodingConsumer;
import com.pelvaro.client.module.ModuleHandle;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.CommandPacket;
import com.pelvaro.client.module.CursorTarget;
import com.pelvaro.client.module.transport.TransportListener;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.VdFactory;
import com.pelvaro.client.util.IntObjectPair;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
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

public abstract class ModuleBase implements ClientConstants, ModuleHandle, CursorTarget, StreamAcceptor, KeyListener {
    /**
     * Number of channel slots; PacketParser also checks incoming channel bytes against this bound.
     */
    public static final int MAX_CHANNELS = 32;
    /**
     * Fixed width of a channel name in the header table; longer names are cut to this many bytes.
     */
    public static final int NAME_LENGTH = 7;
    public static final int NO_CHANNEL = -1;
    /**
     * Header flag bits: writeSessionHeader sets 1 for compression and 2 for encryption, and always
     * sets 4.
     */
    public static final int FLAG_BIT1 = 1;
    public static final int FLAG_BIT2 = 2;
    public static final int FLAG_BIT4 = 4;
    public static final int FLAG_BIT8 = 8;
    public static final int FLAG_BIT16 = 0x10;
    public static final int FLAG_BIT32 = 0x20;
    public static final int FLAG_BIT64 = 0x40;
    public static final int FLAG_BIT128 = 0x80;
    protected Session session;
    private Vector listeners;
    /**
     * Slots already given a name, whether taken from the module's list or assigned as the next
     * free slot.
     */
    private BitSet usedChannels;
    /**
     * Ids from getChannelIds; the next-free search skips them so they stay available for their
     * listed names.
     */
    private BitSet reservedChannels;
    /**
     * Slot index to assigned name; null means the slot has never been assigned.
     */
    private String[] channelNames;
    /**
     * Open buffer per slot; null until openChannel or openWritableChannel fills it, and cleared
     * again by shutdown.
     */
    private RingBuffer[] channels;
    protected InputBuffer inputBuffer;
    protected WriteStream writeStream;
    protected VdFactory sessionHandler;

    public ModuleBase() {
        listeners = new Vector();
        usedChannels = new BitSet(32);
        reservedChannels = new BitSet(32);
        channelNames = new String[32];
        // Calls the abstract getChannelIds during construction, before subclass fields are
        // initialized, so a subclass must return its ids without relying on them; each id must be
        // 0..31 because ids index channelNames and channels.
        int[] ids = getChannelIds();
        for (int ix = 0; ix < ids.length; ix++) {
            reservedChannels.set(ids[ix]);
        }

        channels = new RingBuffer[32];
    }

    /**
     * listeners
     */
    public final void addListener(StatusListener listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(StatusListener listener) {
        listeners.removeElement(listener);
    }

    protected final void notifyListeners(int newState) {
        // Calls every listener in registration order on the calling thread.
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((StatusListener) e.nextElement()).onStateChanged(newState);
        }
    }

    /**
     * channels
     */
    protected final IntObjectPair[] getChannelDescriptors() {
        // Collects (slot, name) pairs for each named slot in ascending slot order; the result is
        // an empty array when no names are assigned.
        Vector v = new Vector();
        for (int ix = 0; ix < channelNames.length; ix++) {
            String name = channelNames[ix];
            if (name != null) {
                v.addElement(new IntObjectPair(ix, name));
            }
        }
        IntObjectPair[] r = new IntObjectPair[v.size()];
        int ix = 0;
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            r[ix++] = (IntObjectPair) e.nextElement();
        }
        return r;
    }

    public final RingBuffer getChannel(int index) {
        // Returns null for a slot with no open buffer; an index outside 0..31 throws
        // ArrayIndexOutOfBoundsException.
        return channels[index];
    }

    public final RingBuffer openChannel(String name, int downloadPacketSize) {
        RingBuffer outChannel = null;
        int cid = findChannelIndex(name);
        // No free slot leaves outChannel null, which is returned to the caller.
        if (cid != NO_CHANNEL) {
            // An existing buffer is reused whatever its kind, so a name already opened as a writer
            // stays a writer.
            if (channels[cid] != null) {
                outChannel = channels[cid];
            } else {
                outChannel = new RingBuffer(cid, this, downloadPacketSize);
                channels[cid] = outChannel;
            }
        }
        return outChannel;
    }

    public final LengthPrefixedWriter openWritableChannel(String name, int maxPacketSize) {
        LengthPrefixedWriter outChannel = null;
        int cid = findChannelIndex(name);
        if (cid != NO_CHANNEL) {
            // A plain RingBuffer in the slot is replaced by a new writer and is dropped without
            // endConsuming; an existing writer is reused.
            if (channels[cid] == null || !(channels[cid] instanceof LengthPrefixedWriter)) {
                outChannel = new LengthPrefixedWriter(cid, this, maxPacketSize);
                channels[cid] = outChannel;
            } else {
                outChannel = (LengthPrefixedWriter)channels[cid];
            }
        }
        return outChannel;
    }

    /**
     * Example: with names {"A","B"} and ids {3,5}, "A" maps to 3 and the first unknown name maps
     * to 0, while 3 and 5 are skipped by the next-free search.
     */
    private int findChannelIndex(String name) {
        // allow quick reuse of same name
        for (int ix = 0; ix < MAX_CHANNELS; ix++) {
            String s = channelNames[ix];
            if (s != null && s.equals(name)) {
                return ix;
            }
        }

        // try module provided and reserved slots
        String[] names = getChannelNames();
        int[] ids = getChannelIds();
        // getChannelIds must be at least as long as getChannelNames, because ids[ix] is read for
        // every listed name.
        for (int ix = 0; ix < names.length; ix++) {
            if (name.equals(names[ix])) {
                int cid = ids[ix];
                usedChannels.set(cid);
                channelNames[cid] = name;
                return cid;
            }
        }

        // default to next unused
        for (int ix = 0; ix < MAX_CHANNELS; ix++) {
            if (!usedChannels.get(ix) && !reservedChannels.get(ix)) {
                usedChannels.set(ix);
                channelNames[ix] = name;
                return ix;
            }
        }

        // All 32 slots are used or reserved.
        return NO_CHANNEL;
    }

    /**
     * stream handling
     */
    protected final void feedChannel(int cid, byte[] buf, int off, int len)
        throws IOException {
        // The channel must already be open, since a null slot fails here.
        RingBuffer ch = channels[cid];
        try {
            ch.consumeData(buf, off, len);
        } catch (IOException ioex) {
            // Tells the channel that consumption failed with status 2 and the cause, then rethrows
            // so the caller sees the error too.
            ch.endConsuming(2, ioex);
            throw ioex;
        }
    }

    public void initialize(IcaProfile profile) {
    }

    public void onReady() {
    }

    public final void onSessionEnd() {
    }

    public void shutdown(int status, Throwable cause) {
        // The writer is closed first so nothing more is sent while channels and listeners are torn
        // down.
        closeWriter(cause);

        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                RingBuffer channel = channels[i];
                if (channel != null) {
                    // Each open channel is ended with status 0 and no cause, and then its slot is
                    // cleared.
                    channel.endConsuming(0, null);
                }
                channels[i] = null;
            }
        }

        Object monitor = new Object();
        // Release and error reporting run inside a LifeCycleTracker register and unregister pair;
        // unregister receives 1 when a cause was given and 0 otherwise.
        LifeCycleTracker.register(monitor);
        // Requires setSessionHandler to have been called beforehand.
        sessionHandler.releaseAll();
        if (cause != null) {
            sessionHandler.reportError(cause);
        }
        LifeCycleTracker.unregister(monitor, cause != null ? 1 : 0);
    }

    public synchronized void closeWriter(Throwable cause) {
        // Does nothing when no write stream has been set.
        if (writeStream == null) {
            return;
        }
        writeStream.endWriting(cause);
    }

    public InputBuffer getInputBuffer() {
        return inputBuffer;
    }

    public void setInputBuffer(InputBuffer buf) {
        inputBuffer = buf;
    }

    public void handleError(VirtualDriverException error) {
        // A null error counts as non-fatal: nothing is printed or reported, but the tracker pair
        // still runs.
        boolean fatal = ((error != null) && error.fatal);
        if (error != null) {
            System.err.println(new StringBuffer(String.valueOf((fatal ? "Fatal" : "Ignorable"))).append(" error in ").append(error.displayName).append(":").toString());
            error.cause.printStackTrace(System.err);
        }
        Object monitor = new Object();
        LifeCycleTracker.register(monitor);
        try {
            // Fatal errors close the writer, while ignorable ones are only passed to the session
            // for reporting.
            if (fatal) {
                closeWriter(error);
            } else if (error != null) {
                session.reportError(error);
            }
        } finally {
            // The finally block ensures unregister runs even if closing or reporting throws.
            LifeCycleTracker.unregister(monitor, fatal ? 1 : 0);
        }
    }

    public void setWriteStream(WriteStream stream) {
        writeStream = stream;
    }

    public void setSession(Session s) {
        session = s;
    }

    public abstract void setCursor(Cursor c);

    /**
     * Paired by index with getChannelIds: names[i] is bound to slot ids[i] on first use.
     */
    public abstract String[] getChannelNames();

    public abstract int[] getChannelIds();

    public abstract void sendValue(int messageID, int value);

    public abstract void sendBytes(int messageID, byte[] value);

    public abstract void sendBytesRange(int messageID, byte[] value,
                                        int length, int offset);

    public abstract void sendCommand(int id, int option) throws IOException;

    public abstract void sendFlag(int flag) throws IOException;

    public abstract void sendPosition(int x, int y, int buttonFlags);

    /**
     * session
     */
    public abstract int getHeaderSize();

    public abstract boolean isCompressed();

    public abstract boolean isEncrypted();

    /**
     * writeSessionHeader writes payload.length / 12 as a count, so a 36-byte payload is announced
     * as 3; any remainder bytes are still written but not counted.
     */
    public abstract byte[] getPayload();

    public abstract int getDisplayWidth();

    public abstract int getDisplayHeight();

    public abstract int getColorDepth();

    public abstract int getKeyboardLayout();

    public abstract int getFlags();

    public abstract int getPacketSize();

    public abstract int getEncryptionLevel();

    public abstract int getLastError();

    public abstract int getCompressionLevel();

    public void writeSessionHeader(OffsetOutputStream os) {
        // Layout: header size byte, then day, month, two-byte year, hour, minute and second from
        // the local calendar, then a zero byte.
        AppUtil.writeByte(os, this.getHeaderSize());
        Date date = new Date();
        Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        os.write((byte) cal.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, so March is written as 3.
        os.write((byte) (cal.get(Calendar.MONTH) + 1));
        AppUtil.writeShort(os, cal.get(Calendar.YEAR));
        os.write((byte) cal.get(Calendar.HOUR_OF_DAY));
        os.write((byte) cal.get(Calendar.MINUTE));
        os.write((byte) cal.get(Calendar.SECOND));
        os.write(0);
        int flags = 0;
        // Example: compressed but not encrypted gives 1 | 4 = 5.
        if (isCompressed()) {
            flags |= FLAG_BIT1;
        }
        if (isEncrypted()) {
            flags |= FLAG_BIT2;
        }
        flags |= FLAG_BIT4;
        AppUtil.writeByte(os, flags);
        byte[] payload = getPayload();
        AppUtil.writeShort(os, payload.length / 12);
        os.writeReference(payload);
        // Six shorts follow: width, height, colour depth, keyboard layout, module flags and
        // revision.
        AppUtil.writeShort(os, getDisplayWidth());
        AppUtil.writeShort(os, getDisplayHeight());
        AppUtil.writeShort(os, getColorDepth());
        AppUtil.writeShort(os, getKeyboardLayout());
        AppUtil.writeShort(os, getFlags());
        AppUtil.writeShort(os, ModuleInfo.getRevision());
        AppUtil.writeByte(os, getCompressionLevel());
        IntObjectPair[] descriptors = getChannelDescriptors();
        AppUtil.writeShort(os, descriptors.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each channel entry takes 10 bytes: a 7-byte zero-padded name, a zero byte and the
        // two-byte slot id.
        for (int i = 0; i < descriptors.length; i++) {
            String name = (String) descriptors[i].value;
            int channelID = descriptors[i].key;
            writePaddedString(baos, name, NAME_LENGTH);
            baos.write(0);
            AppUtil.writeShort(baos, channelID);
        }
        byte[] channelData = baos.toByteArray();
        os.writeReference(channelData);
    }

    protected final static void writePaddedString(ByteArrayOutputStream os,
                                                  String s, int length) {
        // Always writes exactly length bytes: up to length bytes of the default-charset encoding
        // of s, padded with zeros; a null s writes all zeros, and "ABC" with length 7 gives A B C
        // followed by four zeros.
        byte[] data = new byte[length];
        if (s != null) {
            int len = Math.min(s.length(), length);
            System.arraycopy(s.getBytes(), 0, data, 0, len);
        }
        os.write(data, 0, length);
    }

    /**
     * packet handling
     */
    public abstract boolean handlePacket(byte packetType, int packetLength)
        throws IOException;

    public abstract void handleInput(DecodingConsumer context);

    public abstract void handleCommand(CommandPacket packet);

    /**
     * data
     */
    public abstract void sendRectangle(int x, int y, int w, int h)
        throws IOException;

    public abstract void sendData(byte[] data) throws IOException;

    public abstract void sendDataLength(byte[] data, int offset)
        throws IOException;

    public abstract void setConsumer(StreamAcceptor s);

    public abstract void resetState();

    public abstract void setChannelMode(int channelId, int mode);

    public abstract void flush();

    public abstract void requestRefresh();

    public abstract void clearBuffers();

    /**
     * Receives the key and mouse events listed by ZLInputListener.
     */
    public abstract void setInputHandler(ZLInputListener handler);

    public abstract int getLatency();

    public abstract String getServerName();

    public abstract void setEventListener(TransportListener listener);

    public void setSessionHandler(VdFactory vd) {
        this.sessionHandler = vd;
    }

    public abstract int getModuleClass();

    public abstract int getVersionL();

    public abstract int getVersionH();

    public abstract String getDisplayName();

    public abstract String getModuleName();

    public abstract String getHostModuleName();

    public abstract Date getModuleDate();

    public abstract int getModuleSize();

    public abstract int getEncodingType();

    public abstract void setEncodingType(int type);

    /**
     * capabilities
     */
    public abstract CapabilityList getCapabilityList();

    public abstract void setCapabilityList(CapabilityList list);

    public abstract void accept(ModuleBase in);

    /**
     * key listener
     */
    public abstract void keyTyped(KeyEvent event);

    public abstract void keyPressed(KeyEvent event);

    public abstract void keyReleased(KeyEvent event);


}
