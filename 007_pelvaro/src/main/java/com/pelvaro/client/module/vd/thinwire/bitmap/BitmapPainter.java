/*
 * Holds the drawing state of one session surface (colour mode, resolved colours, brush, pattern
 * source and origin, clip rectangles and a span cursor) and forwards raster operations to a
 * BitmapTarget that setSurface picks from the mode. The colour-index setters read the surface
 * palette, so setMode and setSurface come before them, and each index is turned into a pixel once,
 * at the moment it is set. The clipped operations walk clipRects starting from clipIndex, first
 * toward index 0 and then upward, and draw each overlapping piece; many drawing methods end with
 * surface.clearRect over the area they changed. getRowBytes and getRowInts build tiled pattern
 * rows from the source and origin and report their length through rowStride. They cache the result
 * until setSource, setOrigin or setSolidPixel clears it.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.module.vd.thinwire.OrderHandler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;

/**
 * The <code>BitmapPainter</code> implements drawing to a bitmap surface.  It provides
 * the raster and fill operations.  This implementation delegates to a <code>BitmapTarget</code>
 * which varies depending on the color depth of the session.
 */
public final class BitmapPainter implements OrderHandler {
    private static final boolean traceEnabled = false;
    static final boolean checkEnabled = false;

    /**
     * Target that receives every raster call. It is null before the first setSurface and after
     * release; only flush and release check for null, so the other methods expect a surface to
     * exist.
     */
    private BitmapTarget surface;
    /**
     * Colour mode as accepted by setMode, only 3, 4 or 5. It starts at 0, which setSurface treats
     * like 3, so the first surface is indexed unless a mode was set.
     */
    private int mode;

    /**
     * Packed form produced by setBrushStyle; it is package-visible so other classes in this
     * package can read it.
     */
    byte brushStyle;
    // Current pixel values.
    int currentPixel;
    /**
     * Resolved pixel value for each colour role. In indexed mode the setXIndex methods fill these
     * from the surface palette; in RGB mode the setXPixel methods store them directly. A select
     * method copies one of them into currentPixel.
     */
    private int foregroundPixel;
    private int backgroundPixel;
    private int patternPixel;
    private int solidPixel;
    private int textPixel;
    // Current indices.
    byte currentIndex;
    /**
     * Raw palette index for each role, kept next to the pixels. The setXPixel methods leave these
     * untouched, so after one of them an index and its pixel can describe different colours.
     * solidIndex supplies the solid byte row in getRowBytes.
     */
    private byte foregroundIndex;
    private byte backgroundIndex;
    private byte patternIndex;
    private byte solidIndex;
    private byte textIndex;
    // Source for any memory blt, pattern, etc.
    private Bitmap source;
    /**
     * Pattern phase. getRowBytes and getRowInts start each tiled row at column origin.x and fill
     * output row y from source row (y + origin.y) % height. The byte path's copy lengths, width -
     * origin.x, rely on origin.x lying between 0 and the source width.
     */
    private Point origin = new Point(0, 0);

    // Work areas for managing caching.
    private byte[] rowBytes;
    /**
     * Reused output buffer for the tiled int pattern, like rowBytes for bytes. These buffers only
     * grow, so the array handed out can be longer than destStride * height.
     */
    private int[] rowInts;
    /**
     * Fill rows shared by every BitmapPainter. byteFillCache has one slot per byte value.
     * intFillCache has one slot per hash of an int value, so two colours with the same hash
     * replace each other's row.
     */
    private static byte[][] byteFillCache;
    private static int[][] intFillCache;
    /**
     * Last result of getRowBytes and getRowInts. While set it is returned whatever destStride the
     * next call passes. setSource, setOrigin and setSolidPixel set both to null, and setSolidIndex
     * does so through setSolidPixel.
     */
    private byte[] cachedBytes;
    private int[] cachedInts;
    /**
     * Length reported by the last getRowBytes or getRowInts call: destStride for a single solid
     * row, destStride * height for a tiled pattern block.
     */
    int rowStride;

    // Raster operation codes
    private static final byte ropPattern = (byte)0xf0;
    /**
     * Raster code whose result is the source bit alone. For 0xcc, usesSource gives 0x33 while
     * usesPattern and usesDestination both give 0. drawSourceRect and drawSourceAt draw with it.
     */
    private static final byte ropCopy = (byte)0xcc;

    // Direction codes for span construction.
    private static final int dirHorizontal = 0;
    private static final int dirVertical = 1;

    /**
     * Number of leading entries of clipRects in force. With 0, clipping is off and each clipped
     * method draws the whole area directly.
     */
    private int clipCount;
    /**
     * Clip list, expected in the banded order that clipRectsValid checks: bands from top to
     * bottom, and rects from left to right within a band. The walks below rely on that order to
     * stop early. It starts with four reusable rectangles and grows in setClipCount.
     */
    private Rectangle[] clipRects = new Rectangle[] {
        new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle()
    };
    /**
     * Index of the clip rect that last held the end of a span or the whole of an operation. Every
     * walk starts here, so a run of operations inside one rect finds it on the first step.
     */
    private int clipIndex;

    /*
     * These are preallocated temporaries that track points and rectangles
     * for use in algorithms that gain performance from avoiding Point and
     * Rectangle constructors.
     */
    private transient Point cursor = new Point();
    /**
     * End point of the span being drawn. Each drawXSpan method computes it from cursor and copies
     * it back into cursor when done.
     */
    private transient Point cursorTarget = new Point();
    private transient Point cursorAlias = new Point();
    /**
     * cursorAlias2 and targetAlias are the same objects as cursor and cursorTarget, not copies.
     */
    private transient Point cursorAlias2 = cursor;
    private transient Point targetAlias = cursorTarget;
    private transient Rectangle scratchRect = new Rectangle();
    private transient Rectangle scratchRect2 = new Rectangle();
    /**
     * clipResult, boundsRect and fullRect are all the one scratchRect object, and tempRect is
     * scratchRect2. Methods that use them overwrite each other's values, so each use has to be
     * finished before another method that shares the object runs.
     */
    private transient Rectangle clipResult = scratchRect;
    private transient Rectangle boundsRect = scratchRect;
    private transient Rectangle tempRect = scratchRect2;
    private transient Rectangle fullRect = scratchRect;

    /**
     * Flush changes to the surface.
     */
    public void flush() {
        // The null check makes flush do nothing before setSurface or after release.
        if (surface != null) {
            surface.flush();
        }
    }

    /**
     * Release any resources associated with the surface.
     */
    public void release() {
        if (surface != null) {
            surface.close();
            // Clearing the field makes the next setSurface build a new target, and makes flush and
            // release do nothing until then.
            surface = null;
        }
    }

    /**
     * Retrieve the current mode.
     *
     * @return the current mode, one of 3, 4 or 5
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set the current mode.
     *
     * @param newMode the new mode value, one of 3, 4 or 5
     */
    public boolean setMode(int newMode) {
        // Any other value leaves the mode as it was and returns false. A new mode reaches the
        // drawing target only at the next setSurface call.
        boolean valid = newMode == 3
            || newMode == 4
            || newMode == 5;
        if (valid) {
            this.mode = newMode;
        }
        return valid;
    }

    /**
     * Create the surface target to perform rasterops.
     */
    public void setSurface(int width, int height, DrawContext ctx) {
        // Modes 4 and 5 get a direct-colour surface. Mode 3, or the initial 0, gets an indexed
        // surface created with 8.
        boolean directSurface = mode > 3;
        // An existing surface with the same size and kind is kept, contents and all. Otherwise the
        // old one is closed before its replacement is built.
        if (surface == null
            || width != surface.getWidth() || height != surface.getHeight()
            || directSurface != surface.isDirect()) {
            if (surface != null) {
                surface.close();
                surface = null;
            }
            if (directSurface) {
                surface = new DirectSurface(width, height, this, ctx);
            } else {
                surface = new IndexedBitmap2(width, height, 8, this, ctx);
            }
        }
    }

    /**
     * Convert and save a brush style.
     */
    public void setBrushStyle(byte brushStyle) {
        // Convert brush style to internal representation.
        int style = brushStyle - 1 & 0xf;
        // brushStyle is first reduced to 0..15 with (brushStyle - 1) & 0xf, so 0 wraps to 15. Each
        // of the four bits is then copied into two places: bits 0 and 1 through 5 * (style & 3)
        // into the low nibble, and bits 2 and 3 through 20 * (style & 12) into the high nibble.
        // The nibbles never overlap, so | joins them. Example: brushStyle 6 gives style 5, then 5
        // * 1 = 5 and 20 * 4 = 80, so 85. brushStyle 0 gives 15 | 240 = 255, stored as byte -1.
        this.brushStyle = (byte)(5 * (style & 3) | 20 * (style & 12));
    }

    /**
     * Set the colour to use for drawing bitmaps when the mode is 8 bits per
     * pixel.
     */
    public void setForegroundIndex(byte foregroundIndex) {
        this.foregroundIndex = foregroundIndex;
        // & 0xff turns the signed byte into a palette index 0..255, so (byte)0xff reads entry 255,
        // not -1. The pixel is read only once, here: a later setColor on the same index leaves
        // foregroundPixel unchanged until the index is set again.
        foregroundPixel = surface.getPixel(foregroundIndex & 0xff);
    }

    /**
     * Set the colour to use for clearing bitmaps when the mode is 8 bits per
     * pixel.
     */
    public void setBackgroundIndex(byte backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
        backgroundPixel = surface.getPixel(backgroundIndex & 0xff);
    }

    /**
     * Set the colour for Text.
     */
    public void setTextIndex(byte textIndex) {
        this.textIndex = textIndex;
        textPixel = surface.getPixel(textIndex & 0xff);
    }

    /**
     * Set the colour for Patterns.
     */
    public void setPatternIndex(byte patternIndex) {
        this.patternIndex = patternIndex;
        patternPixel = surface.getPixel(patternIndex & 0xff);
    }

    /**
     * Set the colour for solid.
     */
    public void setSolidIndex(byte solidIndex) {
        this.solidIndex = solidIndex;
        // This goes through setSolidPixel, so choosing a solid index also drops the pattern source
        // and both cached rows.
        setSolidPixel(surface.getPixel(solidIndex & 0xff));
    }

    /**
     * Set the foreground pixel if the mode is RGB.
     */
    public void setForegroundPixel(int color) {
        this.foregroundPixel = color;
    }

    /**
     * Set the background pixel if the mode is RGB.
     */
    public void setBackgroundPixel(int color) {
        this.backgroundPixel = color;
    }

    /**
     * Set the text pixel if the mode is RGB.
     */
    public void setTextPixel(int color) {
        this.textPixel = color;
    }

    /**
     * Set the pattern pixel if the mode is RGB.
     */
    public void setPatternPixel(int color) {
        this.patternPixel = color;
    }

    /**
     * Set the solid pixel if the mode is RGB.
     */
    public void setSolidPixel(int color) {
        this.solidPixel = color;
        // A new solid colour clears the cached rows, and the pattern source is recycled and
        // dropped. The next getRowBytes or getRowInts then yields a plain solid row until
        // setSource supplies a pattern again.
        cachedBytes = null;
        cachedInts = null;
        if (source != null) {
            source.recycle();
        }
        source = null;
    }

    /**
     * Select the current colour to use for foreground operations.
     */
    public void selectForeground() {
        // The select methods copy one role's index and pixel into currentIndex and currentPixel,
        // the colour that drawHLine, drawVLine and drawLine document. A later change to that
        // role's own field is not seen until the role is selected again.
        currentIndex = foregroundIndex;
        currentPixel = foregroundPixel;
    }

    /**
     * Select the current colour to use for background operations.
     */
    public void selectBackground() {
        currentIndex = backgroundIndex;
        currentPixel = backgroundPixel;
    }

    /**
     * Select the current colour to be the text colour.
     */
    public void selectText() {
        currentIndex = textIndex;
        currentPixel = textPixel;
    }

    /**
     * Select the current colour to be the pattern colour.
     */
    public void selectPattern() {
        currentIndex = patternIndex;
        currentPixel = patternPixel;
    }

    /**
     * Set the source array to use for pattern fill operations and invalidate
     * any cached rotated image.
     *
     * @param source the new source array
     */
    public void setSource(Bitmap source) {
        // The previous source is recycled before it is replaced. Passing null leaves no source, so
        // later rows are solid fills.
        if (this.source != null) {
            this.source.recycle();
        }
        this.source = source;
        cachedBytes = null;
        cachedInts = null;
    }

    /**
     * Set the origin used for pattern fill operations and invalidate any
     * cached rotated image.
     *
     * @param newOrigin the new origin
     */
    public void setOrigin(Point newOrigin) {
        // setLocation copies the coordinates into the painter's own Point, so the caller may reuse
        // its Point afterwards.
        origin.setLocation(newOrigin);
        cachedBytes = null;
        cachedInts = null;
    }

    /**
     * Set the colour for a particular index.
     */
    public void setColorRgb(int index, byte red, byte green, byte blue) {
        // Each byte is masked with 255 before shifting so sign extension cannot leak into other
        // channels, giving 0xRRGGBB. Example: red 0x12, green 0x34 and blue 0x56 pack to 0x123456;
        // unmasked, (byte)0xff would become -1 and set every high bit.
        int color = ((red & 255) << 16) | ((green & 255) << 8) | (blue & 255);
        surface.setPixel(index, color);
    }

    /**
     * Set the colour for a particular index to a specific RGB value.
     */
    public void setColor(int index, int rgbColor) {
        surface.setPixel(index, rgbColor);
    }

    /**
     * Rebuild the colour model when the surface is indexed.
     */
    public void endBatch() {
        // Only an IndexedBitmap2 surface has its colour model rebuilt here; on any other surface
        // the call does nothing.
        if (surface instanceof IndexedBitmap2) {
            ((IndexedBitmap2)surface).rebuildColorModel();
        }
    }

    /**
     * Classify the colour of a particular index as dark (0) or light (1)
     * using a luminance metric derived from its RGB components.
     */
    public int classifyLuminance(int index) {
        int pixel = surface.getPixel(index);
        // The weights 2, 5 and 1 for red, green and blue sum to 8, so the maximum is 8 * 255 =
        // 2040 and 1024 lies near the middle. White gives 2040 and returns 1, pure green gives 5 *
        // 255 = 1275 and returns 1, and pure red gives 510 and returns 0.
        int luminance = 2 * (pixel >> 16) + 5 * ((pixel >> 8) & 255) + (pixel & 255);
        return luminance <= 1024 ? 0 : 1;
    }

    /**
     * Get the color model for this <code>BitmapPainter</code>.
     *
     * @return the color model for this <code>BitmapPainter</code>
     */
    public ColorModel getColorModel() {
        return surface.getColorModel();
    }

    /**
     * Compute a rotated pattern based on the source, current origin, and
     * current solid index.
     */
    byte[] getRowBytes(int destStride) {
        // A cached array is returned as is, and rowStride keeps the value from the call that built
        // it.
        if (cachedBytes != null) {
            return cachedBytes;
        }
        if (source == null) {
            // With no source the result is one row of solidIndex from the shared fill cache, and
            // rowStride is destStride. The array can be longer than destStride because fill rows
            // only grow.
            rowStride = destStride;
            return cachedBytes = fillByteBuffer(solidIndex, destStride);
        }
        // A source of any other type is dropped, and the recursive call then takes the solid
        // branch above, so the recursion goes one level deep.
        if (!(source instanceof IndexedBitmap)) {
            // Only indexed sources are supported here.
            source = null;
            return getRowBytes(destStride);
        }

        IndexedBitmap indexedSource = (IndexedBitmap)source;
        byte[] dest = rowBytes;
        int height = indexedSource.getHeight();
        int width = indexedSource.getWidth();
        int size = width * height;
        // The buffer must hold one destStride-wide row per source row. A missing or smaller one is
        // replaced and kept for later calls.
        if (dest == null || dest.length < destStride * height) {
            dest = new byte[destStride * height];
            rowBytes = dest;
        }

        int startX = origin.x;
        int startY = origin.y;
        byte[] sourceBytes = indexedSource.pixels;
        byte[] remap = indexedSource.getByteData();
        // When the source has a byte remap table, each of its width * height indices is first
        // translated into a fresh array, so the tiling below copies mapped values and the source's
        // own pixels stay unchanged.
        if (remap != null) {
            byte[] mapped = new byte[sourceBytes.length];
            for (int i = 0; i < size; ++i) {
                mapped[i] = remap[sourceBytes[i] & 255];
            }
            sourceBytes = mapped;
        }

        for (int y = 0; y < height; ++y) {
            // Rows are rotated by origin.y: with height 8 and origin.y 3, output row 0 reads
            // source row 3 and output row 5 reads source row 0.
            int sourceLine = ((y + startY) % height) * width;
            int destLine = y * destStride;
            // A source no wider than the row is rotated left by origin.x into the first width
            // bytes and then repeated. Example: width 8 and origin.x 3 copy source columns 3..7 to
            // bytes 0..4 and columns 0..2 to bytes 5..7.
            if (width <= destStride) {
                if (startX == 0) {
                    System.arraycopy(sourceBytes, sourceLine, dest, destLine,
                                     width);
                } else {
                    int copyLength = width - startX;
                    System.arraycopy(sourceBytes, sourceLine + startX, dest,
                                     destLine, copyLength);
                    System.arraycopy(sourceBytes, sourceLine, dest,
                                     destLine + copyLength, startX);
                }
                // Each pass copies the filled prefix right after itself, doubling it. With width 8
                // and destStride 20, x = 8 copies 8 bytes to reach 16, then x = 16 copies min(16,
                // 4) = 4 bytes to reach 20.
                for (int x = width; x < destStride; x *= 2) {
                    System.arraycopy(dest, destLine, dest, destLine + x,
                                     Math.min(x, destStride - x));
                }
            } else if (startX == 0) {
                System.arraycopy(sourceBytes, sourceLine, dest, destLine,
                                 destStride);
            } else {
                int copyLength = width - startX;
                // Example: width 16, destStride 10 and origin.x 12 give copyLength 4, so source
                // columns 12..15 fill bytes 0..3 and columns 0..5 fill bytes 4..9.
                if (copyLength >= destStride) {
                    System.arraycopy(sourceBytes, sourceLine + startX, dest,
                                     destLine, destStride);
                } else {
                    System.arraycopy(sourceBytes, sourceLine + startX, dest,
                                     destLine, copyLength);
                    System.arraycopy(sourceBytes, sourceLine, dest,
                                     destLine + copyLength,
                                     destStride - copyLength);
                }
            }
        }

        // Unlike the solid case, rowStride here is the length of the whole tiled block, one
        // destStride-wide row per source row.
        rowStride = destStride * height;
        return cachedBytes = dest;
    }

    /**
     * Compute a rotated pattern based on the source, current origin, and
     * current solid pixel.
     */
    int[] getRowInts(int destStride) {
        if (cachedInts != null) {
            return cachedInts;
        }
        // The solid int row comes from fillIntBuffer keyed by solidPixel, and rowStride is set to
        // destStride as in the byte version.
        if (source == null) {
            rowStride = destStride;
            return cachedInts = fillIntBuffer(solidPixel, destStride);
        }

        int[] dest = rowInts;
        // Unlike getRowBytes there is no type check here; getType below decides how the source is
        // read.
        int height = source.getHeight();
        int width = source.getWidth();
        int size = width * height;
        if (dest == null || dest.length < destStride * height) {
            dest = new int[destStride * height];
            rowInts = dest;
        }

        int startX = origin.x;
        int startY = origin.y;
        // Type 0 is read as an IntPixelSource of ready pixel values. Types 1 to 3 are read as an
        // IndexedBitmap whose indices are converted to pixels.
        switch (source.getType()) {
        case 0:
            // Source holding int pixels.
            int[] sourceInts = ((IntPixelSource)source).rgbPixels;
            for (int y = 0; y < height; ++y) {
                int sourceLine = ((y + startY) % height) * width;
                int destLine = y * destStride;
                // The loop wraps per pixel with sourceX % width instead of using two array copies,
                // and stops at whichever of width or destStride is smaller. Example: with width 8
                // and origin.x 6, output columns 0..7 read source columns 6, 7, 0, 1, 2, 3, 4, 5.
                for (int x = 0, sourceX = startX; x < width && x < destStride;
                     ++x, ++sourceX) {
                    dest[destLine + x] =
                        sourceInts[sourceLine + sourceX % width];
                }
                // Same doubling fill as in getRowBytes, repeating the first width values across
                // the rest of the row.
                for (int x = width; x < destStride; x *= 2) {
                    System.arraycopy(dest, destLine, dest, destLine + x,
                                     Math.min(x, destStride - x));
                }
            }
            break;

        case 1:
        case 2:
        case 3:
            IndexedBitmap indexedSource = (IndexedBitmap)source;
            byte[] sourceBytes = indexedSource.pixels;
            byte[] remap = indexedSource.getByteData();
            // As in getRowBytes, a remap table is applied to a fresh copy before the lookup.
            if (remap != null) {
                byte[] mapped = new byte[sourceBytes.length];
                for (int i = 0; i < size; ++i) {
                    mapped[i] = remap[sourceBytes[i] & 255];
                }
                sourceBytes = mapped;
            }
            // The surface colour model is fetched once, outside the row loop; it is used only when
            // the source has no int table.
            ColorModel colorModel = surface.getColorModel();
            int[] lut = indexedSource.getIntData();
            for (int y = 0; y < height; ++y) {
                int sourceLine = ((y + startY) % height) * width;
                int destLine = y * destStride;
                // A source int table, when present, maps each unsigned index straight to a pixel;
                // otherwise the surface colour model does.
                if (lut != null) {
                    for (int x = 0, sourceX = startX; x < width && x < destStride;
                         ++x, ++sourceX) {
                        dest[destLine + x] =
                            lut[sourceBytes[sourceLine + sourceX % width] & 255];
                    }
                } else {
                    for (int x = 0, sourceX = startX; x < width && x < destStride;
                         ++x, ++sourceX) {
                        // Without a lookup table each index goes through the surface colour model;
                        // the byte is passed as an unsigned index.
                        dest[destLine + x] =
                            colorModel.getRGB(sourceBytes[sourceLine + sourceX % width] & 255);
                    }
                }
                for (int x = width; x < destStride; x *= 2) {
                    System.arraycopy(dest, destLine, dest, destLine + x,
                                     Math.min(x, destStride - x));
                }
            }
            break;
        }

        // Same whole-block length as in the byte version.
        rowStride = destStride * height;
        return cachedInts = dest;
    }

    /**
     * Retrieve a preallocated byte array and fill it with the <code>value</code>
     * parameter.
     */
    byte[] fillByteBuffer(byte value, int length) {
        // The 256-slot table is created on first use and shared by all instances. Each slot holds
        // the longest row built so far for one byte value.
        byte[][] caches = byteFillCache;
        if (caches == null) {
            caches = byteFillCache = new byte[256][];
        }
        // & 255 maps negative bytes to slots 128..255, so (byte)-1 uses slot 255.
        byte[] cache = caches[value & 255];
        // An existing row at least length long is returned unchanged, so the caller may receive
        // more than length bytes.
        if (cache == null || cache.length < length) {
            cache = new byte[length];
            // the second and higher powers of two are created by copying.
            int i;
            int initialLength;
            // When a shorter row for the same value exists, its bytes seed the new row, and the
            // doubling starts from its length instead of from 1.
            if (caches[value & 255] != null) {
                byte[] oldCache = caches[value & 255];
                initialLength = oldCache.length;
                System.arraycopy(oldCache, 0, cache, 0, initialLength);
            } else {
                initialLength = 1;
                cache[0] = value;
            }
            // Doubling copy. For length 10 from a one-byte seed, i runs 1, 2, 4, 8 and copies 1,
            // 2, 4 and finally min(8, 2) = 2 bytes to reach 10. From an old 6-byte row it copies
            // min(6, 4) = 4 bytes once.
            for (i = initialLength; i < length; i *= 2) {
                System.arraycopy(cache, 0, cache, i, Math.min(i, length - i));
            }

            caches[value & 255] = cache;
        }

        return cache;
    }

    /**
     * Retrieve a preallocated int array and fill it with the <code>value</code>.
     */
    int[] fillIntBuffer(int value, int length) {
        int[][] caches = intFillCache;
        if (caches == null) {
            caches = intFillCache = new int[256][];
        }
        // The slot is (1191 * value >> 16) & 255, computed in wrapping int arithmetic. For value
        // 1000, 1191000 >> 16 is 18, so slot 18.
        int hashCode = (1191 * value >> 16) & 255;
        int[] cache = caches[hashCode];
        // A slot is reused only when it holds the same value in element 0 and is long enough. A
        // different colour that hashes to the same slot gets a new row, which replaces the old
        // one.
        if (cache == null || cache.length < length || cache[0] != value) {
            cache = new int[length];
            // the second and higher powers of two are created by copying.
            int i;
            int initialLength;
            // An old row seeds the new one only when it holds the same value; otherwise filling
            // starts from a single element.
            if (caches[hashCode] != null && caches[hashCode][0] == value) {
                int[] oldCache = caches[hashCode];
                initialLength = oldCache.length;
                System.arraycopy(oldCache, 0, cache, 0, initialLength);
            } else {
                initialLength = 1;
                cache[0] = value;
            }
            for (i = initialLength; i < length; i *= 2) {
                System.arraycopy(cache, 0, cache, i, Math.min(i, length - i));
            }

            caches[hashCode] = cache;
        }

        return cache;
    }

    /**
     * Draw a horizontal line using the <code>currentPixel</code>.
     */
    public void drawHLine(int left, int y, int right) {
        // Spans are half-open: the start pixel is drawn and the end pixel is not. When going left,
        // both ends shift by one so the range still begins at the original start. Example: left 10
        // and right 4 become 5 and 11, which draws pixels 5 to 10.
        if (right < left) {
            int temp = left;
            left = right + 1;
            right = temp + 1;
        }
        // The ends become linear offsets y * width + x into the row-major surface, stepped by 1
        // along the row.
        int stride = surface.getWidth();
        surface.fillPixels(y * stride + left, y * stride + right, 1);
        // clearRect then covers the same right - left pixels of that one row.
        surface.clearRect(left, y, right - left, 1);
    }

    /**
     * Draw a vertical line using the <code>currentPixel</code>.
     */
    public void drawVLine(int x, int top, int bottom) {
        // Same half-open reversal as drawHLine, applied to rows.
        if (bottom < top) {
            int temp = top;
            top = bottom + 1;
            bottom = temp + 1;
        }
        int stride = surface.getWidth();
        // A step of the surface width moves down one row per pixel.
        surface.fillPixels(top * stride + x, bottom * stride + x, stride);
        surface.clearRect(x, top, 1, bottom - top);
    }

    /**
     * Draw a line from <code>(x0,y0)</code> to <code>(x1,y1)</code> using
     * the <code>currentPixel</code>.
     */
    public void drawLine(int x0, int y0, int x1, int y1) {
        // The line is always stepped downward. When it runs upward, both y ends are swapped and
        // shifted one row, and x is shifted one column the other way, so the original start stays
        // included and the end excluded. Example: (5,10) to (10,5) becomes (9,6) to (4,11), which
        // draws (9,6), (8,7), (7,8), (6,9) and (5,10).
        if (y1 < y0) {
            int temp = y0;
            y0 = y1 + 1;
            y1 = temp + 1;
            temp = x0;
            if (x1 < x0) {
                x0 = x1 + 1;
                x1 = temp + 1;
            } else {
                x0 = x1 - 1;
                x1 = temp - 1;
            }
        }
        int stride = surface.getWidth();
        // A step of width + 1 or width - 1 moves one row and one column together, so these offsets
        // describe 45-degree lines only.
        surface.fillPixels(stride * y0 + x0, stride * y1 + x1,
                           stride + (x0 < x1 ? 1 : -1));
        // A right-going line covers x0 up to x1; a left-going one covers x1 + 1 through x0. The
        // example above therefore clears the area at (5,6) with width 5 and height 5.
        if (x0 < x1) {
            surface.clearRect(x0, y0, x1 - x0, y1 - y0);
        } else {
            surface.clearRect(x1 + 1, y0, x0 - x1, y1 - y0);
        }
    }

    /**
     * Draw a 2-D array of indices to the surface.
     */
    public void drawBitmapBytes(int x, int y, int width, int height, byte[] data, int stride) {
        surface.putPixels(x, y, width, height, data, stride);
    }

    /**
     * Draw a 2-D array of indices to the surface, clipped to the supplied
     * Rectangle.
     */
    public void drawBitmapClipped(int x, int y, int width, int height, byte[] data, int stride, Rectangle rect) {
        surface.putPixelsClipped(x, y, width, height, data, stride, rect);
    }

    /**
     * Fill the given Rectangle with the given ROP.
     */
    public void fillRect(byte rop, Rectangle rect) {
        fillRectAt(rop, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Fill the given Rectangle with the given ROP using the given Bitmap
     * as the source.  The pattern is anchored at the given point.
     */
    public void fillRectWithSource(byte rop, Rectangle rect, Bitmap source, Point point) {
        // point is where the fill lands, and rect.x, rect.y is the position in the source that it
        // starts from. Without a bitmap the fill uses the current default pattern through
        // fillRectOffset; with one, it uses that bitmap.
        if (source == null) {
            fillRectOffset(rop, point.x, point.y, rect.width, rect.height,
                           rect.x, rect.y);
        } else {
            fillRectFromSource(rop, point.x, point.y, rect.width, rect.height,
                               source, rect.x, rect.y);
        }
    }

    /**
     * Fill the dimensions of the given Bitmap at the given location with
     * the given ROP.
     */
    public void fillSourceAt(byte rop, Bitmap source, Point point) {
        // The whole bitmap is used, read from its own origin 0, 0.
        fillRectFromSource(rop, point.x, point.y, source.getWidth(),
                           source.getHeight(), source, 0, 0);
    }

    /**
     * Fill a Rectangle at the given point with the given ROP.
     */
    public void fillRectAt(byte rop, int x, int y, int width, int height) {
        surface.fillRect(rop, x, y, width, height);
    }

    /**
     * Fill a Rectangle at the given point with the given ROP using the
     * current default pattern source.
     */
    public void fillRectOffset(byte rop, int x, int y, int width, int height,
                               int sourceX, int sourceY) {
        surface.fillRectMasked(rop, x, y, width, height, sourceX, sourceY);
    }

    /**
     * Fill a Rectangle at the given point with the given ROP using the
     * supplied Bitmap.
     */
    public void fillRectFromSource(byte rop, int x, int y, int width, int height,
                                   Bitmap source, int sourceX, int sourceY) {
        surface.fillRectFromBitmap(rop, x, y, width, height, source, sourceX, sourceY);
    }

    /**
     * Copy a rectangular area within the bounds of the surface.
     */
    public void blitRect(int sourceX, int sourceY, int destX, int destY, int width, int height) {
        surface.copyRect(sourceX, sourceY, destX, destY, width, height);
    }

    /**
     * Invert the rectangle.
     */
    public void invertRect(int x, int y, int width, int height) {
        surface.invertRect(x, y, width, height);
    }

    /**
     * Read the pixel values into the byte array <code>pixels</code>.
     */
    public int readPixels(int x, int y, int width, int height, byte[] pixels, int stride) {
        return surface.getPixels(x, y, width, height, pixels, stride);
    }

    /**
     * Store pixel values from the byte array <code>pixels</code>.
     */
    public void writePixels(int x, int y, int width, int height, byte[] pixels, int stride) {
        surface.readRect(x, y, width, height, pixels, stride);
    }

    /**
     * Force the supplied rectangle to be repainted.
     */
    public void updateRect(int x, int y, int width, int height) {
        surface.clearRect(x, y, width, height);
    }

    /**
     * Check whether the raster operation depends on the pattern bits.
     */
    static final boolean usesPattern(byte rop) {
        // These tests treat the eight bits of a raster code as results indexed by the pattern,
        // source and destination bits, with the pattern bit highest. The high nibble holds the
        // results for pattern 1 and the low nibble those for pattern 0; if the nibbles match, the
        // pattern makes no difference. 0xf0 gives 0xf, so it uses the pattern; 0xcc gives 0. The
        // mask removes the sign extension of a negative byte.
        return ((rop >>> 4 ^ rop) & 0xf) != 0;
    }

    /**
     * Check whether the raster operation depends on the source bits.
     */
    static final boolean usesSource(byte rop) {
        // Shifting by 2 lines up each result for source 1 with the one for source 0, and 0x33
        // keeps bits 0, 1, 4 and 5, where the source bit is 0. 0xcc gives 0x33 and so uses the
        // source; 0xf0 gives 0.
        return ((rop >>> 2 ^ rop) & 0x33) != 0;
    }

    /**
     * Check whether the raster operation depends on the destination bits.
     */
    static final boolean usesDestination(byte rop) {
        // Shifting by 1 pairs results that differ only in the destination bit, and 0x55 keeps the
        // even bits. 0xcc and 0xf0 both give 0, so neither reads the destination.
        return ((rop >>> 1 ^ rop) & 0x55) != 0;
    }

    /**
     * Set the clip count.
     */
    public void setClipCount(int clipCount) {
        this.clipCount = clipCount;
        // A remembered index at or beyond the new count would point outside the active list, so
        // the walks restart from 0.
        if (clipCount <= clipIndex) {
            clipIndex = 0;
        }
        // The array only grows: existing Rectangle objects are kept, new empty ones are appended,
        // and entries past clipCount stay unused.
        if (clipRects.length < this.clipCount) {
            Rectangle[] newRects = new Rectangle[this.clipCount];
            System.arraycopy(clipRects, 0, newRects, 0, clipRects.length);
            for (int i = clipRects.length; i < this.clipCount; ++i) {
                newRects[i] = new Rectangle();
            }
            clipRects = newRects;
        }
    }

    /**
     * Get the i'th clip rect.
     */
    public Rectangle getClipRect(int index) {
        // This returns the stored Rectangle itself, so callers set a clip by changing its bounds
        // in place.
        return clipRects[index];
    }

    /**
     * Check the validity of the clip rect order.
     */
    public boolean clipRectsValid() {
        // A rect whose top is at or below the lowest bottom seen so far opens a new band: ybound
        // becomes that bottom and xbound resets to 0. Within a band, each rect must start at or
        // right of the previous right edge and not above the band top. Example: (0,0,10,5),
        // (20,0,5,5), (0,5,30,5) passes, but swapping the first two fails because x 0 lies left of
        // the edge 25. An empty list is valid.
        int xbound = 0, ybound = 0, maxbound = 0;
        for (int i = 0; i < clipCount; ++i) {
            Rectangle temp = clipRects[i];
            if (temp.y >= maxbound) {
                ybound = maxbound;
                xbound = 0;
            }
            if (temp.x < xbound) {
                return false;
            }
            xbound = temp.x + temp.width;
            if (temp.y < ybound) {
                return false;
            } else {
                maxbound = Math.max(maxbound, temp.y + temp.height);
            }
        }

        return true;
    }

    /**
     * Move the cursor to a new location.
     */
    public void moveCursor(Point point) {
        cursor.setLocation(point);
    }

    /**
     * Offset the cursor by a delta.
     */
    public void offsetCursor(int deltaX, int deltaY) {
        cursor.translate(deltaX, deltaY);
    }

    /**
     * Draw a span from the cursor of <code>i</code> points, updating the
     * cursor to the end of the span.
     */
    public void drawHorizontalSpan(int i) {
        // The cursor moves to the end point even when every pixel is clipped away.
        cursorTarget.setLocation(cursor);
        cursorTarget.translate(i, 0);

        if (clipCount != 0) {
            int xLow = cursor.x;
            int xMax = cursorTarget.x;
            int y = cursor.y;
            // dir is 1 for a rightward span. dStart..dEnd is the half-open x range the span covers
            // under drawHLine's convention: from x 10 with i = -4, xMax is 6, dStart 7 and dEnd
            // 11, so pixels 7 to 10. dx is the count of pixels still to draw.
            int dir = i <= 0 ? 0 : 1;
            int dStart = (dir != 0) ? xLow : (xMax + 1);
            int dEnd = (dir != 0)
                ? xMax : (xLow + 1);
            int y1 = y + 1;
            int dx = dir != 0 ? i : -i;

            // Walk the clip rects downward from the last hit, then upward past it.
            int beg = clipIndex;
            // Visit order runs from beg down to 0, then from beg + 1 upward: with beg 2 and five
            // rects it is 2, 1, 0, 3, 4. Setting idx to 0 inside the loop ends the downward part
            // at once.
            for (int idx = beg; idx < clipCount;
                 idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
                Rectangle temp = clipRects[idx];
                int xl = temp.x, xr = xl + temp.width;
                int yl = temp.y, yh = yl + temp.height;
                // Going down the list, a rect below the row is skipped. A rect wholly above the
                // row, or in the row's band but ending left of dStart, means every earlier rect in
                // banded order also lies before the span, so idx = 0 switches to the upward part.
                if (idx <= beg) {
                    if (yl >= y1) {
                        continue;
                    } else if (yh <= y || (yl <= y && xr <= dStart)) {
                        idx = 0;
                        continue;
                    }
                } else if (yh <= y) {
                    // Going up the list, rects above the row are skipped. A rect starting below
                    // the row, or reaching past it and starting at or beyond dEnd, means later
                    // rects lie beyond the span, so the walk stops.
                    continue;
                } else if (yl >= y1
                           || (yh >= y1 && xl >= dEnd)) {
                    break;
                }
                if (xl >= dEnd || xr <= dStart) {
                    // No intersection.
                } else {
                    // The piece starts at the cursor when this rect holds it, and otherwise at the
                    // rect edge met first: xl going right, xr - 1 going left. It ends at xMax when
                    // the rect holds the end, and otherwise one past the far edge, as drawHLine
                    // expects. Example: rightward from 10 with i = 20 and a rect spanning x
                    // 15..24, the piece is 15 to 24 and dx drops to 10.
                    boolean rendering = xl <= xLow && xr > xLow;
                    boolean done = xl <= (xMax + 1) && xr >= xMax;
                    int xb = rendering
                        ? xLow : (dir != 0 ? xl : xr - 1);
                    int xe = done
                        ? xMax : (dir != 0 ? xr : xl - 1);
                    drawHLine(xb, y, xe);
                    // A rect holding the span's end becomes the start of the next walk.
                    if (done) {
                        clipIndex = idx;
                    }
                    dx -= (dir != 0
                           ? xe - xb
                           : xb - xe);
                    // Gaps between rects are not subtracted, so this exit fires only once as many
                    // pixels as the span holds have been drawn; otherwise the band tests end the
                    // walk.
                    if (dx <= 0) {
                        break;
                    }
                }
            }
        } else {
            // Without clip rects the whole span is drawn in one call.
            drawHLine(cursor.x, cursor.y, cursorTarget.x);
        }

        cursor.setLocation(cursorTarget);
    }

    /**
     * Draw a vertical span from the current cursor for <code>i</code> points.
     */
    public void drawVerticalSpan(int i) {
        cursorTarget.setLocation(cursor);
        cursorTarget.translate(0, i);

        if (clipCount != 0) {
            int xLow = cursor.x;
            int yLow = cursor.y;
            int yMax = cursorTarget.y;
            // Same scheme as drawHorizontalSpan along y: dStart..dEnd is the half-open row range,
            // and the span occupies the single column xLow up to xMax.
            int dir = i <= 0 ? 0 : 1;
            int dStart = dir != 0 ? yLow : yMax + 1;
            int dEnd = dir != 0 ? yMax : yLow + 1;
            int xMax = xLow + 1;
            int dy = dir != 0 ? i : -i;

            int beg = clipIndex;
            for (int idx = beg; idx < clipCount;
                 idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
                Rectangle temp = clipRects[idx];
                int xl = temp.x, xr = xl + temp.width;
                int yl = temp.y, yh = yl + temp.height;
                // The band tests compare each rect with the whole row range instead of one row,
                // using the same down-then-up visit order.
                if (idx <= beg) {
                    if (yl >= dEnd) {
                        continue;
                    } else if (yh <= dStart
                               || (yl <= dStart && xr <= xLow)) {
                        idx = 0;
                        continue;
                    }
                } else if (yh <= dStart) {
                    continue;
                } else if (yl >= dEnd || (yh >= dEnd && xl >= xMax)) {
                    break;
                }
                if (xl >= (xMax) || xr <= xLow) {
                    // do nothing.
                } else {
                    // Piece ends follow drawVLine's convention: the start is yl or yh - 1
                    // depending on direction, and the end is one past the far edge.
                    boolean rendering = yl <= yLow && yh > yLow;
                    boolean done = yl <= yMax + 1 && yh >= yMax;
                    int yb = rendering ? yLow
                        : (dir != 0
                           ? yl : yh - 1);
                    int ye = done ? yMax
                        : (dir != 0
                           ? yh : yl - 1);
                    drawVLine(xLow, yb, ye);
                    if (done) {
                        clipIndex = idx;
                    }
                    dy -= dir != 0
                        ? ye - yb
                        : yb - ye;
                    if (dy <= 0) {
                        break;
                    }
                }
            }
        } else {
            drawVLine(cursor.x, cursor.y, cursorTarget.y);
        }

        cursor.setLocation(cursorTarget);
    }

    /**
     * Draw a diagonal span from the current cursor for <code>dx</code> and
     * <code>dy</code> points.
     */
    public void drawDiagonalSpan(int dx, int dy) {
        cursorTarget.setLocation(cursor);
        cursorTarget.translate(dx, dy);

        if (clipCount == 0) {
            drawLine(cursor.x, cursor.y, cursorTarget.x, cursorTarget.y);
        } else if (dx * dy < 0) {
            clipDiagonalUp(dx, dy);
        } else {
            clipDiagonalDown(dx, dy);
        }

        cursor.setLocation(cursorTarget);
    }

    private void clipDiagonalUp(int dx, int dy) {
        int xMax = cursorTarget.x;
        int yMax = cursorTarget.y;
        int xLow = cursor.x;
        int yLow = cursor.y;
        // dir is 1 when moving right, which here means upward. xStart..xEnd and yStart..yEnd form
        // the half-open box of drawn pixels. Example: from (10,20) with dx 5 and dy -5, the box is
        // x 10..14 and y 16..20, the pixels run from (10,20) to (14,16), and di is 5.
        int dir = xMax <= xLow ? 0 : 1;
        int xStart
            = dir != 0 ? xLow : xMax + 1;
        int yStart
            = dir != 0 ? yMax + 1 : yLow;
        int xEnd
            = dir != 0 ? xMax : xLow + 1;
        int yEnd
            = dir != 0 ? yLow + 1 : yMax;
        int di = xEnd - xStart;

        int beg = clipIndex;
        for (int idx = beg; idx < clipCount;
             idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
            Rectangle temp = clipRects[idx];
            int xl = temp.x, xr = xl + temp.width;
            int yl = temp.y, yh = yl + temp.height;
            if (idx <= beg) {
                if (yl >= yEnd) {
                    continue;
                } else if (yh <= yStart
                           || (yl <= yStart && xr <= xStart)) {
                    idx = 0;
                    continue;
                }
            } else if (yh <= yStart) {
                continue;
            } else if (yl >= yEnd) {
                // Going up the list, a rect starting below the box, or reaching past it and
                // starting right of it, ends the whole call.
                return;
            } else if (yh >= yEnd && xl >= xEnd) {
                return;
            }

            // A rect holds none of the line's pixels if it misses the box in x, or if, judged by
            // its top-left and bottom-right corners, it lies wholly on one side of the line x + y
            // = xLow + yLow.
            if (xl >= xEnd
                || xr <= xStart) {
                // do nothing.
            } else if (xl + yl > xLow + yLow
                       || xr + yh <= xLow + yLow) {
                // do nothing.
            } else {
                boolean rendering = temp.contains(xLow, yLow);
                boolean done = temp.contains(xMax, yMax);
                int xb, yb, xe, ye;
                // Entry and exit points keep x + y equal to the start's, using whichever rect edge
                // the line crosses first. Example: going up-right from (10,20) into a rect with xl
                // 12 and yh 18, xl + yh = 30 is not above 30, so the line enters through the
                // bottom row at (13,17).
                if (rendering) {
                    xb = xLow;
                    yb = yLow;
                } else {
                    if (dir != 0) {
                        if (xl + yh <= xLow + yLow) {
                            yb = yh - 1;
                            xb = xLow + (yLow - yb);
                        } else {
                            xb = xl;
                            yb = yLow + (xLow - xb);
                        }
                    } else {
                        if (xr + yl > xLow + yLow) {
                            yb = yl;
                            xb = xLow + (yLow - yb);
                        } else {
                            xb = xr - 1;
                            yb = yLow + (xLow - xb);
                        }
                    }
                }
                // The end point is one past the last pixel inside the rect, the form drawLine
                // takes as its excluded end; drawLine itself reorders upward lines.
                if (done) {
                    xe = xMax;
                    ye = yMax;
                } else {
                    if (dir != 0) {
                        if (xr + yl > xMax + yMax) {
                            ye = yl - 1;
                            xe = xMax + (yMax - ye);
                        } else {
                            xe = xr;
                            ye = yMax + (xMax - xe);
                        }
                    } else {
                        if (xl + yh <= xMax + yMax) {
                            ye = yh;
                            xe = xMax + (yMax - ye);
                        } else {
                            xe = xl - 1;
                            ye = yMax + (xMax - xe);
                        }
                    }
                }
                drawLine(xb, yb, xe, ye);
                if (done) {
                    clipIndex = idx;
                }
                // di counts the pixels still to draw along x, and the walk returns once all of
                // them are drawn.
                di -= dir != 0 ? xe - xb : xb - xe;
                if (di <= 0) {
                    return;
                }
            }
        }
    }

    private void clipDiagonalDown(int dx, int dy) {
        int xMax = cursorTarget.x;
        int yMax = cursorTarget.y;
        int xLow = cursor.x;
        int yLow = cursor.y;
        // Same box as the up case, but along x - y: from (0,0) with dx = dy = 4 the box is x 0..3
        // and y 0..3, and di is 4.
        int direction = xMax <= xLow ? 0 : 1;
        int xStart = direction != 0 ? xLow : xMax + 1;
        int yStart = direction != 0 ? yLow : yMax + 1;
        int xEnd = direction != 0 ? xMax : xLow + 1;
        int yEnd = direction != 0 ? yMax : yLow + 1;
        int di = xEnd - xStart;

        int beg = clipIndex;
        for (int idx = beg; idx < clipCount;
             idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
            Rectangle temp = clipRects[idx];
            int xl = temp.x, xr = xl + temp.width;
            int yl = temp.y, yh = yl + temp.height;
            if (idx <= beg) {
                if (yl >= yEnd) {
                    continue;
                } else if (yh <= yStart
                           || (yl <= yStart && xr <= xStart)) {
                    idx = 0;
                    continue;
                }
            } else if (yh <= yStart) {
                continue;
            } else if (yl >= yEnd) {
                return;
            } else if (yh >= yEnd && xl >= xEnd) {
                return;
            }
            // Besides the x test, a rect lying wholly on one side of the line x - y = xLow - yLow,
            // judged by its top-right and bottom-left corners, holds none of the line's pixels.
            if (xl >= xEnd || xr <= xStart) {
                // do nothing.
            } else if (xr - yl <= xLow - yLow
                       || xl - yh >= xLow - yLow) {
                // do nothing.
            } else {
                boolean rendering = temp.contains(xLow, yLow);
                boolean done = temp.contains(xMax, yMax);
                int beginX, beginY;
                int endX, endY;
                // Entry keeps x - y equal to the start's. Example: going down-right from (0,0)
                // into a rect at x 2, y 1, xl - yl = 1 is not below 0, so the line enters through
                // the left column at (2,2). A rect at x 0, y 3 gives -3, so entry is through the
                // top row at (3,3).
                if (rendering) {
                    beginX = xLow;
                    beginY = yLow;
                } else if (direction != 0) {
                    if (xl - yl < xLow - yLow) {
                        beginY = yl;
                        beginX = xLow + (beginY - yLow);
                    } else {
                        beginX = xl;
                        beginY = yLow + (beginX - xLow);
                    }
                } else {
                    if (xr - yh < xLow - yLow) {
                        beginX = xr - 1;
                        beginY = yLow + (beginX - xLow);
                    } else {
                        beginY = yh - 1;
                        beginX = xLow + (beginY - yLow);
                    }
                }
                if (done) {
                    endX = xMax;
                    endY = yMax;
                } else {
                    if (direction != 0) {
                        if (xr - yh < xMax - yMax) {
                            endX = xr;
                            endY = yMax + (endX - xMax);
                        } else {
                            endY = yh;
                            endX = xMax + (endY - yMax);
                        }
                    } else {
                        if (xl - yl < xMax - yMax) {
                            endY = yl - 1;
                            endX = xMax + (endY - yMax);
                        } else {
                            endX = xl - 1;
                            endY = yMax + (endX - xMax);
                        }
                    }
                }
                drawLine(beginX, beginY, endX, endY);
                if (done) {
                    clipIndex = idx;
                }
                di -= direction != 0 ? endX - beginX : beginX - endX;
                if (di <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Invert a Rectangle without clipping.
     */
    public void fillRectRaw(Rectangle rect) {
        // Forwards straight to surface.invertRect, so both this and fillRectClipped invert the
        // area.
        surface.invertRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Invert a Rectangle, clipped to the current clip rects.
     */
    public void fillRectClipped(Rectangle rect) {
        // Without clip rects the whole rect is inverted in one call.
        if (clipCount == 0) {
            fillRectRaw(rect);
            return;
        }
        int xl = rect.x;
        int yl = rect.y;
        int xh = xl + rect.width;
        int yh = yl + rect.height;
        int beg = clipIndex;
        // Same down-then-up walk as the span methods, with the rect's edges in place of a span.
        for (int idx = beg; idx < clipCount;
             idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
            Rectangle temp = clipRects[idx];
            int xLow = temp.x, xHigh = xLow + temp.width;
            int yLow = temp.y, yHigh = yLow + temp.height;
            if (idx <= beg) {
                if (yLow >= yh) {
                    continue;
                } else if (yHigh <= yl
                           || (yLow <= yl && xHigh <= xl)) {
                    idx = 0;
                    continue;
                }
            } else if (yHigh <= yl) {
                continue;
            } else if (yLow >= yh) {
                break;
            } else if (yHigh >= yh && xLow >= xh) {
                break;
            }
            if (xLow >= xh || xHigh <= xl) {
                // do nothing.
            } else {
                // clipResult is the shared scratchRect. When one clip rect held the whole request,
                // that rect is remembered and the walk stops.
                intersectRects(rect, temp, clipResult);
                fillRectRaw(clipResult);
                if (clipResult.equals(rect)) {
                    clipIndex = idx;
                    break;
                }
            }
        }
    }

    /**
     * Draw a 2-D array of index values within the supplied <code>rect</code>,
     * clipped to the current set of clip rects.
     */
    public void drawBitmapRect(Rectangle rect, byte[] data) {
        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        if (clipCount != 0) {
            int xh = x + width;
            int yh = y + height;
            int beg = clipIndex;
            for (int idx = beg; idx < clipCount;
                 idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
                Rectangle temp = clipRects[idx];
                int xLow = temp.x, xHigh = xLow + temp.width;
                int yLow = temp.y, yHigh = yLow + temp.height;
                if (idx <= beg) {
                    if (yLow >= yh) {
                        continue;
                    } else if (yHigh <= y
                               || (yLow <= y && xHigh <= x)) {
                        idx = 0;
                        continue;
                    }
                } else if (yHigh <= y) {
                    continue;
                } else if (yLow >= yh
                           || (yHigh >= yh && xLow >= xh)) {
                    break;
                }
                if (xLow >= xh
                    || xHigh <= x) {
                    // do nothing.
                } else {
                    if (rect.contains(xh, yh)) {
                        clipIndex = idx;
                        if (rect.contains(x, y)) {
                            drawBitmapBytes(x, y, width, height, data, 0);
                            break;
                        }
                    }
                    // Each overlapping clip rect gets its own put of the full bitmap, limited to
                    // that rect.
                    drawBitmapClipped(x, y, width, height, data, 0, temp);
                }
            }
        } else {
            drawBitmapBytes(x, y, width, height, data, 0);
        }
        // clearRect covers the whole requested area, whether it was clipped or not.
        surface.clearRect(x, y, width, height);
    }

    /**
     * Fill a rectangle clipped to the current clip rects.
     */
    public void fillClipRect(byte rop, Rectangle here) {
        if (clipCount != 0) {
            int x = here.x;
            int y = here.y;
            int w = here.width;
            int h = here.height;
            int xh = x + w;
            int yh = y + h;
            int beg = clipIndex;
            for (int idx = beg; idx < clipCount;
                 idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
                Rectangle temp = clipRects[idx];
                int xLow = temp.x, xHigh = xLow + temp.width;
                int yLow = temp.y, yHigh = yLow + temp.height;
                if (idx <= beg) {
                    if (yLow >= yh) {
                        continue;
                    } else if (yHigh <= y
                               || (yLow <= y && xHigh <= x)) {
                        idx = 0;
                        continue;
                    }
                } else if (yHigh <= y) {
                    continue;
                } else if (yLow >= yh
                           || (yHigh >= yh && xLow >= xh)) {
                    break;
                }
                if (xLow >= xh || xHigh <= x) {
                    // do nothing.
                } else {
                    // tempRect is scratchRect2, a different object from clipResult and boundsRect.
                    // When one clip rect contains all of here, it becomes the start of the next
                    // walk and the loop ends.
                    intersectRects(here, temp, tempRect);
                    fillRect(rop, tempRect);
                    if (tempRect.equals(here)) {
                        clipIndex = idx;
                        break;
                    }
                }
            }
        } else {
            fillRect(rop, here);
        }
        surface.clearRect(here.x, here.y, here.width, here.height);
    }

    /**
     * Fill a rectangle at a given point clipped to the current clip rects.
     */
    public void fillClipRectAt(byte rop, Rectangle here, Point point) {
        if (clipCount != 0) {
            boundsRect.setBounds(point.x, point.y, here.width, here.height);
            // clip[i] marks rects already handled. Rects that miss the destination bounds are
            // marked at once, so they are never claimed.
            boolean[] clip = new boolean[clipCount];
            for (int i = 0; i < clipCount; ++i) {
                clip[i] = !boundsRect.intersects(clipRects[i]);
            }
            // When the area moves up (here.y > point.y), the search starts at the first rect;
            // otherwise it starts at the last.
            clipIndex = here.y > point.y ? 0 : clipCount - 1;
            // dx and dy are the move from here to point; each piece at tempRect reads from
            // tempRect minus that move.
            int dx = point.x - here.x;
            int dy = point.y - here.y;
            Rectangle temp;
            while ((temp = nextClipRect(dx, dy, clip)) != null) {
                // A claimed rect may still miss the bounds once intersected; it stays claimed and
                // is skipped. This intersection runs after nextClipRect returns, so claimClipRect
                // has finished with tempRect by then.
                if (!intersectRects(boundsRect, temp, tempRect)) {
                    continue;
                }
                fillRectOffset(rop, tempRect.x, tempRect.y, tempRect.width,
                               tempRect.height, tempRect.x - dx,
                               tempRect.y - dy);
            }
        } else {
            fillRectOffset(rop, point.x, point.y, here.width, here.height,
                           here.x, here.y);
        }
        surface.clearRect(point.x, point.y, here.width, here.height);
    }

    /**
     * Searches from clipIndex to the end, then from clipIndex - 1 back to 0, for the first rect
     * that can be claimed. Null means every remaining rect is taken or blocked, which ends the
     * caller's loop.
     */
    private Rectangle nextClipRect(int dx, int dy, boolean[] clip) {
        for (int idx = clipIndex; idx < clipCount; ++idx) {
            if (claimClipRect(idx, dx, dy, clip)) {
                return clipRects[idx];
            }
        }
        for (int idx = clipIndex - 1; idx >= 0; --idx) {
            if (claimClipRect(idx, dx, dy, clip)) {
                return clipRects[idx];
            }
        }
        return null;
    }

    private boolean claimClipRect(int here, int dx, int dy, boolean[] clip) {
        if (clip[here]) {
            return false;
        }
        // The candidate is moved by dx, dy into tempRect, and the walk below looks for any other
        // unclaimed rect that overlaps the moved area.
        tempRect.setBounds(clipRects[here]);
        tempRect.translate(dx, dy);
        int xh = tempRect.x + tempRect.width;
        int yh = tempRect.y + tempRect.height;
        int beg = clipIndex;
        for (int idx = beg; idx < clipCount;
             idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
            if (idx != here && !clip[idx]) {
                Rectangle temp = clipRects[idx];
                int xLow = temp.x, xHigh = xLow + temp.width;
                int yLow = temp.y, yHigh = yLow + temp.height;
                if (idx <= beg) {
                    if (yLow >= yh) {
                        continue;
                    } else if (yHigh <= tempRect.y
                               || (yLow <= tempRect.y && xHigh <= tempRect.x)) {
                        idx = 0;
                        continue;
                    }
                } else if (yHigh <= tempRect.y) {
                    continue;
                } else if (yLow >= yh
                           || (yHigh >= yh && xLow >= xh)) {
                    break;
                }
                // After the band tests, horizontal overlap means the moved area meets another
                // unclaimed rect, so this candidate has to wait.
                if (xLow < xh
                    && xHigh > tempRect.x) {
                    return false;
                }
            }
        }
        // A claimed rect is marked done and becomes the start of the next search.
        clip[here] = true;
        clipIndex = here;
        return true;
    }

    /**
     * Fill a rectangle using a bitmap clipped to the current set of clip rects.
     */
    public void fillClipSource(byte rop, Rectangle here, Bitmap source, Point point) {
        int x = point.x;
        int y = point.y;
        int w = here.width;
        int h = here.height;
        if (clipCount != 0) {
            // ox, oy is the move from here to point. Each piece is found in destination
            // coordinates and then shifted back by the move to give the matching source area.
            // Example: here (5,5,20,20) and point (100,50) give 95, 45, so a piece at
            // (110,60,10,10) reads source (15,15,10,10).
            int ox = x - here.x;
            int oy = y - here.y;
            boundsRect.setBounds(x, y, w, h);
            int xh = x + w;
            int yh = y + h;
            int beg = clipIndex;
            for (int idx = beg; idx < clipCount;
                 idx = idx == 0 ? beg + 1 : idx <= beg ? idx - 1 : idx + 1) {
                Rectangle temp = clipRects[idx];
                int xLow = temp.x, xHigh = xLow + temp.width;
                int yLow = temp.y, yHigh = yLow + temp.height;
                if (idx <= beg) {
                    if (yLow >= yh) {
                        continue;
                    } else if (yHigh <= y || (yLow <= y && xHigh <= x)) {
                        idx = 0;
                        continue;
                    }
                } else if (yHigh <= y) {
                    continue;
                } else if (yLow >= yh || (yHigh >= yh && xLow >= xh)) {
                    break;
                }

                if (xLow >= xh || xHigh <= x) {
                    // do nothing.
                } else {
                    intersectRects(boundsRect, temp, tempRect);
                    // done is taken before translate moves tempRect into source coordinates, where
                    // comparing it with boundsRect would no longer hold.
                    boolean done = tempRect.equals(boundsRect);
                    // cursorAlias receives the destination corner of the piece and is passed as
                    // the point that fillRectWithSource fills at.
                    cursorAlias.setLocation(tempRect.x, tempRect.y);
                    tempRect.translate(-ox, -oy);
                    fillRectWithSource(rop, tempRect, source, cursorAlias);
                    if (done) {
                        clipIndex = idx;
                        break;
                    }
                }
            }
        } else {
            // Unclipped, here itself supplies the source position and the size.
            fillRectWithSource(rop, here, source, point);
        }

        surface.clearRect(x, y, w, h);
    }

    /**
     * Draw a Bitmap inside a rectangle clipped to the given rect.  The Bitmap
     * is anchored at the given point.
     */
    public void drawSourceRect(Point here, Rectangle clipRect, Bitmap source) {
        // The clip is in bitmap coordinates; fullRect starts as the bitmap bounds.
        fullRect.setBounds(0, 0, source.getWidth(), source.getHeight());
        // fullRect is both input and output and ends up as the clipped area. When the clip misses
        // the source bounds, nothing is drawn.
        if (!intersectRects(clipRect, fullRect, fullRect)) {
            return;
        }
        // The clipped area supplies both the source position and the size, copied with ropCopy at
        // here; clearRect then uses the clipped size at here.
        Rectangle myClip = fullRect;
        fillRectWithSource(ropCopy, myClip, source, here);
        surface.clearRect(here.x, here.y, myClip.width, myClip.height);
    }

    /**
     * Draw a Bitmap anchored at the given point.
     */
    public void drawSourceAt(Point here, Bitmap source) {
        // The whole bitmap is copied at here, and clearRect covers its full size.
        fillSourceAt(ropCopy, source, here);
        surface.clearRect(here.x, here.y, source.getWidth(), source.getHeight());
    }

    /**
     * Edges are half-open, so rects that only touch do not intersect. On a miss, result keeps its
     * old bounds and false is returned. On a hit, result is written only after all inputs are
     * read, so it may be the same object as first or second. Example: (0,0,10,10) and (5,5,10,10)
     * give (5,5,5,5); (0,0,10,10) and (10,0,5,5) give false.
     */
    private boolean intersectRects(Rectangle first, Rectangle second, Rectangle result) {
        int left = Math.max(first.x, second.x);
        int top = Math.max(first.y, second.y);
        int wide = Math.min(first.x + first.width, second.x + second.width);
        int tall = Math.min(first.y + first.height, second.y + second.height);
        if (left >= wide || top >= tall) {
            return false;
        }
        result.setBounds(left, top, wide - left, tall - top);
        return true;
    }
}
