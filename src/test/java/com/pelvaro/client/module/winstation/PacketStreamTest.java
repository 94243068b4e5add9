package com.pelvaro.client.module.winstation;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A virtual channel's ring buffer: a writer waiting for room goes on once the reader frees it. */
public class PacketStreamTest {

    /** Fills a 1024-byte channel and starts a writer that waits for room for 256 more bytes. */
    private static Thread blockedWriter(final PacketStream channel) throws Exception {
        channel.onData(new byte[1023], 0, 1023);
        Thread writer = new Thread() {
            public void run() {
                try {
                    channel.onData(new byte[256], 0, 256);
                } catch (Exception e) {
                }
            }
        };
        writer.start();
        while (writer.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        return writer;
    }

    @Test
    public void readingWakesTheWaitingWriter() throws Exception {
        PacketStream channel = new PacketStream(1, null, 1024, false);
        Thread writer = blockedWriter(channel);
        channel.readBytes(new byte[256], 0, 256);
        writer.join(5000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void skippingWakesTheWaitingWriter() throws Exception {
        PacketStream channel = new PacketStream(1, null, 1024, false);
        Thread writer = blockedWriter(channel);
        channel.skip(256);
        writer.join(5000);
        assertFalse(writer.isAlive());
    }
}
