/*
 * Packs queued packets into one output frame, sending each packet's bytes either compressed by a
 * ThinWireDecoder or copied raw, and appends a block of per-packet header records after all
 * payloads. processFrame queues a frame and calls processChunk. processChunk loops over the queue,
 * calling encodeItem for each packet against one header buffer shared by the whole frame.
 * encodeItem writes the payload, picks raw or compressed, and adds that packet's records.
 * Per-channel state in lastCounts and lastCodes lasts across calls until onWindowChanged replaces
 * it, and compression stays off until onWindowChanged gets a positive bit count.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;
import com.pelvaro.client.module.winstation.PacketBuffer;
import com.pelvaro.client.module.winstation.PendingRequest;
import com.pelvaro.client.module.winstation.PlainPacketBuffer;
import com.pelvaro.client.module.winstation.SequencedPacket;

class BandwidthCompressor extends ModuleProcessor {
    private static final int TYPE_ONE = 1;
    private static final int TYPE_TWO = 2;
    private static final int HIGH_BIT = 128;
    private static final int LOW_SEVEN_BITS = 127;
    private static final int SUBCODE_MASK = 7;
    private static final int SHIFT_TWO = 2;
    private static final int MAX_FLOW_CODE = 62;
    private static final int NO_FLOW = 63;
    private static final int SPECIAL_FLOW = 10;
    private static final int CODE_ZERO = 0;
    private static final byte MARKER_BYTE = -8;
    private static final int SEQ_ZERO = 0;
    private static final int SEQ_ONE = 1;
    private static final int SMALL_LIMIT = 450;
    private static final int MAX_ITEMS = 50;
    private static final int HEADER_SIZE_A = 4;
    private static final int HEADER_SIZE_B = 4;
    private static final int RETRY_COUNT = 6;
    /**
     * Action values kept on each PacketBuffer (unset, compress, raw); encodeItem uses the literals
     * -1, 0 and 1 directly.
     */
    private static final int ACTION_UNSET = -1;
    private static final int ACTION_COMPRESS = 0;
    private static final int ACTION_RAW = 1;
    /**
     * Read once at construction; it enables the throughput test in encodeItem, not compression
     * itself.
     */
    private final boolean compressEnabled;
    /**
     * Replaced by each onWindowChanged call with a positive bit count, which drops any earlier
     * encoder state.
     */
    private ThinWireDecoder lzEncoder;
    private boolean compressing;
    /**
     * Input taken per frame stays below this while compressing: 12 bits gives 4096, so items are
     * added only while the running total stays at most 4095.
     */
    private int windowSize;
    /**
     * Indexed by channel 0 to 63: 6 marks a channel whose data compressed poorly, and each later
     * test that passes counts it down towards 0.
     */
    private int[] lastCounts;
    /**
     * 0 means the channel's code record has not been written since onWindowChanged; otherwise it
     * holds that record's mode plus 1.
     */
    private int[] lastCodes;

    public BandwidthCompressor() {
        boolean enabled = true;

        try {
            // Boolean.getBoolean is true only when the property reads "true" in any case, so the
            // test is off by default; the initial true survives only if a security manager blocks
            // the read.
            enabled = Boolean.getBoolean("com.pelvaro.JICA.bandwidthThrottleCompression");
        } catch (SecurityException ignored) {
        }

        this.compressEnabled = enabled;
    }

    /**
     * A zero or negative windowBits only turns compression off and leaves the old encoder and
     * arrays in place.
     */
    public void onWindowChanged(int windowBits, int matchLimit) {
        if(windowBits > 0) {
            this.lzEncoder = new ThinWireDecoder((byte)windowBits, 4, true);
            this.lastCounts = new int[64];
            this.lastCodes = new int[64];
            this.compressing = true;
        } else {
            this.compressing = false;
        }

        // Computed even when compression is turned off; processChunk reads it only while
        // compressing.
        this.windowSize = 1 << windowBits;
    }

    /**
     * Queues the frame behind anything already pending, so older data is sent first.
     */
    public boolean processFrame(byte[] data, int offset, int length, ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        queue.add(new PlainPacketBuffer(data, offset, length));
        return this.processChunk(queue, output, sink, counter);
    }

    /**
     * Takes up to 50 items per frame and stops early when an item would push the input total to
     * windowSize or encodeItem finds no room; returns true when an item was left partly sent at
     * the head of the queue.
     */
    public boolean processChunk(ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        boolean partial = false;
        byte[] headerBytes = new byte[4];
        // The header is filled backwards from its last byte
        GrowableByteBuffer header = new GrowableByteBuffer(headerBytes, headerBytes.length - 1);
        // The reset record is written before any item's records, and the encoder restarts from the
        // sink's current size, so the record precedes all compressed data in the frame.
        if(this.compressing && !this.lzEncoder.isReady()) {
            header.ensureCapacity(4);
            byte[] buffer = header.getBuffer();
            int position = header.getPosition();
            buffer[position] = -8;
            buffer[position - 1] = 1;
            buffer[position - 2] = 0;
            buffer[position - 3] = 4;
            header.setPosition(position - 4);
            int sequence = sink.getSize();
            this.lzEncoder.restart(4, sequence);
        }

        int itemCount = 0;
        int consumed = 0;

        while(!queue.isEmpty() && itemCount < 50) {
            PendingRequest head = queue.peek();
            // Only packet buffers can be split across frames; any other request type here is
            // rejected.
            if(!(head instanceof PacketBuffer)) {
                throw new IllegalArgumentException("VirtualWriteQueue cannot contain write items!");
            }

            PacketBuffer item = (PacketBuffer)head;
            // Because of >=, the total per frame stays strictly below windowSize; an item that
            // would reach it waits for the next frame.
            if(this.compressing && consumed + item.getLength() >= this.windowSize) {
                break;
            }

            byte[] headerBuffer = header.getBuffer();
            int headerPosition = header.getPosition();
            int maxLength = output.getMaxLength();
            // Payload room is the frame maximum minus the header bytes above the current position:
            // a 4-byte buffer at position 3 has used nothing yet.
            byte[] payload = new byte[maxLength - (headerBuffer.length - headerPosition - 1)];
            int payloadOffset = 0;
            ExpansionCounters counters = new ExpansionCounters();
            boolean complete = this.encodeItem(item, header, payload, payloadOffset, maxLength, counters, counter);
            // No input taken means no room was left, so the frame is closed here.
            if(counters.inputLength == 0) {
                break;
            }

            consumed += counters.inputLength;
            // Payloads go out in queue order before the header block, which is appended only after
            // the loop.
            output.write(payload, payloadOffset, counters.outputLength);
            if(complete) {
                queue.remove();
                ++itemCount;
            } else {
                // The item keeps its unsent remainder at the head of the queue, to continue in the
                // next frame.
                item.advance(counters.inputLength);
                partial = true;
            }
        }

        // The block runs from position + 1 to the buffer end; records are placed from the end
        // towards the front, so a reader walking backwards from the frame end meets them in the
        // order they were written.
        byte[] headerBuffer = header.getBuffer();
        int headerPosition = header.getPosition();
        ++headerPosition;
        output.write(headerBuffer, headerPosition, headerBuffer.length - headerPosition);
        return partial;
    }

    /**
     * Fills counters with the input bytes taken and output bytes written, and returns true when
     * the whole remaining item was taken. Four bytes of room are held back, and with fewer than 12
     * left it returns false without touching counters.
     */
    private boolean encodeItem(PacketBuffer item, GrowableByteBuffer header, byte[] out, int outOffset, int maxLength, ExpansionCounters counters, FrameCounter frameCounter) {
        int headerPosition = header.getPosition();
        int available = maxLength - (header.getBuffer().length - headerPosition - 1) - 4;
        if(available < 12) {
            return false;
        } else {
            byte[] data = item.getBuffer();
            int dataOffset = item.getOffset();
            int dataLength = item.getLength();
            item.isAdvanced();
            int channel;
            // Plain packets share channel 63, so both per-channel arrays need 64 entries.
            if(item instanceof SequencedPacket) {
                channel = ((SequencedPacket)item).getSequence();
            } else {
                channel = 63;
            }

            int lengthField = 0;
            // The action is stored on the item, so a partly sent item keeps its first choice in
            // later frames.
            if(item.getAction() == -1) {
                if(this.compressing) {
                    item.setAction(0);
                } else {
                    item.setAction(1);
                }
            }

            // Under heavy traffic, fall back to raw sends for data that does not compress
            if(item.getAction() == 0 && this.compressEnabled) {
                int firstPart = dataLength;
                int remainder = 0;
                // Splits the item at the room available: 1000 bytes with 600 available gives
                // firstPart 600 and remainder 400.
                if(dataLength > available) {
                    firstPart = available;
                    remainder = dataLength - available;
                }

                // At 100000 bytes a second or more, a channel marked as poor (count 6) sends small data raw.
                // Large data is tested again and counts down on success.
                if(frameCounter.targetRate >= 100000L && this.lastCounts[channel] > 0) {
                    // Only the first small item after a channel is marked goes raw; the count then
                    // drops to 5, and later small items keep compressing without changing it.
                    if(firstPart < 450) {
                        if(this.lastCounts[channel] == 6) {
                            item.setAction(1);
                            --this.lastCounts[channel];
                        }
                    } else if(remainder < 450) {
                        if(!this.lzEncoder.checkCompressible(data, dataOffset, firstPart + remainder)) {
                            item.setAction(1);
                            this.lastCounts[channel] = 6;
                        } else {
                            --this.lastCounts[channel];
                        }
                    } else if(!this.lzEncoder.checkCompressible(data, dataOffset, firstPart)) {
                        item.setAction(1);
                        this.lastCounts[channel] = 6;
                    } else {
                        --this.lastCounts[channel];
                    }
                }
            }

            // The record is written once per channel between onWindowChanged calls: channel 10
            // gets mode 0, every other channel mode 1.
            if(this.compressing && this.lastCodes[channel] == 0) {
                int mode;
                if(channel == 10) {
                    mode = 0;
                } else {
                    mode = 1;
                }

                header.ensureCapacity(5);
                byte[] buffer = header.getBuffer();
                int position = header.getPosition();
                buffer[position] = -8;
                buffer[position - 1] = 2;
                buffer[position - 2] = 1;
                buffer[position - 3] = (byte)channel;
                buffer[position - 4] = (byte)mode;
                header.setPosition(position - 5);
                // The record shares the frame with the payload, so the payload room shrinks by its
                // five bytes.
                available -= 5;
                // Storing mode + 1 keeps 0 free to mean not written; the compress call below
                // subtracts 1 to get the mode back.
                this.lastCodes[channel] = mode + 1;
            }

            boolean complete = false;
            boolean compressed = false;
            boolean raw = true;
            if(item.getAction() == 0) {
                raw = false;
                compressed = true;
                int code = this.lastCodes[channel] - 1;
                this.lzEncoder.compress(channel, code, data, dataOffset, dataLength, out, outOffset, available, counters);
                // The encoder took nothing, so there was no room; no flags record is written.
                if(counters.inputLength == 0) {
                    return false;
                }

                int outputLength = counters.outputLength;
                // Large output saving less than a quarter marks the channel: 600 in and 460 out
                // gives 460 >= 337 and 460 > 450, so the count becomes 6.
                if(outputLength >= 337 && outputLength > counters.inputLength * 3 / 4) {
                    this.lastCounts[channel] = 6;
                }

                // Expansion falls back to a raw copy of exactly the bytes the encoder took.
                if(outputLength > counters.inputLength) {
                    raw = true;
                    available = counters.inputLength;
                } else {
                    // Compressed records carry the input byte count as their length.
                    lengthField = counters.inputLength;
                }
            }

            if(raw) {
                int copyLength = dataLength;
                if(copyLength > available) {
                    copyLength = available;
                }

                System.arraycopy(data, dataOffset, out, outOffset, copyLength);
                // Raw lengths are shifted left, with bit 0 set when compression was tried first:
                // 300 raw bytes give 600, or 601 after a failed compression.
                lengthField = copyLength << 1;
                if(compressed) {
                    lengthField |= 1;
                }

                counters.inputLength = copyLength;
                counters.outputLength = copyLength;
            }

            if(counters.inputLength >= dataLength) {
                complete = true;
            }

            // Bits 2 to 7 hold the channel, bit 0 compressed, bit 1 complete: channel 5,
            // compressed and complete, gives 20 | 1 | 2 = 23.
            byte flags = (byte)(channel << 2);
            if(!raw) {
                flags = (byte)(flags | 1);
            }

            if(complete) {
                flags = (byte)(flags | 2);
            }

            header.ensureCapacity(1);
            byte[] buffer = header.getBuffer();
            int position = header.getPosition();
            buffer[position] = flags;
            header.setPosition(position - 1);

            // Length in 7-bit groups, low group first, continuation bit set on all but the last
            for(; lengthField > 127; lengthField >>>= 7) {
                header.ensureCapacity(1);
                byte[] groupBuffer = header.getBuffer();
                int groupPosition = header.getPosition();
                groupBuffer[groupPosition] = (byte)(128 | lengthField & 127);
                header.setPosition(groupPosition - 1);
            }

            header.ensureCapacity(1);
            buffer = header.getBuffer();
            position = header.getPosition();
            buffer[position] = (byte)(lengthField & 127);
            header.setPosition(position - 1);
            return complete;
        }
    }
}
