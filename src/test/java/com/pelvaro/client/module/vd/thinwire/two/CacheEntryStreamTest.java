package com.pelvaro.client.module.vd.thinwire.two;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.thinwire.BlockStore;

import java.io.InputStream;
import org.junit.Test;

/** A cached bitmap's blocks read back as a stream. */
public class CacheEntryStreamTest {

    @Test
    public void streamReadToItsEndHasNothingAvailable() throws Exception {
        BlockStore blocks = new BlockStore() {
            public byte[] awaitChunk(int chunkId) { return new byte[4]; }
            public void addReference(int chunkId) {}
            public void releaseReference(int chunkId) {}
        };
        CacheEntry entry = new CacheEntry(1, 1, 1, false, blocks);
        entry.addKey(0);
        InputStream in = entry.openInputStream();
        assertEquals(4, in.read(new byte[4]));
        assertEquals(0, in.available());
    }
}
