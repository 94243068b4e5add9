package com.pelvaro.client.module.vd.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InterruptedIOException;

import org.junit.Test;

/** The buffer between the audio driver and the player. */
public class AudioRingBufferTest {

    /** A player interrupted while it waits on an empty buffer reads nothing from it. */
    @Test
    public void interruptedReadOfEmptyBufferTakesNoByte() throws Exception {
        final AudioRingBuffer buffer = new AudioRingBuffer();
        final Object[] outcome = new Object[1];
        Thread player = new Thread() {
            public void run() {
                try {
                    outcome[0] = Integer.valueOf(buffer.read());
                } catch (Exception e) {
                    outcome[0] = e;
                }
            }
        };
        player.start();
        while (player.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        player.interrupt();
        player.join(5000);

        assertTrue("read gave " + outcome[0], outcome[0] instanceof InterruptedIOException);
        assertEquals(0, buffer.available());
    }
}
