package com.pelvaro.client.capability;

/**
 * Virtual Channel Capability Set implementation.
 * 
 */
public class VirtualChannelCapability extends Capability {
	//////////////////////////////////////
	// Flags
	//////////////////////////////////////
	
    /** No flags set. */
    private static final int FLAG_NONE = 0;

    /** Flag to indicate that virtual channel compression is supported. */
    private static final int FLAG_COMPRESS = 1;

    /** Flag to indicate that encryption is required for all virtual channels. */
    private static final int FLAG_ENCRYPT = 2;
    
	//////////////////////////////////////
	// Other fields
	//////////////////////////////////////
	
    /** Virtual channel version. */
    private int version;

    /** Virtual channel chunk size. */
    private int chunkSize;

    /** Virtual channel flags. */
    private int flags;

	//////////////////////////////////////
	// Factory methods
	//////////////////////////////////////
	
    /**
     * Generate a virtual channel capability object. By default,
     * version 3 is chosen, with a chunk size of 1460 and no flags set.
     */
    public VirtualChannelCapability() {
        version = 3;
        chunkSize = 1460;
        flags = FLAG_NONE;

        type = TYPE_VIRTUAL_CHANNEL;
    }
    
    /**
     * Generate a virtual channel capability object from a byte
     * array. This construtor is generally called during
     * processing of a demand active PDU coming from a client.
     *
     * @param data array containing serialized capabilities
     * @param offset byte offset at which to interpret the beginning 
     * of this capability in the given array
     */
    public VirtualChannelCapability(byte[] data, int offset) {
    	super();
    	
    	type = TYPE_VIRTUAL_CHANNEL;
    	
    	// skip header
    	
    	// read other fields
    	version = readInt(data, offset + 4);
    	// The version is 4 bytes but is written back as 4 and read as 4. Chunk size and flags are
    	// 2 bytes each.
    	chunkSize = readShort(data, offset + 8);
    	flags = readShort(data, offset + 10);
    }

    /**
     * Generate a virtual channel capability object from field values.
     *
     * @param ver virtual channel version
     * @param chunkSz virtual channel chunk size
     * @param flgs virtual channel flags
     */
    public VirtualChannelCapability(int ver, int chunkSz, int flgs) {
    	super();
    	
    	type = TYPE_VIRTUAL_CHANNEL;
    	
    	// set other fields
    	version = ver;
    	chunkSize = chunkSz;
    	flags = flgs;
    }


	//////////////////////////////////////
	// Capability overrides
	//////////////////////////////////////
	
	public int getLength() {
        return 12;
    }

    public byte[] toBytes(){
        byte[] ret = new byte[12];
        int i = 0;

        ret[i++] = (byte)12;
        ret[i++] = (byte)0;

        ret[i++] = (byte)type;
        ret[i++] = (byte)0;
        
        ret[i++] = (byte) (version & 0xFF);
        ret[i++] = (byte) ((version >>> 8) & 0xFF);
        ret[i++] = (byte) ((version >>> 16) & 0xFF);
        ret[i++] = (byte) ((version >>> 24) & 0xFF);

        ret[i++] = (byte) (chunkSize & 0xFF);
        ret[i++] = (byte) ((chunkSize >>> 8) & 0xFF);

        ret[i++] = (byte) (flags & 0xFF);
        ret[i++] = (byte) ((flags >>> 8) & 0xFF);

        return ret;
    }

    public int getType() {
        return type;
    }

	public Capability merge(Capability c) {
    	if(!(c instanceof VirtualChannelCapability))
    		return null;
    	else {
    		VirtualChannelCapability cc = (VirtualChannelCapability)c;
    		// The version is the bitwise AND of both sides. For example, 3 & 1 gives 1. Chunk size
    		// and flags come from the other side unchanged.
    		return new VirtualChannelCapability(cc.version & version, cc.chunkSize, cc.flags);
    	}
	}

    /**
     * Check if this capability describes a standard virtual channel.
     */
    public boolean isStandard() {
        return version == 3;
    }

	public boolean sameAs(Capability c) {
		// Only the version is compared. Chunk size and flags do not affect equality.
		return c instanceof VirtualChannelCapability && ((VirtualChannelCapability)c).version == version;
	}
}
