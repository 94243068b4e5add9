/*
 * Decodes compressed screen tiles and screen-to-screen copies from the stream behind reader, and
 * paints them on surface. It can also save decoded pixels into one of two chunked caches and
 * replay cached entries later. Each entry point resets the shared per-tile fields, fixes how the
 * tile maps onto the screen (whole tile, one block, or a rectangle list), then calls decodeTile,
 * which reads an opcode choosing between fresh pixel data and a cache entry. Fresh data is read
 * chunk by chunk into lineBuffer, with run-length and colour-table expansion, then drawn at once
 * or copied into cache chunks behind an 8-byte header and drawn back from there. Pixels are one
 * bit, four bits or one byte each; the first two are widened to one byte per pixel in expandBuffer
 * before each draw, and all calls share and overwrite these fields.
 */
package com.pelvaro.client.module.vd.thinwire.one;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapSurface;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Package-private decoder built around the reader, both caches, the default colour tables and the
 * surface; the same instance is reused for every tile through decodeNormal, decodeBlock,
 * decodeOffset and decodeOpcode.
 */
final class ThinwireTileDecoder {
    /**
     * Source of every byte and packed field read here; each method reads in stream order, so
     * moving a read shifts everything read after it.
     */
    private ThinWireDecoder reader;

    /**
     * Cache addressed by an entry key and index read from the stream; used whenever
     * fromBitmapCache is set.
     */
    private RegionCache regionCache;

    /**
     * Cache addressed by a 12-bit handle; its lookupRun and reserveRun return offsets into
     * cacheBuffer, and it also keeps byte tables saved by storeExtraInfo.
     */
    private BitmapCache bitmapCache;

    /**
     * Pixel array of bitmapCache, fetched once in the constructor; every offset bitmapCache
     * returns indexes into this array.
     */
    private byte[] cacheBuffer;

    private BitmapSurface surface;

    private TileHeader header;

    private byte headerBytes[];

    /**
     * Tile size in pixels, read as the encoded value plus one, so at most 2048 in either
     * direction.
     */
    private int tileWidth;

    private int tileHeight;

    /**
     * Rows still to read or draw in the current pass; reloaded before each pass and reduced by
     * rowHeight after each chunk.
     */
    private int remaining;

    /**
     * Low 12 bits of opWord: encoded bytes that follow for this chunk, 0 to 4095, checked against
     * the 2048-byte buffers before reading.
     */
    private int byteCount;

    /**
     * Chunk control word; after the shift its bits 0 to 2 give the colour-table kind and bit 3
     * run-length coding.
     */
    private int opWord;

    /**
     * Bytes produced for the current chunk; divided by pitch to get the chunk's row count.
     */
    private int written;

    /**
     * Rows covered by the current chunk or draw step; -1 after resetState until a pass sets it.
     */
    private int rowHeight;

    /**
     * Padding pixels at the start of every stored row, skipped when drawing; readTileHeader gives
     * 0 to 7 for 1-bit tiles, 0 or 1 for 4-bit tiles, 0 for byte tiles.
     */
    private int xOffset;

    /**
     * Bytes per decoded row: (width + xOffset) rounded up to whole bytes for 1-bit, to whole pairs
     * of pixels for 4-bit, and width itself for byte pixels.
     */
    private int pitch;

    /**
     * Bytes a row takes in a cache chunk: pitch rounded up to a multiple of 4 for 4-bit and byte
     * tiles, equal to pitch for 1-bit; used to count rows per 2048-byte chunk.
     */
    private int cellWidth;

    /**
     * Byte size of the whole tile in cache layout, cellWidth times height plus 8 when a header is
     * written.
     */
    private int totalBits;

    /**
     * Offset within the current chunk where pixel data starts; in decodeOffsetRow it instead holds
     * the lookup's indexOut value that tells a full chunk from the last one.
     */
    private int bufOffset;

    /**
     * Start of the current chunk inside rowTarget.
     */
    private int bufPos;

    private int bufStride;

    /**
     * Rows held by the first chunk, which loses 8 bytes to the header when there is one.
     */
    private int firstRowCount;

    /**
     * Rows held by each middle chunk, 2048 / cellWidth.
     */
    private int fullRowCount;

    /**
     * Rows held by the last chunk of a chunked tile.
     */
    private int lastRowCount;

    /**
     * Row inside the current chunk where drawing starts.
     */
    private int rowYOffset;

    /**
     * Screen y where emitRow places its next slice.
     */
    private int curY;

    /**
     * Output bytes expandBits must produce for the chunk: pitch times the rows that fit.
     */
    private int chunkRowBytes;

    /**
     * Screen position of the tile's top-left corner; emitScanline moves originY down as it draws,
     * so after a whole-tile pass it no longer holds the top.
     */
    private int originX;

    private int originY;

    /**
     * Raster operation byte passed to every draw; 0xCC when the tile sends none.
     */
    private int rop;

    /**
     * 0 or 1; passed to every bitmapCache lookup and reservation for this tile and recorded as
     * flag 0x4 in the cache header.
     */
    private int colorDepth;

    /**
     * Chunk number inside the cache entry; chunk 0 is the one that may carry the header.
     */
    private int tileIndex;

    /**
     * Bytes used in the last chunk written; passed to store or endRun to close the entry.
     */
    private int fillEnd;

    /**
     * Set by readTileOpcode when fresh pixel data must be saved to a cache and then drawn back
     * from it.
     */
    private boolean useCache;

    /**
     * Set when the tile is drawn wholly from a cache entry, with no pixel data in the stream.
     */
    private boolean isRunMode;

    /**
     * Whether chunk 0 starts with the 8-byte header; cleared only for the fixed 32x32 and 64x64
     * 4-bit tiles that go through bitmapCache.
     */
    private boolean hasMeta;

    /**
     * With isMode1 this gives the pixel layout: isMode0 means 1 bit per pixel, else isMode1 means
     * 4 bits through colour tables, and both false mean one byte per pixel; the drawing and header
     * code tests isMode0 first.
     */
    private boolean isMode0;

    private boolean isMode1;

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    /**
     * Whether the tile spans several 2048-byte chunks; cleared when it fits one chunk or has no
     * header.
     */
    private boolean useSmallSize;

    /**
     * Selects scratchPalettes over the shared palettes for 4-bit tiles.
     */
    private boolean hasPalette;

    /**
     * Set when a per-tile byte table sits in extraBytes; drawBitmap then passes that table to the
     * bitmap buffer.
     */
    private boolean hasFlip;

    /**
     * Set for byte-per-pixel tiles drawn from a cache, so each chunk is drawn in place from the
     * cache bytes instead of through expandBuffer.
     */
    private boolean firstTile;

    /**
     * Colours for clear and set bits of 1-bit tiles; resetState leaves them alone, so a tile
     * without its own pair reuses the last ones.
     */
    private byte zeroColor;

    private byte oneColor;

    /**
     * Byte table of 1 to 256 entries, filled by readExtraInfo from the stream or from the bitmap
     * cache.
     */
    private byte extraBytes[] = new byte[256];

    private static final int VALUE_ZERO = 0;

    private static final int VALUE_ONE = 1;

    /**
     * Shared table pair: index 1 maps a packed byte to its left pixel, index 0 to its right pixel,
     * as expandPalette reads them.
     */
    private byte palettes[][];

    /**
     * Decoded bytes of one chunk; 2048 bytes, the size of a chunk.
     */
    private byte lineBuffer[] = new byte[2048];

    /**
     * Holds run-length output before colour expansion and, later, pixels widened to one byte each
     * for drawing.
     */
    private byte expandBuffer[] = new byte[16384];

    /**
     * [0] is 1 when a byte table is present, [1] the byte count still to be saved to the cache (0
     * for none), [2] the 12-bit cache handle.
     */
    private final int extraInfo[] = new int[3];

    /**
     * Pair of values filled by readSizes.
     */
    private final int coords[] = new int[2];

    /**
     * Second result of cache lookups; decodeOffsetRow reads it to tell full chunks from the last
     * one.
     */
    private final int indexOut[] = new int[1];

    /**
     * Encoded bytes of one chunk as read from the stream; at most 2048.
     */
    private byte runBuffer[] = new byte[2048];

    /**
     * Screen rectangle being drawn.
     */
    private final Rectangle rowRect = new Rectangle();

    /**
     * Screen rectangle handed to drawBitmap for the current chunk.
     */
    private final Rectangle blitRect = new Rectangle();

    /**
     * Area of the tile's stored pixels that maps onto rowRect; expandMono and expandPalette read
     * this area.
     */
    private final Rectangle sourceRect = new Rectangle();

    /**
     * Position inside outBuffer where drawBitmap starts reading.
     */
    private final Rectangle targetRect = new Rectangle();

    /**
     * Rectangle from the stream's list during copies; each one is in source coordinates.
     */
    private final Rectangle moveRect = new Rectangle();

    private final Rectangle shiftedRect = new Rectangle();

    private final Rectangle shiftedSource = new Rectangle();

    private final Point origin = new Point();

    /**
     * When set, cache entries go through regionCache by entryKey and entryIndex; when clear,
     * through bitmapCache by cacheHandle.
     */
    private boolean fromBitmapCache;

    /**
     * Set when a regionCache chunk is not found; drawing stops and the entry is evicted.
     */
    private boolean cacheMiss;

    /**
     * Key and, below, index identifying a regionCache entry; both read from the stream.
     */
    private int entryKey;

    private int entryIndex;

    /**
     * 12-bit bitmapCache handle of the entry; -1 after resetState.
     */
    private int cacheHandle;

    private int lastCacheHandle;

    /**
     * Array holding the current chunk: a regionCache array or cacheBuffer.
     */
    private byte rowTarget[];

    /**
     * Array drawBitmap reads from: expandBuffer for widened pixels, lineBuffer or a cache chunk
     * for byte pixels; outOffset is its start.
     */
    private byte outBuffer[];

    /**
     * Table pair used by expandPalette: palettes or scratchPalettes.
     */
    private byte activePalettes[][];

    /**
     * Per-tile tables filled by reader.unpackBitmap when a tile sends its own.
     */
    private byte scratchPalettes[][] = {
        new byte[256],
        new byte[256]
    };

    private int outOffset;

    /**
     * How the tile maps onto the screen: OPMODE_0 the whole tile at the origin, OPMODE_1 one block
     * of it, OPMODE_2 a list of rectangles read after the tile data.
     */
    private int opMode;

    /**
     * Block placement read in decodeBlock: 0 to 3 give an offset from the stream, 4 to 6 anchor
     * the block to a tile corner.
     */
    private int shapeType;

    /**
     * Block size in pixels for OPMODE_1.
     */
    private int blockWidth;

    private int blockHeight;

    /**
     * Position inside the tile that maps onto the block's or rectangles' screen origin.
     */
    private int offsetX;

    private int offsetY;

    private static final int OPMODE_0 = 0;

    private static final int OPMODE_1 = 1;

    private static final int OPMODE_2 = 2;

    private static final int SHAPE_0 = 0;

    private static final int SHAPE_1 = 1;

    private static final int SHAPE_2 = 2;

    private static final int SHAPE_3 = 3;

    private static final int SHAPE_4 = 4;

    private static final int SHAPE_5 = 5;

    private static final int SHAPE_6 = 6;

    private static final int ROW_BYTES_LIMIT = 2048;

    private static final int TILE_LIMIT = 1024;

    private static final int FLAG_ONE = 1;

    private static final int FLAG_TWO = 2;

    private static final int MASK_TYPE = 192;

    private static final int MASK_VALUE = 63;

    private static final int MASK_MODE = 48;

    private static final int CODE_0 = 0;

    private static final int CODE_1 = 1;

    private static final int CODE_2 = 2;

    private static final int CODE_3 = 3;

    private static final int KIND_0 = 0;

    private static final int KIND_1 = 1;

    private static final int KIND_2 = 2;

    private static final int MASK_FLAGS = 48;

    private static final int MASK_LOW = 3;

    private static final int SIZE_ONE = 1;

    private static final int SIZE_ONE_ALT = 1;

    private static final int LEVEL_0 = 0;

    private static final int LEVEL_1 = 1;

    private static final int LEVEL_2 = 2;

    private static final int LEVEL_3 = 3;

    private static final int INDEX_0 = 0;

    private static final int INDEX_2 = 2;

    private static final int SHIFT_BITS = 8;

    private static final int BIT_MASK = 7;

    /**
     * Colour table for expandBits, up to 16 entries; the packed 2-colour case overwrites it with
     * four prebuilt byte values.
     */
    private byte nibbles[] = new byte[16];

    /**
     * Restores defaults before each tile; size fields, rop and the colour pair are not touched
     * here because decodeTile and the header readers set them.
     */
    private void resetState() {
        this.rowHeight = -1;
        this.xOffset = 0;
        this.bufOffset = -1;
        this.bufPos = -1;
        this.colorDepth = 0;
        this.fillEnd = -1;
        this.useCache = false;
        this.isRunMode = false;
        this.hasMeta = true;
        this.isMode0 = false;
        // Layout defaults to 4-bit until a header or opcode says otherwise.
        this.isMode1 = true;
        this.useSmallSize = true;
        this.hasPalette = false;
        this.hasFlip = false;
        this.firstTile = false;
        this.cacheMiss = false;
        this.cacheHandle = -1;
        this.rowTarget = null;
        // outBuffer and activePalettes point at the shared buffers until a draw path swaps them.
        this.outBuffer = lineBuffer;
        this.activePalettes = palettes;
        this.outOffset = -1;
        this.extraInfo[0] = 0;
        this.extraInfo[1] = 0;
    }

    /**
     * Keeps references only; palettes becomes the default table pair and header supplies the brush
     * used by applyHeaderPattern.
     */
    ThinwireTileDecoder(ThinWireDecoder reader, RegionCache regionCache, BitmapCache bitmapCache, TileHeader header, byte[][] palettes, BitmapSurface surface) {
        this.reader = reader;
        this.regionCache = regionCache;
        this.bitmapCache = bitmapCache;
        this.cacheBuffer = bitmapCache.getPixelData();
        this.header = header;
        this.headerBytes = header.patternBytes;
        this.palettes = palettes;
        this.surface = surface;
    }

    /**
     * Draws the whole tile with its top-left at the origin decodeTile reads.
     */
    void decodeNormal() throws IOException {
        resetState();
        this.opMode = OPMODE_0;
        decodeTile();
    }

    /**
     * Reads a block size and placement, then decodes the tile and draws only that block of it.
     */
    void decodeBlock() throws IOException {
        resetState();
        this.opMode = OPMODE_1;
        this.reader.readSizes(this.coords);
        // 11-bit width and 10-bit height, each sent minus one: a masked width of 0x07FF gives
        // 2048, a masked height of 0x03FF gives 1024.
        this.blockWidth = (this.coords[0] & 0x07FF) + 1;
        this.blockHeight = (this.coords[1] & 0x03FF) + 1;
        // Bit 11 of the first value becomes bit 2 (0x800 >> 9 = 4) and the bits from 10 up of the
        // second fill the low bits; e.g. 0x800 and 0x400 give 4 | 1 = 5.
        this.shapeType = ((this.coords[0] & 0x800) >> 9) | (this.coords[1] >> 10);
        // Shapes 0 to 3 read their offset now; 4 to 6 need the tile size, so decodeRows resolves
        // them.
        switch (this.shapeType) {
            case SHAPE_0:
                this.reader.readSizes(this.coords);
                this.offsetX = this.coords[0];
                this.offsetY = this.coords[1];
                break;
            case SHAPE_1:
                this.offsetX = this.reader.readShort();
                this.offsetY = 0;
                break;
            case SHAPE_2:
                this.offsetY = this.reader.readShort();
                this.offsetX = 0;
                break;
            case SHAPE_3:
                this.offsetY = 0;
                this.offsetX = 0;
                break;
            case SHAPE_4:
            case SHAPE_5:
            case SHAPE_6:
                break;
        }
        decodeTile();
    }

    /**
     * Reads the tile offset that maps onto the screen origin; the rectangle list comes after the
     * tile data and is read in decodeRectangles.
     */
    void decodeOffset() throws IOException {
        resetState();
        this.opMode = OPMODE_2;
        this.reader.readSizes(this.coords);
        this.offsetX = this.coords[0];
        this.offsetY = this.coords[1];
        decodeTile();
    }

    /**
     * True when the low and high nibbles differ, e.g. for 0xF0 but not 0xCC; only then is the
     * header brush loaded before drawing.
     */
    private boolean hasDistinctNibbles(int opcode) {
        return (opcode & 0x0F) != ((opcode >> 4) & 0x0F);
    }

    /**
     * Loads the brush into the surface when the header is enabled: one colour as both foreground
     * and background, or an 8x8 one-byte-per-pixel pattern from the 64-byte slot patternIndex.
     */
    void applyHeaderPattern() throws IOException {
        if (this.header.isEnabled()) {
            if (this.header.solid) {
                this.surface.setForeground((byte)this.header.fillValue);
                this.surface.setBackground((byte)this.header.fillValue);
            } else {
                BitmapBuffer bmp = BitmapBuffer.wrap(8, 8, this.header.patternBytes, 64 * this.header.patternIndex);
                this.surface.renderPattern(bmp);
            }
        }
    }

    /**
     * Handles a screen-to-screen copy: reads the destination, then does a plain area copy or a
     * copy through a rop byte.
     */
    void decodeOpcode() throws IOException {
        this.reader.readSizes(this.coords);
        // Destination x and y, 11 bits each; bit 11 of the first value selects the rectangle-list
        // form, bit 11 of the second means no rop byte follows.
        int x = (this.coords[0] & 0x07FF);
        int y = (this.coords[1] & 0x07FF);
        boolean extended = ((this.coords[0] & 0x0800) != 0);
        int opcode;
        if ((this.coords[1] & 0x0800) != 0) {
            decodeMoveRects(x, y, extended);
        } else {
            opcode = this.reader.readByte() & 0xFF;
            // Rop 0xCC takes the same plain-copy path as the no-rop flag.
            if (opcode == 0xCC) {
                decodeMoveRects(x, y, extended);
            } else {
                if (hasDistinctNibbles(opcode)) {
                    applyHeaderPattern();
                }
                decodeCopyRects(opcode, x, y, extended);
            }
        }
    }

    /**
     * Copies screen areas without a rop; the extended form reads a 12-bit source point and then a
     * rectangle list, while the short form packs source and size into one 24-bit value.
     */
    private void decodeMoveRects(int x, int y, boolean extendedOp) throws IOException {
        Dimension size;
        if (extendedOp) {
            this.reader.readSizes(this.coords);
            int srcX = (this.coords[0] & 0x0FFF);
            int srcY = (this.coords[1] & 0x0FFF);
            // E.g. destination (100, 50) and source (140, 60) give offset (40, 10); a listed
            // rectangle at (150, 70) reaches drawAt as (110, 60), and copyArea gets (150, 70) then
            // (110, 60).
            int offsetX = srcX - x;
            int offsetY = srcY - y;
            for (boolean more = this.reader.beginRectangles(this.moveRect); more; more = this.reader.nextRectangle(this.moveRect)) {
                drawAt(this.moveRect.x - offsetX, this.moveRect.y - offsetY, this.moveRect.width, this.moveRect.height, offsetX, offsetY);
            }
        } else {
            // Bits 10 to 20 are source x, bits 0 to 9 source y, and bits 21 to 23 go to
            // readDimension to get the copy size.
            int value = this.reader.readInt24();
            int srcX = (value >> 10) & 0x07FF;
            int srcY = value & 0x03FF;
            size = this.reader.readDimension(value >> 21, false);
            // drawAt adds the offset back, so copyArea gets (srcX, srcY) first and (x, y) second.
            drawAt(x, y, size.width, size.height, srcX - x, srcY - y);
            this.moveRect.x = srcX;
            this.moveRect.y = srcY;
            this.moveRect.width = size.width;
            this.moveRect.height = size.height;
        }
    }

    /**
     * Same two layouts as decodeMoveRects, but each rectangle goes through copyRect with the rop
     * and the target is marked dirty.
     */
    private void decodeCopyRects(int opcode, int x, int y, boolean extendedOp) throws IOException {
        Dimension size;
        if (extendedOp) {
            this.reader.readSizes(this.coords);
            int srcX = (this.coords[0] & 0x0FFF);
            int srcY = (this.coords[1] & 0x0FFF);
            int offsetX = srcX - x;
            int offsetY = srcY - y;
            for (boolean more = this.reader.beginRectangles(this.moveRect); more; more = this.reader.nextRectangle(this.moveRect)) {
                // The listed rectangle is the source; shiftedRect is the same size moved back by
                // the offset, landing on the destination.
                this.shiftedRect.x = this.moveRect.x - offsetX;
                this.shiftedRect.y = this.moveRect.y - offsetY;
                this.shiftedRect.width = this.moveRect.width;
                this.shiftedRect.height = this.moveRect.height;
                drawRect(this.shiftedRect, this.moveRect, opcode);
            }
        } else {
            int value = this.reader.readInt24();
            int srcX = (value >> 10) & 0x07FF;
            int srcY = value & 0x03FF;
            size = this.reader.readDimension(value >> 21, false);
            int offsetX = srcX - x;
            int offsetY = srcY - y;
            this.shiftedRect.x = x;
            this.shiftedRect.y = y;
            this.shiftedRect.width = size.width;
            this.shiftedRect.height = size.height;
            this.shiftedSource.x = srcX;
            this.shiftedSource.y = srcY;
            this.shiftedSource.width = size.width;
            this.shiftedSource.height = size.height;
            drawRect(this.shiftedRect, this.shiftedSource, opcode);
        }
    }

    /**
     * Shared body of the three entry points: reads the origin, optional colour pair and rop, then
     * replays a cache entry or decodes pixel data from the stream.
     */
    private void decodeTile() throws IOException {
        this.reader.readSizes(this.coords);
        // Origin x is 11 bits and y 10 bits; bit 11 of the second value says a colour pair
        // follows, bit 10 a rop byte.
        this.originX = (this.coords[0] & 0x07FF);
        this.originY = (this.coords[1] & 0x03FF);
        boolean hasZeroOne = ((this.coords[1] & 0x0800) != 0);
        boolean hasRop = ((this.coords[1] & 0x0400) != 0);
        if (hasZeroOne) {
            // zeroColor comes first, then oneColor.
            this.zeroColor = this.reader.readByte();
            this.oneColor = this.reader.readByte();
        }
        if (hasRop) {
            this.rop = this.reader.readByte() & 0xFF;
            if (hasDistinctNibbles(this.rop)) {
                applyHeaderPattern();
            }
        } else {
            this.rop = 0xCC;
        }
        // Also sets useCache, isRunMode and fromBitmapCache, which pick the path below.
        int opcode = readTileOpcode();
        if (this.isRunMode) {
            beginRun(opcode);
            // On a miss beginRun has already skipped this tile's remaining stream bytes and
            // evicted the entry, so nothing is drawn.
            if (!this.cacheMiss) {
                decodeRows();
            }
            if (this.fromBitmapCache && !this.cacheMiss) {
                this.regionCache.flush();
            }
            if (this.extraInfo[1] > 0) {
                storeExtraInfo(this.extraInfo);
            }
        } else {
            // A level-3 header draws nothing, but its three size bytes have been consumed.
            if (!readTileHeader(opcode)) {
                return;
            }
            computeRunSize();
            this.remaining = this.tileHeight;
            this.tileIndex = 0;
            // Only direct drawing needs rectangles now; the cache path sets them in decodeRows.
            if (!this.useCache) {
                setupRowRects();
            }
            decodeRawRows();
            // The whole tile sits in the cache now; the entry is closed with the bytes used in its
            // last chunk, then drawn through the same code as a cache hit.
            if (this.useCache) {
                if (this.fromBitmapCache) {
                    this.regionCache.store(this.entryIndex, this.entryKey, this.fillEnd);
                } else {
                    this.bitmapCache.endRun(this.fillEnd);
                }
                decodeRows();
                if (this.fromBitmapCache && !this.cacheMiss) {
                    this.regionCache.flush();
                }
            } else if (this.extraInfo[1] > 0) {
                storeExtraInfo(this.extraInfo);
            }
        }
    }

    /**
     * Draws a tile whose pixels sit in cache chunks: counts the rows each chunk holds, resolves
     * corner anchors, then draws the whole tile chunk by chunk or only the requested rectangles.
     */
    private void decodeRows() throws IOException {
        this.remaining = this.tileHeight;
        if (!this.useSmallSize) {
            this.firstRowCount = this.remaining;
            this.lastRowCount = 0;
            this.fullRowCount = 0;
        } else {
            // the first cache chunk also carries the 8-byte header
            this.bufOffset = this.hasMeta ? 8 : 0;
            // E.g. cellWidth 100 with a header: the first chunk holds (2048 - 8) / 100 = 20 rows,
            // each later chunk 2048 / 100 = 20, and for 50 rows the last holds (50 - 20) % 20 =
            // 10.
            this.firstRowCount = (2048 - this.bufOffset) / this.cellWidth;
            this.fullRowCount = 2048 / this.cellWidth;
            this.lastRowCount = (this.remaining - this.firstRowCount) % this.fullRowCount;
            // A zero remainder means the last chunk is full.
            if (this.lastRowCount == 0) {
                this.lastRowCount = this.fullRowCount;
            }
        }
        if (!this.isMode0 && this.isMode1) {
            this.activePalettes = (this.hasPalette) ? this.scratchPalettes : this.palettes;
        }
        this.bufStride = this.tileWidth;
        switch (this.opMode) {
            case OPMODE_0:
                this.offsetX = 0;
                break;
            case OPMODE_1:
                switch (this.shapeType) {
                    case SHAPE_4:
                        // Shape 4 anchors the block bottom-right, 5 bottom-left, 6 top-right; e.g.
                        // a 64x64 tile with a 16x8 block under shape 4 gives offset (48, 56).
                        this.offsetX = this.tileWidth - this.blockWidth;
                        this.offsetY = this.tileHeight - this.blockHeight;
                        break;
                    case SHAPE_5:
                        this.offsetX = 0;
                        this.offsetY = this.tileHeight - this.blockHeight;
                        break;
                    case SHAPE_6:
                        this.offsetX = this.tileWidth - this.blockWidth;
                        this.offsetY = 0;
                        break;
                }
                // A block as tall as the tile goes through the whole-tile path with the width
                // narrowed to the block; offsetX still shifts the source columns there.
                if (this.blockHeight == this.tileHeight) {
                    this.opMode = OPMODE_0;
                    this.tileWidth = this.blockWidth;
                }
                break;
        }
        if (this.opMode == OPMODE_0) {
            decodeOffsetRow();
        } else {
            decodeRectangles();
        }
    }

    /**
     * Draws parts of a cached tile: in OPMODE_2 each screen rectangle from the stream is mapped
     * back into the tile, in OPMODE_1 one block is drawn at the origin.
     */
    private void decodeRectangles() throws IOException {
        boolean hasRect = (this.opMode == OPMODE_2);
        boolean more = true;
        if (hasRect) {
            more = this.reader.beginRectangles(this.rowRect);
        }
        while (more) {
            if (hasRect) {
                // E.g. origin (100, 200), offset (0, 0), xOffset 3 and a rectangle at (110, 205)
                // read tile pixels from (13, 5).
                this.sourceRect.x = this.rowRect.x - this.originX + this.offsetX + this.xOffset;
                this.sourceRect.y = this.rowRect.y - this.originY + this.offsetY;
                this.sourceRect.width = this.rowRect.width;
                this.sourceRect.height = this.rowRect.height;
            } else {
                this.rowRect.x = this.originX;
                this.rowRect.y = this.originY;
                this.rowRect.width = this.blockWidth;
                this.rowRect.height = this.blockHeight;
                this.sourceRect.x = this.offsetX + this.xOffset;
                this.sourceRect.y = this.offsetY;
                this.sourceRect.width = this.rowRect.width;
                this.sourceRect.height = this.rowRect.height;
            }
            setupRow();
            while (this.remaining > 0) {
                emitRow();
                if (this.cacheMiss)
                    return;
            }
            // Only OPMODE_2 reads further rectangles; OPMODE_1 stops after its single block.
            more = hasRect && this.reader.nextRectangle(this.rowRect);
        }
    }

    /**
     * Draws the slice of one cache chunk lying in the current rectangle, then steps to the next
     * chunk; chunk 0 data starts 8 bytes in when it carries the header.
     */
    private void emitRow() {
        if (this.fromBitmapCache) {
            this.rowTarget = this.regionCache.lookup(this.entryIndex, this.entryKey, this.indexOut, this.tileIndex);
            this.bufPos = 0;
            if (this.tileIndex == 0 && this.hasMeta)
                this.bufPos += 8;
            this.cacheMiss = (this.rowTarget == null);
            if (this.cacheMiss) {
                this.regionCache.evict(this.entryIndex, this.entryKey);
                return;
            }
        } else {
            this.rowTarget = this.cacheBuffer;
            this.bufPos = this.bitmapCache.lookupRun(this.cacheHandle, this.colorDepth, this.indexOut, this.tileIndex);
            if (this.tileIndex == 0 && this.hasMeta)
                this.bufPos += 8;
        }
        this.sourceRect.y = this.rowYOffset;
        this.sourceRect.height = this.rowHeight;
        this.targetRect.height = this.rowHeight;
        this.blitRect.y = this.curY;
        this.blitRect.height = this.rowHeight;
        // Byte-per-pixel tiles draw straight from the chunk bytes, with targetRect.y picking the
        // row inside the chunk.
        if (this.firstTile) {
            this.outOffset = this.bufPos;
            this.outBuffer = this.rowTarget;
            this.targetRect.y = this.rowYOffset;
        }
        // 1-bit and 4-bit rows are first widened into expandBuffer, one byte per pixel, with the
        // stride setupRow chose.
        if (this.isMode0) {
            expandMono(this.rowTarget, this.bufPos, this.pitch, this.sourceRect, this.expandBuffer);
        } else if (this.isMode1) {
            expandPalette(this.rowTarget, this.bufPos, this.pitch, this.sourceRect, this.expandBuffer, this.activePalettes);
        }
        drawBitmap(this.outBuffer, this.outOffset, this.bufStride, this.targetRect.x, this.targetRect.y, this.blitRect, this.hasFlip, (byte)this.rop);
        this.remaining -= this.rowHeight;
        // Every chunk after the first is read from its top row, at most fullRowCount rows.
        if (this.remaining > 0) {
            this.curY += this.rowHeight;
            this.tileIndex++;
            this.rowYOffset = 0;
            this.rowHeight = (this.fullRowCount < this.remaining) ? this.fullRowCount : this.remaining;
        }
    }

    /**
     * Finds the chunk and row holding the top of sourceRect and sets the first draw height,
     * clipped to the rectangle.
     */
    private void setupRow() {
        this.blitRect.x = this.rowRect.x;
        this.blitRect.width = this.rowRect.width;
        if (this.sourceRect.y < this.firstRowCount) {
            this.tileIndex = 0;
            this.rowYOffset = this.sourceRect.y;
            this.rowHeight = this.firstRowCount - this.rowYOffset;
            if (this.rowRect.height < this.rowHeight)
                this.rowHeight = this.rowRect.height;
        } else {
            // E.g. firstRowCount 20, fullRowCount 20 and source y 45: chunk (45 - 20) / 20 + 1 =
            // 2, starting at row 5, so up to 15 rows are drawn from it.
            this.tileIndex = (this.sourceRect.y - this.firstRowCount) / this.fullRowCount + 1;
            this.rowYOffset = (this.sourceRect.y - this.firstRowCount) % this.fullRowCount;
            this.rowHeight = this.fullRowCount - this.rowYOffset;
            if (this.rowRect.height < this.rowHeight)
                this.rowHeight = this.rowRect.height;
        }
        this.remaining = this.rowRect.height;
        this.curY = this.rowRect.y;
        this.targetRect.width = this.sourceRect.width;
        // Widened layouts write into expandBuffer from column 0 with the rectangle's width as
        // stride; byte pixels are read in place at their source column.
        if (this.isMode0 | this.isMode1) {
            this.targetRect.x = 0;
            this.targetRect.y = 0;
            this.bufStride = this.sourceRect.width;
            this.outBuffer = this.expandBuffer;
            this.outOffset = 0;
        } else {
            this.targetRect.x = this.xOffset + this.sourceRect.x;
            this.outBuffer = this.cacheBuffer;
            this.firstTile = true;
        }
    }

    /**
     * Draws the whole cached tile, chunk after chunk at the running originY, until every row is
     * drawn or a regionCache chunk is missing.
     */
    private void decodeOffsetRow() {
        this.tileIndex = 0;
        // A first chunk with no rows holds only the header, as when decodeRawRows moves rows wider
        // than 2040 bytes to chunk 1, so drawing starts at chunk 1.
        if (this.firstRowCount == 0)
            this.tileIndex = 1;
        this.rowRect.x = this.originX;
        this.rowRect.y = this.originY;
        this.rowRect.width = this.tileWidth;
        this.rowRect.height = this.tileHeight;
        this.blitRect.x = this.originX;
        this.blitRect.width = this.tileWidth;
        this.sourceRect.x = this.xOffset + this.offsetX;
        this.sourceRect.y = 0;
        this.sourceRect.width = this.tileWidth;
        this.targetRect.y = 0;
        this.targetRect.width = this.tileWidth;
        if (this.isMode0 | this.isMode1) {
            this.targetRect.x = 0;
            this.bufStride = this.tileWidth;
            this.outBuffer = this.expandBuffer;
            this.outOffset = 0;
        } else {
            this.targetRect.x = this.xOffset + this.offsetX;
            this.outBuffer = this.cacheBuffer;
            this.firstTile = true;
        }
        while (this.remaining > 0) {
            if (this.fromBitmapCache) {
                this.rowTarget = this.regionCache.lookup(this.entryIndex, this.entryKey, this.indexOut, this.tileIndex);
                this.bufPos = 0;
                if (this.rowTarget == null) {
                    this.regionCache.evict(this.entryIndex, this.entryKey);
                    return;
                }
            } else {
                this.rowTarget = this.cacheBuffer;
                this.bufPos = this.bitmapCache.lookupRun(this.cacheHandle, this.colorDepth, this.indexOut, this.tileIndex);
            }
            // indexOut from the lookup: zero selects a full chunk, anything else the shorter last
            // one.
            this.bufOffset = this.indexOut[0];
            if (this.tileIndex == 0) {
                this.rowHeight = this.firstRowCount;
                // Skip the header bytes at the front of chunk 0.
                if (this.hasMeta) {
                    this.bufPos += 8;
                    this.bufOffset -= 8;
                }
            } else if (this.bufOffset == 0) {
                this.rowHeight = this.fullRowCount;
            } else {
                this.rowHeight = this.lastRowCount;
            }
            // Byte-per-pixel tiles draw directly from the chunk.
            if (this.firstTile) {
                this.outBuffer = this.rowTarget;
                this.outOffset = this.bufPos;
            }
            emitScanline();
            this.tileIndex++;
        }
        if (this.extraInfo[1] > 0)
            storeExtraInfo(this.extraInfo);
    }

    /**
     * Draws rowHeight rows from the start of the current chunk at originY, then moves originY and
     * remaining on; sourceRect.y stays 0 because bufPos already points at the chunk's first row.
     */
    private void emitScanline() {
        Rectangle sourceRect = this.sourceRect;
        Rectangle targetRect = this.targetRect;
        Rectangle blitRect = this.blitRect;
        int rowHeight = this.rowHeight;
        blitRect.height = rowHeight;
        targetRect.height = rowHeight;
        sourceRect.height = rowHeight;
        this.blitRect.y = this.originY;
        if (this.isMode0) {
            expandMono(this.rowTarget, this.bufPos, this.pitch, this.sourceRect, this.expandBuffer);
        } else if (this.isMode1) {
            expandPalette(this.rowTarget, this.bufPos, this.pitch, this.sourceRect, this.expandBuffer, this.activePalettes);
        }
        drawBitmap(this.outBuffer, this.outOffset, this.bufStride, this.targetRect.x, 0, this.blitRect, this.hasFlip, (byte)this.rop);
        this.originY += this.rowHeight;
        this.remaining -= this.rowHeight;
    }

    /**
     * Prepares to draw a cache entry: fetches chunk 0, takes the layout from its header or from
     * fixed sizes in the opcode, and consumes the colour-table or byte-table bytes that follow in
     * the stream.
     */
    private void beginRun(int opcode) throws IOException {
        this.isRunMode = true;
        // -1 marks sizes not yet known; the header below fills them.
        this.pitch = -1;
        this.tileWidth = -1;
        this.cellWidth = -1;
        this.tileHeight = -1;
        this.cacheMiss = false;
        if (this.fromBitmapCache) {
            this.rowTarget = this.regionCache.lookup(this.entryIndex, this.entryKey, this.indexOut, 0);
            this.bufPos = 0;
            this.hasMeta = true;
            if (this.rowTarget == null) {
                this.cacheMiss = true;
                // Without the chunk the header can't be read, so the low 3 bits of entryKey give
                // the layout (1 four-bit, 2 byte pixels, else 1-bit); that is enough to skip the
                // right trailing bytes.
                int bits = this.entryKey & 0x07;
                if (bits == 1) {
                    this.isMode1 = true;
                } else if (bits == 2) {
                    this.isMode1 = false;
                } else {
                    this.isMode0 = true;
                    this.isMode1 = false;
                }
            }
        } else {
            if ((opcode & 0x20) == 32)
                this.colorDepth = 1;
            // 12-bit handle from the opcode's low nibble and the next byte; e.g. opcode 0x23 and
            // byte 0x10 give 0x310 with colorDepth 1.
            this.cacheHandle = ((opcode & 0x0F) << 8) + (this.reader.readByte() & 0xFF);
            // Headerless fixed sizes: 64x64 at 32 bytes a row for colorDepth 0, 32x32 at 16 bytes
            // for 1, the same sizes readTileHeader saves without a header.
            if ((opcode & 0x10) == 16) {
                this.useSmallSize = false;
                this.hasMeta = false;
                if (this.colorDepth == 0) {
                    this.tileWidth = 64;
                    this.tileHeight = 64;
                    this.cellWidth = 32;
                    this.pitch = 32;
                } else {
                    this.tileWidth = 32;
                    this.tileHeight = 32;
                    this.cellWidth = 16;
                    this.pitch = 16;
                }
                this.xOffset = 0;
            } else {
                this.hasMeta = true;
                this.rowTarget = this.cacheBuffer;
                this.bufPos = this.bitmapCache.lookupRun(this.cacheHandle, this.colorDepth, this.indexOut, 0);
            }
        }
        if (this.hasMeta && !this.cacheMiss) {
            // Header byte 0: low 2 bits the layout (0 one bit, 1 four bits, 2 byte pixels), 0x4
            // colorDepth 1, 0x8 chunked; bytes 1 to 7 as writeCacheHeader lays them out.
            byte flags = this.rowTarget[this.bufPos];
            if ((flags & 0x03) == 0) {
                this.isMode0 = true;
            } else if ((flags & 0x03) == 2) {
                this.isMode1 = false;
            }
            if ((flags & 0x4) == 4)
                this.colorDepth = 1;
            if ((flags & 0x8) == 0)
                this.useSmallSize = false;
            this.xOffset = this.rowTarget[this.bufPos + 1] & 0xFF;
            this.tileHeight = (this.rowTarget[this.bufPos + 2] & 0xFF) | ((this.rowTarget[this.bufPos + 3] & 0xFF) << 8);
            this.cellWidth = (this.rowTarget[this.bufPos + 4] & 0xFF) | ((this.rowTarget[this.bufPos + 5] & 0xFF) << 8);
            this.tileWidth = (this.rowTarget[this.bufPos + 6] & 0xFF) | ((this.rowTarget[this.bufPos + 7] & 0xFF) << 8);
            if (this.isMode0) {
                this.pitch = this.tileWidth + this.xOffset;
                // Rounded up to whole bytes: width 13 plus xOffset 2 is 15 bits, padded to 16, so
                // pitch 2.
                this.pitch = this.pitch + (-this.pitch & 0x07) >> 3;
            } else if (this.isMode1) {
                this.pitch = this.tileWidth + this.xOffset;
                // Two pixels a byte: 15 pixels round up to 16, so pitch 8.
                this.pitch = this.pitch + (this.pitch & 0x01) >> 1;
            } else {
                this.pitch = this.tileWidth;
            }
        }
        if (!this.isMode0) {
            if (this.isMode1) {
                // Top two bits: 0 means the shared tables; 0x40 means new tables follow and go
                // into scratchPalettes; 0x80 or 0xC0 reuse scratchPalettes as they stand.
                byte paletteFlags = this.reader.readByte();
                if ((paletteFlags & 0xC0) != 0) {
                    this.hasPalette = true;
                    if ((paletteFlags & 0xC0) == 64)
                        this.reader.unpackBitmap(this.scratchPalettes);
                }
            } else {
                // Byte-per-pixel tiles carry a byte-table descriptor here; see readExtraInfo.
                readExtraInfo(this.extraInfo);
                if (this.extraInfo[0] == 1)
                    this.hasFlip = true;
            }
        }
        if (this.cacheMiss) {
            // skip the rectangle list that would have been drawn
            if (this.opMode == OPMODE_2)
                for (boolean more = this.reader.beginRectangles(this.rowRect); more; more = this.reader.nextRectangle(this.rowRect));
            if (this.extraInfo[0] == 1)
                storeExtraInfo(this.extraInfo);
            this.regionCache.evict(this.entryIndex, this.entryKey);
        }
    }

    /**
     * Reads the tile's pixels chunk by chunk; each chunk opens with a 16-bit word whose low 12
     * bits count the bytes, bits 12 to 14 pick a colour table and bit 15 marks run-length coding.
     * Decoded bytes land in lineBuffer, then go to a cache chunk or to the screen.
     */
    private void decodeRawRows() throws IOException {
        while (this.remaining > 0) {
            this.bufOffset = 0;
            if (this.useCache) {
                if (this.tileIndex == 0) {
                    writeCacheHeader();
                    // Only byte-pixel rows can exceed the 2040 bytes left after the header: 1-bit
                    // rows reach 257 bytes, 4-bit rows 1028 (2049 pixels two a byte, rounded to
                    // 4), byte rows 2048; such tiles start their data at chunk 1.
                    if (!this.isMode0 && !this.isMode1 && this.cellWidth > 2040) {
                        this.bufOffset = 0;
                        this.tileIndex++;
                        if (this.fromBitmapCache) {
                            this.rowTarget = this.regionCache.reserve(this.entryIndex, this.entryKey, this.tileIndex);
                            this.bufPos = 0;
                        } else {
                            this.lastCacheHandle = this.reader.readShort();
                            this.rowTarget = this.cacheBuffer;
                            this.bufPos = this.bitmapCache.reserveRun(this.cacheHandle, this.colorDepth, 0, this.lastCacheHandle);
                        }
                    }
                } else if (this.fromBitmapCache) {
                    this.rowTarget = this.regionCache.reserve(this.entryIndex, this.entryKey, this.tileIndex);
                    this.bufPos = 0;
                } else {
                    // Each later chunk of a bitmapCache entry comes with its own 16-bit handle
                    // from the stream.
                    this.lastCacheHandle = this.reader.readShort();
                    this.rowTarget = this.cacheBuffer;
                    this.bufPos = this.bitmapCache.reserveRun(this.cacheHandle, this.colorDepth, 0, this.lastCacheHandle);
                }
            }
            this.opWord = this.reader.readShort();
            this.byteCount = this.opWord & 0x0FFF;
            this.opWord >>= 12;
            int kind = this.opWord & 0x07;
            boolean compressed = ((this.opWord & 0x08) != 0);
            boolean hasRun = (kind != 0);
            if (compressed) {
                int bitMode;
                if (this.isMode0) {
                    bitMode = 0;
                } else if (this.isMode1) {
                    bitMode = 1;
                } else {
                    bitMode = 2;
                }
                // Rows that fit in the rest of this chunk, capped by rows still owed; e.g.
                // bufOffset 8, cellWidth 100 and 50 rows left give 20.
                int rows = (2048 - this.bufOffset) / this.cellWidth;
                if (rows > this.remaining)
                    rows = this.remaining;
                if (this.byteCount > this.runBuffer.length)
                    throw new IOException("Run-length data length out of range: " + this.byteCount);
                this.reader.readBytes(this.runBuffer, 0, this.byteCount);
                // Run-length output goes to expandBuffer because the colour expansion writes its
                // result into lineBuffer; kind - 1 picks a table of 2, 4, 16 or 14 entries.
                if (hasRun) {
                    this.chunkRowBytes = this.pitch * rows;
                    this.written = decodeRle(this.byteCount, this.runBuffer, this.expandBuffer);
                    if (this.written < 0)
                        throw new IOException("Invalid run-length data");
                    expandBits(this.expandBuffer, 0, this.written, this.lineBuffer, 0, (this.opWord & 0x07) - 1, this.isMode1, this.chunkRowBytes);
                    // expandBits is asked for exactly pitch times rows bytes, so that is the
                    // chunk's size whatever the input length.
                    this.written = this.chunkRowBytes;
                } else {
                    this.written = decodeRle(this.byteCount, this.runBuffer, this.lineBuffer);
                    if (this.written < 0)
                        throw new IOException("Invalid run-length data");
                }
            } else if (hasRun) {
                int rows = (2048 - this.bufOffset) / this.cellWidth;
                if (rows > this.remaining)
                    rows = this.remaining;
                this.chunkRowBytes = this.pitch * rows;
                if (this.byteCount > this.runBuffer.length)
                    throw new IOException("Bitmap data length out of range: " + this.byteCount);
                this.reader.readBytes(this.runBuffer, 0, this.byteCount);
                expandBits(this.runBuffer, 0, this.byteCount, this.lineBuffer, 0, (this.opWord & 0x07) - 1, this.isMode1, this.chunkRowBytes);
                this.written = this.chunkRowBytes;
            } else {
                // Uncoded chunk: the bytes are the rows themselves.
                this.written = this.byteCount;
                if (this.written > this.lineBuffer.length)
                    throw new IOException("Bitmap data length out of range: " + this.written);
                this.reader.readBytes(this.lineBuffer, 0, this.written);
            }
            // E.g. 2048 bytes at pitch 32 give 64 rows.
            this.rowHeight = this.written / this.pitch;
            if (this.useCache) {
                System.arraycopy(this.lineBuffer, 0, this.rowTarget, this.bufPos + this.bufOffset, this.written);
                // Only the last chunk's end matters; it closes the entry in decodeTile.
                this.fillEnd = this.bufOffset + this.written;
            } else {
                emitRawRow();
            }
            this.remaining -= this.rowHeight;
            this.tileIndex++;
        }
    }

    /**
     * Draws the chunk just decoded from lineBuffer, widening 1-bit and 4-bit rows first, and moves
     * rowRect down by its height.
     */
    private void emitRawRow() {
        this.rowRect.height = this.rowHeight;
        this.sourceRect.height = this.rowHeight;
        if (this.isMode0) {
            expandMono(this.lineBuffer, 0, this.pitch, this.sourceRect, this.expandBuffer);
        } else if (this.isMode1) {
            expandPalette(this.lineBuffer, 0, this.pitch, this.sourceRect, this.expandBuffer, this.activePalettes);
        }
        // Stride is tileWidth: widened rows are tileWidth bytes, and byte-pixel rows have pitch
        // equal to tileWidth.
        drawBitmap(this.outBuffer, 0, this.tileWidth, 0, 0, this.rowRect, this.hasFlip, (byte)this.rop);
        this.rowRect.y += this.rowHeight;
    }

    /**
     * Opens the cache entry for chunk 0 and, with hasMeta, writes the 8-byte header beginRun reads
     * on replay; regionCache takes a key and index from the stream, bitmapCache a 16-bit handle.
     */
    private void writeCacheHeader() throws IOException {
        if (this.fromBitmapCache) {
            this.entryKey = this.reader.readEntryId();
            this.entryIndex = this.reader.readEntryId();
            this.rowTarget = this.regionCache.reserve(this.entryIndex, this.entryKey, this.tileIndex);
            this.bufPos = 0;
        } else {
            this.lastCacheHandle = this.reader.readShort();
            this.cacheHandle = this.lastCacheHandle;
            this.rowTarget = this.cacheBuffer;
            this.bufPos = this.bitmapCache.reserveRun(this.cacheHandle, this.colorDepth, 0, this.lastCacheHandle);
        }
        if (this.hasMeta) {
            // 8-byte header: flags, x offset, height, cell width, width (little-endian)
            int flags = 0;
            this.bufOffset = 8;
            if (!this.isMode0) {
                flags = this.isMode1 ? 1 : 2;
            }
            // computeRunSize picks colorDepth 1 only for tiles that fit one chunk, so flags 0x4
            // and 0x8 are never both needed.
            if (this.colorDepth == 1) {
                flags |= 0x4;
            } else if (this.useSmallSize) {
                flags |= 0x8;
            }
            this.rowTarget[this.bufPos] = (byte)flags;
            this.rowTarget[this.bufPos + 1] = (byte)this.xOffset;
            this.rowTarget[this.bufPos + 2] = (byte)this.tileHeight;
            this.rowTarget[this.bufPos + 3] = (byte)(this.tileHeight >> 8);
            this.rowTarget[this.bufPos + 4] = (byte)this.cellWidth;
            this.rowTarget[this.bufPos + 5] = (byte)(this.cellWidth >> 8);
            this.rowTarget[this.bufPos + 6] = (byte)this.tileWidth;
            this.rowTarget[this.bufPos + 7] = (byte)(this.tileWidth >> 8);
            this.bufOffset = 8;
        }
    }

    /**
     * Prepares direct drawing of freshly decoded chunks: the screen rectangle at the origin and
     * the source starting past the xOffset padding.
     */
    private void setupRowRects() {
        this.rowRect.x = this.originX;
        this.rowRect.y = this.originY;
        this.rowRect.width = this.tileWidth;
        this.sourceRect.x = this.xOffset;
        this.sourceRect.y = 0;
        this.sourceRect.width = this.tileWidth;
        if (this.isMode0 | this.isMode1) {
            this.outBuffer = this.expandBuffer;
            if (this.hasPalette) {
                this.activePalettes = this.scratchPalettes;
            } else {
                this.activePalettes = this.palettes;
            }
        } else {
            this.outBuffer = this.lineBuffer;
        }
    }

    /**
     * Chooses chunking and colorDepth from the cache-layout size; e.g. cellWidth 20 and 20 rows
     * with a header make 400 + 8 = 408 bytes, one chunk and colorDepth 1, while 64 rows at 100
     * bytes stay chunked at depth 0.
     */
    private void computeRunSize() {
        if (this.hasMeta) {
            this.totalBits = this.cellWidth * this.tileHeight;
            if (this.useCache)
                this.totalBits += 8;
            if (this.totalBits <= 2048) {
                this.useSmallSize = false;
                if (this.totalBits <= 512)
                    this.colorDepth = 1;
            }
        } else {
            // Headerless tiles are the fixed 32x32 or 64x64 ones; 32 rows mean colorDepth 1, as
            // beginRun expects.
            this.useSmallSize = false;
            if (this.tileHeight == 32)
                this.colorDepth = 1;
        }
    }

    /**
     * Reads three size bytes and, per bits 4 and 5 of the opcode, decodes them for a 1-bit, 4-bit
     * or byte-per-pixel tile; level 3 returns false. Width and height are sent minus one.
     */
    private boolean readTileHeader(int opcode) throws IOException {
        byte[] bytes = this.reader.readByteArray(0, 3);
        switch ((opcode & 0x30) >> 4) {
            case LEVEL_0:
                this.isMode0 = true;
                // Byte 0: bits 5 to 7 xOffset, 2 to 4 width bits 8 to 10, 0 to 1 height bits 8 to
                // 9; e.g. 0x45, 0x0F, 0x1F give xOffset 2, width 272, height 288 and pitch (274 +
                // 6) >> 3 = 35.
                this.xOffset = (bytes[0] & 0xE0) >> 5;
                this.tileWidth = (bytes[0] & 0x1C) << 6;
                this.tileHeight = (bytes[0] & 0x03) << 8;
                this.tileWidth |= bytes[1] & 0xFF;
                this.tileHeight |= bytes[2] & 0xFF;
                this.tileWidth++;
                this.tileHeight++;
                this.pitch = this.tileWidth + this.xOffset;
                this.pitch = this.pitch + (-this.pitch & 0x07) >> 3;
                this.cellWidth = this.pitch;
                break;
            case LEVEL_1:
                // Opcode low 2 bits: nonzero uses scratchPalettes, and 1 also reads new tables
                // into it.
                int cp = opcode & 0x03;
                if (cp != 0) {
                    this.hasPalette = true;
                    if (cp == 1)
                        this.reader.unpackBitmap(this.scratchPalettes);
                }
                // Byte 0: bit 7 xOffset, bits 3 to 5 width bits 8 to 10, bits 0 to 2 height bits 8
                // to 10.
                this.xOffset = (bytes[0] & 0x80) >> 7;
                this.tileWidth = (bytes[0] & 0x38) << 5;
                this.tileHeight = (bytes[0] & 0x07) << 8;
                this.tileWidth |= bytes[1] & 0xFF;
                this.tileHeight |= bytes[2] & 0xFF;
                this.tileWidth++;
                this.tileHeight++;
                this.pitch = this.tileWidth + this.xOffset;
                this.pitch = this.pitch + (this.pitch & 0x01) >> 1;
                // cellWidth rounds pitch up to a multiple of 4: pitch 33 gives 36.
                this.cellWidth = this.pitch + (-this.pitch & 0x03);
                // The header is left out only when fromBitmapCache is clear and the tile is an
                // unpadded 32x32 or 64x64 square, the sizes beginRun can restore from the opcode
                // alone.
                this.hasMeta = this.fromBitmapCache || (this.xOffset != 0 || this.tileWidth != this.tileHeight ||
                        (this.tileWidth != 32 && this.tileWidth != 64));
                break;
            case LEVEL_2:
                this.isMode1 = false;
                this.xOffset = 0;
                // Opcode bit 0 means a byte-table descriptor follows the size bytes.
                if ((opcode & 0x01) == 1) {
                    this.hasFlip = true;
                    readExtraInfo(this.extraInfo);
                }
                this.tileWidth = (bytes[0] & 0x38) << 5;
                this.tileHeight = (bytes[0] & 0x07) << 8;
                this.tileWidth |= bytes[1] & 0xFF;
                this.tileHeight |= bytes[2] & 0xFF;
                this.tileWidth++;
                this.tileHeight++;
                this.pitch = this.tileWidth;
                this.cellWidth = this.pitch + (-this.pitch & 0x03);
                break;
            case LEVEL_3:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads opcode bytes until one names a tile: top bits 0 direct, 1 decode and save to
     * bitmapCache, 2 replay from bitmapCache, 3 regionCache forms by bits 4 and 5 (0 save with the
     * opcode in the next byte, 1 replay the entry whose key and index follow, 2 clear that entry
     * and keep reading).
     */
    private int readTileOpcode() throws IOException {
        while (true) {
            // Cleared each pass so a clear command leaves no key or cache choice behind for the
            // next opcode.
            this.fromBitmapCache = false;
            this.entryKey = 0;
            this.entryIndex = 0;
            byte opcode = this.reader.readByte();
            switch ((opcode & 0xC0) >> 6) {
                case CODE_0:
                    return opcode & MASK_VALUE;
                case CODE_1:
                    this.useCache = true;
                    return opcode & MASK_VALUE;
                case CODE_2:
                    this.isRunMode = true;
                    return opcode & MASK_VALUE;
                case CODE_3:
                    this.fromBitmapCache = true;
                    switch ((opcode & MASK_MODE) >> 4) {
                        case KIND_0:
                            this.useCache = true;
                            return this.reader.readByte() & 0xFF;
                        case KIND_1:
                            this.isRunMode = true;
                            this.entryKey = this.reader.readEntryId();
                            this.entryIndex = this.reader.readEntryId();
                            return 0;
                        case KIND_2:
                            this.entryKey = this.reader.readEntryId();
                            this.entryIndex = this.reader.readEntryId();
                            this.regionCache.clear(this.entryIndex, this.entryKey);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Run-length decoder: bytes pass through in pairs unless one is 0x82, whose next byte is a run
     * code; returns the output length, or -1 when a read would pass the end of src or a write the
     * end of dest.
     */
    private int decodeRle(int len, byte src[], byte dest[]) {
        int dest_off = 0;
        int off = 0;
        while (len >= 2) {
            byte b0 = src[off];
            byte b1 = src[off + 1];
            off += 2;
            len -= 2;
            // 0x82 (-126) escapes a run; 0xFF after it stands for a literal 0x82
            if (b0 != -126) {
                // Neither byte is the escape: copy both.
                if (b1 != -126) {
                    if (dest_off + 2 > dest.length)
                        return -1;
                    dest[dest_off] = b0;
                    dest[dest_off + 1] = b1;
                    dest_off += 2;
                    continue;
                }
                if (dest_off >= dest.length || off >= src.length)
                    return -1;
                // The second byte is the escape: emit the first and take the run code from the
                // next byte.
                dest[dest_off++] = b0;
                b1 = src[off++];
                len--;
            }
            if (b1 == -1) {
                if (dest_off >= dest.length)
                    return -1;
                dest[dest_off++] = -126;
                continue;
            }
            byte val = 0;
            int cnt = 0;
            // Code bits 6 and 7: 01 a run of 0x00, 10 or 11 a run of 0xFF, 00 a run of a value
            // byte that follows; bit 5 makes a 13-bit count from the low 5 bits and the next byte,
            // else the low 5 bits plus 2. E.g. 0x82 0x45 gives seven 0x00 bytes, 0x82 0x03 0x7A
            // five 0x7A bytes.
            int run_kind = b1 & 0xC0;
            if (run_kind != 0) {
                if (run_kind == 64) {
                    val = 0;
                } else {
                    val = -1;
                }
                if ((b1 & 0x20) != 0) {
                    if (off >= src.length)
                        return -1;
                    byte opt = src[off++];
                    len--;
                    cnt = (b1 & 0x1F) << 8 | opt & 0xFF;
                } else {
                    cnt = (b1 & 0x1F) + 2;
                }
            } else if ((b1 & 0x20) != 0) {
                if (off + 2 > src.length)
                    return -1;
                byte opt = src[off];
                val = src[off + 1];
                off += 2;
                len -= 2;
                cnt = (b1 & 0x1F) << 8 | opt & 0xFF;
            } else {
                if (off >= src.length)
                    return -1;
                cnt = (b1 & 0x1F) + 2;
                val = src[off++];
                len--;
            }
            if (cnt > dest.length - dest_off)
                return -1;
            while (cnt-- > 0)
                dest[dest_off++] = val;
        }
        // An odd last byte is copied as is.
        if (len == 1) {
            if (dest_off >= dest.length || off >= src.length)
                return -1;
            dest[dest_off++] = src[off];
        }
        return dest_off;
    }

    /**
     * Writes 8 output bytes from one byte of bits, most significant bit first: clear bits give
     * color1, set bits color2.
     */
    private static final void expandByte(int bits, byte[] dest, int offset, byte color1, byte color2) {
        dest[offset++] = ((bits & 0x80) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x40) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x20) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x10) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x08) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x04) == 0) ? color1 : color2;
        dest[offset++] = ((bits & 0x02) == 0) ? color1 : color2;
        dest[offset] = ((bits & 0x01) == 0) ? color1 : color2;
    }

    /**
     * Expands one chunk of colour-coded data: first a table of 2, 4, 16 or 14 entries at the front
     * of src (4-bit entries two per byte when packed, whole bytes otherwise), then each code
     * mapped through it. pixels counts output bytes; srcLen is only consulted by the 14-entry
     * form.
     */
    private void expandBits(byte[] src, int src_off, int srcLen, byte[] dest, int dest_off, int mode, boolean packed, int pixels) {
        int bits = -1;
        boolean half = true;
        int num_colors = 0;
        switch (mode) {
            case 0:
                num_colors = 2;
                break;
            case 1:
                num_colors = 4;
                break;
            case 2:
                num_colors = 16;
                break;
            case 3:
                num_colors = 14;
                break;
        }
        if (packed) {
            int color_cnt = 0;
            byte nibble;
            switch (num_colors) {
                // The fall-through reads num_colors / 2 bytes: 8 for 16 entries, 7 for 14, 2 for
                // 4, 1 for 2.
                case 16:
                    nibble = src[src_off++];
                    this.nibbles[0] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[1] = (byte)(nibble & 0xF);
                    color_cnt = 2;
                case 14:
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                case 4:
                    nibble = src[src_off++];
                    this.nibbles[color_cnt++] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt++] = (byte)(nibble & 0xF);
                case 2:
                    nibble = src[src_off++];
                    this.nibbles[color_cnt] = (byte)(nibble >> 4 & 0xF);
                    this.nibbles[color_cnt + 1] = (byte)(nibble & 0xF);
                    break;
            }
            srcLen -= num_colors >> 1;
        } else {
            System.arraycopy(src, src_off, this.nibbles, 0, num_colors);
            srcLen -= num_colors;
            src_off += num_colors;
        }
        switch (mode) {
            case 0:
                if (packed) {
                    byte color1 = this.nibbles[0];
                    byte color2 = this.nibbles[1];
                    byte b1a = (byte)(color1 & 0xF);
                    byte b1b = (byte)(color2 & 0xF);
                    byte b3a = (byte)(b1b | b1b << 4);
                    byte b3b = (byte)(b1a | b1a << 4);
                    byte b4a = (byte)(b1a | b1b << 4);
                    byte b4b = (byte)(b1b | b1a << 4);
                    // all four combinations of the two 4-bit colours in one byte
                    this.nibbles[0] = b3b;
                    this.nibbles[1] = b4b;
                    this.nibbles[2] = b4a;
                    this.nibbles[3] = b3a;
                    // Each source bit picks a colour, and each 2-bit group gives one output byte
                    // of two 4-bit pixels; group 01 gives color1 in the high nibble and color2 in
                    // the low.
                    while (pixels >= 4) {
                        byte b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        pixels -= 4;
                    }
                    if (pixels > 0) {
                        int b = src[src_off++];
                        do {
                            dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                            b <<= 2;
                        } while (--pixels > 0);
                    }
                    break;
                }
                // Unpacked: one output byte per source bit, 32 at a time, then 8, then the
                // leftover bits from the top of one byte.
                byte color1 = this.nibbles[0];
                byte color2 = this.nibbles[1];
                while (pixels >= 32) {
                    expandByte(src[src_off++], dest, dest_off, color1, color2);
                    expandByte(src[src_off++], dest, dest_off + 8, color1, color2);
                    expandByte(src[src_off++], dest, dest_off + 16, color1, color2);
                    expandByte(src[src_off++], dest, dest_off + 24, color1, color2);
                    dest_off += 32;
                    pixels -= 32;
                }
                while (pixels >= 8) {
                    expandByte(src[src_off++], dest, dest_off, color1, color2);
                    dest_off += 8;
                    pixels -= 8;
                }
                if (pixels > 0) {
                    int b = src[src_off++];
                    do {
                        dest[dest_off++] = ((b & 0x80) != 0) ? color2 : color1;
                        b <<= 1;
                    } while (--pixels > 0);
                }
                break;
            case 1:
                byte b0 = this.nibbles[0];
                byte b1 = this.nibbles[1];
                byte b2 = this.nibbles[2];
                byte b3 = this.nibbles[3];
                byte b4 = 0;
                byte b5 = 0;
                byte b6 = 0;
                byte b7 = 0;
                // Packed 4 colours: each output byte takes two 2-bit codes, the first into the
                // high nibble (b4 to b7 are the entries shifted left by 4) and the second ORed
                // into the low nibble.
                if (packed) {
                    b4 = (byte)(b0 << 4);
                    b5 = (byte)(b1 << 4);
                    b6 = (byte)(b2 << 4);
                    b7 = (byte)(b3 << 4);
                    int b = 0;
                    while (pixels >= 2) {
                        b = src[src_off++];
                        switch (b >> 6 & 0x03) {
                            case 0:
                                dest[dest_off] = b4;
                                break;
                            case 1:
                                dest[dest_off] = b5;
                                break;
                            case 2:
                                dest[dest_off] = b6;
                                break;
                            case 3:
                                dest[dest_off] = b7;
                                break;
                        }
                        switch (b >> 4 & 0x03) {
                            case 0:
                                dest[dest_off] = (byte) (dest[dest_off] | b0);
                                break;
                            case 1:
                                dest[dest_off] = (byte) (dest[dest_off] | b1);
                                break;
                            case 2:
                                dest[dest_off] = (byte) (dest[dest_off] | b2);
                                break;
                            case 3:
                                dest[dest_off] = (byte) (dest[dest_off] | b3);
                                break;
                        }
                        dest_off++;
                        switch (b >> 2 & 0x03) {
                            case 0:
                                dest[dest_off] = b4;
                                break;
                            case 1:
                                dest[dest_off] = b5;
                                break;
                            case 2:
                                dest[dest_off] = b6;
                                break;
                            case 3:
                                dest[dest_off] = b7;
                                break;
                        }
                        switch (b & 0x03) {
                            case 0:
                                dest[dest_off] = (byte) (dest[dest_off] | b0);
                                break;
                            case 1:
                                dest[dest_off] = (byte) (dest[dest_off] | b1);
                                break;
                            case 2:
                                dest[dest_off] = (byte) (dest[dest_off] | b2);
                                break;
                            case 3:
                                dest[dest_off] = (byte) (dest[dest_off] | b3);
                                break;
                        }
                        dest_off++;
                        pixels -= 2;
                    }
                    // An odd last pixel fills one more byte from the top 4 bits of the next source
                    // byte.
                    if (pixels > 0) {
                        b = src[src_off];
                        switch (b >> 6 & 0x03) {
                            case 0:
                                dest[dest_off] = b4;
                                break;
                            case 1:
                                dest[dest_off] = b5;
                                break;
                            case 2:
                                dest[dest_off] = b6;
                                break;
                            case 3:
                                dest[dest_off] = b7;
                                break;
                        }
                        switch (b >> 4 & 0x03) {
                            case 0:
                                dest[dest_off] = (byte) (dest[dest_off] | b0);
                                break;
                            case 1:
                                dest[dest_off] = (byte) (dest[dest_off] | b1);
                                break;
                            case 2:
                                dest[dest_off] = (byte) (dest[dest_off] | b2);
                                break;
                            case 3:
                                dest[dest_off] = (byte) (dest[dest_off] | b3);
                                break;
                        }
                    }
                } else {
                    // Unpacked: one output byte per 2-bit code, most significant first.
                    int b;
                    while (pixels >= 16) {
                        b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        pixels -= 16;
                    }
                    while (pixels >= 4) {
                        b = src[src_off++];
                        dest[dest_off++] = this.nibbles[b >> 6 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 4 & 0x03];
                        dest[dest_off++] = this.nibbles[b >> 2 & 0x03];
                        dest[dest_off++] = this.nibbles[b & 0x03];
                        pixels -= 4;
                    }
                    if (pixels > 0) {
                        b = src[src_off];
                        while (pixels-- > 0) {
                            dest[dest_off++] = this.nibbles[(b & 0xC0) >> 6];
                            b <<= 2;
                        }
                    }
                }
                break;
            case 2:
                // 16 colours: each source nibble, high first, picks one output byte from the
                // table.
                while (pixels >= 8) {
                    byte b = src[src_off++];
                    dest[dest_off++] = this.nibbles[b >> 4 & 0x0F];
                    dest[dest_off++] = this.nibbles[b & 0x0F];
                    b = src[src_off++];
                    dest[dest_off++] = this.nibbles[b >> 4 & 0x0F];
                    dest[dest_off++] = this.nibbles[b & 0x0F];
                    b = src[src_off++];
                    dest[dest_off++] = this.nibbles[b >> 4 & 0x0F];
                    dest[dest_off++] = this.nibbles[b & 0x0F];
                    b = src[src_off++];
                    dest[dest_off++] = this.nibbles[b >> 4 & 0x0F];
                    dest[dest_off++] = this.nibbles[b & 0x0F];
                    pixels -= 8;
                }
                while (pixels >= 2) {
                    byte b = src[src_off++];
                    dest[dest_off++] = this.nibbles[b >> 4 & 0x0F];
                    dest[dest_off++] = this.nibbles[b & 0x0F];
                    pixels -= 2;
                }
                if (pixels == 1) {
                    byte b = src[src_off];
                    dest[dest_off] = this.nibbles[b >> 4 & 0x0F];
                }
                break;
            case 3:
                // nibble stream: codes below 14 index the colour table, 14 is a literal byte, 15 a literal run
                while (srcLen > 0 || !half) {
                    int byte1;
                    // half is true when the next nibble starts a new byte; otherwise bits holds
                    // the pending low nibble.
                    if (half) {
                        int byte2 = src[src_off++] & 0xFF;
                        srcLen--;
                        byte1 = byte2 >> 4;
                        bits = byte2 & 0x0F;
                        half = false;
                    } else {
                        half = true;
                        byte1 = bits;
                    }
                    if (byte1 < 14) {
                        dest[dest_off++] = this.nibbles[byte1 & 0x0F];
                        if (--pixels <= 0)
                            break;
                        continue;
                    }
                    if (byte1 == 14) {
                        if (half) {
                            dest[dest_off++] = src[src_off++];
                        } else {
                            // Unaligned literal: built from the pending nibble and the high nibble
                            // of the next byte, whose low nibble becomes pending.
                            dest[dest_off++] = (byte) (bits << 4 | (src[src_off] & 0xFF) >> 4);
                            bits = src[src_off++] & 0x0F;
                        }
                        srcLen--;
                        if (--pixels <= 0)
                            break;
                        continue;
                    }
                    // Code 15: the next nibble is a count; below 8 it means n + 1 literal bytes (1
                    // to 8), otherwise the following byte plus 9 (9 to 264). E.g. nibbles F and 3
                    // announce 4 literal bytes.
                    if (half) {
                        int byte2 = src[src_off++] & 0xFF;
                        srcLen--;
                        byte1 = byte2 >> 4;
                        bits = byte2 & 0x0F;
                        half = false;
                    } else {
                        byte1 = bits;
                        half = true;
                    }
                    if (byte1 < 8) {
                        byte1++;
                    } else {
                        if (half) {
                            byte1 = src[src_off++] & 0xFF;
                        } else {
                            byte1 = bits << 4 | (src[src_off] & 0xFF) >> 4;
                            bits = src[src_off++] & 0x0F;
                        }
                        srcLen--;
                        byte1 += 9;
                    }
                    srcLen -= byte1;
                    pixels -= byte1;
                    // Aligned literals copy straight; unaligned ones are rebuilt from nibble
                    // pairs.
                    if (half) {
                        System.arraycopy(src, src_off, dest, dest_off, byte1);
                        src_off += byte1;
                        dest_off += byte1;
                    } else {
                        while (byte1 > 0) {
                            dest[dest_off++] = (byte) (bits << 4 | (src[src_off] & 0xFF) >> 4);
                            bits = src[src_off++] & 0x0F;
                            byte1--;
                        }
                    }
                    if (pixels <= 0)
                        break;
                }
                break;
        }
    }

    /**
     * Widens sourceRect of a 1-bit bitmap with pitch bytes per row to one byte per pixel in dest,
     * rows packed at stride sourceRect.width; set bits become oneColor, clear bits zeroColor.
     */
    private void expandMono(byte[] src, int src_off, int pitch, Rectangle srcRect, byte[] dest) {
        byte color1 = this.oneColor;
        byte color2 = this.zeroColor;
        // Full-width rows from column 0 are contiguous, so the whole block is widened byte after
        // byte; pixels here counts source bytes.
        if (pitch << 3 == srcRect.width && srcRect.x == 0) {
            int pixels = pitch * srcRect.height;
            src_off += srcRect.y * pitch;
            int dest_off = 0;
            while (pixels >= 4) {
                expandByte(src[src_off++], dest, dest_off, color2, color1);
                expandByte(src[src_off++], dest, dest_off + 8, color2, color1);
                expandByte(src[src_off++], dest, dest_off + 16, color2, color1);
                expandByte(src[src_off++], dest, dest_off + 24, color2, color1);
                dest_off += 32;
                pixels -= 4;
            }
            if (pixels-- > 0) {
                expandByte(src[src_off++], dest, dest_off, color2, color1);
                dest_off += 8;
            }
            if (pixels-- > 0) {
                expandByte(src[src_off++], dest, dest_off, color2, color1);
                dest_off += 8;
            }
            if (pixels-- > 0) {
                expandByte(src[src_off++], dest, dest_off, color2, color1);
                dest_off += 8;
            }
            if (pixels-- > 0) {
                expandByte(src[src_off++], dest, dest_off, color2, color1);
                dest_off += 8;
            }
        } else {
            // Pixels before the next byte boundary: x 3 gives 5, x 8 gives 0.
            int beg = 8 - (srcRect.x & 0x07) & 0x07;
            // The rectangle ends inside the first partial byte: widen bit by bit, starting each
            // row at the byte holding x.
            if (beg >= srcRect.width) {
                int dest_off = 0;
                int b_off = src_off + srcRect.y * pitch;
                int line = 0;
                byte b = 0;
                while (line < srcRect.height) {
                    int c_off = srcRect.x >>> 3;
                    int x_cnt = 0;
                    b = src[b_off + c_off];
                    while (x_cnt < srcRect.width) {
                        int bit = x_cnt + srcRect.x & 0x07;
                        if (bit == 0)
                            b = src[b_off + (x_cnt + srcRect.x >>> 3)];
                        dest[dest_off++] = ((b & 128 >> bit) != 0) ? color1 : color2;
                        x_cnt++;
                    }
                    line++;
                    b_off += pitch;
                }
            } else {
                int end;
                if (srcRect.width - beg > 0) {
                    // Each row is split into beg leading bits, mid whole bytes and end trailing
                    // bits; e.g. x 3 and width 20 give 5 + 1 x 8 + 7.
                    end = srcRect.width - beg & 0x07;
                } else {
                    end = 0;
                }
                int mid = srcRect.width - (beg + end) >>> 3;
                int dest_off = 0;
                int line = srcRect.height;
                int b_off = src_off + srcRect.y * pitch + (srcRect.x >> 3);
                while (line-- > 0) {
                    int c_off = b_off;
                    if (beg > 0) {
                        int b = src[c_off++];
                        // Leading pixels are the low beg bits of the first byte, written from the
                        // right end so the least significant bit lands last.
                        int i = beg;
                        while (i > 0) {
                            dest[dest_off + i - 1] = ((b & 0x01) != 0) ? color1 : color2;
                            b >>= 1;
                            i--;
                        }
                        dest_off += beg;
                    }
                    int cnt = mid;
                    while (cnt >= 4) {
                        expandByte(src[c_off++], dest, dest_off, color2, color1);
                        expandByte(src[c_off++], dest, dest_off + 8, color2, color1);
                        expandByte(src[c_off++], dest, dest_off + 16, color2, color1);
                        expandByte(src[c_off++], dest, dest_off + 24, color2, color1);
                        cnt -= 4;
                        dest_off += 32;
                    }
                    while (cnt-- > 0) {
                        expandByte(src[c_off++], dest, dest_off, color2, color1);
                        dest_off += 8;
                    }
                    if (end > 0) {
                        int i = end;
                        int b = src[c_off];
                        while (i-- > 0) {
                            dest[dest_off++] = ((b & 0x80) != 0) ? color1 : color2;
                            b <<= 1;
                        }
                    }
                    b_off += pitch;
                }
            }
        }
    }

    /**
     * Widens sourceRect of 4-bit pixels, two per byte, to one byte per pixel: palette[1] maps a
     * byte to its left pixel, palette[0] to its right; an odd start x begins with the right pixel
     * of the first byte.
     */
    private void expandPalette(byte[] src, int src_off, int pitch, Rectangle srcRect, byte[] dest, byte[][] palette) {
        int dest_off = 0;
        src_off += srcRect.y * pitch + (srcRect.x >>> 1);
        int y_cnt = srcRect.height;
        int last_x = srcRect.x + srcRect.width;
        int color0 = 0;
        byte[] palette0 = palette[0];
        byte[] palette1 = palette[1];
        if ((srcRect.x & 0x01) != 0)
            color0 = 1;
        // off starts at 7 minus the pixels after any odd lead pixel and rises as 8-, 4-, 2- and
        // 1-pixel steps use them; e.g. x 3, width 6: one lead pixel, off 2, then 4 pixels, then
        // one last pixel.
        int x_cnt = srcRect.x + 7 - last_x + color0;
        while (--y_cnt >= 0) {
            int c_off = src_off;
            int off = x_cnt;
            if (color0 != 0)
                dest[dest_off++] = palette0[src[c_off++] & 0xFF];
            while (off < 0) {
                int c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                off += 8;
            }
            off -= 4;
            while (off < 0) {
                int c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                off += 4;
            }
            off -= 2;
            if (off < 0) {
                int c = src[c_off++] & 0xFF;
                dest[dest_off++] = palette1[c];
                dest[dest_off++] = palette0[c];
                off += 2;
            }
            off--;
            if (off < 0)
                dest[dest_off++] = palette1[src[c_off++] & 0xFF];
            src_off += pitch;
        }
    }

    /**
     * Reads a byte-table descriptor into extraInfo and the table into extraBytes: command 1 means
     * none; top bits 01 a handle plus inline table to save later; 10 a handle whose table is
     * copied from bitmapCache; anything else an inline table that is not saved.
     */
    private void readExtraInfo(int[] extraInfo) throws IOException {
        boolean haveLength = false;
        boolean haveCache = false;
        int command = this.reader.readByte() & 0xFF;
        if (command == 1) {
            extraInfo[0] = 0;
            extraInfo[1] = 0;
            return;
        }
        if ((command & 0xC0) == 64) {
            haveLength = true;
        } else if ((command & 0xC0) == 128) {
            haveCache = true;
        }
        if (haveLength | haveCache) {
            // 12-bit handle: low nibble of the command, then a byte.
            extraInfo[2] = (command & 0x0F) << 8;
            extraInfo[2] |= this.reader.readByte() & 0xFF;
            if (haveCache) {
                extraInfo[1] = 0;
                // extraInfo doubles as the lookup's indexOut, so [0] is set only after the call.
                int dataOffset = this.bitmapCache.lookupRun(extraInfo[2], 1, extraInfo, 0);
                extraInfo[0] = 1;
                // Saved layout: byte 0 length minus 1, byte 1 zero, table from byte 2, as
                // storeExtraInfo writes it.
                int extraLength = cacheBuffer[dataOffset] & 0xFF;
                extraLength++;
                System.arraycopy(this.cacheBuffer, dataOffset + 2, this.extraBytes, 0, extraLength);
                return;
            }
        }
        extraInfo[0] = 1;
        // The length byte holds count minus 1, so 1 to 256 bytes, the size of extraBytes.
        int extraLength = this.reader.readByte() & 0xFF;
        extraLength++;
        this.reader.readBytes(this.extraBytes, 0, extraLength);
        if (haveLength) {
            extraInfo[1] = extraLength;
        } else {
            extraInfo[1] = 0;
        }
    }

    /**
     * Saves an inline table to bitmapCache under handle extraInfo[2] when readExtraInfo asked for
     * it, in the layout readExtraInfo copies back.
     */
    private void storeExtraInfo(int[] extraInfo) {
        if (extraInfo[0] == 0 || extraInfo[1] == 0)
            return;
        int dataOffset = this.bitmapCache.reserveRun(extraInfo[2], 1, extraInfo[1], 0);
        this.cacheBuffer[dataOffset] = (byte)(extraInfo[1] - 1);
        this.cacheBuffer[dataOffset + 1] = 0;
        System.arraycopy(this.extraBytes, 0, this.cacheBuffer, dataOffset + 2, extraInfo[1]);
        this.bitmapCache.endRun(0);
    }

    /**
     * Copies source to target on the surface through the rop, then marks the target dirty.
     */
    private void drawRect(Rectangle target, Rectangle source, int rop) {
        this.surface.copyRect((byte)rop, source.x, source.y, source.width, source.height, target.x, target.y);
        this.surface.markDirty(target.x, target.y, target.width, target.height);
    }

    /**
     * Wraps data from offset as a buffer pitch bytes wide and targetY + rect.height rows high,
     * renders the part from (targetX, targetY) into rect with the rop, marks rect dirty and
     * releases the buffer; with mirror the extraBytes table goes along.
     */
    void drawBitmap(byte[] data, int offset, int pitch, int targetX, int targetY,
        Rectangle rect, boolean mirror, byte rop) {
        byte[] extraBytes = mirror ? this.extraBytes : null;
        BitmapBuffer buffer = BitmapBuffer.wrapWithTable(pitch, targetY + rect.height, data, offset, extraBytes);
        this.surface.renderBitmap(rop, rect.x, rect.y, rect.width, rect.height, buffer, targetX, targetY);
        this.surface.markDirty(rect.x, rect.y, rect.width, rect.height);
        buffer.release();
    }

    /**
     * copyArea receives (sx + destx, sy + desty) first and (sx, sy) second; callers pass the
     * source-minus-destination offset as destx and desty.
     */
    private void drawAt(int sx, int sy, int srcTileWidth, int srcTileHeight, int destx, int desty) {
        this.surface.copyArea(sx + destx, sy + desty, srcTileWidth, srcTileHeight, sx, sy);
    }
}
