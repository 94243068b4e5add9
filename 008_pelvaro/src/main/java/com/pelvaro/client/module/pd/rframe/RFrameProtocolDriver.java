package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.pd.DriverDescriptor;
import com.pelvaro.client.module.pd.ProtocolDriver;

/**
	 Framing protocol driver: every packet carries a 16-bit little-endian length prefix.
*/
public final class RFrameProtocolDriver extends ProtocolDriver
{
	private final static String logPrefix = "RFrameProtDriver>   ";
	private final static DriverDescriptor PROTOCOL_INFO = new DriverDescriptor("Framing", 1, 1, "PDRFRAME", 9);

	private final static boolean DEBUG_ENABLED = false;
	
	private final static int HEADER_SIZE = 2;
	private final static int NO_OFFSET = 0;

	private byte[] frameBuffer = new byte[2 * 1024];
	private int bufferPos;
	private int frameLength;
	private int remaining;
	private boolean inFrame;
	private boolean haveLowByte;
	private int lowByte;
	
	public RFrameProtocolDriver()
	{
		super(false, PROTOCOL_INFO);
	}

    /**
     * Decode inbound stream into frames
     */
    public void receiveData(byte[] source,int offset,int length) throws Exception
    {
        // if downstream decoding is not active, then pass data through
        // unchanged.
        if(!isEncoding())
        {
            // Without encoding no length prefix is expected, so the bytes go upstream exactly as
            // they arrived.
            upstream.receiveData(source,offset,length);
            return;
        }

        // if in a frame fill the buffer
        // if the buffer is full, pass it upstream and then we are done
        // with that frame.
        if (inFrame)
        {
            // The previous call ended after one prefix byte, so this byte completes the length
            // before any payload is copied.
            if (haveLowByte)
            {
                // the high byte of a length prefix split across two reads
                frameLength = lowByte | ((source[offset] & 0xFF) << 8);
                // Example: a saved low byte 0x34 and this byte 0x12 give a frame length of 0x1234,
                // which is 4660 bytes.
                ensureFrameCapacity(frameLength);
                bufferPos = 0;
                remaining = frameLength;
                offset++;
                length--;
                haveLowByte = false;
            }

            // The frame is still incomplete after this read, so keep every byte and wait for the
            // next call.
            if (remaining > length)
            {
                System.arraycopy(source, offset, frameBuffer, bufferPos, length);
                bufferPos += length;
                remaining -= length;
                return;
            }

            // Copy only what the frame still needs; bytes after it begin the next length prefix
            // and are parsed below.
            System.arraycopy(source, offset, frameBuffer, bufferPos, remaining);
            upstream.receiveData(frameBuffer, 0, frameLength);
            offset += remaining;
            length -= remaining;
            inFrame = false;
        }

        // while there is stuff in the buffer
        // read the length
        // if there is enough stuff in the buffer to cover the length
        //    pass the data upstream and continue
        // else
        //    copy the data to the internal buffer
        //    set the appropriate info so we keep filling
        //    return
        while (length != 0)
        {
            if (length >= 2)
            {
                // Little-endian length: bytes 0x10 0x00 give 16, and bytes 0x00 0x01 give 256.
                int packetLength = (source[offset] & 0xff) | ((source[offset + 1] & 0xFF) << 8);

                offset += 2;
                length -= 2;
                // The whole packet is in this read, so forward it straight from the source array
                // without buffering.
                if (packetLength <= length)
                {
                    upstream.receiveData(source, offset, packetLength);
                    offset += packetLength;
                    length -= packetLength;
                    continue;
                }
                else
                {
                    // Only part of the packet arrived, so buffer it and record how many bytes are
                    // still owed.
                    inFrame = true;
                    ensureFrameCapacity(packetLength);
                    System.arraycopy(source, offset, frameBuffer, NO_OFFSET, length);
                    frameLength = packetLength;
                    bufferPos = length;
                    remaining = packetLength - length;
                    return;
                }
            }
            else	// if (length >= 2)
            {
                // Only one prefix byte arrived; keep it and finish the length on the next call.
                lowByte = source[offset] & 0xff;

                haveLowByte = true;
                inFrame = true;
                return;
            }
        }
    }

    /**
     * Grow the frame buffer so that it can hold a frame of the given size
     */
    private void ensureFrameCapacity(int size)
    {
        // The buffer only grows. A larger frame replaces it, and it never shrinks back to 2 KB.
        if (size > frameBuffer.length)
        {
            frameBuffer = new byte[size];
        }
    }

    /**
     * Add a length indicator to the packet and pass it downstream
     */
    public synchronized void writeData(byte[] source, int offset, int length) throws Exception
    {
        if(isEncoding())
        {
            // The prefix goes into the two bytes before offset. Without that room, the data is
            // copied into a new array with space at the front.
            if (offset < HEADER_SIZE)
            {
                byte[] temp = new byte[length + HEADER_SIZE];
                System.arraycopy(source,offset,temp,HEADER_SIZE,length);
                offset = HEADER_SIZE;
                source = temp;
            }
            // Example: a length of 300 is written as 0x2C, then 0x01.
            source[offset - 2] = (byte)length;
            source[offset - 1] = (byte)(length >> 8);
            // Widen the range to cover the prefix before passing it down.
            offset-=HEADER_SIZE;
            length+=HEADER_SIZE;
        }
        sink.writeData(source,offset,length);
    }
}
