/*
 * Decodes a drawing command stream. Subclasses supply the primitive byte reads, and this class
 * builds colors, compact points, rectangles, clip regions and bitmaps on top of them. Points read
 * through readOffsetPoint are deltas added to a running origin, which resetOrigin zeroes.
 * readClipRegion copies that origin into a cached object's reader, so coordinates in cached data
 * resolve against the caller's position. Palettes, clip regions, bitmaps and masks are fetched by
 * id from an ObjectCache, and each cached object starts with a type byte that is checked before
 * decoding. The scratch and size points are reused by every call, so calls on one instance must
 * not overlap.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.ChannelContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public abstract class ThinwireStreamReader implements ChannelContext, OrderHandler
{
    public abstract void skipBytes(int n) throws IOException;

    public abstract int readUnsignedByte() throws IOException;

    public abstract int readUnsignedInt() throws IOException;

    public abstract int readUnsignedShort() throws IOException;

    public abstract byte readByte() throws IOException;

    public abstract int remaining();

    public abstract String readString(int flags, int maxlength) throws IOException;

    public abstract int readShort() throws IOException;

    public abstract int readLong() throws IOException;

    public abstract void readFully(byte[] data, int i, int j) throws IOException;

    /**
     * Reusable temporary for decoded points, overwritten by readRectangle, readAbsoluteRectangle,
     * readClipRegion and readBitmapSource, so its value lasts only until the next such call.
     */
    private Point scratch;
    private Point size;
    /**
     * Running position that delta points are added to. It advances with each readOffsetPoint.
     */
    private Point origin;

    public ThinwireStreamReader()
    {
        scratch = new Point();
        size = new Point();
        origin = new Point();
    }

    public abstract int readInt() throws IOException;

    void resetPosition()
    {
        resetOrigin();
    }

    /**
     * Adds the origin to the delta and stores the sum as the new origin, so point also ends up
     * absolute. For example, origin (10,5) and delta (3,-2) leave both at (13,3).
     */
    public void accumulateOrigin(Point point)
    {
        point.translate(origin.x, origin.y);
        origin.setLocation(point);
    }

    protected void resetOrigin()
    {
        origin.setLocation(0, 0);
    }

    public void setOrigin(Point p)
    {
        origin.setLocation(p);
    }

    // 7 bits per byte, lowest group first; the high bit marks a following byte
    public int readVarInt() throws IOException
    {
        int result = 0;
        int shift = 0;

        int b = readByte() & 0xFF;
        while ((b & 0x80) != 0)
        {
            result |= (b & 0x7F) << shift;
            shift += 7;
            b = readByte() & 0xFF;
        }

        // The final byte has its high bit clear, so it is OR'd in unmasked. For example, bytes
        // 0x96 0x01 give 0x16 from the first byte and 1<<7 from the second, for 150.
        return result | (b << shift);
    }

    public int readColor24() throws IOException
    {
        // The first byte read lands in bits 16-23, the second in bits 8-15 and the third in bits
        // 0-7, with alpha forced opaque.
        return 0xFF000000 | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readColor8() throws IOException
    {
        // Alpha is forced to 0xFF, which overrides any high byte that readInt returned.
        return 0xFF000000 | readInt();
    }

    // expands a 5-5-5 RGB value to 8 bits per channel
    public int readColor15() throws IOException
    {
        int n = readUnsignedShort();
        // Each 5-bit channel moves to the top of its 8-bit slot, and its top three bits are
        // repeated in the low three, so 0 maps to 0 and 31 maps to 255. For example, 0x7FFF gives
        // 0xFFFFFFFF.
        return 0xFF000000 |
            ((n & 0x7C00) << 9) |
            ((n & 0x7000) << 4) |
            ((n & 0x03E0) << 6) |
            ((n & 0x0380) << 1) |
            ((n & 0x001F) << 3) |
            ((n & 0x001C) >> 2);
    }

    /**
     * The first palette index and a cache id come from this stream; the cached object supplies its
     * type and the entry count minus one. Type 3 holds 24-bit colors, and type 4 holds signed
     * bytes passed on as ints. For example, start 16 with count byte 3 sets entries 16 through 19,
     * then endBatch runs once.
     */
    public void readCachedColors(BitmapPainter dcb, ObjectCache ob)
        throws IOException
    {
        int start = readUnsignedByte();
        int cached = readUnsignedShort();
        int order = start;

        int type, last;
        ThinwireStreamReader cachedOrderReader = ob.getObjectReader(cached);
        type = cachedOrderReader.readUnsignedByte();
        // Exclusive bound.
        last = start + cachedOrderReader.readUnsignedByte() + 1;
        switch (type)
        {
            case 3:
                while (order < last)
                {
                    dcb.setColor(order++, cachedOrderReader.readColor24());
                }
                break;
            case 4:
                while (order < last)
                {
                    dcb.setColor(order++, cachedOrderReader.readByte());
                }
                break;
            default:
                throw new IOException("Cache object type wrong");
        }
        dcb.endBatch();
    }

    /**
     * The top three bits of the first byte choose the layout. Shifting left by 27 and then
     * arithmetically right by 27 sign-extends a 5-bit value, so 0x1F becomes -1.
     */
    public void readDeltaPoint(Point point) throws IOException
    {
        int i = readByte() & 0xFF;
        switch (i >> 5)
        {
            case 0: // 5-bit x, y zero:
                point.x = ((i & 31) << 27) >> 27;
                point.y = 0;
                break;
            case 1: // 5-bit y, x zero:
                point.y = ((i & 31) << 27) >> 27;
                point.x = 0;
                break;
            case 2: // 5-bit x and a signed byte y:
                point.x = ((i & 31) << 27) >> 27;
                point.y = readByte();
                break;
            case 3: // 5-bit y and a signed byte x:
                point.y = ((i & 31) << 27) >> 27;
                point.x = readByte();
                break;
            case 4: // 14-bit y, 16-bit x:
            case 5:
                // Bit 5 of the first byte belongs to the value, which is why both 4 and 5 land
                // here. Six bits plus the next byte form a 14-bit signed y, and two bytes form a
                // signed 16-bit x.
                point.y = (i & 0x3F) << 26;
                point.y |= (readByte() & 0xFF) << 18;
                point.y >>= 18;

                point.x = (readByte() & 0xFF) << 24;
                point.x |= (readByte() & 0xFF) << 16;
                point.x >>= 16;
                break;
            case 6: // 30-bit y, 32-bit x; significant byte first:
            case 7:
                // Six bits plus three bytes form a 30-bit signed y. The four bytes of x fill the
                // int, so x needs no extension.
                point.y = (i & 0x3F) << 26;
                point.y |= (readByte() & 0xFF) << 18;
                point.y |= (readByte() & 0xFF) << 10;
                point.y |= (readByte() & 0xFF) << 2;
                point.y >>= 2;

                point.x = (readByte() & 0xFF) << 24;
                point.x |= (readByte() & 0xFF) << 16;
                point.x |= (readByte() & 0xFF) << 8;
                point.x |= (readByte() & 0xFF);
                break;
        }
    }

    /**
     * Decodes an unsigned point. The top two bits of the first byte select 1, 2, 4 or 8 bytes in
     * total, and y always comes before x. For example, 0x5A selects two bytes, with y = 26 and x
     * taken from the next byte.
     */
    public void readPoint(Point point) throws IOException
    {
        int i = readByte() & 0xFF;
        switch (i >> 6)
        {
            case 0: // one byte:
                point.y = (i & 56) >> 3;
                point.x = (i & 7);
                break;
            case 1: // two bytes:
                point.y = (i & 63);
                point.x = (readByte() & 0xFF);
                break;
            case 2: // four bytes:
                point.y = (i & 0x3F) << 8;
                point.y |= (readByte() & 0xFF);
                point.x = (readByte() & 0xFF) << 8;
                point.x |= (readByte() & 0xFF);
                break;
            case 3: // eight bytes:
                point.y = (i & 0x3F) << 24;
                point.y |= (readByte() & 0xFF) << 16;
                point.y |= (readByte() & 0xFF) << 8;
                point.y |= (readByte() & 0xFF);

                point.x = (readByte() & 0xFF) << 24;
                point.x |= (readByte() & 0xFF) << 16;
                point.x |= (readByte() & 0xFF) << 8;
                point.x |= (readByte() & 0xFF);
                break;
        }
    }

    public void readOffsetPoint(Point point) throws IOException
    {
        readDeltaPoint(point);
        accumulateOrigin(point);
    }

    public void readPointDirect(Point point) throws IOException
    {
        readPoint(point);
    }

    /**
     * The position is read as a delta and advances the origin. The size is an unsigned point, with
     * x as the width and y as the height.
     */
    public void readRectangle(Rectangle rectangle) throws IOException
    {
        readOffsetPoint(scratch);
        rectangle.x = scratch.x;
        rectangle.y = scratch.y;
        readPoint(scratch);
        rectangle.width = scratch.x;
        rectangle.height = scratch.y;
    }

    /**
     * Both points are read as absolute values, and the origin is left untouched.
     */
    public void readAbsoluteRectangle(Rectangle rectangle) throws IOException
    {
        readPoint(scratch);
        rectangle.x = scratch.x;
        rectangle.y = scratch.y;
        readPoint(scratch);
        rectangle.width = scratch.x;
        rectangle.height = scratch.y;
    }

    public void readSingleClip(BitmapPainter graphics) throws IOException
    {
        graphics.setClipCount(1);
        readRectangle(graphics.getClipRect(0));
    }

    /**
     * The first rectangle's position is a delta read from this stream, and its size comes from the
     * cached object, which must be of type 5. The cached reader starts from the already advanced
     * origin, so its rectangles chain on from the first one. The count is extra + 2: the first
     * rectangle plus extra + 1 read from the cache, so extra 0 gives two clip rectangles.
     */
    public void readClipRegion(BitmapPainter graphics, ObjectCache ob) throws IOException
    {
        readOffsetPoint(scratch);
        ThinwireStreamReader r = ob.getObjectReader(readUnsignedShort());
        r.setOrigin(origin);

        if (r.readByte() != 5)
        {
            throw new IOException("Cache object type wrong");
        }

        r.readPoint(size);
        int extra = r.readVarInt();
        // every further rectangle takes at least two bytes of the cached object
        if (extra < 0 || ((long) extra + 1) * 2 > r.remaining())
        {
            throw new IOException("Clip count out of range");
        }
        int count = extra + 2;
        graphics.setClipCount(count);
        graphics.getClipRect(0).setBounds(scratch.x, scratch.y, size.x, size.y);
        for (int i = 1; i < count; i++)
        {
            r.readRectangle(graphics.getClipRect(i));
        }
    }

    /**
     * Bit 0 of the flag byte says whether a mask id is present. Java evaluates arguments left to
     * right, so the mask id is read before the bitmap id.
     */
    final Bitmap readBitmapOptionalMask(ObjectCache ob) throws IOException
    {
        int n = readUnsignedByte();
        return readMaskedBitmap(ob, ((n & 1) != 0) ? readUnsignedShort() : -1, readUnsignedShort());
    }

    final Bitmap readBitmapWithMaskIds(ObjectCache ob) throws IOException
    {
        return readMaskedBitmap(ob, readUnsignedShort(), readUnsignedShort());
    }

    final Bitmap readBitmapNoMask(ObjectCache ob) throws IOException
    {
        return readMaskedBitmap(ob, -1, readUnsignedShort());
    }

    /**
     * A negative maskId means no mask. Otherwise the object at maskId must be type 3 (int colors)
     * or type 4 (bytes), and its array is passed to setData on the decoded bitmap.
     */
    final Bitmap readMaskedBitmap(ObjectCache ob, int maskId, int bitmapId)
        throws IOException
    {
        Bitmap bm = readBitmapSource(ob, bitmapId);
        if (maskId >= 0)
        {
            ThinwireStreamReader r = ob.getObjectReader(maskId);
            switch (r.readUnsignedByte())
            {
                case 3:
                    bm.setData(r.readIntArray());
                    break;
                case 4:
                    bm.setData(r.readByteArray());
                    break;
                default:
                    throw new IOException("Cache object type wrong");
            }
        }
        return bm;
    }

    /**
     * The object must be type 1, followed by the depth and a point holding width minus one and
     * height minus one. For example, a stored (7,3) gives an 8 by 4 bitmap.
     */
    private final Bitmap readBitmapSource(ObjectCache ob, int bitmapId) throws IOException
    {
        ThinwireStreamReader r = ob.getObjectReader(bitmapId);

        if (r.readUnsignedByte() != 1)
        {
            throw new IOException("Cache object type wrong");
        }

        int depth = r.readUnsignedByte();
        r.readPoint(scratch);
        return Bitmap.readBitmap(r, depth, scratch.x + 1, scratch.y + 1);
    }

    /**
     * The count byte is one less than the number of entries, so an array holds 1 to 256 colors,
     * each read as 24-bit.
     */
    final int[] readIntArray() throws IOException
    {
        int count = readUnsignedByte() + 1;
        int[] iarray = new int[count];
        for (int i = 0; i < count; ++i)
        {
            iarray[i] = readColor24();
        }
        return iarray;
    }

    /**
     * Same count rule as readIntArray: 1 to 256 signed bytes.
     */
    final byte[] readByteArray() throws IOException
    {
        int count = readUnsignedByte() + 1;
        byte[] barray = new byte[count];
        for (int i = 0; i < count; ++i)
        {
            barray[i] = readByte();
        }
        return barray;
    }
}
