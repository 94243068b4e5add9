package com.pelvaro.client.module.winstation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The thinwire driver's persistent-cache queue: bytes up to a checksum pattern are queued, then
 * replayed before the live stream.
 */
public class QueuedInputStreamTest {

    private static final byte[] PATTERN = {1, 2, 3};

    private static MemoryBuffer source(byte[] bytes) {
        MemoryBuffer source = new MemoryBuffer();
        source.onData(bytes, 0, bytes.length);
        source.flip();
        return source;
    }

    private static byte[] read(QueuedInputStream queue, int length) throws Exception {
        byte[] bytes = new byte[length];
        queue.readBytes(bytes, 0, length);
        return bytes;
    }

    @Test
    public void patternWithWrongLastByteIsQueued() throws Exception {
        QueuedInputStream queue = new QueuedInputStream();
        queue.beginRead(source(new byte[] {10, 1, 2, 4, 20, 1, 2, 3, 30}), PATTERN, null);
        assertFalse(queue.readUntilMatch());
        assertArrayEquals(new byte[] {10, 1, 2, 4, 20, 30}, read(queue, 6));
    }

    @Test
    public void patternAtTheMarkReplaysNothing() throws Exception {
        QueuedInputStream queue = new QueuedInputStream();
        queue.beginRead(source(new byte[] {1, 2, 3, 40}), PATTERN, null);
        assertFalse(queue.readUntilMatch());
        assertFalse(queue.isReplaying());
        assertEquals(40, queue.readByte());
    }

    @Test
    public void secondQueueAfterTrimmingTheOnlyChunk() throws Exception {
        QueuedInputStream queue = new QueuedInputStream();
        queue.beginRead(source(new byte[] {5, 1, 2, 3}), PATTERN, null);
        queue.readUntilMatch();
        assertEquals(5, queue.readByte());
        queue.trimChunks();
        queue.beginRead(source(new byte[] {6, 1, 2, 3}), PATTERN, null);
        assertFalse(queue.readUntilMatch());
        assertEquals(6, queue.readByte());
    }

    @Test
    public void readPastTheQueueOverAChunkBorder() throws Exception {
        byte[] input = new byte[600 + PATTERN.length + 400];
        byte[] expected = new byte[1000];
        for (int i = 0; i < 1000; i++) {
            expected[i] = (byte) (i % 200 + 50);
        }
        System.arraycopy(expected, 0, input, 0, 600);
        System.arraycopy(PATTERN, 0, input, 600, PATTERN.length);
        System.arraycopy(expected, 600, input, 600 + PATTERN.length, 400);
        QueuedInputStream queue = new QueuedInputStream();
        queue.beginRead(source(input), PATTERN, null);
        assertFalse(queue.readUntilMatch());
        assertArrayEquals(expected, read(queue, 1000));
        assertEquals(0, queue.available());
    }
}
