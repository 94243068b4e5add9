/*
 * Wraps another DataReader, passing the plain reads straight through, and adds decoders for the
 * compact bit layouts of points, rectangles, packed pairs, 24-bit integers and dimensions.
 * Relative points and rectangles add each decoded delta to a running position held in runX and
 * runY, so their results depend on every earlier relative read. Rectangle lists come either as a
 * packed run, where each item's header names the layout of the next, or as a counted batch. Begin
 * a list with beginRectangleRun or beginRectangleBatch, then call readNextRectangle until it
 * returns false. Several results come back in reused scratch objects that the next call
 * overwrites.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.DataReader;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Reads data from a channel, interpreting the data as bit encodings for the
 * primary ThinWire types like Point, Rectangle, Run, and Packed Pair
 */
final class BitReader implements DataReader
{
    /**
     * All reads, including those made inside the decoders below, go to this reader.
     */
    private DataReader source;
    /**
     * Scratch for the three-byte formats, shared by readPackedPair and readPackedInt24; its
     * contents only hold for the call that filled them.
     */
    private byte[] scratch3 = new byte[3];
    /**
     * Scratch pair reused by the MODE_0 rectangle item and by DIM_MODE_7, so a caller must not
     * keep a reference to it.
     */
    private int[] pairValues = new int[2];
    /**
     * Holds each decoded point inside readRectangle before it is copied into the rectangle.
     */
    private Point pointScratch = new Point();
    /**
     * Running position that readRelativePoint adds every delta to; nothing else in this class
     * changes it, so offsets accumulate across all relative points and rectangles read here.
     */
    private int runX;
    private int runY;
    /**
     * Shared buffer handed out by readRow; its 2048 bytes cap offset plus count.
     */
    private byte[] rowBuffer = new byte[2048];

    BitReader(DataReader source)
    {
        this.source = source;
    }

    // methods for DataReader

    /**
     * Reads a single byte from the channel
     */
    public byte readByte() throws IOException
    {
        return source.readByte();
    }

    /**
     * Reads a array of data from the channel
     */
    public void readBytes(byte[] sink, int offset, int length) throws IOException
    {
        source.readBytes(sink, offset, length);
    }

    /**
     * Returns the shared buffer itself, so the caller must use the bytes before the next readRow;
     * bytes outside offset to offset+count keep whatever earlier calls left there.
     */
    public byte[] readRow(int offset, int count) throws IOException
    {
        source.readBytes(rowBuffer, offset, count);
        return rowBuffer;
    }

    public int readUnsignedByte() throws IOException
    {
        return source.readUnsignedByte();
    }

    public int readShort() throws IOException
    {
        return source.readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return source.readUnsignedShort();
    }

    public int readInt() throws IOException
    {
        return source.readInt();
    }

    public int readUnsignedInt() throws IOException
    {
        return source.readUnsignedInt();
    }

    public int readVarInt() throws IOException
    {
        return source.readVarInt();
    }

    public void skip(int length) throws IOException
    {
        source.skip(length);
    }

    public String readString(int length, int offset) throws IOException
    {
        return source.readString(length, offset);
    }

    public int available()
    {
        return source.available();
    }

    // methods for reading bit encodings

    /**
     * Reads a two element packed-pair.
     *
     * @param out Array of two integers in which to store pair
     */
    void readPackedPair(int[] out) throws IOException
    {
        // Two 12-bit values: bytes 0 and 1 are the low eight bits, and the high nibble of byte 2
        // gives bits 8-11 of the first while its low nibble gives those of the second. Bytes 0x34,
        // 0x78, 0x12 yield 0x134 and 0x278.
        source.readBytes(scratch3, 0, 3);
        out[0] = (scratch3[0] & 255) | ((scratch3[2] & 0xF0) << 4);
        out[1] = (scratch3[1] & 255) | ((scratch3[2] & 0xF) << 8);
    }

    /**
     * Reads a three-byte packed integer
     */
    int readPackedInt24() throws IOException
    {
        source.readBytes(this.scratch3, 0, 3);
        // The third byte is the low byte, the first the middle and the second the top, so bytes
        // 0x01, 0x02, 0x03 give 0x020103.
        int val = (scratch3[2] & 255) |
                  ((scratch3[0] & 255) << 8) |
                  ((scratch3[1] & 255) << 16);
        return val;
    }

    /**
     * Reads a 16-byte row and expands it to 16x16 blocks.
     *
     * The first array receives the row repeated 16 times, the second array
     * receives each byte of the row repeated 16 times.
     *
     * @param rows 2D byte array in which to store the result
     */
    void expandBlockRows(byte[][] rows) throws IOException
    {
        // Both arrays must hold at least 256 bytes, one 16x16 block each.
        byte[] row0 = rows[0];
        byte[] row1 = rows[1];

        source.readBytes(row0, 0, 16);

        // Copies the 16 bytes read into offsets 16, 32 and so on up to 240; the source range 0-15
        // is never a target, so each copy reads the original row.
        for (int i = 1; i < 16; i++)
        {
            System.arraycopy(row0, 0, row0, (i << 4), 16);
        }

        // Reads row0[i] only for i below 16, which the copies above left untouched; byte i then
        // fills offsets 16*i to 16*i+15 of row1, stretching each byte across a whole row.
        for (int i = 0; i < 16; i++)
        {
            byte val = row0[i];
            row1[((i << 4)) + (0)] = val;
            row1[((i << 4)) + (1)] = val;
            row1[((i << 4)) + (2)] = val;
            row1[((i << 4)) + (3)] = val;

            row1[((i << 4)) + (4)] = val;
            row1[((i << 4)) + (5)] = val;
            row1[((i << 4)) + (6)] = val;
            row1[((i << 4)) + (7)] = val;      

            row1[((i << 4)) + (8)] = val;
            row1[((i << 4)) + (9)] = val;
            row1[((i << 4)) + (10)] = val;
            row1[((i << 4)) + (11)] = val;      
            row1[((i << 4)) + (12)] = val;
            row1[((i << 4)) + (13)] = val;
            row1[((i << 4)) + (14)] = val;
            row1[((i << 4)) + (15)] = val;      
        }
    }

    /**
     * Reads a Point object from the channel's bit encoding
     */
    private void readAbsolutePoint(Point value) throws IOException
    {
        // Signed byte; the switch masks it to 0-255 before taking its top two bits as the size
        // class.
        int pointHeader = this.readByte();

        switch ((pointHeader & 0xff) >> 6)
        {
            // Class 0 packs both coordinates in this byte: y in bits 3-5 and x in bits 0-2, each
            // 0-7.
            case 0:
                value.y = (pointHeader & 0x38) >> 3;
                value.x = pointHeader & 7;
                return;

            // y comes from the header's six low bits (0-63) and x from one following byte (0-255).
            case 1:
                value.y = pointHeader & 0x3f;
                value.x = source.readByte() & 255;
                return;

            // y takes 14 bits from the header and one more byte, x takes 16 bits from two bytes,
            // high byte first.
            case 2:
                value.y = (pointHeader & 0x3f) << 8;
                value.y = value.y | (source.readByte() & 255);
                value.x = (source.readByte() & 255) << 8;
                value.x = value.x | (source.readByte() & 255);
                return;

            // y is 30 bits and x a full 32 bits, so a set top bit in the first x byte makes x
            // negative.
            case 3:
                value.y = (pointHeader & 0x3f) << 24;
                value.y = value.y | (source.readByte() & 255) << 16;
                value.y = value.y | (source.readByte() & 255) << 8;
                value.y = value.y | (source.readByte() & 255);
                value.x = (source.readByte() & 255) << 24;
                value.x = value.x | (source.readByte() & 255) << 16;
                value.x = value.x | (source.readByte() & 255) << 8;
                value.x = value.x | (source.readByte() & 255);
                return;
        }
    }

    /**
     * Reads a Point object from the channel's bit encoding
     */
    public void readDeltaPoint(Point value) throws IOException
    {
        // The top three bits choose one of eight layouts; every value is a signed delta,
        // sign-extended by shifting its top bit into bit 31 and back down.
        int pointHeader = this.readByte();

        switch ((pointHeader & 0xff) >> 5)
        {
            // Only x moves: bits 0-4 as a signed value from -16 to 15, so header 0x1F gives x = -1
            // and y = 0.
            case 0:
                value.x = ((pointHeader & 0x1f) << 27) >> 27;
                value.y = 0;
                return;

            case 1:
                value.y = ((pointHeader & 0x1f) << 27) >> 27;
                value.x = 0;
                return;

            // The extra byte is taken signed, so y ranges from -128 to 127.
            case 2:
                value.x = ((pointHeader & 0x1f) << 27) >> 27;
                value.y = source.readByte();
                return;

            // Mirror of case 2, with x taken from the signed extra byte.
            case 3:
                value.y = ((pointHeader & 0x1f) << 27) >> 27;
                value.x = source.readByte();
                return;

            // Bit 5 belongs to the value rather than the selector, so cases 4 and 5 share one
            // layout: y is 14 bits (six from the header, eight from the next byte) and x is 16
            // bits, both signed. Header 0xA0 with next byte 0x00 puts a one in bit 31, and the
            // shift by 18 gives y = -8192.
            case 4:
            case 5:
                value.y = ((pointHeader & 0x3f) << 26);
                value.y = value.y | ((source.readByte() & 255) << 18);
                value.y = value.y >> 18;
                value.x = ((source.readByte() & 255) << 24);
                value.x = value.x | ((source.readByte() & 255) << 16);
                value.x = value.x >> 16;
                return;

            // Same method with wider fields: y is 30 bits signed and x a full 32-bit value from
            // four bytes.
            case 6:
            case 7:
                value.y = ((pointHeader & 0x3f) << 26);
                value.y = value.y | ((source.readByte() & 255) << 18);
                value.y = value.y | ((source.readByte() & 255) << 10);
                value.y = value.y | ((source.readByte() & 255) << 2);
                value.y = value.y >> 2;
                value.x = ((source.readByte() & 255) << 24);
                value.x = value.x | ((source.readByte() & 255) << 16);
                value.x = value.x | ((source.readByte() & 255) << 8);
                value.x = value.x | ((source.readByte() & 255));
                return;
        }
    }

    /**
     * Reads a Point object from the channel's bit encoding
     *
     * @param value Object to store the decoded point data
     */
    public void readRelativePoint(Point value) throws IOException
    {
        // The delta is added to the running position and the sum becomes the new running position,
        // so deltas (5,5) then (2,-1) from a start of (0,0) decode to (5,5) and (7,4).
        readDeltaPoint(value);
        value.x += runX;
        value.y += runY;
        runX = value.x;
        runY = value.y;
    }

    /**
     * Reads a Rectangle object from the channel's bit encoding
     *
     * @param value Object to store the decoded rectangle data
     */
    public void readRectangle(Rectangle value) throws IOException
    {
        // The position is relative to the running point and updates it; the size that follows is
        // an absolute point whose x is the width and y the height.
        readRelativePoint(pointScratch);
        value.x = pointScratch.x;
        value.y = pointScratch.y;
        readAbsolutePoint(pointScratch);
        value.width = pointScratch.x;
        value.height = pointScratch.y;
    }

    /**
     * Selects which list readNextRectangle continues; when both flags are set, the run takes
     * precedence over the batch.
     */
    private boolean inRectangleRun = false;
    /**
     * Layout of the next run item, taken from the previous item's header; RECT_MODE_7 marks the
     * end of the run.
     */
    private int rectState;
    /**
     * Edges of the current band; an item that starts a new band places it directly below
     * bottomEdge and measures its left and right deltas against leftEdge and rightEdge.
     */
    private int leftEdge;
    private int rightEdge;
    private int topEdge;
    private int bottomEdge;
    /**
     * Edges of the last rectangle in the band; RECT_MODE_5 and RECT_MODE_6 place the next
     * rectangle to the right of prevRightEdge.
     */
    private int prevLeftEdge;
    private int prevRightEdge;
    /**
     * Rectangles still to read in the current batch.
     */
    private int next;

    private static final int RECT_MODE_0 = 0;
    private static final int RECT_MODE_1 = 1;
    private static final int RECT_MODE_2 = 2;
    private static final int RECT_MODE_3 = 3;
    private static final int RECT_MODE_4 = 4;
    private static final int RECT_MODE_5 = 5;
    private static final int RECT_MODE_6 = 6;
    private static final int RECT_MODE_7 = 7;

    /**
     * Reads the first of a series of previously packed rectangles
     *
     * @param value Object to store the decoded rectangle data
     */
    public boolean beginRectangleRun(Rectangle value) throws IOException
    {
        // A run always starts with a full MODE_0 item; passing null only resets the state, leaving
        // the first item for readNextRectangle.
        inRectangleRun = true;
        rectState = RECT_MODE_0;

        if (value != null)
        {
            if (!readRectangleRunItem(value))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the next of a series of previously packed rectangles
     *
     * @param value Object to store the decoded rectangle data
     */
    private boolean readRectangleRunItem(Rectangle value) throws IOException
    {
        switch (rectState)
        {
            case RECT_MODE_0:
            {
                // Bits 13-15 of each 32-bit header give the next item's mode. Here x is bits 2-12
                // (0-2047), y is a 10-bit value from header bits 0-1 and the next byte, and the
                // packed pair holds width-1 and height-1.
                int modeHeader = source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.x = ((modeHeader >>> 2) & 0x7ff);
                value.y = ((modeHeader << 8) & 0x300) | (source.readByte() & 0xff);
                this.readPackedPair(pairValues);
                value.width  = pairValues[0] + 1;
                value.height = pairValues[1] + 1;

                // Each new band sets all six edges from the rectangle just decoded.
                leftEdge = value.x;
                prevLeftEdge = leftEdge;
                rightEdge = leftEdge + value.width;
                prevRightEdge = rightEdge;
                topEdge = value.y;
                bottomEdge = topEdge + value.height;
                break;
            }

            case RECT_MODE_1:
            {
                // One signed byte: bits 5-7 give the next mode, bits 2-4 a left-edge delta of -4
                // to 3, and bits 0-1 a right-edge delta of -2 to 1, for a one-pixel-high band
                // right under the last one. Flags 0x3D keep mode 1, move the left edge by -1 and
                // the right edge by +1.
                int flags = source.readByte();
                this.rectState = (flags >>> 5) & 0x7;
                value.x = leftEdge + (((flags & 0x1c) << 27) >> 29);
                value.y = bottomEdge;
                value.width = rightEdge + (((flags & 3) << 30) >> 30) - value.x;
                value.height = 1;

                leftEdge = value.x;
                prevLeftEdge = leftEdge;
                rightEdge = leftEdge + value.width;
                prevRightEdge = rightEdge;
                topEdge = value.y;
                bottomEdge = topEdge + 1;
                break;
            }

            case RECT_MODE_2:
            {
                // Height is bits 10-12 plus one (1-8); the left and right deltas are signed 5-bit
                // fields in bits 5-9 and 0-4.
                int modeHeader = this.source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.y = bottomEdge;
                value.height = ((modeHeader >>> 10) & 0x7) + 1;
                value.x = leftEdge + (((modeHeader & 0x3e0) << 22) >> 27);
                value.width = rightEdge + (((modeHeader & 0x1f) << 27) >> 27) - value.x;
                leftEdge = value.x;
                prevLeftEdge = leftEdge;
                rightEdge = leftEdge + value.width;
                prevRightEdge = rightEdge;
                topEdge = value.y;
                bottomEdge = topEdge + value.height;
                break;
            }

            case RECT_MODE_3:
            {
                // Height is bits 6-12 plus one (1-128); the left and right deltas are signed 3-bit
                // fields in bits 3-5 and 0-2.
                int modeHeader = this.source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.y = bottomEdge;
                value.height = ((modeHeader >>> 6) & 0x7f) + 1;
                value.x = leftEdge + (((modeHeader & 0x38) << 26) >> 29);
                value.width = rightEdge + (((modeHeader & 7) << 29) >> 29) - value.x;
                leftEdge = value.x;
                prevLeftEdge = leftEdge;
                rightEdge = leftEdge + value.width;
                prevRightEdge = rightEdge;
                topEdge = value.y;
                bottomEdge = topEdge + value.height;
                break;
            }

            case RECT_MODE_4:
            {
                // Height is bits 4-12 plus one (1-512).
                int modeHeader = this.source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.y = bottomEdge;
                value.height = ((modeHeader >>> 4) & 0x1ff) + 1;

                // Appends one more byte so the two signed 6-bit deltas can use header bits 0-3
                // together with the new byte; the next mode was already taken from the unshifted
                // header.
                modeHeader = (modeHeader << 8) | (this.source.readByte() & 255);
                value.x = leftEdge + (((modeHeader & 4032) << 20) >> 26);
                value.width = rightEdge + (((modeHeader & 0x3f) << 26) >> 26) - value.x;
                leftEdge = value.x;
                prevLeftEdge = leftEdge;
                rightEdge = leftEdge + value.width;
                prevRightEdge = rightEdge;
                topEdge = value.y;
                bottomEdge = topEdge + value.height;
                break;
            }

            case RECT_MODE_5:
            {
                // Adds a rectangle to the same band, with the same top and height. It starts a gap
                // of bits 7-12 plus one after the previous rectangle's right edge and has a width
                // of bits 0-6 plus one. Only prevLeftEdge and prevRightEdge move, so a later band
                // still takes its deltas from the band's first rectangle.
                int modeHeader = this.source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.y = topEdge;
                value.height = bottomEdge - topEdge;
                value.x = prevRightEdge + ((modeHeader >>> 7) & 0x3f) + 1;
                value.width = (modeHeader & 0x7f) + 1;
                prevLeftEdge = value.x;
                prevRightEdge = prevLeftEdge + value.width;
                break;
            }

            case RECT_MODE_6:
            {
                // Wider form of RECT_MODE_5: a 10-bit gap in bits 3-12 and an 11-bit width from
                // bits 0-2 plus one extra byte, each plus one.
                int modeHeader = this.source.readInt();
                this.rectState = (modeHeader >>> 13) & 0x7;
                value.y = topEdge;
                value.height = bottomEdge - topEdge;
                value.x = prevRightEdge + ((modeHeader >>> 3) & 0x3ff) + 1;
                value.width = (((modeHeader & 7) << 8) | (source.readByte() & 255)) + 1;
                prevLeftEdge = value.x;
                prevRightEdge = prevLeftEdge + value.width;
                break;
            }

            // Nothing is read and rectState stays 7, so every later call returns false until
            // beginRectangleRun resets it.
            case RECT_MODE_7:
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the first of a series of unpacked rectangles
     *
     * @param value Object to store the decoded rectangle data
     */
    public boolean beginRectangleBatch(Rectangle value) throws IOException
    {
        // The count is a signed int; zero or a negative value means an empty batch, and the method
        // returns false without reading a rectangle.
        inRectangleRun = false;
        next = source.readInt();
        inRectangleBatch = (next > 0);

        if (inRectangleBatch)
        {
            if (value != null)
            {
                if (!readBatchedRectangle(value))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the next of a series of unpacked rectangles
     *
     * @param value Object to store the decoded rectangle data
     */
    private boolean readBatchedRectangle(Rectangle value) throws IOException
    {
        // Each batched rectangle goes through readRectangle, so batch positions also add to the
        // running point.
        if (next > 0)
        {
            readRectangle(value);
            next--;
            return true;
        }
        else
        {
          return false;
        }
    }

    private boolean inRectangleBatch = false;

    /**
     * Reads the next rectangle either from a packed or unpacked stream.
     *
     * @param value Object to store the decoded rectangle data
     */
    public boolean readNextRectangle(Rectangle value) throws IOException
    {
        // With neither list begun, or after a run reached MODE_7 or a batch ran out, this returns
        // false without reading.
        if (inRectangleRun)
        {
            return readRectangleRunItem(value);
        }

        if (inRectangleBatch)
        {
            return readBatchedRectangle(value);
        }

        return false;
    }

    // fields to support unpacking dimensions
    private int widthA;
    private int heightA;
    /**
     * widthA and heightA are remembered for parity true, widthB and heightB for parity false;
     * DIM_MODE_0 repeats them.
     */
    private int widthB;
    private int heightB;
    /**
     * Returned by every readDimension call, so its values only last until the next call.
     */
    private Dimension dimension = new Dimension();

    private static final int DIM_MODE_0 = 0;
    private static final int DIM_MODE_1 = 1;
    private static final int DIM_MODE_2 = 2;
    private static final int DIM_MODE_3 = 3;
    private static final int DIM_MODE_4 = 4;
    private static final int DIM_MODE_5 = 5;
    private static final int DIM_MODE_6 = 6;
    private static final int DIM_MODE_7 = 7;

    /**
     * Parses a previously packed dimension mode's payload to generate a dimensions structure.
     *
     * @param dimensionMode 0-7 value that affects how dimension parameters encoded
     * @param parity selects which of two remembered dimensions is used and updated
     */
    public Dimension readDimension(int dimensionMode, boolean parity) throws IOException
    {
        // Every mode, including 0, stores its result back into the slot chosen by parity; a mode
        // outside 0-7 leaves dimension unchanged and still stores it.
        switch (dimensionMode)
        {
            case DIM_MODE_0:
                if (parity)
                {
                    dimension.width = this.widthA;
                    dimension.height = this.heightA;
                }
                else
                {
                    dimension.width = this.widthB;
                    dimension.height = this.heightB;
                }

                break;
            // Modes 1 and 2 fix one side at 1 and read the other side from a byte, giving 1-256.
            case DIM_MODE_1:
                dimension.width = 1;
                dimension.height = (source.readByte() & 255) + 1;

                break;
            case DIM_MODE_2:
                dimension.height = 1;
                dimension.width = (source.readByte() & 255) + 1;

                break;
            case DIM_MODE_3:
            {
                // The top two bits give a width of 1-4 and the low six bits a height of 1-64; mode
                // 4 swaps the two.
                int pair = source.readByte() & 255;
                dimension.width = (pair >> 6) + 1;
                dimension.height = (pair & 0x3f) + 1;

                break;
            }
            case DIM_MODE_4:
            {
                int pair = source.readByte() & 255;
                dimension.height = (pair >> 6) + 1;
                dimension.width = (pair & 0x3f) + 1;

                break;
            }
            case DIM_MODE_5:
            {
                dimension.width = (source.readByte() & 255) + 1;
                dimension.height = (source.readByte() & 255) + 1;

                break;
            }
            case DIM_MODE_6:
            {
                // Width gets nine bits, the first byte plus the low bit of the second byte as bit
                // 8, and the second byte's upper seven bits give the height. Bytes 0x10, 0x05
                // decode to width 273 and height 3.
                dimension.width = source.readByte() & 255;
                int pair = source.readByte() & 255;
                dimension.height = (pair >> 1) + 1;
                dimension.width = (dimension.width | ((pair & 1) << 8)) + 1;

                break;
            }
            case DIM_MODE_7:
            {
                // Uses the shared pair scratch; each value is 12 bits, so 1-4096 after adding one.
                int[] pairs = pairValues;
                readPackedPair(pairs);
                dimension.width = pairs[0] + 1;
                dimension.height = pairs[1] + 1;

                break;
            }
        }

        if (parity)
        {
            this.widthA = this.dimension.width;
            this.heightA = this.dimension.height;
        }
        else
        {
            this.widthB = this.dimension.width;
            this.heightB = this.dimension.height;
        }

        return dimension;
    }
}
