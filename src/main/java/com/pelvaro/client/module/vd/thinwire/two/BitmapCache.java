package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.net.ProtocolException;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.util.PacketWriter;

/**
 * Cache for drawing objects sent by the server, held in a ring buffer of
 * length-prefixed, word-aligned entries, with an optional persistent file
 * cache mirroring the data. Decoded bitmaps for each slot are held by the
 * subclass.
 */
abstract class BitmapCache
{
    /**
     * Used with +3 this rounds positions up to a multiple of 4. For example, 13 becomes 16.
     */
    private static final int ALIGN_MASK = ~3;
    private static final int WORD_SIZE = 4;
    
    /** Known constants for the different kind of cached item */
    public static final int TYPE_SMALL = 0x1;
    public static final int TYPE_MEDIUM = 0x2;
    public static final int TYPE_LARGE = 0x3;
    public static final int TYPE_RAW = 0x4;
    public static final int TYPE_FILL = 0x5;
    public static final int TYPE_COPY = 0x6;
    
    // Callback and limit for limiting processing objects
    private ThinwireVirtualDriver driver;
    private int maxObjectSize;
    
    private int cacheSize;
    private int cacheMask;
    private int persistThreshold = 0;
    private int indexMask;
    
    private int headPos;
    private int tailPos;
    private int sequence;
    private int slotCount;
    private int[] slotOffsets;
    private byte[] buffer;
    
    private FileCache persistentCache;
    private int savedTail;
    private BufferReader reader = new BufferReader();
    private static final boolean DEBUG = false;
    private int debugObjects = 0;
    private int debugBytes = 0;
    
    /**
     * Any failure to load or create the named class falls back to RingObjectCache.
     */
    static BitmapCache create()
    {
        if (PlatformInfo.hasSoftReferenceSupport())
        {
            try
            {   return (BitmapCache)(Class.forName("com.pelvaro.client.module.vd.thinwire.two.SoftBitmapCache").newInstance());}
            catch (Throwable e)
            {   /*ignored*/}
        }
        return new RingObjectCache();
    }
    
    /** Configure and reset cache */
    final void init(int cacheSizePower, int maxObjects, int maxObjectSize, int persistThreshold,
        ThinwireVirtualDriver d)
    {
        this.maxObjectSize = maxObjectSize;
        this.persistThreshold = persistThreshold;
        driver = d;
        
        // Calculate active cache buffer sizes
        cacheSize = (1 << cacheSizePower);
        // cacheSizePower is an exponent: 16 gives 65536 bytes and a mask of 0xFFFF. Ring positions
        // are always reduced with this mask.
        cacheMask = cacheSize - 1;
        
        // Calculate active bitmap slot array
        maxObjects = (1 << maxObjects);
        // maxObjects is also an exponent here: 8 gives 256 slots and an indexMask of 255.
        indexMask = maxObjects - 1;
        
        // Allocate for active buffer size, but add an extra maxObject elements plus margin
        buffer = new byte[cacheSize + maxObjectSize + 100];
        // The buffer above has maxObjectSize+100 spare bytes past cacheSize. An object starting
        // near the end of the ring is therefore written contiguously, never split.
        slotOffsets = new int[maxObjects];
        
        // Setup all the buffer management pointers
        headPos = 0;
        tailPos = 0;
        sequence = 0;
        slotCount = 0;
        
        // Adjust count as required
        if (persistentCache != null) { persistentCache.reset(maxObjectSize + 12);}
        
        // The subclass sizes its slot tables from this count, so it must run after the limits are
        // set.
        reset(maxObjects);
    }
    
    // Index of buffer offset for a cache slot
    private int offsetOf(int slot)
    {
        // Slot numbers grow without bound and are wrapped by indexMask. Stored offsets are wrapped
        // by cacheMask.
        return slotOffsets[slot & indexMask] & cacheMask;
    }
    
    // Read a word from the buffer itself
    private int readWord(int offset)
    {
        return PacketWriter.readInt(buffer, offset);
    }
    
    // Check that an object length fits the buffer margin
    private boolean isValidLength(int length)
    {
        return length >= 0 && length <= maxObjectSize;
    }
    
    // Create new slot for data with given size
    private int allocate(int size)
    {
        // Bump position one slot
        int tail = tailPos;
        int offset = (tail + 3) & ALIGN_MASK;
        // The slot reused here loses its previous bitmap through evict.
        int slot = slotCount++ & indexMask;
        slotOffsets[slot] = offset;
        
        evict(slot);
        
        // Pointer now after itself and data
        savedTail = tailPos;
        // tailPos grows unmasked. Masking with the power-of-two cacheMask keeps it valid, even
        // after int wrap.
        tailPos = offset + 4 + size;
        
        // Write the length word, data goes after it
        return PacketWriter.writeInt(buffer, offset & cacheMask, size);
    }
    
    // Undo the most recent allocation
    private void rollback()
    {
        --slotCount;
        tailPos = savedTail;
    }
    
    // Mark the end of the frame once a large enough object was read
    private void notifyFlush(int length)
    {
        // Only objects at least persistThreshold long end a frame, and a threshold of 0 means
        // every object does.
        if (persistentCache != null && length >= persistThreshold)
        {
            // Mark the end of the frame (and update screen)
            persistentCache.advanceStep();
            driver.flushFrame();
        }
    }
    
    /** Add a new object to the bitmap cache */
    void readObject(OrderReader data, boolean advanceStep)
        throws IOException
    {
        int length = data.readVarInt2();
        // The oversized object is skipped before throwing, so the stream stays aligned for the
        // next item.
        if (length > maxObjectSize)
        {
            // Don't process further, but consume the object data
            data.skip(length);
            throw new ProtocolException("Object size far too large for me to cope with!");
        }
        
        // Read object after allocating a slot
        int offset = allocate(length);
        data.readBytes(buffer, offset, length);
        
        // Notify the end of the frame if required
        if (advanceStep) { notifyFlush(length);}
    }
    
    /** Add the extra data available for the current bitmap cache object */
    void readExtension(OrderReader data, boolean advanceStep)
        throws IOException
    {
        int extraLength = data.readVarInt2();
        // This extends the most recently allocated slot. The extra bytes start at the current
        // tail.
        int offset = offsetOf(slotCount - 1);
        int newOffset = tailPos & cacheMask;
        
        // Already allocated a slotCount referencing the object, extend
        int length = PacketWriter.readInt(buffer, offset) + extraLength;
        if (length > maxObjectSize)
        {
            // Don't process further, but consume the object data
            data.skip(extraLength);
            throw new ProtocolException("Object extra size far too large for me to cope with!");
        }
        // If the tail has wrapped below the object's start, cacheSize is added so the extension
        // lands contiguously in the spare area. For example, an object at 65000 and tail 100 gives
        // 65636. The total is still capped at maxObjectSize.
        tailPos += extraLength;
        
        // Read extra data after existing object data
        if (newOffset < offset) { newOffset += cacheSize;}
        PacketWriter.writeInt(buffer, offset, length);
        data.readBytes(buffer, newOffset, extraLength);
        
        // Notify the end of the frame if required
        if (advanceStep) { notifyFlush(length);}
    }
    
    /** How to reference items added to the cache later */
    void processIndices(OrderReader data)
        throws IOException
    {
        // Indices come as bits, lowest bit first, eight per byte. sequence advances for every
        // index whether it is kept or evicted.
        int bitMask = 0;
        int bitFlags = 0;
        // Read indices as a bit stream and remove if necessary
        for (int indices = data.readVarInt2(); indices > 0; --indices)
        {
            // Refresh the bit mask when needed
            if (bitMask == 0)
            {
                bitFlags = data.readUnsignedByte();
                bitMask = 8;
            }
            // Retain or remove the object, then step forwards
            if ((bitFlags & 1) != 0)
            {
                // The stored length is checked before copyObject copies that many bytes. A kept
                // object is re-allocated at the tail, and a cleared bit evicts it.
                if (!isValidLength(readWord(offsetOf(sequence))))
                {   throw new ProtocolException("Cached object size out of range");}
                copyObject(sequence);
            }
            else
            { evict(sequence & indexMask);}
            --bitMask;
            bitFlags >>>= 1;
            ++sequence;
        }
    }
    
    private void copyObject(int index)
    {
        int offset = offsetOf(index);
        int length = readWord(offset);
        int srcOffset = offset + WORD_SIZE;
        int newOffset = allocate(length);
        
        System.arraycopy(buffer, srcOffset, buffer, newOffset, length);
    }
    
    OrderReader getObject(int index)
    {
        int offset = offsetOf(index);
        int length = readWord(offset);
        // An invalid length gives an empty reader instead of an error. The same reader is returned
        // on every call, so each result replaces the last.
        if (!isValidLength(length)) { length = 0;}
        
        reader.setBuffer(buffer, offset + WORD_SIZE, length);
        return reader;
    }
    
    /** Open the persistent file cache in the given folder */
    boolean openCache(String folder, int size)
    {
        // Check conditions to make sure we can actually do anything
        if (size < 100 * maxObjectSize) { return false;}
        
        // The cache must hold at least 100 objects of the maximum size.
        FileCache cache = new FileCache(folder, size);
        boolean opened = cache.isWritable();
        if (opened) { persistentCache = cache;}
        return opened;
    }
    
    /** Push cached objects into the persistent cache */
    void readPersistentEntries(OrderReader data)
        throws IOException
    {
        if (persistentCache == null) { return;}
        
        // Unlike other counts this one is not plus one, so zero means no entries.
        for (int values = data.readUnsignedByte(); values > 0; --values)
        {
            // A value is a cache slot index followed by two keys
            int index = data.readInt();
            int key1 = data.readVarInt();
            int key2 = data.readVarInt();
            
            // Index into buffer and write into cache
            int offset = offsetOf(index);
            int length = readWord(offset);
            if (!isValidLength(length))
            {   throw new ProtocolException("Cached object size out of range");}
            // The object's data starts after its 4-byte length word.
            persistentCache.putBitmap(key1, key2, buffer, offset + 4, length);
        }
    }
    
    /** Need to set the contents of the cache index file */
    void readPersistentIndex(OrderReader data)
        throws IOException
    {
        if (persistentCache == null) { return;}
        
        for (int values = data.readUnsignedByte(); values > 0; --values)
        {
            // A value is a key followed by a byte
            int key = data.readVarInt();
            int index = data.readUnsignedByte();
            
            // Rewrite index
            persistentCache.touchKey(key, index);
        }
    }
    
    /** Push new data into the cache after it's been requested */
    boolean processUpdate(OrderReader data, WinstationDriver vd, ThinwireVirtualDriver thinwireVD)
        throws IOException
    {
        // With no persistent cache, nothing is read from the data and the update counts as done.
        if (persistentCache == null) { return true;}
        boolean done = false;
        
        // Allocate and read data - wrap up a "rollback" facility
        int length = data.readVarInt2();
        int key1 = data.readVarInt();
        int key2 = data.readVarInt();
        // The length and both keys are already consumed when this check throws.
        if (!isValidLength(length))
        {   throw new ProtocolException("Object size far too large for me to cope with!");}
        
        // Write the data update the key/value index
        int offset = allocate(length);
        // On failure the allocation is rolled back and the data is requested again with the same
        // keys.
        done = persistentCache.verifyEntry(key1, key2, buffer, offset, length, vd);
        if (done)
        {
            persistentCache.advanceStep();
        }
        else
        {
            // Send request for current file and undo the allocation
            rollback();
            thinwireVD.requestPersistentData(persistentCache.getCacheDir(), length, key1, key2);
        }
        
        return done;
    }
    
    /** Let the persistent cache process pending work */
    void flushCache(WinstationDriver vd)
        throws IOException
    {
        if (persistentCache != null) { persistentCache.poll(vd);}
    }

    /** Store a bitmap for the slot */
    protected abstract void putBitmap(int slot, Bitmap data);
    
    /** Fetch the bitmap for the slot, or null */
    protected abstract Bitmap getBitmap(int slot);
    
    /** Store a bitmap, masking the slot index */
    final void storeBitmap(int slot, Bitmap data)
    {
        // Slot numbers are masked here so subclasses only see indices below the slot count.
        putBitmap(slot & indexMask, data);
    }
    
    /** Fetch a bitmap, masking the slot index */
    final Bitmap fetchBitmap(int slot)
    {
        return getBitmap(slot & indexMask);
    }

    /** Get rid of any object at the given slot index */
    protected abstract void evict(int slot);
    
    /** Prepare underlying buffers for re-use */
    protected abstract void reset(int slots);
}
