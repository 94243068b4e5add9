package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.util.SmallIntegers;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public class GlyphHandler implements SmallIntegers {
    private Rectangle bounds;
    private static final Point ORIGIN = new Point(0, 0);
    private Point dstOffset, size, glyphOffset, next_end;
    private Point position;
    private Point lastOrigin;
    private byte[] buffer;
    Rectangle dest;

    public GlyphHandler() {
        bounds = new Rectangle();
        dstOffset = new Point();
        size = new Point();
        glyphOffset = new Point();
        position = new Point();
        next_end = new Point();
        dest = new Rectangle(0, 0, 0, 0);
        buffer = new byte[100];
    }

    /**
     * Modes 1 to 3 take a one-byte colour, 4 a word index, 5 a dword index; other modes consume
     * nothing.
     */
    public void applyForeground(BitmapContext bitmapContext, OrderReader in) throws IOException {
        switch (bitmapContext.getMode()) {
        case 1:
        case 2:
        case 3:
            bitmapContext.setForegroundColor(in.readByte());
            break;

        case 4:
            bitmapContext.setForegroundIndex(in.readRgb565());
            break;

        case 5:
            bitmapContext.setForegroundIndex(in.readBgr());
            break;
        }
    }

    public void applyBackground(BitmapContext bitmapContext, OrderReader in) throws IOException {
        switch (bitmapContext.getMode()) {
        case 1:
        case 2:
        case 3:
            bitmapContext.setBackgroundColor(in.readByte());
            break;

        case 4:
            bitmapContext.setBackgroundIndex(in.readRgb565());
            break;

        case 5:
            bitmapContext.setBackgroundIndex(in.readBgr());
            break;
        }
    }

    //draws a list of glyphs on the screen
    public void drawGlyphs(BitmapContext bitmapContext, OrderReader in, BitmapCache cache)
        throws IOException {

        in.readRect(bounds);
        //the # of glyphs is the next value, plus 1.
        int glyphTot = in.readUnsignedByte() + 1;

        //read the origin offset
        in.readPoint(dstOffset);

        if (bitmapContext.isInverted()) {
            //invert the screen area before drawing
            bitmapContext.usePenBackground();
            bitmapContext.invalidateRect(bounds);
        }

        // The first glyph starts from dstOffset itself; later ones add the previous glyph's end
        // delta.
        lastOrigin = ORIGIN;

        for (int i = 0; i < glyphTot; i++) {
            //draw the glyph, using the current absolute start position
            drawGlyph(in, cache);

            //now crop the glyph that was just drawn
            dest.x = position.x;
            dest.y = position.y;
            dest.width = size.x;
            dest.height = size.y;

            bitmapContext.putRectBytes(dest, buffer);

            //at the end of the draw, the position of the last origin is our new
            //absolute start position
            lastOrigin = new Point(next_end);
        }
    }

    private final void drawGlyph(OrderReader in, BitmapCache cache)
        throws IOException {
        //cmdKey
        int key = in.readShort();

        // Each glyph record is read from the cache by key, not from the order stream.
        OrderReader cmdIn = cache.getObject(key);

        //codec id
        cmdIn.readByte();

        cmdIn.readPointSwapped(size);

        //stored sizes are one less than the actual size
        size.translate(1, 1);

        //read the delta offset for the start of the image
        cmdIn.readPoint(glyphOffset);

        cmdIn.readPoint(next_end);

        //apply the origin, move to it
        dstOffset.translate(lastOrigin.x, lastOrigin.y);

        //our current location is actually at the end of the last glyph
        //set our current position
        position.setLocation(dstOffset);

        //apply the image's absolute offset
        position.translate(glyphOffset.x, glyphOffset.y);

        //push the dst offset over by the size
        dstOffset.translate(size.x, 0);

        // Rows are padded to whole bytes: width 10 gives (10+7)>>3 = 2 bytes per row, so 12 rows
        // need 24 bytes.
        int rowSize = ((size.x + 0x07) >> 3);
        int total = (rowSize) * size.y;

        //may need a larger array
        if (buffer.length < total) {
            // The buffer only grows, so it can be longer than the glyph; putRectBytes relies on
            // dest for the size.
            buffer = new byte[total];
        }

        //read the data
        cmdIn.readBytes(buffer, 0, total);
    }
}
