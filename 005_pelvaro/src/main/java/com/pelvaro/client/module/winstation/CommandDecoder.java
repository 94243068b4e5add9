/*
 * Splits an incoming byte stream into commands and routes each command's payload to a consumer,
 * keeping its progress between calls so headers and payloads may arrive split across buffers. Each
 * command starts with an opcode byte. COMMAND_TABLE gives either a fixed payload length or says
 * whether a one- or two-byte length follows. Acknowledged packets then name a channel, and their
 * data goes to that WinStation channel; all other payloads go to the driver's reader. When a
 * payload is complete, acknowledged packets wake any thread waiting on their channel, and other
 * commands are passed to handleCommand.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataConsumerSettable;
import com.pelvaro.client.ProtocolException;

public class CommandDecoder implements DataConsumer, DataConsumerSettable {

    private int command;
    private int length;
    /**
     * Decoder position, kept between calls. 0 waits for an opcode, 1 looks up its length, 2 waits
     * for the high length byte, 3 picks the consumer, 4 moves the payload, and -1 discards input.
     */
    private int state;
    /**
     * Payload bytes of the current command already handled; it is compared with length to detect
     * completion.
     */
    private int consumed;
    /**
     * Holds a whole packet for a FramedBuffer consumer while it arrives in pieces; null when
     * nothing is being collected.
     */
    private byte[] pending;

    private DataConsumer consumer;
    private WinStation driver;
    
    private final static int PARAM_NONE = 0x00;
    private final static byte PARAM_BYTE = 0x01;
    private final static byte PARAM_BYTE_X2 = 0x02;
    private final static int PARAM_THREE = 0x03;
    private final static int PARAM_FOUR = 0x04;
    
    private final static int CMD_INVALID = -1;

    private final static int CMD_ACK_FIRST = 0x2f;
    private final static int CMD_ACK_SECOND = 0x30;
    private final static int CMD_ACK_THIRD = 0x31;
    
    private final static int CMD_SKIP_TWO = -2;
    private final static int CMD_SKIP_THREE = -3;
    
    private final static int CMD_UNUSED = -1;
    
    /**
     * Indexed by opcode. A value of 0 or more is a fixed payload length. CMD_UNUSED rejects the
     * opcode, CMD_SKIP_TWO means a two-byte little-endian length follows, and CMD_SKIP_THREE means
     * a one-byte length follows.
     */
    private static final int[] COMMAND_TABLE;
    private static final int TABLE_SIZE = 59;

    static {
        // One slot more than TABLE_SIZE, so opcodes 0 through 59 are all valid indexes.
        COMMAND_TABLE = new int[TABLE_SIZE + 1];
        
        COMMAND_TABLE[0] = CMD_SKIP_TWO;
        COMMAND_TABLE[1] = CMD_UNUSED;
        COMMAND_TABLE[2] = CMD_SKIP_TWO;
        COMMAND_TABLE[3] = CMD_UNUSED;
        COMMAND_TABLE[4] = CMD_UNUSED;
        COMMAND_TABLE[5] = CMD_SKIP_THREE;
        COMMAND_TABLE[6] = CMD_UNUSED;
        COMMAND_TABLE[7] = CMD_UNUSED;
        COMMAND_TABLE[8] = PARAM_NONE;
        COMMAND_TABLE[9] = CMD_UNUSED;
        COMMAND_TABLE[10] = CMD_UNUSED;
        COMMAND_TABLE[11] = CMD_UNUSED;
        COMMAND_TABLE[12] = CMD_UNUSED;
        COMMAND_TABLE[13] = CMD_UNUSED;
        COMMAND_TABLE[14] = CMD_UNUSED;
        COMMAND_TABLE[15] = CMD_UNUSED;
        COMMAND_TABLE[16] = PARAM_BYTE;
        COMMAND_TABLE[17] = CMD_UNUSED;
        COMMAND_TABLE[18] = PARAM_THREE;
        COMMAND_TABLE[19] = CMD_UNUSED;
        COMMAND_TABLE[20] = PARAM_BYTE;
        COMMAND_TABLE[21] = CMD_SKIP_THREE;
        COMMAND_TABLE[22] = CMD_SKIP_TWO;
        COMMAND_TABLE[23] = CMD_SKIP_THREE;
        COMMAND_TABLE[24] = CMD_SKIP_TWO;
        // Fixed lengths are sums of parameter sizes: 4 + 1 gives a 5-byte payload.
        COMMAND_TABLE[25] = PARAM_FOUR + PARAM_BYTE;
        COMMAND_TABLE[26] = PARAM_FOUR + PARAM_BYTE_X2;
        COMMAND_TABLE[27] = PARAM_FOUR;
        COMMAND_TABLE[28] = PARAM_FOUR;
        COMMAND_TABLE[29] = PARAM_BYTE;
        COMMAND_TABLE[30] = PARAM_BYTE_X2;
        COMMAND_TABLE[31] = PARAM_BYTE;
        COMMAND_TABLE[32] = PARAM_BYTE;
        COMMAND_TABLE[33] = PARAM_BYTE;
        COMMAND_TABLE[34] = PARAM_BYTE;
        // 4 + 2 + 1 gives a 7-byte payload.
        COMMAND_TABLE[35] = PARAM_FOUR + PARAM_BYTE_X2 + PARAM_BYTE;
        COMMAND_TABLE[36] = PARAM_FOUR + PARAM_BYTE_X2 + PARAM_BYTE;
        COMMAND_TABLE[37] = PARAM_FOUR + PARAM_BYTE_X2 + PARAM_BYTE;
        COMMAND_TABLE[38] = PARAM_FOUR + PARAM_BYTE_X2 + PARAM_BYTE;
        COMMAND_TABLE[39] = PARAM_NONE;
        COMMAND_TABLE[40] = PARAM_NONE;
        COMMAND_TABLE[41] = PARAM_NONE;
        COMMAND_TABLE[42] = PARAM_NONE;
        COMMAND_TABLE[43] = PARAM_BYTE;
        COMMAND_TABLE[44] = PARAM_BYTE;
        COMMAND_TABLE[45] = PARAM_BYTE;
        COMMAND_TABLE[46] = PARAM_BYTE;
        COMMAND_TABLE[47] = PARAM_BYTE;
        COMMAND_TABLE[48] = CMD_SKIP_THREE;
        COMMAND_TABLE[49] = CMD_SKIP_TWO;
        COMMAND_TABLE[50] = CMD_UNUSED;
        COMMAND_TABLE[51] = CMD_SKIP_THREE;
        COMMAND_TABLE[52] = CMD_SKIP_THREE;
        COMMAND_TABLE[53] = CMD_SKIP_THREE;
        COMMAND_TABLE[54] = PARAM_THREE;
        COMMAND_TABLE[55] = PARAM_BYTE;
        COMMAND_TABLE[56] = PARAM_BYTE_X2;
        COMMAND_TABLE[57] = CMD_UNUSED;
        COMMAND_TABLE[58] = CMD_SKIP_TWO;
        COMMAND_TABLE[59] = CMD_SKIP_TWO;
    }
    
    /**
     * Starts in state 0 with no consumer, waiting for the first opcode byte.
     */
    public CommandDecoder(WinStation driver) {
        this.driver = driver;
        this.consumer = null;
        this.length = 0;
        this.consumed = 0;
        this.state = 0;
    }

    /**
     * State machine that decodes command and packet headers and
     * dispatches the packet data to the matching consumer. Acknowledged
     * channel packets wake up the waiting channel once complete.
     */ 
    public void consumeData(byte[] buf, int off, int len) {

        int i = off;
        int end = off + len;
        
        // The loop also runs with no input left when the current state can finish from what it
        // already holds. For example, a zero-length command in state 4 must still be dispatched
        // and reset even if the buffer ended on its last header byte.
        while (i < end || canAdvanceWithoutInput()) {
            
            if (state == 0) {
                // find command
                command = buf[i++] & 0xff;
                state = 1;
            } 
            else if (state == 1) {
                // determine length for command
                if (command > TABLE_SIZE) {
                    // Opcodes above 59 have no table entry and are treated like CMD_UNUSED.
                    state = -1;
                    continue;
                }
                try {
                    length = COMMAND_TABLE[command];
                } catch (Exception ex) {
                   System.out.println("Command = " + command);
                }
                if (length == CMD_UNUSED) {
                    // An unused opcode moves to state -1, which drops the rest of this buffer.
                    // Nothing leaves state -1, so later input is dropped too.
                    state = -1;
                }
                else if (length == CMD_SKIP_TWO) {
                    // Low byte of a two-byte length; state 2 adds the high byte. For example, 0x10
                    // then 0x02 give 0x0210 = 528.
                    length = (buf[i++] & 0xff);
                    state = 2;
                } 
                else {
                    // one-byte length follows
                    if (length == CMD_SKIP_THREE) {
                        // A one-byte length. For a fixed-length entry, the table value itself
                        // remains the length.
                        length = (buf[i++] & 0xff);
                    }
                    state = 3;
                }
            } 
            else if (state == 2) {
                // high byte of the length
                length = length | ((buf[i++] & 0xff) << 8);
                state = 3;
            } 
            else if (state == 3) {
                // find consumer
                if (command == CMD_ACK_FIRST || command == CMD_ACK_SECOND || command == CMD_ACK_THIRD) {
                    // Acknowledged packets carry a channel id byte before their data. An id of
                    // MAX_CHANNELS or more, or an unopened channel, leaves consumer null, so the
                    // data is counted but not delivered.
                    int channelId = buf[i++] & 0xff;
                    consumer = channelId < WinStation.MAX_CHANNELS ? driver.getChannel(channelId) : null;
                    // For the second and third acknowledged opcodes the id byte is counted in the
                    // length, so one is taken off; a length of 9 leaves 8 data bytes.
                    if ((command == CMD_ACK_SECOND || command == CMD_ACK_THIRD) && length > 0) {
                        length -= 1;
                    }
                } else {
                    // All other payloads go to the driver's reader, before handleCommand is
                    // called.
                    consumer = driver.getReader();
                }
                state = 4;
            }
            else if (state == -1) {
                // unknown command: the remaining input cannot be framed
                i = end;
            }
            if (state == 4) {
                // now process the data
                int n = Math.min(end - i, length - consumed);
                // n is how much of the remaining payload this buffer can supply. With no consumer,
                // those bytes are still skipped below.
                if (n != 0 && consumer != null) {
                    // A FramedBuffer must get each packet in a single call, because it adds a
                    // length header per call. A packet that does not fit in the rest of this
                    // buffer is therefore collected in pending. Example: a length of 10 with 4
                    // bytes here copies 4 into pending, and the next call copies 6 at offset 4 and
                    // delivers all 10.
                    if (consumer instanceof FramedBuffer && (pending != null || (length - consumed) > (end - i))) {
                        if (pending == null) {
                            pending = new byte[length];
                            consumed = 0;
                        }

                        System.arraycopy(buf, i, pending, consumed, n);

                        if (consumed + n == length) {
                            consumer.consumeData(pending, 0, length);
                            pending = null;
                        }
                    } else {
                        // Other consumers receive the payload in whatever chunks arrive.
                        consumer.consumeData(buf, i, n);
                    }
                }
                i += n;
                consumed += n;
                // On completion, acknowledged packets wake a waiter and other commands go to the
                // driver. All per-command fields are then reset for the next opcode.
                if (consumed == length) {
                    // dispatch the command with a length
                    if (command == CMD_ACK_FIRST || command == CMD_ACK_SECOND || command == CMD_ACK_THIRD) {
                        if (consumer != null) {
                            synchronized (consumer) {
                                // notify must be called while holding the consumer's monitor,
                                // hence the synchronized block.
                                consumer.notify();
                            }
                        }
                    } else {
                        try {
                            // By this point the whole payload has already been written to the
                            // reader.
                            driver.handleCommand(command, length);
                        } catch (ProtocolException ex) {
                        }
                    }
                    consumer = null;
                    length = 0;
                    consumed = 0;
                    state = 0;
                }
            }
        }
    }
    
    /**
     * The consumer set here is replaced when the next command reaches state 3, and cleared when
     * each command completes.
     */
    public void setDataConsumer(DataConsumer consumer) {
    	this.consumer = consumer;
    }

    /**
     * Tells the loop whether the current state can move forward without reading another byte.
     */
    private boolean canAdvanceWithoutInput() {
        boolean ack = command == CMD_ACK_FIRST || command == CMD_ACK_SECOND || command == CMD_ACK_THIRD;
        if (state == 1) {
            // Unused, out-of-range and fixed-length opcodes resolve without input; the two
            // length-prefixed kinds need a length byte.
            return command > TABLE_SIZE || COMMAND_TABLE[command] >= CMD_UNUSED;
        }
        if (state == 3) {
            // Only acknowledged packets read a channel byte in state 3.
            return !ack;
        }
        return state == 4 && consumed == length;
    }

}
