/*
 * Keeps the drawing state of one thinwire bitmap and forwards drawing calls to a BitmapSurface
 * framebuffer, which resetFramebuffer creates or replaces according to size and mode and which
 * release discards. Colour setters store a byte and, once a framebuffer exists, the value
 * getDirtyMask returns for it; the usePen methods copy one such pair into the pen, and the brush
 * and pattern setters drop the cached rows that getPatternBytes and getPatternInts build. The
 * drawing entry points draw directly when rectCount is zero; otherwise they walk the dirtyRects
 * clip list starting from the lastRectIndex hint and draw each clipped piece, and many then call
 * invertRect over the touched area. Nearly every drawing method returns without effect while there
 * is no framebuffer.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.util.SmallIntegers;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

public final class BitmapContext implements SmallIntegers
{
    static final boolean VERBOSE = false;
    private static final boolean DEBUG = false;
    /**
     * When true, setRectCount(0) with a framebuffer present installs one rectangle covering the
     * whole frame, so later drawing takes the clipped paths instead of the direct ones.
     */
    private final boolean fullFrameClip;
    /**
     * Null until resetFramebuffer runs and again after release; the public drawing methods check
     * it and return early while it is null.
     */
    private BitmapSurface framebuffer;
    /**
     * Remembered so that a framebuffer created later by resetFramebuffer gets the same bits per
     * pixel through setBitsPerPixel.
     */
    private int colorDepth = 0;
    private boolean flipped;
    private Dimension size = new Dimension();

    /**
     * Starts at 0; trySetMode only accepts 3, 4 or 5, and resetFramebuffer picks the framebuffer
     * class from whether it is above 3.
     */
    private int mode;

    byte colorValue;
    /**
     * Package-visible pen state, paired with penColor and filled only by the usePen methods from
     * one of the colour slots below.
     */
    int penIndex;
    /**
     * Each index slot holds the getDirtyMask result for the matching colour byte, or a value given
     * directly through the setXIndex methods; the two can differ if a colour was set while no
     * framebuffer existed.
     */
    private int foregroundIndex;
    private int backgroundIndex;
    private int highlightIndex;
    private int patternIndex;
    private int altIndex;
    byte penColor;
    private byte foregroundColor;
    private byte backgroundColor;
    private byte highlightColor;
    private byte patternColor;
    private byte altColor;
    private boolean inverted = false;
    /**
     * Owned by this context: setBrush and setPatternIndex recycle the current brush before
     * replacing or clearing it.
     */
    private Bitmap brush = null;
    private Point brushOrigin = new Point(0,0);
    /**
     * Output buffers reused by getPatternBytes and getPatternInts; they are only replaced when too
     * small, so they can be longer than the valid data.
     */
    private byte[] byteCache;
    private int[] intCache;
    /**
     * Static, so the filled rows are shared by every instance; each has 256 slots, indexed by the
     * byte value or by a hash of the int value.
     */
    private static byte[][] filledByteRows;
    private static int[][] filledIntRows;
    /**
     * Last pattern result; any change to the pattern index, brush or brush origin sets these to
     * null so the next call rebuilds.
     */
    private byte[] cachedBytes;
    private int[] cachedInts;
    /**
     * Number of valid elements in the last pattern returned, shared by the byte and int paths: the
     * requested length for a solid fill, length times brush height for a brush.
     */
    int cachedLength;

    private final static byte ROP_PATCOPY = (byte)0xf0;
    private final static byte ROP_SRCCOPY = (byte)0xcc;

    private static final int MODE_NONE  = 0;
    private static final int MODE_BASIC = 1;

    /**
     * Returned by reference from getCursorPosition, so callers see and can change the live point.
     */
    private Point cursorPosition = new Point(0,0);
    /**
     * Count of leading entries in dirtyRects that are in use; 0 means drawing is not clipped and
     * goes straight to the framebuffer.
     */
    private int rectCount = 0;
    /**
     * Clip rectangles, expected in bands ordered top to bottom and left to right within a band
     * (see isSorted); the scans below stop early on that order. Entries are reused and filled in
     * place through getDirtyRect.
     */
    private Rectangle[] dirtyRects =
        new Rectangle[]{
            new Rectangle(), new Rectangle(),
            new Rectangle(), new Rectangle() };
    /**
     * Index where the next clip scan starts; set to the rectangle that held the end of the last
     * drawn segment so consecutive strokes find their rectangle at once.
     */
    private int lastRectIndex = 0;

    /**
     * Scratch objects shared by the methods below. clipRect, boundsRect and areaRect are all the
     * same object as scratchRect, and tempBounds is tempRect, so one method must never use two
     * names of the same object at once.
     */
    private transient Point penPosition = new Point();
    private transient Point nextPosition = new Point();
    private transient Point anchorPoint = new Point();
    private transient Point currentPoint = penPosition;
    private transient Point pendingPoint = nextPosition;
    private transient Rectangle scratchRect = new Rectangle();
    private transient Rectangle tempRect = new Rectangle();
    private transient Rectangle clipRect = scratchRect;
    private transient Rectangle boundsRect = scratchRect;
    private transient Rectangle tempBounds = tempRect;
    private transient Rectangle areaRect = scratchRect;

    /**
     * Creates a context without the full-frame clip rectangle.
     */
    public BitmapContext() {
        this(false);
    }

    public BitmapContext(boolean clip) {
        fullFrameClip = clip;
    }

    /**
     * Passes flush to the framebuffer if there is one; nothing happens otherwise.
     */
    public void flush()  {
        if (framebuffer != null) {
            framebuffer.flush();
        }
    }

    /**
     * Finishes the framebuffer and drops it; later drawing calls do nothing until resetFramebuffer
     * builds a new one.
     */
    public void release()  {
        if (framebuffer != null) {
            framebuffer.finish();
            framebuffer = null;
        }
    }

    public Point getCursorPosition()
    {
        return cursorPosition;
    }

    /**
     * Copies the coordinates into the existing point rather than keeping the caller's object.
     */
    public void setCursorPosition(final Point position)
    {
        cursorPosition.setLocation(position);
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Any mode other than 3, 4 or 5 leaves the current mode unchanged and returns false. The
     * framebuffer is not rebuilt here; resetFramebuffer applies the new mode.
     */
    public boolean trySetMode(final int mode)
    {
        final boolean ok = mode == 3 || mode == 4 || mode == 5;
        if ( ok ) {
            this.mode = mode;
        }
        return ok;
    }

    /**
     * Reuses the framebuffer when width, height and the mode-derived flag all still match;
     * otherwise it finishes the old one and builds a new one, then records the size and resets the
     * clip list.
     */
    public void resetFramebuffer(
        final int width,
        final int height,
        final DisplayCanvas canvas,
        final Surface surface)
    {
        // Mode 4 or 5 gives true and selects PaletteBitmap; mode 3 or the initial 0 gives false
        // and selects an IndexedBitmap built with 8.
        final boolean palette = mode > 3;
        // The flag is compared with isDirect() of the current framebuffer, so a change of mode
        // across the value 3 forces a rebuild even at the same size.
        if ( framebuffer == null ||
             width != framebuffer.getWidth() ||
             height != framebuffer.getHeight() ||
             palette != framebuffer.isDirect() ) {
            // The old framebuffer is finished before the new one is created.
            if (framebuffer != null) {
                framebuffer.finish();
                framebuffer = null;
            }
            if ( palette ) {
                framebuffer = new PaletteBitmap(
                    width, height, this, canvas, surface);
            } else {
                framebuffer = new IndexedBitmap(
                    width, height, 8, this, canvas, surface);
            }
            // A new framebuffer takes the depth stored by setDepth, so depth may be set before or
            // after the reset.
            framebuffer.setBitsPerPixel(colorDepth);
        }
        size.setSize(width, height);
        // Resets clipping to none, or to the full frame when fullFrameClip is set and the
        // framebuffer now exists.
        setRectCount(0);
    }

    /**
     * Only allowed before any framebuffer exists; afterwards the size comes from resetFramebuffer
     * and this throws IllegalStateException.
     */
    public void setSize(final Dimension dim)
    {
        if ( framebuffer != null ) {
            throw new IllegalStateException(
                "Setting size of context with framebuffer");
        }
        size.setSize(dim);
    }

    /**
     * Returns the live Dimension, not a copy.
     */
    public Dimension getSize()
    {
        return size;
    }

    /**
     * Stores the depth for future framebuffers and applies it at once to the current one.
     */
    public void setDepth(final int depth)
    {
        colorDepth = depth;
        if (framebuffer != null) {
            framebuffer.setBitsPerPixel(depth);
        }
    }

    public void setFlipped(final boolean val)
    {
        flipped = val;
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    /**
     * Returns the framebuffer's clip region, or null when there is no framebuffer.
     */
    public Bitmap getSurface()
    {
        return framebuffer == null ? null : framebuffer.getClipRegion();
    }

    /**
     * Takes the value minus one in the low 4 bits and copies each 2-bit field into a whole nibble:
     * bits 0-1 times 5 give 0x0, 0x5, 0xa or 0xf, and bits 2-3 times 0x14 give 0x00, 0x50, 0xa0 or
     * 0xf0. Example: val 16 gives i = 15, then 0x0f | 0xf0 = 0xff; val 1 gives 0; val 0 wraps to
     * 15 and also gives 0xff.
     */
    public void setColorValue(final byte val)
    {
        int i = val - 1 & 0x0f;
        colorValue = (byte)((i & 0x03) * 0x05 | (i & 0x0c) * 0x14);
    }

    /**
     * The byte is always stored, but the index is only refreshed when a framebuffer exists;
     * otherwise the old foregroundIndex stays until this is called again.
     */
    public void setForegroundColor(final byte val)
    {
        foregroundColor = val;
        if (framebuffer == null) {
            return;
        }

        // The colour is masked to 0..255 so that negative bytes are passed as their unsigned
        // values.
        foregroundIndex = framebuffer.getDirtyMask(val & 0xff);
    } 

    public void setBackgroundColor(final byte val)
    {
        backgroundColor = val;
        if (framebuffer == null) {
            return;
        }

        backgroundIndex = framebuffer.getDirtyMask(val & 0xff);
    }

    public void setAltColor(final byte val)
    {
        altColor = val;
        if (framebuffer == null) {
            return;
        }

        altIndex = framebuffer.getDirtyMask(val & 0xff);
    }

    public void setHighlightColor(final byte val)
    {
        highlightColor = val;
        if ( framebuffer == null ) {
            return;
        }
        highlightIndex = framebuffer.getDirtyMask(val & 0xff);
    }

    /**
     * Unlike the other colour setters this goes through setPatternIndex, so it also drops the
     * cached pattern rows and recycles any brush, but only when a framebuffer exists.
     */
    public void setPatternColor(final byte val)
    {
        patternColor = val;
        if ( framebuffer == null ) {
            return;
        }
        setPatternIndex(framebuffer.getDirtyMask(val & 0xff));
    }

    /**
     * These setters change only the index; the matching colour byte keeps its old value.
     */
    public void setForegroundIndex(final int idx)
    {
        foregroundIndex = idx;
    }
    public void setBackgroundIndex(final int idx)
    {
        backgroundIndex = idx;
    }
    public void setAltIndex(final int idx)
    {
        altIndex = idx;
    }
    public void setHighlightIndex(final int idx)
    {
        highlightIndex = idx;
    }
    /**
     * After this the pattern is solid: the brush is recycled and cleared, and the next
     * getPatternBytes or getPatternInts call fills rows with patternColor or patternIndex.
     */
    public void setPatternIndex(final int idx)
    {
        patternIndex = idx;
        cachedBytes = null;
        cachedInts = null;

        if ( brush != null ) {
            brush.recycle();
            brush = null;
        }
    }

    /**
     * Copies the current foreground pair; later changes to the foreground slot do not reach the
     * pen until one of these is called again.
     */
    public void usePenForeground()
    {
        penColor = foregroundColor;
        penIndex = foregroundIndex;
    }
    public void usePenBackground()
    {
        penColor = backgroundColor;
        penIndex = backgroundIndex;
    }
    public void usePenAlt()
    {
        penColor = altColor;
        penIndex = altIndex;
    }
    public void usePenHighlight()
    {
        penColor = highlightColor;
        penIndex = highlightIndex;
    }

    public boolean isInverted()
    {
        return inverted;
    }
    /**
     * Resets the flag to false; toggleInverted flips it.
     */
    public void clearInverted()
    {
        inverted = false;
    }
    public void toggleInverted()
    {
        inverted = !inverted;
    }

    /**
     * Recycles the previous brush and takes ownership of the new one. The cached rows are cleared
     * because they were built from the old brush.
     */
    public void setBrush(Bitmap brush)
    {
        if ( this.brush != null ) {
            this.brush.recycle();
        }
        this.brush = brush;
        cachedBytes = null;
        cachedInts = null;
    }
    
    /**
     * The brush origin sets the rotation applied in getPatternBytes and getPatternInts, so the
     * cached rows are dropped.
     */
    public void setBrushOrigin(Point point)
    {
        brushOrigin.setLocation(point);
        cachedBytes = null;
        cachedInts = null;
    }

    /**
     * Packs the channels as 0xRRGGBB; the & 0xff masks stop sign extension, so r = 0x12, g = 0x34,
     * b = 0x56 gives 0x123456 and r = (byte)0x80 gives 0x800000 rather than a negative number.
     */
    public void setPaletteEntry(
        final int index,
        final byte r,
        final byte g,
        final byte b)
    {
        if (framebuffer == null) {
            return;
        }

        framebuffer.markDirtyRange(index, (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff);
    }

    public void setPaletteValue(final int index, final int value)
    {
        if ( framebuffer == null ) {
            return;
        }

        framebuffer.markDirtyRange(index, value);
    }

    /**
     * Only an IndexedBitmap framebuffer rebuilds its colour model; other framebuffer types and a
     * missing framebuffer are left as they are.
     */
    public void refreshSurface()
    {
        if (framebuffer != null && framebuffer instanceof IndexedBitmap) {
            ((IndexedBitmap)framebuffer).rebuildColorModel();
        }
    }

    /**
     * Treats the getDirtyMask value as packed 0xRRGGBB and returns 1 when 2 times red plus 5 times
     * green plus blue exceeds 1024, else 0; 0 also when there is no framebuffer. Example: 0xffffff
     * gives 2040, so 1; 0x404040 gives 8 * 64 = 512, so 0.
     */
    public int isBright(final int index)
    {
        if (framebuffer == null) {
            return 0;
        }

        final int color = framebuffer.getDirtyMask(index);
        return 2*(color >> 16) + 5*(color >> 8 & 0xff)
            + (color & 0xff) > 1024 ? 1 : 0;
    }

    public java.awt.image.ColorModel getColorModel()
    {
        if (framebuffer == null) {
            return null;
        }

        return framebuffer.getColorModel();
    }

    /**
     * Builds pattern rows as bytes: without a brush, one solid row of patternColor; with an
     * IndexedRaster brush, one row per brush row, each length bytes long. A cached result is
     * returned without checking length again, so callers read cachedLength for the valid size.
     */
    byte[] getPatternBytes(final int length)
    {
        if ( cachedBytes != null ) {
            return cachedBytes;
        }

        if ( brush == null ) {
            // The solid row comes from the shared static table and can be longer than length, so
            // cachedLength records the length that was asked for.
            cachedLength = length;
            return cachedBytes = createFilledBytes(patternColor, length);
        } else if ( !(brush instanceof IndexedRaster) ) {
            brush = null;
            return getPatternBytes(length);
        }
        
        // Here the variable named width holds the raster stride, used as the step between source
        // rows, and pitch holds the pixel width, used as the pattern period.
        final IndexedRaster raster = (IndexedRaster)brush;
        byte[] result = byteCache;
        final int height = raster.getHeight();
        final int width = raster.getStride();
        final int pitch = raster.getWidth();
        final int size = height * width;

        // The buffer only grows; it holds height rows of length bytes each.
        if ( result == null || result.length < length * height ) {
            result = new byte[length * height];
            byteCache = result;
        }

        final int xoffset = brushOrigin.x;
        final int yoffset = brushOrigin.y;
        byte[] buffer = raster.pixels;
        final byte[] lookup = raster.getBytes();
        
        // When the raster has a byte lookup table, each pixel is mapped through it into a fresh
        // copy, so raster.pixels itself is not changed.
        if ( lookup != null ) {
            final byte[] tmpbuf = new byte[buffer.length];
            for (int i = 0; i < size; i++) {
                tmpbuf[i] = lookup[buffer[i] & 0xff];
            }
            buffer = tmpbuf;
        }

        // Rows are rotated vertically by the origin: with height 8 and origin y 3, output row 0
        // reads source row 3 and output row 5 reads source row 0.
        for (int row = 0; row < height; row++) {
            final int rowbase = (row + yoffset) % height * width;
            final int destbase = row * length;
            // The brush is no wider than a row: one period is copied, rotated left by the origin
            // x, and then repeated across the row.
            if ( pitch <= length ) {
                if ( xoffset == 0 ) {
                    System.arraycopy(buffer, rowbase, result, destbase, pitch);
                } else {
                    // Example: pitch 8 and origin x 3 copy source bytes 3..7 to positions 0..4 and
                    // bytes 0..2 to positions 5..7.
                    final int second = xoffset;
                    final int first = pitch - second;
                    System.arraycopy(buffer, rowbase + second, result, destbase, first);
                    System.arraycopy(buffer, rowbase, result, destbase + first, second); 
                }
                // Doubles the filled prefix each pass: for length 20 and pitch 8 it copies 8
                // bytes, giving 16, then the last 4, giving 20.
                for (int filled = pitch; filled < length; filled *= 2) {
                    System.arraycopy(result, destbase, result, destbase + filled, Math.min(filled, length - filled));
                }
            } else if ( xoffset == 0 ) {
                System.arraycopy(buffer, rowbase, result, destbase, length);
            } else {
                final int second = xoffset;
                final int first = pitch - second;
                // When the part after the origin already covers the row, one copy is enough;
                // otherwise the row wraps to the start of the source row.
                if ( first >= length ) {
                    System.arraycopy(buffer, rowbase + second, result, destbase, length);
                } else {
                    System.arraycopy(buffer, rowbase + second, result, destbase, first);
                    System.arraycopy(buffer, rowbase, result, destbase + first, length - first); 
                }
            }
        }
        // The result holds height rows, so the valid size is length times height.
        cachedLength = length * height;
        return cachedBytes = result;
    }

    /**
     * Int version of getPatternBytes: without a brush the solid row is built from patternIndex;
     * with a brush each row is produced as int pixels, rotated by the brush origin and repeated to
     * length.
     */
    int[] getPatternInts(final int length)
    {
        if ( cachedInts != null ) {
            return cachedInts;
        }

        if ( brush == null ) {
            cachedLength = length;
            // Note that the solid fill uses patternIndex here, while the byte path uses
            // patternColor.
            return cachedInts = createFilledInts(patternIndex, length);
        }
 
        int[] result = intCache;
        final int height = brush.getHeight();
        final int width = brush.getStride();
        final int size = height * width;

        if ( result == null || result.length < length * height ) {
            result = new int[length * height];
            intCache = result;
        }

        final int xoffset = brushOrigin.x;
        final int yoffset = brushOrigin.y;

        // Type 0 is read as a RasterBase with int pixels. Types 1 to 3 are IndexedRasters whose
        // byte pixels are converted to ints.
        switch ( brush.getType() ) {
            case 0 : {
                final RasterBase raster = ((RasterBase)brush);
                final int[] buffer = raster.pixels;
                for (int row = 0; row < height; row++) {
                    final int rowbase = (row + yoffset) % height * width;
                    final int destbase = row * length;

                    int second = rowbase;
                    int count = 0;
                    // pos starts at the origin x and wraps with modulo the stride, so with stride
                    // 4 and origin 1 a row starts with pixels 1, 2, 3, 0. At most min(stride,
                    // length) values are copied before the doubling loop repeats them.
                    int pos = xoffset;
                    while ( count < width && count < length ) {
                        pos %= width;
                        result[destbase + count] = buffer[rowbase + pos];
                        count += 1;
                        pos += 1;
                    }

                    for (int filled = width; filled < length; filled *= 2) {
                        System.arraycopy(result, destbase, result, destbase + filled, Math.min(filled, length - filled));
                    }
                }
                break;
            }
            case 1 :
            case 2 :
            case 3 : {
                IndexedRaster raster = ((IndexedRaster)brush);
                byte[] buffer = raster.pixels;
                // The same optional byte lookup as in getPatternBytes, applied to a fresh copy.
                final byte[] lookup = raster.getBytes();
               if ( lookup != null ) {
                    final byte[] tmpbuf = new byte[buffer.length];
                    for (int i = 0; i < size; i++) {
                        tmpbuf[i] = lookup[buffer[i] & 0xff];
                    }
                    buffer = tmpbuf;
                }
                // The framebuffer colour model is fetched even when a colour table exists, so this
                // branch needs a framebuffer.
                ColorModel model = framebuffer.getColorModel();
                final int[] colors = raster.getInts();
            
                for (int row = 0; row < height; row++) {
                    final int rowbase = (row + yoffset) % height * width;
                    final int destbase = row * length;
                    
                    int second = rowbase;
                    int count = 0;
                    int pos = xoffset;
                    // Each pixel byte is turned into an int through the raster's own int table
                    // when it has one, otherwise through the framebuffer's ColorModel.getRGB.
                    if ( colors != null ) {
                        while ( count < width && count < length ) {
                            pos %= width;
                            result[destbase + count] = colors[buffer[rowbase + pos] & 0xff];
                            count += 1;
                            pos += 1;
                        }
                    } else { // AWT
                        while ( count < width && count < length ) {
                            pos %= width;
                            result[destbase + count] = model.getRGB(buffer[rowbase + pos] & 0xff);
                            count += 1;
                            pos += 1;
                        }
                    }

                    for (int filled = width; filled < length; filled *= 2) {
                        System.arraycopy(result, destbase, result, destbase + filled, Math.min(filled, length - filled));
                    }
                }
                break;
            }
        }
        // As in the byte path, the result holds height rows of length values.
        cachedLength = length * height;
        return cachedInts = result;
    }

    /**
     * Returns a shared row filled with val that is at least size long, and may be longer. Callers
     * must only read it: the same array is handed to every later call with that byte value.
     */
    public final static byte[] createFilledBytes(
        final byte val, final int size)
    {
        if (filledByteRows == null) {
            filledByteRows = new byte[256][];
        }
        // The unsigned byte value selects one of the 256 slots directly.
        byte[] result = filledByteRows[val & 0xff];

        // A row that is too short is extended: its existing contents are copied and the filled
        // prefix is doubled. Example: a cached row of 16 and size 40 copy 16, then 16 more to
        // reach 32, then the last 8.
        if ( result == null || result.length < size ) {
            final byte[] fill = new byte[size];
            int filled;
            if ( result != null ) {
                filled = result.length;
                System.arraycopy(result, 0, fill, 0, filled); 
            } else {
                filled = 1;
                fill[0] = val;
            }
            for ( ; filled < size; filled *= 2) {
                System.arraycopy(fill, 0, fill, filled, Math.min(filled, size - filled));
            }
            result = fill;
            filledByteRows[val & 0xff] = result;
        }
        return result;
    }

    /**
     * Int version of createFilledBytes. The 256 slots are chosen by a hash of the value, so
     * different values can share a slot, and a row holds only one value at a time.
     */
    public final static int[] createFilledInts(final int val, final int size)
    {
        if (filledIntRows == null) {
            filledIntRows = new int[256][];
        }

        // Folds shifted copies of the value into 8 bits. Example: 0xff gives 0xff ^ 0x07 = 0xf8,
        // since the larger shifts leave 0; 0 gives slot 0.
        final int hash = (val ^ val >>> 5 ^ val >>> 11 ^ val >>> 15 ^ val >>> 17) & 0xff;
        int[] result = filledIntRows[hash];

        // result[0] != val detects a slot that belongs to another value with the same hash; it is
        // then rebuilt from one element and replaces that value's row.
        if ( result == null || result.length < size || result[0] != val ) {
            final int[] fill = new int[size];
            int filled;

            if ( result != null && result[0] == val ) {
                filled = result.length;
                System.arraycopy(result, 0, fill, 0, filled);
            } else {
                filled = 1;
                fill[0] = val;
            }

            for ( ; filled < size; filled *= 2) {
                System.arraycopy(fill, 0, fill, filled, Math.min(filled, size - filled));
            }
            result = fill;
            filledIntRows[hash] = result;
        }
        return result;
    }

    /**
     * Draws one row between two columns. A right-to-left pair is changed into a left-to-right span
     * shifted one place, so the start pixel is kept and the end pixel is left out: lsidx 10, rsidx
     * 4 becomes 5..11.
     */
    public void drawHorizontalLine(int lsidx, int row, int rsidx)
    { 
        if (framebuffer == null) {
            return;
        }

        if ( rsidx < lsidx ) {
            int leftidx = rsidx + 1;
            int rightidx = lsidx + 1;
        
            lsidx = leftidx;
            rsidx = rightidx;
        }

        // Positions passed to fillRowMask are linear offsets row * stride + column, with step 1
        // along the row. Example: stride 640, row 2, span 5..11 gives fillRowMask(1285, 1291, 1)
        // and invertRect(5, 2, 6, 1).
        final int width = framebuffer.getStride();
        framebuffer.getWidth();
        framebuffer.fillRowMask(width * row + lsidx, width * row + rsidx, 1);
        framebuffer.invertRect(lsidx, row, rsidx - lsidx, 1);
    }

    /**
     * Column version of drawHorizontalLine: a bottom-to-top pair becomes btmridx + 1 .. topridx +
     * 1, and the step is one stride, so each step goes down one row.
     */
    public void drawVerticalLine(int column, int topridx, int btmridx)
    {
        if ( framebuffer == null ) {
            return;
        }

        if ( btmridx < topridx ) {
            int leftidx = btmridx + 1;
            int rightidx = topridx + 1;
        
            topridx = leftidx;
            btmridx = rightidx;
        }

        final int width = framebuffer.getStride();
        // Example: stride 640, column 3, rows 10 down to 4 become 5..11, so fillRowMask(3203,
        // 7043, 640) and invertRect(3, 5, 1, 6).
        framebuffer.fillRowMask(width * topridx + column, width * btmridx + column, width);
        framebuffer.invertRect(column, topridx, 1, btmridx - topridx);
    }

    /**
     * Draws a 45-degree line from (lsidx, tridx) to (rsidx, bridx). An upward line is reversed:
     * both y values move to the other end plus 1, and x is shifted one place toward the old start,
     * plus 1 for a line going left and minus 1 for one going right.
     */
    public void drawDiagonalLine(
        int lsidx, int tridx, int rsidx, int bridx)
    {
        if ( framebuffer == null ) {
            return;
        }

        if ( bridx < tridx ) {
            final int leftidx = bridx + 1;
            final int rightidx = tridx + 1;
            final int topidx = lsidx;

            tridx = leftidx;
            bridx = rightidx;

            if ( rsidx < lsidx ) {
                lsidx = rsidx + 1;
                rsidx = topidx + 1;
            } else {
                lsidx = rsidx - 1;
                rsidx = topidx - 1;
            }
        }

        final int width = framebuffer.getStride();
        framebuffer.getWidth();
        // The step is one stride plus or minus one column, so each step moves one row down and one
        // column right (stride + 1) or left (stride - 1). Example: stride 640 from (0,0) to (4,4)
        // gives fillRowMask(0, 2564, 641).
        framebuffer.fillRowMask(width * tridx + lsidx, width * bridx + rsidx, width + (lsidx < rsidx ? 1 : -1));
        // For a line going left the area starts one column right of rsidx, matching the shifted
        // end column.
        if ( lsidx < rsidx ) {
            framebuffer.invertRect(lsidx, tridx, rsidx - lsidx, bridx - tridx);
        } else {
            framebuffer.invertRect(rsidx + 1, tridx, lsidx - rsidx, bridx - tridx);
        }
    }

    public void drawPixelBytes(
        final int lsidx,
        final int tridx,
        final int width,
        final int bitheight,
        final byte[] data,
        final int olidx)
    {
        if ( framebuffer == null ) {
            return;
        }

        // Only the height is trimmed, to the framebuffer's bottom edge: with a framebuffer 480
        // high, tridx 470 and bitheight 20, 10 rows are written.
        int height = bitheight;
        final int bitmax = framebuffer.getHeight();
        if ( tridx + bitheight > bitmax ) {
            height = bitmax - tridx;
        }
        framebuffer.putBytes(lsidx, tridx, width, height, data, olidx);
    }

    public void drawPixelBytesClipped(
        final int lsidx, final int tridx,
        final int width, final int height,
        final byte[] data, final int olidx,
        final Rectangle clip)
    {
        if ( framebuffer == null ) {
            return;
        }
        framebuffer.putBytesClipped(lsidx, tridx, width, height, data, olidx, clip);
    }

    public void fillRectangle(final byte color, final Rectangle rect)
    {
        // Unpacks the rectangle and fills it with the given raster operation through fillRegion.
        fillRegion(color, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Without a brush this uses blitRegion, with the target point as destination and rect.x,
     * rect.y as the source origin; with a brush it uses blitBrushRegion, with rect.x, rect.y as
     * the brush origin. The size always comes from rect.
     */
    public void blitPattern(byte color, Rectangle rect, Bitmap brush, Point point)
    {
        if ( brush == null ) {
            blitRegion(
                color, point.x, point.y, rect.width, rect.height, rect.x,
                rect.y);
        } else {
            blitBrushRegion(
                color, point.x, point.y, rect.width, rect.height, brush, rect.x,
                rect.y);
        }
    }

    public void blitPatternAt(byte color, Bitmap brush, Point point)
    {
        // Draws the whole brush at the point, starting at its own origin 0,0.
        blitBrushRegion(
            color, point.x, point.y, brush.getWidth(), brush.getHeight(), brush, 0, 0);
    }

    public void fillRegion(
        final byte color,
        final int lsidx, final int tridx,
        final int width, final int height)
    {
        if (framebuffer == null) {
            return;
        }
        framebuffer.rasterOp(color, lsidx, tridx, width, height);
    }

    /**
     * The first coordinate parameter receives the x value and the second the y value, whatever
     * their names say; blitPattern passes point.x then point.y.
     */
    public void blitRegion(
        final byte color,
        final int tridx, final int lsidx,
        final int width, final int height,
        final int odx, final int ody)
    {
        if (framebuffer == null) {
            return;
        }
        framebuffer.rasterOpPattern(color, tridx, lsidx, width, height, odx, ody);
    }

    public void blitBrushRegion(
        final byte color,
        final int tridx, final int lsidx,
        final int width, final int height,
        final Bitmap brush, final int orx, final int ory)
    {
        if ( framebuffer == null ) {
            return;
        }

        framebuffer.rasterOpBrush(
            color, tridx, lsidx, width, height, brush, orx, ory);
    }

    /**
     * Copies srect of src to trect within clip through the framebuffer, then calls invertRect with
     * srect's position and size. This method has no null check, so it must only be called once a
     * framebuffer exists.
     */
    public void copyArea(
        final Bitmap src, final Rectangle srect, final Rectangle trect,
        final Rectangle clip)
    {
        framebuffer.blitRegion(src, srect, trect, clip);
        final Rectangle temp;

        if ( clip != null ) {
            temp = srect;
            temp.intersection(clip);
        } else {
            temp = srect;
        }

        framebuffer.invertRect(temp.x, temp.y, temp.width, temp.height);
    }

    public void copyRegion(
        final int tridx, final int lsidx,
        final int width, final int height,
        final int odx, final int ody)
    {
        if ( framebuffer == null ) {
            return;
        }
        framebuffer.copyRect(
            tridx, lsidx, width, height, odx, ody);
    }

    public void fillArea(
        final int lsidx, final int tridx, final int width, final int height)
    {
        if ( framebuffer == null ) {
            return;
        }
        framebuffer.fillRect(lsidx, tridx, width, height);
    }

    /**
     * Reads pixels out of the framebuffer into data through getBytes and returns that call's
     * result; returns 0 when there is no framebuffer.
     */
    public int putPixelBytes(
        final int lsidx, final int tridx,
        final int width, final int height,
        final byte[] data, final int olidx)
    {
        if ( framebuffer == null ) {
            return 0;
        }

        return framebuffer.getBytes(
            lsidx, tridx, width, height, data, olidx);
    }

    /**
     * Writes data into the framebuffer through setBytes, the counterpart of putPixelBytes.
     */
    public void writePixelBytes(
        final int lsidx, final int tridx,
        final int width, final int height,
        final byte[] data, final int olidx)
    {
        if ( framebuffer == null ) {
            return;
        }
        framebuffer.setBytes(lsidx, tridx, width, height, data, olidx);
    }

    public Bitmap grabRegion(final Rectangle rect)
    {
        if ( framebuffer == null ) {
            return null;
        }

        // When the sub-bitmap is an IndexedRaster its byte data is set to null before it is
        // returned.
        final Bitmap result = framebuffer.subBitmap(rect);
        if ( result instanceof IndexedRaster ) {
            ((IndexedRaster)result).setByteData((byte[])null);
        }
        return result;
    }

    public void blitBrushToRect(Rectangle brect, Bitmap brush)
    {
        if ( framebuffer == null ) {
            return;
        }
        // Copies the brush into the rectangle from the brush origin 0,0, using the ROP_SRCCOPY
        // code, then reports the same area through invertRect.
        blitBrushRegion(ROP_SRCCOPY,
                        brect.x, brect.y, brect.width, brect.height,
                        brush, 0, 0);
        framebuffer.invertRect(brect.x, brect.y, brect.width, brect.height);
    }

    public void markDirty(int x, int y, int w, int h)
    {
        if ( framebuffer == null ) {
            return;
        }

        // Only calls invertRect on the area; no pixels are drawn.
        framebuffer.invertRect(x, y, w, h);
    }

    // Helper methods

    final static boolean isNibbleMixed(byte initial) {
        // True when the high and low nibbles differ. Sign extension from >>> on a byte does no
        // harm because of the 0x0f mask. Example: 0x33 gives false; (byte)0xf3 gives 0xc, so true.
        return 0 != ((initial >>> 4 ^ initial) & 0x0f);
    }
    
    final static boolean isPairMixed(byte initial) {
        // Compares bits 2-3 with bits 0-1 and bits 6-7 with bits 4-5: 0x55 gives false and 0x1b
        // gives true.
        return 0 != ((initial >>> 2 ^ initial) & 0x33);
    }
    
    final static boolean isBitMixed(byte initial) {
        // Compares each odd bit with the even bit below it: 0x33 gives false, while 0x55 gives
        // 0x7f & 0x55, so true.
        return 0 != ((initial >>> 1 ^ initial) & 0x55);
    }

    /**
     * Sets how many leading dirtyRects entries are in use, growing the array when needed. Only the
     * full-frame case writes a rectangle here; callers fill the others through getDirtyRect.
     */
    public void setRectCount(final int rcount)
    {
        int count = rcount;

        // With fullFrameClip and a framebuffer, a count of zero becomes one rectangle covering the
        // whole frame.
        if ( rcount == 0 ) {
            if ( fullFrameClip && framebuffer != null ) {
                count = 0x01;
                dirtyRects[0].setBounds(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
            }
        }
        rectCount = count;

        // Keeps the scan hint in range: with lastRectIndex 3 and a new count of 3, the hint goes
        // back to 0.
        if ( count <= lastRectIndex ) {
            lastRectIndex = 0;
        }

        // Growing keeps the existing Rectangle objects and adds new empty ones: a count of 6 over
        // 4 entries reuses 4 and creates 2.
        if ( dirtyRects.length < rectCount ) {
            final Rectangle[] buffer = new Rectangle[rectCount];
            System.arraycopy(dirtyRects, 0, buffer, 0, dirtyRects.length);

            for ( int i = dirtyRects.length; i < rectCount; i++ ) {
                buffer[i] = new Rectangle();
            }
            dirtyRects = buffer;
        }
    }

    /**
     * Returns the live entry for the caller to fill; only the array length bounds i, not
     * rectCount.
     */
    public Rectangle getDirtyRect(int i) {
        return dirtyRects[i];
    }

    /**
     * Checks the banded order that the clip scans depend on. A rectangle that starts at or below
     * ny, the lowest bottom seen so far, opens a new band with x reset to 0; otherwise it must
     * start at or right of the previous rectangle's right edge and not above the band top.
     * Example: (0,0,10,5), (10,0,5,5), (0,5,20,5) passes; (10,0,5,5) followed by (0,0,10,5) fails
     * on x.
     */
    public boolean isSorted() {
        int x = 0x00;
        int y = 0x00;
        int ny = y;

        boolean result = true;

        for ( int i = 0; i < rectCount; i++ ) {
            final Rectangle rect = dirtyRects[i];
            if ( rect.y >= ny ) {
                // The band top becomes the previous lowest bottom, not this rectangle's y.
                y = ny;
                x = 0;
            }

            if ( rect.x < x ) {
                result = false;
                break;
            }

            x = rect.x + rect.width;
            
            if ( rect.y < y ) {
                result = false;
                break;
            }

            ny = Math.max(ny, rect.y + rect.height);
        }
        return result;
    }

    public void setPenPosition (final Point pos) {
        penPosition.setLocation(pos);
    }

    /**
     * Moves the pen relative to its position without drawing.
     */
    public void movePen(final int x, final int y) {
        penPosition.translate(x, y);
    }

    /**
     * Draws from the pen rsx columns sideways and leaves the pen at the end point. With clipping,
     * the segment is drawn separately inside each clip rectangle it crosses.
     */
    public void moveHorizontal(final int rsx) {
        final int leftx;
        final int rightx;
        final int y;
        nextPosition.setLocation(penPosition);
        nextPosition.translate(rsx, 0);

        if ( rectCount == 0 ) {
            drawHorizontalLine(penPosition.x, penPosition.y, nextPosition.x);
        } else {
            Rectangle rect;
            leftx = penPosition.x;
            rightx = nextPosition.x;
            y = penPosition.y;

            // The segment is bounded by half-open edges left..right and top..bottom; for a move to
            // the left the span is shifted one place, as drawHorizontalLine does.
            final int left = rsx > 0 ? leftx : rightx + 1;
            final int top = y;
            final int right = rsx > 0 ? rightx : leftx + 1;
            final int bottom = y + 1;
            final int length = rsx > 0 ? rsx : -rsx;
            int temp = length;
            int index = lastRectIndex;
            // Visit order: i goes from the hint down to 0, then from hint + 1 upward; for hint 2
            // that is 2, 1, 0, 3, 4 and so on. Setting i to 0 and continuing ends the downward
            // phase, since the next step from 0 jumps to hint + 1.
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                rect = dirtyRects[i];
                final int mxx = rect.x;
                final int max = mxx + rect.width;
                final int mxy = rect.y;
                final int may = mxy + rect.height;
                if ( i <= index ) {
                    // Downward phase: a rectangle starting below the segment is skipped, and one
                    // lying wholly above it, or in its band but left of it, means earlier ones
                    // cannot match, so the downward phase ends.
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= top || mxy <= top && max <= left ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= top ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                // Skips rectangles in the right rows that do not overlap the segment's columns.
                if ( mxx >= right || max <= left ) {
                    continue;
                }

                // Each end of the part drawn is the pen or end point when the rectangle contains
                // it; otherwise it is the rectangle edge in the direction of travel. Example: pen
                // (5,2), rsx 10, rectangles (0,0,8,10) and (8,0,10,10) draw 5..8 and then 8..15.
                final boolean ileft = mxx <= leftx && max > leftx;
                final boolean iright = mxx <= rightx + 1 && max >= rightx;
                final int lxx = ileft ? leftx : rsx > 0 ? mxx : max - 1;
                final int rxx = iright ? rightx : rsx > 0 ? max : mxx - 1;

                drawHorizontalLine(lxx, y, rxx);
                // The rectangle holding the end point becomes the hint for the next move.
                if ( iright ) {
                    lastRectIndex = i;
                }
                // Subtracts the columns drawn; in the example 10 - 3 leaves 7, then 7 - 7 reaches
                // 0 and the loop stops.
                temp -= rsx > 0 ? rxx - lxx : lxx - rxx;
                if ( temp <= 0 ) {
                    break;
                }
            }
        }
        penPosition.setLocation(nextPosition);
    }

    /**
     * Column version of moveHorizontal: the same scan, clipping the segment to each clip rectangle
     * by rows.
     */
    public void moveVertical(final int dsy) {
        final int leftx;
        final int y;
        final int bottomy;
        nextPosition.setLocation(penPosition);
        nextPosition.translate(0, dsy);

        if ( rectCount == 0 ) {
            drawVerticalLine(penPosition.x, penPosition.y, nextPosition.y);
        } else {
            Rectangle rect;
            leftx = penPosition.x;
            y = penPosition.y;
            bottomy = nextPosition.y;

            final int left = leftx;
            final int top = dsy > 0 ? y : bottomy + 1;
            final int right = leftx + 1;
            final int bottom = dsy > 0 ? bottomy : y + 1;
            final int length = dsy > 0 ? dsy : -dsy;
            int temp = length;
            int index = lastRectIndex;
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                rect = dirtyRects[i];
                final int mxx = rect.x;
                final int max = mxx + rect.width;
                final int mxy = rect.y;
                final int may = mxy + rect.height;
                if ( i <= index ) {
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= top || mxy <= top && max <= left ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= top ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                if ( mxx >= right || max <= left ) {
                    continue;
                }

                // Since the columns already overlap, only the rows decide whether the start and
                // end lie inside; rxx holds the clipped end row.
                final boolean ileft = mxy <= y && may > y;
                final boolean iright = mxy <= bottomy + 1 && may >= bottomy;
                final int lyy = ileft ? y : dsy > 0 ? mxy : may - 1;
                final int rxx = iright ? bottomy : dsy > 0 ? may : mxy - 1;

                drawVerticalLine(leftx, lyy, rxx);
                if ( iright ) {
                    lastRectIndex = i;
                }
                temp -= dsy > 0 ? rxx - lyy : lyy - rxx;
                if ( temp <= 0 ) {
                    break;
                }
            }
        }
        penPosition.setLocation(nextPosition);
    }

    /**
     * Draws a 45-degree move and leaves the pen at the end. With clipping, moves where x and y
     * change in opposite directions go to moveDiagonalNeg, and all others go to moveDiagonalPos.
     */
    public void moveDiagonal(final int rsx, final int dsy) {
        nextPosition.setLocation(penPosition);
        nextPosition.translate(rsx, dsy);

        if ( rectCount == 0 ) {
            drawDiagonalLine(
                penPosition.x, penPosition.y, nextPosition.x, nextPosition.y);
        } else if ( rsx * dsy < 0 ) {
            moveDiagonalNeg(rsx, dsy);
        } else {
            moveDiagonalPos(rsx, dsy);
        }
        penPosition.setLocation(nextPosition);
    }

    /**
     * Clips a diagonal where x + y stays equal to leftx + topy. A rectangle is crossed only when
     * its top-left corner sum is at most that constant and its bottom-right corner sum (exclusive
     * edges) is larger.
     */
    private void moveDiagonalNeg(final int rsx, final int dsy) 
    {
        final int rightx = nextPosition.x;
        final int bottomy = nextPosition.y;
        final int leftx = penPosition.x;
        final int topy = penPosition.y;

        Rectangle rect;

        // True when moving right, which here means moving up; the bounding rows are then bottomy +
        // 1 .. topy + 1.
        final boolean ldirx = rightx > leftx;

        final int left = ldirx ? leftx : rightx + 1;
        final int top = ldirx ? bottomy + 1 : topy;
        final int right = ldirx ? rightx : leftx + 1;
        final int bottom = ldirx ? topy + 1 : bottomy;
        final int length = right - left;
        int temp = length;
        int index = lastRectIndex;
        for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
            rect = dirtyRects[i];
            final int mxx = rect.x;
            final int max = mxx + rect.width;
            final int mxy = rect.y;
            final int may = mxy + rect.height;
            if ( i <= index ) {
                if ( mxy >= bottom ) {
                    continue;
                } else if ( may <= top || mxy <= top && max <= left ) {
                    i = 0;
                    continue;
                }
            } else if ( may <= top ) {
                continue;
            } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                break;
            }
            if ( mxx >= right || max <= left ) {
                continue;
            } else if ( ! ( mxx + mxy <= leftx + topy && max + may > leftx + topy ) ) {
                continue;
            }

            final boolean ileft = rect.contains(leftx, topy);
            final boolean iright = rect.contains(rightx, bottomy);

            final int lxx, lyy, rxx, ryy;

            // When the start lies outside, the entry point is where the line meets the rectangle's
            // bottom or left edge (right: bottom or right edge), whichever the corner sum test
            // selects. Example: pen (0,10), end (10,0), rectangle (2,0,10,6): mxx + may = 8 <= 10,
            // so the entry is at row 5, column 5.
            if ( ileft ) {
                lxx = leftx;
                lyy = topy;
            } else if ( ldirx ) {
                if ( mxx + may <= leftx + topy ) {
                    lyy = may - 1;
                    lxx = leftx + ( topy - lyy );
                } else {
                    lxx = mxx;
                    lyy = topy + ( leftx - lxx );
                }
            } else {
                if ( max + mxy > leftx + topy ) {
                    lyy = mxy;
                    lxx = leftx + ( topy - lyy );
                } else {
                    lxx = max - 1;
                    lyy = topy + ( leftx - lxx );
                }
            }
                    
            // The exit is found the same way against the opposite edges, at the exclusive edge on
            // the far side; in the example the end point (10,0) lies inside, so the part drawn is
            // (5,5) to (10,0).
            if ( iright ) {
                rxx = rightx;
                ryy = bottomy;
            } else if ( ldirx ) {
                if ( max + mxy > rightx + bottomy ) {
                    ryy = mxy - 1;
                    rxx = rightx + ( bottomy - ryy );
                } else {
                    rxx = max;
                    ryy = bottomy + ( rightx - rxx );
                }
            } else {
                if ( mxx + may <= rightx + bottomy ) {
                    ryy = may;
                    rxx = rightx + ( bottomy - ryy );
                } else {
                    rxx = mxx - 1;
                    ryy = bottomy + ( rightx - rxx );
                }
            }

            drawDiagonalLine(lxx, lyy, rxx, ryy);
                    
            if ( iright ) {
                lastRectIndex = i;
            }
            // The horizontal extent drawn is subtracted, since for a 45-degree line it matches the
            // vertical extent.
            temp -= ldirx ? rxx - lxx : lxx - rxx;
            if ( temp <= 0 ) {
                break;
            }                    
        }
    }        

    /**
     * Clips a diagonal where x - y stays equal to leftx - topy. A rectangle is crossed only when
     * its top-right corner gives a larger difference and its bottom-left corner a smaller one.
     */
    private void moveDiagonalPos(int rsx, int dsy) 
    {
        final int rightx = nextPosition.x;
        final int bottomy = nextPosition.y;
        final int leftx = penPosition.x;
        final int topy = penPosition.y;

        Rectangle rect;

        final boolean ldirx = rightx > leftx;

        final int left = ldirx ? leftx : rightx + 1;
        final int top = ldirx ? topy : bottomy + 1;
        final int right = ldirx ? rightx : leftx + 1;
        final int bottom = ldirx ? bottomy : topy + 1;
        final int length = right - left;
        int temp = length;
        int index = lastRectIndex;
        for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
            rect = dirtyRects[i];
            final int mxx = rect.x;
            final int max = mxx + rect.width;
            final int mxy = rect.y;
            final int may = mxy + rect.height;
            if ( i <= index ) {
                if ( mxy >= bottom ) {
                    continue;
                } else if ( may <= top || mxy <= top && max <= left ) {
                    i = 0;
                    continue;
                }
            } else if ( may <= top ) {
                continue;
            } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                break;
            }
            if ( mxx >= right || max <= left ) {
                continue;
            } else if ( ! ( max - mxy > leftx - topy && mxx - may < leftx - topy ) ) {
                continue;
            }

            final boolean ileft = rect.contains(leftx, topy);
            final boolean iright = rect.contains(rightx, bottomy);

            final int lxx, lyy, rxx, ryy;

            // Entry for a line going right and down is on the top edge when the top-left corner
            // lies left of the line, else on the left edge. Example: pen (0,0), end (10,10),
            // rectangle (4,2,10,4): 4 - 2 is not below 0, so the entry is (4,4).
            if ( ileft ) {
                lxx = leftx;
                lyy = topy;
            } else if ( ldirx ) {
                if ( mxx - mxy < leftx - topy ) {
                    lyy = mxy;
                    lxx = leftx + ( lyy - topy );
                } else {
                    lxx = mxx;
                    lyy = topy + ( lxx - leftx );
                }
            } else {
                if ( max - may < leftx - topy ) {
                    lxx = max - 1;
                    lyy = topy + ( lxx - leftx );
                } else {
                    lyy = may - 1;
                    lxx = leftx + ( lyy - topy );
                }
            }
                    
            // Exit is on the exclusive bottom or right edge; in the example max - may = 8 is not
            // below 0, so the exit is row 6, column 6, and (4,4) to (6,6) is drawn.
            if ( iright ) {
                rxx = rightx;
                ryy = bottomy;
            } else if ( ldirx ) {
                if ( max - may < rightx - bottomy ) {
                    rxx = max;
                    ryy = bottomy + ( rxx - rightx );
                } else {
                    ryy = may;
                    rxx = rightx + ( ryy - bottomy );
                }
            } else {
                if ( mxx - mxy < rightx - bottomy ) {
                    ryy = mxy - 1;
                    rxx = rightx + ( ryy - bottomy );
                } else {
                    rxx = mxx - 1;
                    ryy = bottomy + ( rxx - rightx );
                }
            }

            drawDiagonalLine(lxx, lyy, rxx, ryy);
                    
            if ( iright ) {
                lastRectIndex = i;
            }
            temp -= ldirx ? rxx - lxx : lxx - rxx;
            if ( temp <= 0 ) {
                break;
            }                    
        }
    }

    /**
     * Fills with fillRect, which takes no colour from this call.
     */
    public void fillRectangleClipped(final Rectangle rect)
    {
        if ( framebuffer == null ) {
            return;
        }

        framebuffer.fillRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Fills rect unclipped, or fills its intersection with each overlapping clip rectangle, found
     * with the same banded scan as the moves.
     */
    public void invalidateRect(final Rectangle rect) {
        if ( framebuffer == null ) {
            return;
        }

        if ( rectCount == 0 ) {
            fillRectangleClipped(rect);
        } else {
            Rectangle mrect;
            int left = rect.x;
            int top = rect.y;
            final int right = left + rect.width;
            final int bottom = top + rect.height;
            int index = lastRectIndex;
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                mrect = dirtyRects[i];
                final int mxx = mrect.x;
                final int max = mxx + mrect.width;
                final int mxy = mrect.y;
                final int may = mxy + mrect.height;
                if ( i <= index ) {
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= top || mxy <= top && max <= left ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= top ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                if ( mxx >= right || max <= left ) {
                    continue;
                }
                // The scan tests above guarantee the rectangles overlap, so clipRect (the
                // scratchRect object) is always written here.
                intersectRects(rect, mrect, clipRect);

                fillRectangleClipped(clipRect);
                // When one clip rectangle contains the whole target, the piece drawn equals rect,
                // so no other rectangle is needed and it becomes the hint.
                if ( clipRect.equals(rect) ) {
                    lastRectIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Writes a block of pixel bytes starting at offset 0 of data, either directly or once per
     * overlapping clip rectangle with that rectangle as the clip, then reports the whole target
     * through invertRect.
     */
    public void putRectBytes(final Rectangle rect, final byte[] data) {
        if ( framebuffer == null ) {
            return;
        }

        final int lsidx = rect.x;
        final int tridx = rect.y;
        final int width = rect.width;
        final int height = rect.height;

        if ( rectCount == 0 ) {
            drawPixelBytes(lsidx, tridx, width, height, data, 0);
        } else {
            final int right = lsidx + width;
            final int bottom = tridx + height;
            Rectangle mrect;
            int index = lastRectIndex;
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                mrect = dirtyRects[i];
                final int mxx = mrect.x;
                final int max = mxx + mrect.width;
                final int mxy = mrect.y;
                final int may = mxy + mrect.height;
                if ( i <= index ) {
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= tridx || mxy <= tridx && max <= lsidx ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= tridx ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                if ( mxx >= right || max <= lsidx ) {
                    continue;
                }                
                if ( rect.contains(right, bottom) ) {
                    lastRectIndex = i;
                    if ( rect.contains(lsidx, tridx) ) {
                        drawPixelBytes(lsidx, tridx, width, height, data, 0);
                        break;
                    }
                }
                drawPixelBytesClipped(lsidx, tridx, width, height, data, 0, mrect);
            }         
        }
        framebuffer.invertRect(rect.x, rect.y, width, height);
    }

    /**
     * Fills rect with the given raster operation, once per overlapping clip rectangle, using
     * tempBounds for the piece; it stops early, as invalidateRect does, when a single clip
     * rectangle holds the whole target.
     */
    public void fillRectPattern(byte color, Rectangle rect) {
        if ( framebuffer == null ) {
            return;
        }

        if ( rectCount == 0 ) {
            fillRectangle(color, rect);
        } else {
            final int lsidx = rect.x;
            final int tridx = rect.y;
            final int width = rect.width;
            final int height = rect.height;
            final int right = lsidx + width;
            final int bottom = tridx + height;
            Rectangle mrect;
            int index = lastRectIndex;
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                mrect = dirtyRects[i];
                final int mxx = mrect.x;
                final int max = mxx + mrect.width;
                final int mxy = mrect.y;
                final int may = mxy + mrect.height;
                if ( i <= index ) {
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= tridx || mxy <= tridx && max <= lsidx ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= tridx ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                if ( mxx >= right || max <= lsidx ) {
                    continue;
                }
                intersectRects(rect, mrect, tempBounds);
                fillRectangle(color, tempBounds);
                if ( tempBounds.equals(rect) ) {
                    lastRectIndex = i;
                    break;
                }
            }
        }
        framebuffer.invertRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Copies source to target inside the framebuffer, clipped to the dirty rectangles. The order
     * matters when source and destination overlap, so pieces are chosen by findRect rather than in
     * list order.
     */
    public void blitRectTo(
        final byte color,
        final Rectangle source,
        final Point target)
    {
        if ( framebuffer == null ) {
            return;
        }

        if ( rectCount == 0 ) {
            blitRegion(color, target.x, target.y, source.width, source.height,
                       source.x, source.y); 
        } else {
            boundsRect.setBounds(
                target.x, target.y, source.width, source.height);

            // Rectangles not touching the destination start as done, so only the ones that overlap
            // it are copied.
            final boolean[] rused = new boolean[rectCount];

            Rectangle mrect;

            for (int i = 0; i < rectCount; i++) {
                rused[i] = ! boundsRect.intersects(dirtyRects[i]);
            }

            // Scanning starts at the top for a copy upward (source below target) and at the last
            // rectangle otherwise.
            lastRectIndex = source.y > target.y ? 0 : rectCount - 1;

            int dx = target.x - source.x;
            int dy = target.y - source.y;

            while ( (mrect = findRect(dx, dy, rused)) != null ) {
                // Each chosen clip rectangle is cut to the destination bounds; the source is that
                // piece moved back by (dx, dy).
                if ( intersectRects(boundsRect, mrect, tempBounds) ) {
                    blitRegion(color,
                               tempBounds.x, tempBounds.y,
                               tempBounds.width, tempBounds.height,
                               tempBounds.x - dx, tempBounds.y - dy);
                }
            }
        }
        framebuffer.invertRect(target.x, target.y, source.width, source.height);
    }

    /**
     * Returns the first clip rectangle that tryPlace accepts, scanning from the hint to the end
     * and then from the hint down to 0; null when none is accepted, which ends the loop in
     * blitRectTo.
     */
    private Rectangle findRect(
        final int dx, final int dy, final boolean[] rused)
    {
        for (int i = lastRectIndex; i < rectCount; i++) {
            if ( tryPlace(i, dx, dy, rused) ) {
                return dirtyRects[i];
            }
        }

        for ( int i = lastRectIndex - 1; i >= 0; i-- ) {
            if ( tryPlace(i, dx, dy, rused) ) {
                return dirtyRects[i];
            }
        }

        return null;
    }

    /**
     * A pending rectangle is accepted only if moving it by (dx, dy) overlaps no other pending
     * rectangle, so no pending rectangle still has its source pixels inside it and writing it
     * first does not overwrite pixels still to be read.
     */
    private boolean tryPlace(
        final int index, final int dx, final int dy, final boolean[] rused)
    {
        if ( rused[index] ) {
            return false;
        }

        // Set bounds from rect at <index> translated to <dx, dy>
        tempBounds.setBounds(dirtyRects[index]);
        // tempBounds is reused by blitRectTo after this returns, which is why the caller
        // intersects into it only after findRect.
        tempBounds.translate(dx, dy);

        final int lsidx = tempBounds.x;
        final int tridx = tempBounds.y;
        final int right = lsidx + tempBounds.width;
        final int bottom = tridx + tempBounds.height;

        // Iterate over rest of rects

        Rectangle mrect;
        int pindex = lastRectIndex;
        // Same banded scan as the drawing methods, but against the moved bounds, skipping the
        // rectangle itself and those already done.
        for (int i = pindex; i < rectCount; i = i == 0 ? pindex + 1 : i <= pindex ? i - 1 : i + 1) {
            if ( i == index ) {
                continue;
            } else if ( rused[i] ) {
                continue;
            }

            mrect = dirtyRects[i];
            final int mxx = mrect.x;
            final int max = mxx + mrect.width;
            final int mxy = mrect.y;
            final int may = mxy + mrect.height;
            if ( i <= pindex ) {
                if ( mxy >= bottom ) {
                    continue;
                } else if ( may <= tridx || mxy <= tridx && max <= lsidx ) {
                    i = 0;
                    continue;
                }
            } else if ( may <= tridx ) {
                continue;
            } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                break;
            }
            if ( mxx >= right || max <= lsidx ) {
                continue;
            } else {
                // Any overlap with another pending rectangle blocks this one for now.
                return false;
            }
        }
        // Mark this rect as used
        rused[index] = true;
        // On success the rectangle is marked done and becomes the start point of the next search.
        lastRectIndex = index;
        return true;
    }

    /**
     * Draws source with the brush at target, clipped to each overlapping dirty rectangle, then
     * reports the whole target area through invertRect.
     */
    public void blitBrushRect(
        byte color, Rectangle source, Bitmap brush, Point target)
    {
        if ( framebuffer == null ) {
            return;
        }

        final int lsidx = target.x;
        final int tridx = target.y;
        final int width = source.width;
        final int height = source.height;

        if ( rectCount == 0 ) {
            blitPattern(color, source, brush, target);
        } else {
            final int dx = lsidx - source.x;
            final int dy = tridx - source.y;

            boundsRect.setBounds(lsidx, tridx, width, height);
            final int right = lsidx + width;
            final int bottom = tridx + height;

            int index = lastRectIndex;
            Rectangle mrect;
            for (int i = index; i < rectCount; i = i == 0 ? index + 1 : i <= index ? i - 1 : i + 1) {
                mrect = dirtyRects[i];
                final int mxx = mrect.x;
                final int max = mxx + mrect.width;
                final int mxy = mrect.y;
                final int may = mxy + mrect.height;
                if ( i <= index ) {
                    if ( mxy >= bottom ) {
                        continue;
                    } else if ( may <= tridx || mxy <= tridx && max <= lsidx ) {
                        i = 0;
                        continue;
                    }
                } else if ( may <= tridx ) {
                    continue;
                } else if ( mxy >= bottom || may >= bottom && mxx >= right ) {
                    break;
                }
                if ( mxx >= right || max <= lsidx ) {
                    continue;
                }

                // The piece is the clip rectangle cut to the destination; its top-left becomes the
                // drawing point, and moving it back by (dx, dy) gives the matching source origin.
                // Example: source (0,0,50,50), target (100,100), clip (120,100,100,100) draws at
                // (120,100) from origin (20,0) with size 30x50.
                intersectRects(boundsRect, mrect, tempBounds);
                final boolean exact = tempBounds.equals(boundsRect);

                anchorPoint.setLocation(tempBounds.x, tempBounds.y);

                tempBounds.translate(-dx, -dy);

                blitPattern(color, tempBounds, brush, anchorPoint);
                if ( exact ) {
                    lastRectIndex = i;
                    break;
                }
            }
        }

        framebuffer.invertRect(lsidx, tridx, width, height);
    }

    /**
     * Draws the part of the brush inside clip, with clip taken in brush coordinates, at the point
     * source, and reports that area through invertRect.
     */
    public void blitBrushClipped(Point source, Rectangle clip, Bitmap brush)
    {
        if ( framebuffer == null ) {
            return;
        }

        // areaRect is the scratchRect object, and it is both an input and the output of
        // intersectRects. Example: a 32x32 brush and clip (8,8,100,100) give (8,8,24,24), so
        // drawing starts at brush offset 8,8.
        areaRect.setBounds(0, 0, brush.getWidth(), brush.getHeight());
        // Nothing is drawn when the clip does not overlap the brush.
        if ( !intersectRects(clip, areaRect, areaRect) ) {
            return;
        }
        final Rectangle rect = areaRect;

        blitPattern(ROP_SRCCOPY, rect, brush, source);
        framebuffer.invertRect(source.x, source.y, rect.width, rect.height);
    }

    public void blitBrushAtPoint(Point target, Bitmap brush)
    {
        if ( framebuffer == null ) {
            return;
        }

        // Draws the whole brush at the target with the ROP_SRCCOPY code and reports its full size
        // through invertRect.
        blitPatternAt(ROP_SRCCOPY, brush, target);
        framebuffer.invertRect(target.x, target.y, brush.getWidth(), brush.getHeight());
    }

    /* ________private methods________ */

    private boolean intersectRects(
        final Rectangle rect, final Rectangle mrect, final Rectangle join)
    {
        // Computes the half-open intersection: edges that only touch give false, for example
        // (0,0,10,10) and (10,0,5,5). join may be one of the inputs, because all four edges are
        // read into locals before it is written; on false join is left unchanged.
        final int lsmx = Math.max(rect.x, mrect.x);
        final int trmx = Math.max(rect.y, mrect.y);
        final int rsmx = Math.min(rect.x + rect.width, mrect.x + mrect.width);
        final int bdmx = Math.min(rect.y + rect.height, mrect.y + mrect.height);

        if ( lsmx >= rsmx || trmx >= bdmx ) {
            return false;
        }
        join.setBounds(lsmx, trmx, rsmx - lsmx, bdmx - trmx);
        return true;
    }
}
