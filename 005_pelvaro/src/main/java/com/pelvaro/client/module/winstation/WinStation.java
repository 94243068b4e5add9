/*
 * Base for a protocol driver that owns the client's virtual channels and writes its module header.
 * names, allocated and reserved track which channel ids are taken, and channels holds the open
 * VirtualChannel or FramedBuffer for each id. Subclasses supply reserved name and id pairs and the
 * protocol details through the abstract methods. openChannel and openFramedChannel map a name to
 * an id through allocateChannelId, and CommandDecoder reaches channels through getChannel and
 * payloads through getReader. writeModuleHeader writes the module identity, current time, encoding
 * flags, parameters and named channels, and needs initialize to have set context first.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.DecompressingFilter;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.WriteStreamAware;
import com.pelvaro.client.module.ModuleInstance;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;
import com.pelvaro.OffsetData;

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

public abstract class WinStation implements UiResources, ModuleInstance, WriteStreamAware {

    private static final String LOG_PREFIX = "WinstationDriver>   ";
    /**
     * Bounds every channel id. The arrays and bitsets are sized by it, and CommandDecoder drops
     * data for larger ids.
     */
    public static final int MAX_CHANNELS = 32;
    /**
     * Same width as the name field written for each channel by writeModuleHeader.
     */
    public static final int CHANNEL_NAME_LENGTH = 7;
    public static final int NO_CHANNEL = -1;
    public static final int FLAG_A = 1;
    public static final int FLAG_B = 2;
    public static final int FLAG_C = 4;
    public static final int FLAG_D = 8;
    public static final int FLAG_E = 16;
    public static final int FLAG_F = 128;

    private Vector listeners;
    /**
     * Ids already given to a name; together with reserved, this decides which ids are free.
     */
    private BitSet allocated;
    /**
     * Ids that can only go to their own names from getChannelNames.
     */
    private BitSet reserved;
    /**
     * The name bound to each id, or null if none. Once bound, a name keeps its id until this
     * object is discarded.
     */
    private String[] names;
    private VirtualChannel[] channels;

    protected ModuleHost context;

    protected InputBuffer reader;

    protected OutputChannel writeStream;
    
    public WinStation() {
        listeners = new Vector();
        allocated = new BitSet(MAX_CHANNELS);
        reserved = new BitSet(MAX_CHANNELS);
        names = new String[MAX_CHANNELS];

        // getChannelIds runs here, before any subclass constructor body, so it must not rely on
        // subclass instance fields.
        int[] ids = getChannelIds();
        for (int i = 0; i < ids.length; i++) {
            reserved.set(ids[i]);
        }
        
        channels = new VirtualChannel[MAX_CHANNELS];
    }
    
    public final void addModeListener(ModeChangeListener l) {
        listeners.addElement(l);
    }

    public final void removeModeListener(ModeChangeListener l) {
        listeners.removeElement(l);
    }
    
    protected final void notifyModeChange(int newMode) {
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ((ModeChangeListener) e.nextElement()).modeChange(newMode);
        }
    }

    /**
     * Returns the bound names in id order, each paired with its id, for the header's channel list.
     */
    protected final OffsetData[] getNamedChannels() {
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name != null) {
                v.addElement(new OffsetData(i, name));
            }
        }

        OffsetData[] data = new OffsetData[v.size()];
        int i = 0;
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            data[i++] = (OffsetData) e.nextElement();
        }
        
        return data;
    }

    /**
     * index must be 0 to MAX_CHANNELS - 1. Returns null for an id that was never opened.
     */
    public final VirtualChannel getChannel(int index) {
        return channels[index];
    }
    
    public final VirtualChannel openChannel(String name, int capacity) {
        
        VirtualChannel c = null;
        // NO_CHANNEL when no free id is left, in which case null is returned.
        int channelId = allocateChannelId(name);
        
        if (channelId != NO_CHANNEL) {
            
            // An existing channel is returned whatever its type, so this can return a FramedBuffer
            // opened earlier under the same name.
            if (channels[channelId] != null) {
                c = channels[channelId];
            }
            else {
                c = new VirtualChannel(channelId, this, capacity);
                channels[channelId] = c;
            }
            
        }
        return c;
    }
    
    public final FramedBuffer openFramedChannel(String name, int capacity) {
        FramedBuffer c = null;
        int channelId = allocateChannelId(name);
        
        if (channelId != NO_CHANNEL) {
            
            // A plain channel under this id is replaced by a new FramedBuffer, and incoming data
            // then goes to the new object.
            if (channels[channelId] != null && channels[channelId] instanceof FramedBuffer) {
                c = (FramedBuffer)channels[channelId];
            }
            else {
                c = new FramedBuffer(channelId, this, capacity);
                channels[channelId] = c;
            }
            
        }
        return c;
    }
    
    /**
     * Works in three steps. A name already bound keeps its id; a name listed by getChannelNames
     * gets the id at the same index of getChannelIds; otherwise the lowest id that is neither
     * allocated nor reserved is taken. With ids 1 and 2 reserved, two unlisted names get 0 and
     * then 3.
     */
    private int allocateChannelId(String name) {

        int channelId = NO_CHANNEL;
        
        for (int i = 0; i < MAX_CHANNELS; i++) {
            String val = names[i];
            if (val != null && val.equals(name)) {
                channelId = i;
                break;
            }
        }
        
        if (channelId == NO_CHANNEL) {
            String[] resnames = getChannelNames();
            int[] resids = getChannelIds();
            
            // getChannelNames and getChannelIds are read as parallel arrays of the same length.
            for (int i = 0; i < resnames.length; i++) {
                if (name.equals(resnames[i])) {
                    channelId = resids[i];
                    allocated.set(channelId);
                    names[channelId] = name;
                    break;
                }
            }
            
            if (channelId == NO_CHANNEL) {
            
                for (int i = 0; i < MAX_CHANNELS; i++) {
                    if (!allocated.get(i) && !reserved.get(i)) {
                        channelId = i;
                        allocated.set(channelId);
                        names[channelId] = name;
                        break;
                    }
                }
            
            }
        }
        
        return channelId;
    }

    /**
     * Requires an open channel at channelId; an empty slot throws NullPointerException.
     */
    protected final void dispatchData(int channelId, byte[] data, int off, int len) {
        channels[channelId].consumeData(data, off, len);
    }
    
    public void initialize(ModuleHost context, ProfileReader profileReader) throws ProtocolException {
        this.context = context;
    }
    
    public final void open() {
    }

    public void prepare() throws IOException {
    }
    
    /**
     * Clears every channel slot and reference. listeners becomes null, so the mode-listener
     * methods cannot be used afterwards.
     */
    public void close() {
        this.reader = null;
        this.writeStream = null;
        this.context = null;

        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
        
        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                channels[i] = null;
            }
        }
    }
    
    public InputBuffer getReader() {
        return reader;
    }

    public void setReader(InputBuffer reader) {
        this.reader = reader;
    }

    public void setWriteStream(OutputChannel out) {
        this.writeStream = out;
    }

    public abstract void setCallback(CanvasHost ui);

    public abstract CanvasHost getCallback();

    public abstract String[] getChannelNames();

    public abstract int[] getChannelIds();

    public abstract void writeChannelValue(int channelIndex, int value) throws IOException;

    public abstract void writeChannelBytes(int channelIndex, byte[] data) throws IOException;

    public abstract void writeChannelRange(int channelIndex, byte[] data, int off, int len) throws IOException;

    public abstract void writeChannelByte(int channelIndex, int b) throws IOException;

    public abstract void flushChannel(int channelIndex) throws IOException;

    public abstract void sendControl(int command, int clientId, int status);

    public abstract int getModuleId();

    public abstract boolean isCompressed();

    public abstract boolean isEncrypted();

    public abstract byte[] getModuleTable();

    public abstract int getFlagsX();

    public abstract int getPriority();

    public abstract int getBufferSize();

    public abstract int getFrameCount();

    public abstract int getWindowSize();

    public abstract int getModuleFlags();

    /**
     * Field order: module id, date and time, encoding flags, module table, six short parameters,
     * module flags, then the named channel list.
     */
    public void writeModuleHeader(OffsetableOutputStream out) {
        com.pelvaro.client.ImageLoader.writeInt(out, getModuleId());

        Date dt = new Date();
        Calendar cal = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
        out.write((byte) cal.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, hence the + 1.
        out.write((byte) (cal.get(Calendar.MONTH) + 1));
        com.pelvaro.client.ImageLoader.writeShort(out, cal.get(Calendar.YEAR));
        out.write((byte) cal.get(Calendar.HOUR_OF_DAY));
        out.write((byte) cal.get(Calendar.MINUTE));
        out.write((byte) cal.get(Calendar.SECOND));
        out.write(0);

        // Encoding type flags
        int flags = 0;
        if (isCompressed()) {
            flags |= 0x01;
        }
        if (isEncrypted()) {
            flags |= 0x02;
        }

        // Bit 0 marks compression, bit 1 encryption, and 0x04 is always set; compressed and not
        // encrypted gives 5.
        com.pelvaro.client.ImageLoader.writeInt(out, flags | 0x04);

        byte[] moduleTable = getModuleTable();
        // The count is the table size in 12-byte entries; 36 bytes gives 3.
        com.pelvaro.client.ImageLoader.writeShort(out, moduleTable.length / 12);
        out.writeDeferred(moduleTable);

        com.pelvaro.client.ImageLoader.writeShort(out, getFlagsX());
        com.pelvaro.client.ImageLoader.writeShort(out, getPriority());
        com.pelvaro.client.ImageLoader.writeShort(out, getBufferSize());
        com.pelvaro.client.ImageLoader.writeShort(out, getFrameCount());
        com.pelvaro.client.ImageLoader.writeShort(out, getWindowSize());
        // context is set only by initialize, which must have run before this.
        com.pelvaro.client.ImageLoader.writeShort(out, context.getHost().getHeaderValue());
        com.pelvaro.client.ImageLoader.writeInt(out, getModuleFlags());

        OffsetData[] resources = getNamedChannels();
        com.pelvaro.client.ImageLoader.writeShort(out, resources.length);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        for (int i = 0; i < resources.length; i++) {
            String resource = (String) resources[i].data;
            int value = resources[i].offset;
            // Each record is the name in 7 bytes, a zero byte, then the channel id.
            writeFixedString(bOut, resource, 7);
            bOut.write(0);
            com.pelvaro.client.ImageLoader.writeShort(bOut, value);
        }
        out.writeDeferred(bOut.toByteArray());
    }

    /**
     * Truncates or zero-pads to length bytes, and a null string writes all zeros. "AB" with length
     * 7 gives A, B and five zero bytes.
     */
    protected final static void writeFixedString(ByteArrayOutputStream out, String s, int length) {
        byte[] bytes = new byte[length];

        if (s != null) {
            int strLength = Math.min(s.length(), length);
            System.arraycopy(s.getBytes(), 0, bytes, 0, strLength);
        }

        out.write(bytes, 0, length);
    }

	public ModuleHost getContext() {
		return context;
	}

	/**
	 * Called by CommandDecoder once a non-acknowledged command's payload has gone to the reader. A
	 * ProtocolException thrown here is caught there and not passed on.
	 */
	public abstract boolean handleCommand(int opCode, int packetLength) throws ProtocolException;

	public abstract void setListener(DecompressingFilter out);

	public abstract void sendPacket(int type, int first, int second, int third) throws IOException;

	public abstract int getModuleClass();

	/**
	 * @return Returns The capabilityList.
	 */
	public abstract CapabilityList getCapabilityList();
	
	/**
	 * Sets the capability list.
	 * 
	 * @param capabilityList The capabilityList to set.
	 */
	public abstract void setCapabilityList(CapabilityList capabilityList);

	public abstract int getModuleSize();

	public abstract int getVersionL();

	/**
	 * @return Returns the versionH.
	 */
	public abstract int getVersionH();

	/**
	 * @return Returns the moduleName.
	 */
	public abstract String getModuleName();
	
	/**
	 * Return the winstation datetime value
	 */
	public abstract Date getModuleDate();
	
	/**
	 * @return Returns the hostModuleName.
	 */
	public abstract String getHostModuleName();

	/**
	 * @return Returns the encodingType.
	 */
	public abstract int getEncodingType();
	
	public abstract void setEncodingType(int encodingType);
    
}
