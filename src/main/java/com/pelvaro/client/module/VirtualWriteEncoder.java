/*
 * Copies queued packets into an output buffer, framing each sequenced packet with a header that
 * carries its sequence and, for longer payloads, its length. processFrame first finishes a partly
 * sent sequenced packet when the sink is not in high-throughput mode, then writes the frame whole
 * and calls processChunk to drain the queue while space remains. Packets that do not fit are
 * advanced and left at the head, and the returned flag reports this. Each fully sent sequenced
 * packet decrements its entry in ICA30WinstationDriver.INT_BUFFER.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;
import com.pelvaro.client.module.winstation.PendingRequest;
import com.pelvaro.client.module.winstation.PlainPacketBuffer;
import com.pelvaro.client.module.winstation.SequencedPacket;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

final class VirtualWriteEncoder extends ModuleProcessor {
    private final ReducerDispatcher tables;

    private VirtualWriteEncoder(ReducerDispatcher tables) {
        this.tables = tables;
    }

    public final void onWindowChanged(int windowBits, int matchLimit) {
    }

    public final boolean processFrame(byte[] data, int offset, int length, ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        int maxLength = output.getMaxLength();
        // Without high throughput, a partly sent packet must be finished in one piece before new
        // data, and its rest has to fit in the output.
        if(!sink.isHighThroughput() && sink.isPartial()) {
            PendingRequest head = queue.peek();
            if(!(head instanceof SequencedPacket)) {
                throw new IllegalStateException("Partial write of a non-virtual write!");
            }

            SequencedPacket pending = (SequencedPacket)head;
            byte[] pendingData = pending.getBuffer();
            int sequence = pending.getSequence();
            int pendingOffset = pending.getOffset();
            int pendingLength = pending.getLength();
            if(!pending.isAdvanced()) {
                throw new IllegalStateException("We tried to complete a partial write with a write that hadn\'t been partially sent!");
            }

            if(pendingLength > maxLength) {
                throw new IllegalStateException("virtual write too geat for non-High Throughput server!");
            }

            output.write(pendingData, pendingOffset, pendingLength);
            queue.remove();
            // The packet is now complete, so its sequence entry is decremented as in processChunk.
            --ICA30WinstationDriver.INT_BUFFER[sequence];
            sink.setPartial(false);
        }

        // The frame is written whole or rejected, never split.
        if(length > output.getMaxLength()) {
            throw new IllegalStateException("Too large an ICA packet for outbuf!");
        } else {
            output.write(data, offset, length);
            return this.processChunk(queue, output, sink, counter);
        }
    }

    /**
     * Drains the queue in order, stopping when output fills or a header does not fit; returns true
     * when a packet was left partly sent.
     */
    public final boolean processChunk(ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        boolean partial = false;

        while(!queue.isEmpty()) {
            int space = output.getMaxLength();
            PendingRequest head = queue.peek();
            if(head instanceof PlainPacketBuffer) {
                PlainPacketBuffer packet = (PlainPacketBuffer)head;
                byte[] buffer = packet.getBuffer();
                int packetOffset = packet.getOffset();
                int packetLength = packet.getLength();
                // Plain packets carry no header and are split at whatever space is left.
                int written = Math.min(packetLength, space);
                output.write(buffer, packetOffset, written);
                if(written == packetLength) {
                    queue.remove();
                } else {
                    packet.advance(written);
                    partial = true;
                }

                // Output is full; the rest waits for the next call.
                if(space <= written) {
                    return partial;
                }
            } else {
                SequencedPacket packet = (SequencedPacket)head;
                byte[] buffer = packet.getBuffer();
                int sequence = packet.getSequence();
                int packetOffset = packet.getOffset();
                int packetLength = packet.getLength();
                boolean advanced = packet.isAdvanced();
                // Counts the payload plus one: 200 payload bytes give 201, and 300 give 301,
                // written low byte first.
                int encodedLength = packetLength + 1;
                if(!advanced) {
                    byte[] header;
                    int headerLength;
                    // Header size by payload: 1 byte uses 2 header bytes, up to 254 uses 3, up to
                    // 65534 uses 4.
                    if(packetLength == 0) {
                        throw new IllegalArgumentException("Null virtual write requested");
                    }

                    if(packetLength == 1) {
                        headerLength = 2;
                    } else if(encodedLength <= 255) {
                        headerLength = 3;
                    } else {
                        if(encodedLength > '\uffff') {
                            throw new IllegalArgumentException("Cannot create a > 2^32 byte virtual write");
                        }

                        headerLength = 4;
                    }

                    // A header is written only when at least one payload byte can follow it, and
                    // never into fewer than 3 bytes.
                    if(space < 3 || space <= headerLength) {
                        return partial;
                    }

                    int totalLength = packetLength + headerLength;
                    // These totals match the headerLength choice: 1 byte totals 3, 254 bytes total
                    // 257, 255 bytes total 259.
                    if(totalLength <= 3) {
                        // Cloned, so the template arrays from ReducerDispatcher stay unchanged.
                        header = ReducerDispatcher.getHeader2().clone();
                        header[0] = 47;
                        header[1] = (byte)sequence;
                    } else if(totalLength <= 258) {
                        header = ReducerDispatcher.getHeader3().clone();
                        header[0] = 48;
                        header[1] = (byte)encodedLength;
                        header[2] = (byte)sequence;
                    } else {
                        header = ReducerDispatcher.getHeader4().clone();
                        header[0] = 49;
                        header[1] = (byte)encodedLength;
                        header[2] = (byte)(encodedLength >>> 8);
                        header[3] = (byte)sequence;
                    }

                    output.write(header, 0, header.length);
                } else if(sink.isVirtualPending()) {
                    if(space < 5) {
                        return partial;
                    }

                    byte[] header = ReducerDispatcher.getHeader4Alt().clone();
                    header[0] = 67;
                    header[1] = (byte)encodedLength;
                    header[2] = (byte)(encodedLength >>> 8);
                    header[3] = (byte)sequence;
                    output.write(header, 0, header.length);
                    sink.setVirtualPending(false);
                }

                // Read again because a header may have used part of the space.
                space = output.getMaxLength();
                int written = Math.min(packetLength, space);
                output.write(buffer, packetOffset, written);
                if(written == packetLength) {
                    queue.remove();
                    --ICA30WinstationDriver.INT_BUFFER[sequence];
                } else {
                    packet.advance(written);
                    partial = true;
                }

                if(space <= written) {
                    return partial;
                }
            }
        }

        return partial;
    }

    VirtualWriteEncoder(ReducerDispatcher tables, UnusedModuleStub stub) {
        this(tables);
    }
}
