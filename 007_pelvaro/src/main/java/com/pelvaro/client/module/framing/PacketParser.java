/*
 * Splits an incoming byte stream into typed packets and routes each payload to a receiver. A state
 * machine reads a type byte, takes the payload length from PARSE_TABLE or from one or two
 * following length bytes, and then copies the payload. Packets of types 47, 48 and 49 begin with a
 * channel byte and go to that channel's buffer on the owner. All other packets go to the owner's
 * InputBuffer and are then dispatched to handlePacket. Because all progress lives in fields, a
 * packet split across consumeData calls resumes where the previous call stopped.
 */
package com.pelvaro.client.module.framing;

import com.pelvaro.client.module.ByteStream;
import com.pelvaro.client.module.DataConsumer;

import java.io.IOException;

/**
 * Breaks up packets into their constituent fragments and sends those fragments
 * to the appropriate receivers
 */
public class PacketParser implements DataConsumer, ByteStream {
    private byte packetType;
    private int packetLength;
    /**
     * Current step: 0 reads the type byte, 1 looks up the length, 2 reads the high length byte, 3
     * picks the receiver, 4 copies the payload, and -1 discards input after an unsupported type.
     */
    private int state;
    /**
     * Payload bytes of the current packet already handed on or buffered.
     */
    private int bytesRead;

    /**
     * Gathers a packet bound for a LengthPrefixedWriter when it spans several consumeData calls,
     * so the writer gets it whole.
     */
    private byte[] pendingBuffer;
    private DataConsumer dataConsumer;
    private ModuleBase owner;

    private final static int CODE_0 = 0;
    private final static byte CODE_1 = 1;
    private final static byte CODE_2 = 2;
    private final static int CODE_3 = 3;
    private final static int CODE_4 = 4;
    private static final int CODE_MINUS_1_A = -1;
    private static final int CODE_47 = 47;
    private static final int CODE_48 = 48;
    private static final int CODE_49 = 49;

    private static final int CODE_MINUS_2 = -2; // two-byte length follows
    private static final int CODE_MINUS_3 = -3; // one-byte length follows
    private static final int CODE_MINUS_1_B = -1;
    /**
     * Only types 0..64 have entries; any other type byte, including the negative values from bytes
     * 128..255, is treated as unsupported.
     */
    private static final int TABLE_SIZE = 65;

    // payload length per packet type; -1 marks an unsupported type
    private static final int[] PARSE_TABLE;

    static {
        // Entries never set stay 0, so those types are zero-length packets that complete right
        // after their type byte.
        int[] table = new int[TABLE_SIZE];

        table[CODE_0] = CODE_MINUS_2;
        table[1] = CODE_MINUS_1_B;
        table[2] = CODE_MINUS_2;
        table[3] = CODE_MINUS_1_B;
        table[4] = CODE_MINUS_1_B;
        table[5] = CODE_MINUS_3;
        table[6] = CODE_MINUS_1_B;
        table[7] = CODE_MINUS_1_B;

        table[9] = CODE_MINUS_1_B;
        table[10] = CODE_MINUS_1_B;
        table[11] = CODE_MINUS_1_B;
        table[12] = CODE_MINUS_1_B;
        table[13] = CODE_MINUS_1_B;
        table[14] = CODE_MINUS_1_B;
        table[15] = CODE_MINUS_1_B;
        table[16] = CODE_1;
        table[17] = CODE_MINUS_1_B;
        table[18] = 3;
        table[19] = CODE_MINUS_1_B;
        table[20] = CODE_1;
        table[21] = CODE_MINUS_3;
        table[22] = CODE_MINUS_2;
        table[23] = CODE_MINUS_3;
        table[24] = CODE_MINUS_2;
        table[25] = 5;
        table[26] = 6;
        table[27] = CODE_4;
        table[28] = CODE_4;
        table[29] = CODE_1;
        table[30] = CODE_2;
        table[31] = CODE_1;
        table[32] = CODE_1;
        table[33] = CODE_1;
        table[34] = CODE_1;
        table[35] = 7;
        table[36] = 7;
        table[37] = 7;
        table[38] = 7;

        table[43] = CODE_1;
        table[44] = CODE_1;
        table[45] = CODE_1;
        table[46] = CODE_1;
        table[47] = CODE_1;
        table[48] = CODE_MINUS_3;
        table[49] = CODE_MINUS_2;
        table[50] = CODE_MINUS_1_A;
        table[51] = CODE_MINUS_3;
        table[52] = CODE_MINUS_3;
        table[53] = CODE_MINUS_3;
        table[54] = 3;
        table[55] = CODE_1;
        table[56] = CODE_2;
        table[57] = CODE_MINUS_1_B;

        table[58] = CODE_MINUS_2;
        table[59] = CODE_MINUS_2;
        table[60] = CODE_MINUS_1_B;
        table[61] = CODE_MINUS_1_B;
        table[62] = CODE_MINUS_1_B;
        table[63] = CODE_MINUS_3;

        table[64] = CODE_MINUS_1_B;
        PARSE_TABLE = table;
    }

    /**
     * Construct a PacketParser.
     */
    public PacketParser(ModuleBase owner) {
        this.owner = owner;
        dataConsumer = null;
        packetLength = 0;
        bytesRead = 0;
        state = CODE_0;
    }

    /**
     * DataConsumer
     */
    public void consumeData(byte[] buffer, int offset, int length) throws Exception {
        int limit = offset + length;
        // The loop condition is checked before every step, so each step reads at most the byte or
        // bytes the current chunk still has.
        while (offset < limit) {
            switch (state) {
                case -1: {
                    // Drops the rest of this chunk after an unsupported type, since its length is
                    // unknown, and expects a fresh type byte in the next call.
                    offset = limit;
                    state = CODE_0;
                    break;
                }

                case CODE_0: {
                    packetType = buffer[offset++];
                    state = CODE_1;
                    break;
                }
                case CODE_1: {
                    if (packetType >= TABLE_SIZE || packetType < 0) {
                        state = CODE_MINUS_1_A;
                    } else {
                        // Example: type 5 maps to -3, so the next byte is the length, while type
                        // 25 has a fixed 5-byte payload and reads no length byte.
                        packetLength = PARSE_TABLE[packetType];
                        if (packetLength == CODE_MINUS_1_A) {
                            state = CODE_MINUS_1_A;
                        } else if (packetLength == CODE_MINUS_2) {
                            // Low byte of a two-byte length; state 2 adds the high byte, so 0x10
                            // followed by 0x02 gives 528.
                            packetLength = (buffer[offset++] & 0xFF);
                            state = CODE_2;
                        } else {
                            if (packetLength == CODE_MINUS_3) {
                                packetLength = (buffer[offset++] & 0xFF);
                            }
                            state = CODE_3;
                        }
                    }
                    break;
                }

                case CODE_2: {
                    packetLength |= ((buffer[offset++] & 0xFF) << 8);
                    state = CODE_3;
                    break;
                }

                case CODE_3: {
                    // Channel types carry a channel byte first; types 48 and 49 count it in their
                    // length, so one is subtracted, while 47 keeps its length.
                    if ((packetType == CODE_47) || (packetType == CODE_48) || (packetType == CODE_49)) {
                        byte channelID = buffer[offset++];
                        // The byte is signed, so values 128..255 arrive negative and are rejected
                        // along with 32 and above.
                        if (channelID < 0 || channelID >= ModuleBase.MAX_CHANNELS) {
                            throw new IOException("Invalid channel " + channelID);
                        }
                        dataConsumer = owner.getChannel(channelID);
                        if (dataConsumer == null) {
                            throw new IOException("Channel not open " + channelID);
                        }
                        if ((packetType == CODE_48) || (packetType == CODE_49)) {
                            --packetLength;
                        }
                    } else {
                        // All other payloads are appended to the owner's InputBuffer so that
                        // handlePacket can decode them.
                        dataConsumer = owner.getInputBuffer();
                    }

                    state = CODE_4;
                } // fall through
                case CODE_4: {
                    // consume up to either the end of the packet or the end of the input
                    // buffer
                    int max = limit - offset;
                    // Takes whatever is smaller, the rest of the packet or the rest of this chunk;
                    // a zero-length packet gives 0 and completes at once.
                    int delta = Math.min(max, packetLength - bytesRead);
                    if (delta == 0) {
                        // do nothing
                    } else if ((dataConsumer instanceof LengthPrefixedWriter) &&
                            ((pendingBuffer != null) ||
                                    (packetLength - bytesRead) > (limit - offset))) {
                        // previous chunk exists or more data coming, so buffer
                        if (pendingBuffer == null) {
                            // First chunk of a split packet: the full packet size is allocated,
                            // and later chunks are copied in at bytesRead.
                            pendingBuffer = new byte[packetLength];
                            bytesRead = 0;
                        }

                        System.arraycopy(buffer, offset, pendingBuffer, bytesRead, delta);

                        // The writer receives the packet in a single call only once its final
                        // chunk has been copied.
                        if (bytesRead + delta == packetLength) {
                            // last chunk is done, flush
                            dataConsumer.consumeData(pendingBuffer, 0, packetLength);
                            pendingBuffer = null;
                        }
                    } else {
                        // hand the data straight to the receiver
                        dataConsumer.consumeData(buffer, offset, delta);
                    }
                    offset += delta;
                    bytesRead += delta;

                    // if there is a complete packet, advance to the next one
                    if (bytesRead == packetLength) {
                        // dispatch the packet if it hasn't been redirected
                        if ((packetType != CODE_47) && (packetType != CODE_48) && (packetType != CODE_49)) {
                            // Channel packets were already delivered to their channel, so only the
                            // others are dispatched, with their payload already in the input
                            // buffer.
                            owner.handlePacket(packetType, packetLength);
                        }

                        // Clears the per-packet state so the next byte is read as a packet type.
                        dataConsumer = null;
                        packetLength = 0;
                        int value = bytesRead = 0;
                        state = CODE_0;
                    }
                }
            }
        }
    }

    public void endConsuming(int status, Throwable cause) {
        // End of the incoming stream shuts down the owning module with the same status and cause.
        owner.shutdown(status, cause);
    }

    public void setDataConsumer(DataConsumer consumer) {
        dataConsumer = consumer;
    }
}
