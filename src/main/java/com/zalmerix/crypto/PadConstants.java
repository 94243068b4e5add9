package com.zalmerix.crypto;

/**
 * The fixed pads, labels and sender codes of the SSL 3.0 MAC and key derivation and of the
 * TLS 1.0 pseudo-random function.
 */
public interface PadConstants {

    byte[] MD5_INNER_PAD = Pads.fill(0x36, 48);
    byte[] MD5_OUTER_PAD = Pads.fill(0x5c, 48);
    byte[] SHA_INNER_PAD = Pads.fill(0x36, 40);
    byte[] SHA_OUTER_PAD = Pads.fill(0x5c, 40);

    /** SSL 3.0 finished message senders. */
    byte[] SSL3_CLIENT_SENDER = { 0x43, 0x4c, 0x4e, 0x54 };
    byte[] SSL3_SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

    /** TLS 1.0 labels. */
    byte[] MASTER_SECRET_LABEL = Pads.ascii("master secret");
    byte[] CLIENT_FINISHED_LABEL = Pads.ascii("client finished");
    byte[] SERVER_FINISHED_LABEL = Pads.ascii("server finished");
    byte[] KEY_EXPANSION_LABEL = Pads.ascii("key expansion");
    byte[] CLIENT_WRITE_KEY_LABEL = Pads.ascii("client write key");
    byte[] SERVER_WRITE_KEY_LABEL = Pads.ascii("server write key");
    byte[] IV_BLOCK_LABEL = Pads.ascii("IV block");

    /** Builds the constants above. */
    final class Pads {
        private Pads() {
        }

        static byte[] fill(int value, int length) {
            byte[] pad = new byte[length];
            java.util.Arrays.fill(pad, (byte) value);
            return pad;
        }

        static byte[] ascii(String text) {
            byte[] bytes = new byte[text.length()];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) text.charAt(i);
            return bytes;
        }
    }
}
