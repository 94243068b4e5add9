/*
 * Drives run-coded bitmap decoding and keeps one reusable decoder per format. The static entry
 * points take a decoder from the pool and let the subclass set it up, which calls start to reset
 * pixelPos and sizes. They then decode the whole image either as literal data when it is small or
 * through decodeAll, and finally release the decoder back to its slot. decodeAll reads one code at
 * a time through readCode, which sets skipLength, runLength and literalMode. It hands these to the
 * subclass's decodeLiteral, fillRun and copyPrevious, all of which advance the shared pixelPos.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Decoding engine for bitmap data in the thinwire two protocol
 */
abstract class DecoderBase extends BitmapDecoder
{
    protected int lastFlags;
    protected OrderReader stream;
    protected boolean literalMode;
    protected int pixelPos;
    protected int pixelCount;
    protected int runLength;
    protected int skipLength;
    protected int bitsPerPixel;
    protected int width;
    protected int height;
    
    protected static final int MAX_SHORT_RUN = 128;
    protected static final int MAX_RUN_CODE = 120;
    protected static final int MASK_7 = 0x07;
    protected static final int FLAG_EXTENDED = 14;
    protected static final int MASK_15 = 0x0f;
    protected static final int CODE_6 = 0x06;
    protected static final int CODE_7 = 0x07;

    private static final int SMALL_LIMIT = 32;

    /**
     * One parked decoder per type index, 0 through 6; a slot is empty while its decoder is in use
     * or before the first call of that type.
     */
    private static final DecoderBase[] decoderPool = new DecoderBase[DECODER_RESERVED];

    /**
     * Takes the parked decoder out of its slot under the lock, so a second caller of the same type
     * meanwhile builds a fresh instance rather than sharing this one's position and buffers. 1bpp
     * and 4bpp both get a PackedDecoder, 16bpp and 24bpp a ThinWireCachedDecoder, and raw and JPEG
     * get null.
     */
    private static final DecoderBase acquireDecoder(int decoderType)
    {
        DecoderBase decoder;
        synchronized (decoderPool) {
            decoder = decoderPool[decoderType];
            decoderPool[decoderType] = null;
        }
        if (decoder != null) {
            return decoder;
        }
        switch (decoderType) {
            case DECODER_1BPP:
                return new PackedDecoder();
            case DECODER_4BPP:
                return new PackedDecoder();
            case DECODER_8BPP:
                return new RunDecoder();
            case DECODER_16BPP:
                return new ThinWireCachedDecoder();
            case DECODER_24BPP:
                return new ThinWireCachedDecoder();
        }
        return null;
    }

    static final void decodeByteSized(int decoderType, int width, int height, OrderReader stream, byte[] pixels) throws IOException
    {
        DecoderBase decoder = acquireDecoder(decoderType);
        try {
            int totalBytes;
            switch (decoderType) {
                case DECODER_1BPP: {
                    // totalBytes is the packed bytes per row, rounded up: width 10 gives 2 bytes
                    // at 1bpp and 5 bytes at 4bpp.
                    totalBytes = (width + 7) / 8;
                    ((PackedDecoder)decoder).setupPacked(width, height, totalBytes, 1, stream, pixels);
                    break;
                }
                case DECODER_4BPP: {
                    totalBytes = (width + 1) / 2;
                    ((PackedDecoder)decoder).setupPacked(width, height, totalBytes, 4, stream, pixels);
                    break;
                }
                case DECODER_8BPP:
                    totalBytes = width;
                    ((RunDecoder)decoder).setupRuns(width, height, stream, pixels);
                    break;
                case DECODER_16BPP:
                case DECODER_24BPP:
                    throw new IllegalArgumentException("Not a byte sized bitmap format: " + decoderType);

                case DECODER_JPEG:
                    throw new ProtocolException("Unsupported decoder type: " + decoderType);

                default:
                    throw new ProtocolException("Bad decoder type: " + decoderType);
            }
            // Images under SMALL_LIMIT packed bytes carry no run codes, so every byte is literal
            // data: 1bpp, width 10, height 3 is 2 * 3 = 6 bytes, read as six literals.
            if (totalBytes * height < SMALL_LIMIT) {
                decoder.decodeLiteral(totalBytes * height); // in literal mode
            }
            else {
                decoder.decodeAll();
            }
        }
        finally {
            if (decoder != null) {
                decoder.release();
            }
            // The decoder goes back into its slot even after an exception, once release has
            // dropped its stream and pixel array.
            decoderPool[decoderType] = decoder;
        }
    }

    static final void decodeIntSized(int decoderType, int width, int height, OrderReader stream, int[] pixels, boolean inverted) throws IOException
    {
        ThinWireCachedDecoder decoder = (ThinWireCachedDecoder)acquireDecoder(decoderType);
        int totalBytes;
        try {
            int bitsPerPixel;

            switch (decoderType) {
                case DECODER_16BPP:
                    bitsPerPixel = 16;
                    totalBytes = width * height * 2;
                    break;
                case DECODER_24BPP:
                    bitsPerPixel = 24;
                    totalBytes = width * height * 3;
                    break;

                case DECODER_1BPP:
                case DECODER_4BPP:
                case DECODER_8BPP:
                    throw new IllegalArgumentException("Not a int sized bitmap format: " + decoderType);

                case DECODER_JPEG:
                    throw new ProtocolException("Unsupported decoder type: " + decoderType);

                default:
                    throw new ProtocolException("Bad decoder type: " + decoderType);
            }
            decoder.startDecoding(width, height, bitsPerPixel, stream, pixels, inverted);
            // Here totalBytes counts the whole image at two or three bytes per pixel, while
            // decodeLiteral takes pixels: 4x3 at 16bpp is 24 bytes, under the limit, so 12 pixels
            // are read literally.
            if (totalBytes < SMALL_LIMIT) {
                decoder.reset();
                decoder.decodeLiteral(width * height); // in literal mode
            }
            else {
                decoder.decodeAll();
            }
        }
        finally {
            if (decoder != null) {
                decoder.release();
            }
            decoderPool[decoderType] = decoder;
        }
    }

    /**
     * Read run and skip counts from bitstream, and set into state variables
     * @param runStartCode initial parameter byte
     * @throws IOException if reading an extended count fails
     */
    protected final void readRunCode(int runStartCode) throws IOException
    {
        // Codes fall into bands that each fix one of the counts: 0-22 give run 0-22 and no skip,
        // 24-34 run 0-10 and skip 1, 36-40 run 0-4 and skip 2, 42-52 skip 3-13 and run 0, 54-58
        // skip 3-7 and run 1, 60-61 skip 3-4 and run 2. Codes 23, 35, 41, 53, 59 and 62 take that
        // band's open count from the stream, and 63 takes both. Code 30 gives run 6, skip 1.
        if (runStartCode > 59) {
            if (runStartCode == 63) {
                // 0x3f: 11 11 11
                skipLength = 0xff;
                runLength = 0xff;
            }
            else {
                runLength = 2;              // run length of 2
                skipLength = (runStartCode == 62 ? 0xff : runStartCode - 57);
            }
        }
        else if (runStartCode > 53) {
            runLength = 1;              // run length of 1
            skipLength = (runStartCode == 59 ? 0xff : runStartCode - 51);
        }
        else if (runStartCode > 41) {
            runLength = 0;              // run length of 0
            skipLength = (runStartCode == 53 ? 0xff : runStartCode - 39);
        }
        else if (runStartCode > 35) {
            runLength = (runStartCode == 41 ? 0xff : runStartCode - 36);
            skipLength = 2;
        }
        else if (runStartCode > 23) {
            runLength = (runStartCode == 35 ? 0xff : runStartCode - 24);
            skipLength = 1;
        }
        else {
            runLength = (runStartCode == 23 ? 0xff : runStartCode);
            skipLength = 0;
        }

        // When both counts are extended, the skip count is read before the run count.
        if (skipLength == 0xff) {
            skipLength = readCount();
        }
        if (runLength == 0xff) {
            runLength = readCount();
        }
        // The stored run is one more than coded, so code 30 ends with a run of 7, and a zero-coded
        // run still covers one unit.
        runLength++;
    }

    protected int readCount() throws IOException
    {
        // A byte under 0xff is the count itself; 0xff escapes to readInt, and a readInt result of
        // 0xffff escapes again to readVarInt. Only escaped counts are checked against
        // 0..pixelCount, and one outside it throws ProtocolException.
        int runCount = stream.readUnsignedByte();
        // an extended count follows
        if (runCount == 0xff) {
            runCount = stream.readInt();
            if (runCount == 0xffff) {
                runCount = stream.readVarInt();
            }
            if (runCount < 0 || runCount > pixelCount) {
                throw new ProtocolException("Bad run count: " + runCount);
            }
        }
        return runCount;
    }

    /**
     * Must run before each decode, because pooled decoders keep pixelPos and sizes from their last
     * image; setupPacked and setupRuns call it.
     */
    protected final void start(int width, int height, int bitsPerPixel, OrderReader stream) {
        this.stream = stream;
        this.height = height;
        this.width = width;
        this.bitsPerPixel = bitsPerPixel;
        this.pixelCount = width * height;
        this.pixelPos = 0;
    }

    /**
     * Drops the stream so a parked decoder does not hold it between images; the subclasses shown
     * also drop their pixel arrays here.
     */
    protected void release() {
        this.stream = null;
    }

    /**
     * Each code first takes skipLength literal units from the stream, then makes runLength units,
     * by fillRun when literalMode is set and otherwise by copying from the row above. The loop
     * ends only when pixelPos reaches pixelCount, so every subclass step must move pixelPos
     * forward.
     */
    protected void decodeAll() throws IOException
    {
        while (pixelPos < pixelCount) {
            readCode();

            if (skipLength != 0) {
                decodeLiteral(skipLength);
            }

            if (literalMode) {
                fillRun(runLength);
            }
            else {
                copyPrevious(runLength);
            }
        }
    }

    protected abstract void readCode() throws IOException;
    protected abstract void decodeLiteral(int count) throws IOException;
    protected abstract void fillRun(int count) throws IOException;
    protected abstract void copyPrevious(int count) throws IOException;
}
