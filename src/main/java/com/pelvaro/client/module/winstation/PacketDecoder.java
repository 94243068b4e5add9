/*
 * Parses a byte stream of opcode-tagged messages with a resumable state machine, so one message
 * may span several onData calls. Each message is an opcode byte, then a length taken from
 * OPCODE_TABLE or read from one or two following bytes, then a payload. Payloads of opcodes 47, 48
 * and 49 go to the PacketStream named by their first byte, and all others go to the driver's
 * context sink. resetState parks the parser state per channel and restoreState brings it back,
 * which opcode 67 relies on.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.Chainable;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.util.IntHashtable;

// Referenced classes of package com.pelvaro.client.module.wd:
//            WinstationDriver, PacketStream
public class PacketDecoder
    implements InboundSink, Chainable
{

    public PacketDecoder(WinstationDriver winstationDriver)
    {
        pendingBytes = null;
        driver = winstationDriver;
        handler = null;
        state = new ParserState();
    }

    public void onData(byte bytes[], int offset, int length)
        throws Exception
    {
        int end = offset + length;
        while(offset < end)
            switch(state.stage)
            {
            case 4: // '\004'
                int count = Math.min(end - offset, state.length - state.progress);
                if(count != 0)
                    handler.onData(bytes, offset, count);
                offset += count;
                state.progress += count;
                // Message finished: opcodes other than 47, 48 and 49 are reported to the driver
                // with their length, then the handler is dropped and the state cleared for the
                // next opcode byte.
                if(state.progress == state.length)
                {
                    if(state.opcode != 47 && state.opcode != 48 && state.opcode != 49)
                        driver.writeByteChecked(state.opcode, state.length);
                    handler = null;
                    state.reset();
                }
                break;

            case 0: // '\0'
                // The opcode is read as a signed byte, so values 128 to 255 arrive negative and
                // are rejected in stage 1.
                state.opcode = bytes[offset++];
                state.stage = 1;
                break;

            case 1: // '\001'
                if(state.opcode >= OP_MAX || state.opcode < 0)
                {
                    state.stage = -1;
                    break;
                }
                // Table entries: -1 rejects the opcode, -2 means a two-byte little-endian length
                // follows, -3 means a one-byte length follows, and any other value is the fixed
                // payload length.
                state.length = OPCODE_TABLE[state.opcode];
                if(state.length == -1)
                {
                    state.stage = -1;
                    break;
                }
                if(state.length == -2)
                {
                    state.length = bytes[offset++] & 0xff;
                    state.stage = 2;
                    break;
                }
                if(state.length == -3)
                    state.length = bytes[offset++] & 0xff;
                state.stage = 3;
                break;

            case 2: // '\002'
                state.length |= (bytes[offset++] & 0xff) << 8;
                state.stage = 3;
                break;

            case 3: // '\003'
                if(state.opcode == 67)
                {
                    // switch to the saved state of the named channel
                    byte restoreChannel = bytes[offset];
                    int savedProgress = state.progress;
                    if(bufferPool.get(restoreChannel) == null)
                    {
                        state.stage = -1;
                        break;
                    }
                    // The channel byte is only peeked here and the 47/48/49 branch below reads it
                    // again; the restored state becomes opcode 49 and its length is raised by one
                    // so the decrement there restores the saved length, e.g. 10 becomes 11 and
                    // then 10.
                    restoreState(restoreChannel);
                    state.opcode = 49;
                    state.length++;
                }
                if(state.opcode == 47 || state.opcode == 48 || state.opcode == 49)
                {
                    byte channel = bytes[offset++];
                    state.channelId = channel;
                    PacketStream packetstream = driver.getChannel(state.channelId);
                    if(packetstream == null)
                    {
                        state.stage = -1;
                        break;
                    }
                    if(state.opcode == 48 || state.opcode == 49)
                        state.length--;
                    if(state.length < 0)
                    {
                        state.stage = -1;
                        break;
                    }
                    handler = packetstream;
                    // Lets the stream write its own length header, if it uses one, before any
                    // payload arrives.
                    packetstream.writeHeader(state.length);
                } else
                {
                    handler = driver.getContext();
                }
                state.stage = 4;
                break;

            case -1: 
                // Drops the rest of this call's bytes and waits for a new opcode; if the error
                // stage is set on a call's last byte, the next call's bytes are the ones dropped.
                offset = end;
                state.stage = 0;
                break;
            }

    }

    public void onErrorCode(int code, Throwable throwable)
    {
        driver.disconnect(code, throwable);
    }

    public void onException(Throwable throwable)
    {
        driver.reportError(throwable);
    }

    public void setNext(InboundSink sink)
    {
        handler = sink;
    }

    public void resetState()
    {
        // Parks the current state under its channel id, replacing any earlier entry for that id.
        bufferPool.put(state.channelId, state);
        state = new ParserState();
    }

    public void restoreState(int channelId)
    {
        state = (ParserState)bufferPool.get(channelId);
    }

    public int getSessionId()
    {
        return driver.getCodecId();
    }

    private byte pendingBytes[] = null;
    private InboundSink handler;
    private WinstationDriver driver;
    private ParserState state;
    private static final int OP_NOP = 0;
    private static final byte TYPE_BYTE = 1;
    private static final byte TYPE_SHORT = 2;
    private static final int OP_HEADER = 3;
    private static final int OP_END = 4;
    private static final int TOKEN_SKIP = -1;
    private static final int OP_OPEN = 47;
    private static final int OP_WRITE = 48;
    private static final int OP_READ = 49;
    private static final int OP_SEND = 67;
    private static final int TOKEN_LEN = -2;
    private static final int TOKEN_VAR = -3;
    private static final int TOKEN_NONE = -1;
    private static final int OP_MAX = 69;
    private IntHashtable bufferPool = new IntHashtable();
    private static final int OPCODE_TABLE[] = {
        -2, -1, -2, -1, -1, -3, -1, -1, 0, -1, 
        -1, -1, -1, -1, -1, -1, 1, -1, 3, -1, 
        1, -3, -2, -3, -2, 5, 6, 4, 4, 1, 
        2, 1, 1, 1, 1, 7, 7, 7, 7, 0, 
        0, 0, 0, 1, 1, 1, 1, 1, -3, -2, 
        -1, -3, -3, -3, 3, 1, 2, -1, -2, -2, 
        -1, -1, -1, -3, -1, -2, -1, -2, -2
    };

}
