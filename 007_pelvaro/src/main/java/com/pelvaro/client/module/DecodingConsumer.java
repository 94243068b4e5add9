/*
 * Forwards incoming bytes to a downstream DataConsumer, either unchanged when bypass is on or
 * after running them through the currently selected decoder. selectDecoder installs and configures
 * a passthrough, simple or LZ decoder, and resetDecoder returns to passthrough. consumeData turns
 * the decoder's one or more output segments into a single forward call. setDataConsumer must be
 * called before consumeData or endConsuming, since both call the downstream consumer directly.
 */
package com.pelvaro.client.module;

public class DecodingConsumer implements Configurable, ByteStream, DataConsumer
{

    private Decoder decoder;
    private DataConsumer dataConsumer;
    private boolean bypassEnabled = false;
    public static final int MODE_SIMPLE = 1;
    public static final int MODE_LZX = 2;
    public static final int MODE_PASSTHROUGH = 0;
	
    public DecodingConsumer()
    {
    
        decoder = new PassthroughDecoder();
    }

    /**
     * Does nothing when windowBits is zero or negative, leaving bypass and the current decoder as
     * they were. An existing decoder of the requested kind is reconfigured rather than replaced,
     * and an unknown mode reconfigures whatever decoder is present. In every positive case bypass
     * ends up off.
     */
    public void selectDecoder(int windowBits, int maxLength, int mode)
    {
        if(windowBits > 0)
        {
            switch(mode)
            {
            case MODE_SIMPLE: 
                if(!(decoder instanceof SimpleDecoder))
                    decoder = new SimpleDecoder();
                break;

            case MODE_PASSTHROUGH: 
                if(!(decoder instanceof PassthroughDecoder))
                    decoder = new PassthroughDecoder();
                break;

            case MODE_LZX: 
                if(!(decoder instanceof LzDecoder))
                    decoder = new LzDecoder();
                break;

            default:
                break;
            }
            decoder.configure(windowBits, maxLength);
            disableBypass();
        }
    }

    /**
     * Discards the current decoder and any window state it held; bypass is left as it was.
     */
    public void resetDecoder()
    {
        decoder = new PassthroughDecoder();
    }

    public void enableBypass()
    {
        bypassEnabled = true;
    }

    public void disableBypass()
    {
        bypassEnabled = false;
    }

    /**
     * The count is how many output segments the decoder produced for this input. Zero forwards
     * nothing, and one forwards the decoder's own buffer region directly. More are copied into one
     * new array so the downstream consumer sees contiguous bytes.
     */
    public void consumeData(byte data[], int offset, int size)
        throws Exception
    {
        if(bypassEnabled)
        {
            dataConsumer.consumeData(data, offset, size);
            return;
        }
        // Reads the field once so that decode and the three getters all address the same decoder
        // object.
        Decoder current = decoder;
        int count = current.decode(data, offset, size);
        byte buffers[][] = current.getOutputBuffers();
        int starts[] = current.getSegmentStarts();
        int lengths[] = current.getSegmentLengths();
        if(count < 1)
            return;
        if(count < 2)
        {
            dataConsumer.consumeData(buffers[0], starts[0], lengths[0]);
            return;
        }
        // Output wraps around the window end; join the segments into one buffer
        int total = 0;
        for(int index = 0; index < count; index++)
            total += lengths[index];

        // Example: segments of 536 and 464 bytes yield a 1000-byte array, with the second segment
        // starting at index 536.
        byte out[] = new byte[total];
        int pos = 0;
        for(int i = 0; i < count; i++)
        {
            System.arraycopy(buffers[i], starts[i], out, pos, lengths[i]);
            pos += lengths[i];
        }

        dataConsumer.consumeData(out, 0, pos);
    }

    public void endConsuming(int code, Throwable cause)
    {
        dataConsumer.endConsuming(code, cause);
    }

    public ChannelContext getChannelContext()
    {
        return null;
    }

    public void setDataConsumer(DataConsumer dataConsumer)
    {
        this.dataConsumer = dataConsumer;
    }

    private final class PassthroughDecoder extends Decoder
    {

        /**
         * Records the caller's own array as the single segment without copying, so downstream
         * receives exactly the bytes passed in.
         */
        public final int decode(byte buf[], int off, int len)
        {
            outputBuffers[0] = buf;
            segmentStarts[0] = off;
            segmentLengths[0] = len;
            return 1;
        }

        public final byte[][] getOutputBuffers()
        {
            return outputBuffers;
        }

        public final int[] getSegmentStarts()
        {
            return segmentStarts;
        }

        public final int[] getSegmentLengths()
        {
            return segmentLengths;
        }

        public final void configure(int windowBits, int maxLength)
        {
        }

        private byte outputBuffers[][];
        private int segmentStarts[];
        private int segmentLengths[];
        private final DecodingConsumer owner;

        PassthroughDecoder()
        {
            owner = DecodingConsumer.this;
            outputBuffers = new byte[1][];
            segmentStarts = new int[1];
            segmentLengths = new int[1];
        }
    }
}
