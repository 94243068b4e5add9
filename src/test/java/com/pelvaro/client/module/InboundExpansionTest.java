package com.pelvaro.client.module;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Server data as it reaches the session's reducer chain (ChainedReducer, configured from the
 * server's window bits, largest packet and compression level) comes out expanded.
 */
public class InboundExpansionTest {

    private final ByteArrayOutputStream expanded = new ByteArrayOutputStream();

    private ChainedReducer chain(int level) {
        ChainedReducer reducer = new ChainedReducer();
        reducer.configure(16, 4096, level);
        reducer.setNext(new InboundSink() {
            public void onData(byte[] data, int offset, int length) {
                expanded.write(data, offset, length);
            }

            public void onErrorCode(int code, Throwable cause) {
            }

            public void onException(Throwable cause) {
            }
        });
        return reducer;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Level 2, the first block: 4-byte history length 0, 2-byte count of coded bytes (12), the
     * bit stream in 16-bit little-endian words (literals a, b, c by their ranks, then matches at
     * distance 3 where the hash of the three bytes before finds one), 2-byte raw length 0.
     */
    @Test
    public void levelTwoBlockExpands() throws Exception {
        byte[] block = hex("00000000" + "0c00" + "0e2d7a2cf4e8f102" + "0000");
        chain(ChainedReducer.LEVEL_LOW).onData(block, 0, block.length);
        assertEquals("abcabcabcabc", expanded.toString("US-ASCII"));
    }

    /**
     * Level 3 (V3): the data stream first, its header read backwards from the packet's end:
     * define two coders, give coder 1 to channel 5, then a compressed stream of channel 5 with
     * its expanded length. The server side compresses with the same coder. The channel's data
     * comes out behind a virtual write header (0x30, length + 1, channel).
     */
    @Test
    public void v3StreamExpandsToChannelWrite() throws Exception {
        byte[] message = "hello hello hello hello V3".getBytes("US-ASCII");
        ThinWireDecoder server = new ThinWireDecoder((byte) 16, 32, false);
        server.restart(2, 65536);
        byte[] compressed = new byte[256];
        ExpansionCounters counts = new ExpansionCounters();
        server.compress(5, 1, message, 0, message.length, compressed, 0, compressed.length, counts);

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(compressed, 0, counts.outputLength);
        packet.write(message.length);
        packet.write(5 << 2 | 1);
        packet.write(hex("01050102f8"), 0, 5);
        packet.write(hex("020001f8"), 0, 4);
        byte[] bytes = packet.toByteArray();
        chain(ChainedReducer.LEVEL_HIGH).onData(bytes, 0, bytes.length);

        byte[] out = expanded.toByteArray();
        assertEquals(0x30, out[0]);
        assertEquals(message.length + 1, out[1]);
        assertEquals(5, out[2]);
        assertEquals("hello hello hello hello V3", new String(out, 3, out.length - 3, "US-ASCII"));
    }

    /** A V3 packet that only defines the coders gives no chunk, and nothing is passed on. */
    @Test
    public void v3PacketOfOnlyAnOperationPassesNothingOn() throws Exception {
        byte[] bytes = hex("020001f8");
        chain(ChainedReducer.LEVEL_HIGH).onData(bytes, 0, bytes.length);
        assertEquals(0, expanded.size());
    }
}
