/*
 * Splits the inbound byte stream into length-prefixed frames for the data consumer, and puts the
 * same two-byte length prefix on outbound writes to the write stream. While disabled, both
 * directions pass bytes through unchanged. consumeData keeps partial-frame state across calls in
 * the buffer and in inFrame, awaitingHighByte, pendingLowByte, frameLength and remaining, so it
 * must receive inbound bytes in stream order. The data consumer and the write stream are used
 * without null checks, so both must be set before data flows.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.ModuleInfo;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.pd.ProtocolDriver;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RFrameProtocolDriver implements ProtocolDriver {
    private static final String LOG_PREFIX = "RFrameProtDriver>   ";
    private static final boolean DEBUG = false;
    private DataConsumer dataConsumer;
    private boolean enabled = false;
    private WriteStream writeStream;
    private static final int VERSION_LOW = 1;
    private static final int VERSION_HIGH = 1;
    private static final String MODULE_NAME = "RFrameProtocolDriver.class";
    private static final String HOST_MODULE_NAME = "PDRFRAME";
    private static final Date FALLBACK_DATE = new Date();
    private static final int MODULE_SIZE = 0;
    private int encodingType = 1;
    private static final int HEADER_LENGTH = 2;
    private static final int INITIAL_OFFSET = 0; 
    /**
     * Reassembly buffer that starts at 2048 bytes and is replaced by a larger array when a frame
     * needs more; it never shrinks.
     */
    private byte[] buffer = new byte[2048];
    private int bufferLength;
    /**
     * Full length of the frame being reassembled, taken from its header.
     */
    private int frameLength;
    /**
     * Bytes of the current frame that have not yet arrived.
     */
    private int remaining;
    /**
     * True while a frame or its header is split across calls.
     */
    private boolean inFrame;
    /**
     * Set when a call ended after only the low header byte, which is kept in pendingLowByte.
     */
    private boolean awaitingHighByte;
    private int pendingLowByte;

    public void initialize(IcaProfile icaProfile) {
    }

    public int getModuleClass() {
        return 4;
    }

    public int getVersionL() {
        return VERSION_LOW;
    }

    public int getVersionH() {
        return VERSION_HIGH;
    }

    public String getDisplayName() {
        return "Framing";
    }

    public String getModuleName() {
        return MODULE_NAME;
    }

    public String getHostModuleName() {
        return HOST_MODULE_NAME;
    }

    /**
     * Parses the build date as month/day/year:hour:minute:second, and returns FALLBACK_DATE (the
     * time the class was loaded) when the string is empty or unparsable.
     */
    public Date getModuleDate() {
        final SimpleDateFormat f =
            new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        final String dateString = ModuleInfo.getBuildDate();
        if (dateString.length() != 0) {
            try {
                return f.parse(dateString);
            }
            catch (java.text.ParseException ex) {
                return FALLBACK_DATE;
            }
        }
        return FALLBACK_DATE;
    }

    public int getModuleSize() {
        return MODULE_SIZE;
    }

    public int getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(final int encodingType) {
        this.encodingType = encodingType;
    }

    public CapabilityList getCapabilityList() {
        return null;
    }

    public void setCapabilityList(final CapabilityList capabilityList) {
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only clears enabled, so later data passes through unframed.
     */
    public void reset() {
        enabled = false;
    }

    public int getProtocolClass() {
        return 9;
    }

    public void addInitResponseData(OffsetOutputStream offsetOutputStream) {
    }

    public void setWriteStream(final WriteStream writeStream) {
        this.writeStream = writeStream;
    }

    public void setDataConsumer(final DataConsumer dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    /*
     * Each frame starts with a two-byte little-endian length; frames split
     * across calls are collected in the buffer.
     */
    public void consumeData(byte[] data, int offset, int length)
        throws Exception {
        // While disabled, the data goes straight to the consumer with no framing.
        if (!enabled) {
            dataConsumer.consumeData(data, offset, length);
            return;
        }
        // Finishes a frame begun in an earlier call before any new header is read.
        if (inFrame) {
            if (awaitingHighByte) {
                // The high header byte arrived alone at the start of this call and is combined
                // with the saved low byte, e.g. low 0x10 and high 0x01 give 0x0110 = 272.
                frameLength = pendingLowByte | (((int) data[offset] & 0xff) << 8);
                ensureBufferCapacity(frameLength);
                // The whole frame is still to come, so filling starts at the front of the buffer.
                bufferLength = INITIAL_OFFSET;
                remaining = frameLength;
                ++offset;
                --length;
                awaitingHighByte = false;
            }
            // Too few bytes to complete the frame, so all of them are stored and the method waits
            // for the next call.
            if (remaining > length) {
                System.arraycopy(data, offset,
                                 buffer, bufferLength, length);
                bufferLength += length;
                remaining -= length;
                return;
            }
            else {
                System.arraycopy(data, offset,
                                 buffer, bufferLength, remaining);
                // The frame is complete and is delivered from the buffer; any bytes after it fall
                // through to the header loop.
                dataConsumer.consumeData(buffer, INITIAL_OFFSET, frameLength);
                offset += remaining;
                length -= remaining;
                inFrame = false;
            }
        }
        // Each pass reads one header and, when the whole frame is present, delivers it straight
        // from the caller's array without copying.
        while (true) {
            if (length == 0) {
                return;
            }
            // A single leftover byte is only half a header, so it is saved as the low byte for the
            // next call.
            if (length < HEADER_LENGTH) {
                pendingLowByte = ((int) data[offset]) & 0xff;
                awaitingHighByte = true;
                inFrame = true;
                return;
            }
            // The header is little-endian: bytes 0x05 0x00 give a 5-byte frame, and 0x00 0x01 give
            // 256.
            int bytesToProcess = ((int) data[offset] & 0xff)
                               | ((int) data[offset + 1] & 0xff) << 8;
            offset += HEADER_LENGTH;
            length -= HEADER_LENGTH;
            if (bytesToProcess <= length) {
                dataConsumer.consumeData(data, offset, bytesToProcess);
                offset += bytesToProcess;
                length -= bytesToProcess;
            }
            else {
                // The frame runs past this call, so the bytes present are copied and the shortfall
                // is recorded; e.g. a header of 100 with 40 bytes left gives bufferLength 40 and
                // remaining 60.
                inFrame = true;
                ensureBufferCapacity(bytesToProcess);
                System.arraycopy(data, offset, buffer, 0, length);
                frameLength = bytesToProcess;
                bufferLength = length;
                remaining = bytesToProcess - length;
                return;
            }
        }
    }

    /**
     * Allocates a new array without copying. It is only called before a frame's first byte is
     * stored, so nothing is lost.
     */
    private void ensureBufferCapacity(final int size) {
        if (buffer.length < size) {
            buffer = new byte[size];
        }
    }

    /**
     * End of input is passed on whether or not framing is enabled.
     */
    public void endConsuming(int resultCode, Throwable error) {
        dataConsumer.endConsuming(resultCode, error);
    }

    /*
     * Prefixes the data with its two-byte little-endian length, writing the
     * header in front of the data when there is room for it.
     */
    public synchronized void writeBytes(byte[] data, int offset, int length)
        throws Exception {
        if (!enabled) {
            writeStream.writeBytes(data, offset, length);
            return;
        }
        // If at least two bytes precede offset, the header overwrites those two bytes in the
        // caller's own array to avoid a copy. Otherwise the data is copied into a new array two
        // bytes longer.
        int headerOffset = offset - HEADER_LENGTH;
        int otherBytesLength = length;
        byte[] outputData = null;
        if (headerOffset < 0) {
                // need to make scratch buffer.
                outputData = new byte[length + HEADER_LENGTH];
                System.arraycopy(data, offset, outputData,
                                 HEADER_LENGTH, length);
                headerOffset = 0;
            otherBytesLength += HEADER_LENGTH;
        }
        else {
            headerOffset = offset - HEADER_LENGTH;
            outputData = data;
            otherBytesLength += HEADER_LENGTH;
        }
        // Writes the low byte and then the high byte, so length 300 becomes 0x2C, 0x01; only the
        // low 16 bits of length are kept.
        outputData[headerOffset] = (byte) length;
        outputData[headerOffset + 1] = (byte) (length >> 8);
        // Header and payload go out as one contiguous write of length + 2 bytes.
        writeStream.writeBytes(outputData, headerOffset, otherBytesLength);
    }

    public void flush() {
        writeStream.flush();
    }

    public void endWriting(Throwable error) {
        writeStream.endWriting(error);
    }
}
