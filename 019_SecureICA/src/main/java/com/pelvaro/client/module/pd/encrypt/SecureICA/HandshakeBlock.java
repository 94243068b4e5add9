/*
 * Extracts two variable-length byte blocks from a server hello message. It uses a table of two
 * offset/length pairs located 22 bytes in, just past the eleven 2-byte fields that CryptoParams
 * parses. All offsets are relative to the start of the message. Each range is checked against the
 * message length before it is copied.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.util.ByteUtil;

class HandshakeBlock {

    byte[] secondBlock = null;
    byte[] firstBlock = null;

    HandshakeBlock(byte[] buf, int offset, int length) {
        // offsets and lengths of both blocks start 22 bytes into the message
        int position = offset + 22;
        // Confirms that the 8-byte offset/length table itself lies inside the message before
        // reading it.
        checkRange(buf, offset, length, 22, 8);

        short firstOffset = ByteUtil.getShort(buf, position);
        position += 2;
        short firstLength = ByteUtil.getShort(buf, position);
        position += 2;

        short secondOffset = ByteUtil.getShort(buf, position);
        position += 2;
        short secondLength = ByteUtil.getShort(buf, position);

        // The table values are signed shorts, so anything at or above 0x8000 reads as negative and
        // fails the check. Example: with length 64, offset 30 and count 16 pass, since 30 ≤ 48.
        checkRange(buf, offset, length, secondOffset, secondLength);
        secondBlock = new byte[secondLength];
        System.arraycopy(buf, offset + secondOffset, secondBlock, 0, secondLength);

        checkRange(buf, offset, length, firstOffset, firstLength);
        firstBlock = new byte[firstLength];
        System.arraycopy(buf, offset + firstOffset, firstBlock, 0, firstLength);
    }

    private static void checkRange(byte[] buf, int offset, int length,
                                   int start, int count) {
        // Written as subtractions rather than start + count > length, so large values cannot
        // overflow int and slip through.
        if (offset < 0 || length < 0 || offset > buf.length - length ||
                start < 0 || count < 0 || start > length - count) {
            throw new IllegalArgumentException(
                    "Handshake block out of range");
        }
    }

    byte[] getSecondBlock() {
        return secondBlock;
    }

    byte[] getFirstBlock() {
        return firstBlock;
    }
}
