/*
 * Stores objects read from the stream in a byte ring of 2^sizeBits bytes, with a table mapping the
 * last 2^indexBits object indices to their positions. configure must run first to size both and
 * reset the counters. readNewObject and readObjectExtension append or grow objects, readSwapMask
 * copies selected older ones to the write end, and getObject exposes one as a reader. Each slot
 * starts on a 4-byte boundary with a 4-byte size before the data. Once enableCompression installs
 * a CacheIndex, object bytes can also be stored in it by hash pair.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.module.framing.ModuleBase;

import java.io.IOException;
import java.net.ProtocolException;

public final class ObjectCache {
    private ThinwireVirtualDriver driver;
    private int[] slotTable;
    private byte[] buffer;
    private int sizeBits;
    private int indexBits;
    private int slotSize;
    private int maxObjectSize;
    private int indexMask;
    private int completionThreshold;
    /**
     * Running count of allocated objects, not the table size. Only its low indexBits bits pick a
     * slotTable entry, so newer objects reuse the entries of older ones.
     */
    private int slotCount;
    /**
     * Unmasked position of the next write. slotMask reduces it to a buffer offset only where it is
     * used.
     */
    private int writePos;
    private int slotMask;
    /**
     * Holds writePos from before the latest allocate and is restored by rollbackAllocation. It
     * keeps one level only.
     */
    private int savedWritePos;
    private int readIndex;
    private int reservedCounter;
    private ObjectView view;
    private CacheIndex codec;
    private static final int ALIGN_POS = 4;
    private static final int ALIGN_NEG = -4;

    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;

    public ObjectCache() {
        slotTable = new int[0];
        buffer = new byte[0];
        view = new ObjectView();
    }

    public void configure(int sizeBits, int indexBits, int maxObjectSize, int completionThreshold, ThinwireVirtualDriver driver) {
        this.sizeBits = sizeBits;
        this.indexBits = indexBits;
        this.maxObjectSize = maxObjectSize;
        this.completionThreshold = completionThreshold;
        this.driver = driver;

        this.slotSize = 1 << sizeBits;
        this.slotMask = slotSize - 1;

        // The extra maxObjectSize bytes past the ring let an object that starts near the ring end
        // be written contiguously instead of wrapping.
        int bufSize = slotSize + maxObjectSize + 100;
        if (buffer.length < bufSize) {
            buffer = new byte[bufSize];
        }

        int slotCount = 1 << indexBits;
        if (slotTable.length < slotCount) {
            slotTable = new int[slotCount];
        }
        this.indexMask = slotCount - 1;
        this.reservedCounter = 0;
        this.writePos = 0;
        this.readIndex = 0;
        this.slotCount = 0;

        if (codec != null) {
            codec.setCapacity(maxObjectSize + 12);
        }
    }

    private int slotOffset(int slot) {
        return slotTable[slot & indexMask] & slotMask;
    }

    private int readSizeAt(int offset) {
        return AppUtil.readInt(buffer, offset);
    }

    // Reserves a 4-byte aligned slot: a size prefix followed by the object data.
    private int allocate(int size) {
        // Rounds up to a multiple of 4: writePos 13 gives 16, and 16 stays 16.
        int aligned = (writePos + 3) & ALIGN_NEG;
        slotTable[slotCount++ & indexMask] = aligned;
        savedWritePos = writePos;
        writePos = aligned + 4 + size;
        return AppUtil.writeIntToBytes(buffer, aligned & slotMask, size);
    }

    private void rollbackAllocation() {
        slotCount--;
        writePos = savedWritePos;
    }

    private void checkCompletion(int size) {
        if (codec != null && size >= completionThreshold) {
            codec.commit();
            driver.completeObjectRead();
        }
    }

    public void readNewObject(ThinwireStreamReader in, boolean codecMode) throws IOException {
        int size = in.readVarInt();
        if (size > maxObjectSize) {
            // The body is skipped first so the stream stays positioned after the object when the
            // exception is thrown.
            in.skipBytes(size);
            throw new ProtocolException("Object size far too large for me to cope with!");
        }
        int off = allocate(size);
        in.readFully(buffer, off, size);
        if (codecMode) {
            checkCompletion(size);
        }
    }

    public void readObjectExtension(ThinwireStreamReader in, boolean codecMode) throws IOException {
        int extra = in.readVarInt();
        int slotOff = slotOffset(slotCount - 1);
        int writeOff = writePos & slotMask;
        int newSize = readSizeAt(slotOff) + extra;
        if (newSize > maxObjectSize) {
            in.skipBytes(extra);
            throw new ProtocolException("Object extra size far too large for me to cope with!");
        }
        writePos += extra;
        // A masked write position below the slot start means the ring wrapped while the object
        // grew. Adding slotSize keeps the data contiguous: a slot at 4000 and a write position of
        // 50 in a 4096-byte ring writes at 4146.
        if (writeOff < slotOff) {
            writeOff += slotSize;
        }
        AppUtil.writeIntToBytes(buffer, slotOff, newSize);
        in.readFully(buffer, writeOff, extra);
        if (codecMode) {
            checkCompletion(newSize);
        }
    }

    public void readSwapMask(ThinwireStreamReader in) throws IOException {
        int bitsLeft = 0;
        int count = in.readVarInt();
        int mask = 0;
        // Mask bits are used least significant first, one object index per bit, with a new mask
        // byte read every 8 indices. For mask 0x05, the objects at readIndex and readIndex+2 are
        // copied to the write end.
        while (count > 0) {
            if (bitsLeft == 0) {
                mask = in.readUnsignedByte();
                bitsLeft = 8;
            }
            if ((mask & 1) != 0) {
                moveObject(readIndex);
            }
            bitsLeft--;
            mask >>>= 1;
            readIndex++;
            count--;
        }
    }

    private void moveObject(int index) {
        int src = slotOffset(index);
        int size = readSizeAt(src);
        int dst = allocate(size);
        System.arraycopy(buffer, src + 4, buffer, dst, size);
    }

    /**
     * Every call reuses the same ObjectView, so a returned reader is repointed by the next
     * getObject.
     */
    public ThinwireStreamReader getObject(int index) {
        int src = slotOffset(index);
        int size = readSizeAt(src);
        view.reset(buffer, src + 4, size);
        return view;
    }

    public boolean enableCompression(String cacheDir, int maxSize) {
        // The cache must hold at least 100 maximum-size objects; for example, maxObjectSize 8000
        // needs a maxSize of 800000 or more.
        if (maxSize < maxObjectSize * 100) {
            return false;
        }
        CacheIndex idx = new CacheIndex(cacheDir, maxSize);
        boolean ok = idx.isValid();
        if (ok) {
            codec = idx;
        }
        return ok;
    }

    public void applyRawUpdates(ThinwireStreamReader in) throws IOException {
        // Without a codec the method returns before reading, leaving the update bytes in the
        // stream.
        if (codec == null) {
            return;
        }
        int count = in.readUnsignedByte();
        while (count > 0) {
            int idx = in.readUnsignedShort();
            int hashHigh = in.readLong();
            int hashLow = in.readLong();
            int off = slotOffset(idx);
            int size = readSizeAt(off);
            codec.storeData(hashHigh, hashLow, buffer, off + 4, size);
            count--;
        }
    }

    public void applyStates(ThinwireStreamReader in) throws IOException {
        if (codec == null) {
            return;
        }
        int count = in.readUnsignedByte();
        while (count > 0) {
            int hashHigh = in.readLong();
            int state = in.readUnsignedByte();
            codec.updateEntry(hashHigh, state);
            count--;
        }
    }

    public boolean readCompressedObject(ThinwireStreamReader in, ModuleBase sink, ThinwireVirtualDriver driver) throws IOException {
        if (codec == null) {
            // Without a codec nothing is read and true is returned.
            return true;
        }

        int size = in.readVarInt();
        int hashHigh = in.readLong();
        int hashLow = in.readLong();

        if (size < 0 || size > maxObjectSize) {
            throw new ProtocolException("Compressed object size far too large for me to cope with!");
        }

        int off = allocate(size);
        boolean cached = codec.tryStore(hashHigh, hashLow, buffer, off, size, sink);

        if (cached) {
            codec.commit();
        } else {
            // Undoing the slot leaves writePos and slotCount as they were, so the missed object
            // takes no index. Only the latest allocation can be undone.
            rollbackAllocation();
            driver.divert(codec.getTarget(), size, hashHigh, hashLow);
        }
        return cached;
    }

    public void flushPending(ModuleBase sink) throws IOException {
        if (codec != null) {
            codec.flush(sink);
        }
    }
}
