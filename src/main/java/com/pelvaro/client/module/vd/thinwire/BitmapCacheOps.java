/*
 * Decodes bitmap-drawing and screen-copy orders from a BitReader stream and renders them into a
 * BitmapContext. decodeMode0, decodeMode1 and decodeMode2 reset per-order state and call
 * decodeBlock. decodeBlock reads the destination, optional colors and raster op, then a control
 * byte that selects one of three paths: draw a bitmap already held in a cache, read a new bitmap
 * and draw it strip by strip, or read a new bitmap, store it in a cache and draw it back from
 * there. Bitmaps are held as strips of at most 2048 bytes in 1-bit, 4-bit or 8-bit layouts; 1-bit
 * and 4-bit strips are expanded to one byte per pixel in imageBuffer before drawStrip blits them.
 * decodeCommand handles screen-to-screen copies and raster-op blits. Nearly all working values
 * live in fields shared across these methods, so one order must finish before the next begins.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.vd.thinwire.bitmap.IndexedRaster;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

final class BitmapCacheOps {

    private BitReader input;
    /**
     * Page store addressed by (cacheRow, cacheColumn), used whenever cachedMode is set; a null
     * page from readPage means the bitmap is gone.
     */
    private PersistentCache bitmapCache;
    /**
     * Keyed node store used when cachedMode is clear; readNode and writeNode return offsets into
     * cacheBuffer rather than arrays.
     */
    private BitmapCache cache;
    /**
     * Backing array of cache, fetched once in the constructor; every offset from readNode or
     * writeNode indexes into this array.
     */
    private byte[] cacheBuffer;
    private BitmapContext renderTarget;
    /**
     * Supplies brush orders to flushPending; its screenBuffer holds 8x8 brush patterns in 64-byte
     * slots.
     */
    private CacheOrderReader cacheOrder;
    private byte[] frameBuffer;
    /**
     * Pixel size of the bitmap being decoded, read from the inline header or from the 8-byte
     * prefix of a cached bitmap.
     */
    private int regionWidth;
    private int regionHeight;
    /**
     * Rows still owed by the current decode or draw loop; each loop stops when it reaches zero or
     * below.
     */
    private int rowsRemaining;
    /**
     * Payload byte count from the low 12 bits of a strip header; values above 2048 are rejected
     * before any bytes are read.
     */
    private int dataLength;
    /**
     * Strip header word; after shifting right by 12, bits 0-2 hold the filter mode and bit 3 the
     * compressed flag.
     */
    private int opHeader;
    private int decodedLength;
    private int stripHeight;
    private int xOffset;
    /**
     * Bytes holding one row's pixels including the xOffset lead-in pixels, before any alignment
     * padding.
     */
    private int rowBytes;
    /**
     * Stride between stored rows: equal to rowBytes for 1-bit data and rowBytes rounded up to a
     * multiple of 4 for 4-bit and 8-bit data.
     */
    private int rowPitch;
    private int areaSize;
    /**
     * Bytes ahead of pixel data in the current page; 8 when the first page carries the layout
     * prefix, otherwise 0.
     */
    private int prefixLength;
    private int dataOffset;
    /**
     * Row stride passed to drawStrip for the raster it wraps.
     */
    private int lineWidth;
    /**
     * Rows held by the first strip (which shares its 2048 bytes with the 8-byte prefix when
     * padded), by each middle strip, and by the final strip.
     */
    private int firstStripRows;
    private int stripRows;
    private int lastStripRows;
    /**
     * First row inside the current strip to draw; only the first strip a rectangle touches can
     * start past row 0.
     */
    private int stripTop;
    private int currentY;
    /**
     * Output byte count unpackPalette must produce for the current strip, equal to its row count
     * times rowBytes.
     */
    private int chunkSize;
    private int destX;
    private int destY;
    /**
     * Raster op byte for drawStrip; 0xcc when the order sends none.
     */
    private int alphaMode;
    /**
     * Cache namespace passed to readNode and writeNode; 1 selects the small-bitmap namespace that
     * palettes also use.
     */
    private int subMode;
    private int stripIndex;
    /**
     * Bytes used in the last page written while storing, handed to savePageState or commitNode
     * once all strips are stored.
     */
    private int lastLength;
    /**
     * Set for orders that store a new bitmap in a cache; strips are copied to cache pages instead
     * of being drawn as they arrive.
     */
    private boolean refreshFlag;
    /**
     * Set for orders that draw a bitmap already in a cache; decodeBlock then takes the readHeader
     * path and reads no pixel data from the stream.
     */
    private boolean sizeFlag;
    /**
     * When set, the stored bitmap begins with an 8-byte layout prefix that readHeader parses and
     * writeHeaderBytes writes.
     */
    private boolean paddedFlag;
    /**
     * 1 bit per pixel expanded with offColor and onColor; when rawMode and planarMode are both
     * clear the data is 8 bits per pixel and is drawn without expansion.
     */
    private boolean rawMode;
    private boolean planarMode;
    /**
     * Values commandType takes: MODE_RAW draws the whole bitmap, MODE_RLE a sub-rectangle of it,
     * MODE_PALETTE a run of screen rectangles.
     */
    public static final int MODE_RAW = 0;
    public static final int MODE_RLE = 1;
    public static final int MODE_PALETTE = 2;
    public static final int MODE_FILL = 3;
    public static final int MODE_COPY = 4;
    private final BitmapDecoder[] decoders = new BitmapDecoder[5];
    /**
     * When set the bitmap spans several 2048-byte strips; when clear the whole bitmap is one strip
     * and prepareSpan puts every row in the first strip.
     */
    private boolean fullStripFlag;
    /**
     * Selects altTables instead of defaultTables for 4-bit expansion.
     */
    private boolean altTableFlag;
    /**
     * When set, drawStrip hands literalBuffer to IndexedRaster as its palette argument.
     */
    private boolean invertedFlag;
    /**
     * Set for 8-bit data, which is drawn straight from each cache page, so targetBuffer and
     * targetOffset must follow the page being read.
     */
    private boolean needsCopy;
    private byte offColor;
    private byte onColor;
    /**
     * Up to 256 palette bytes (count byte plus one) filled by readPaletteHeader and written back
     * to the cache by flushHeaderCache.
     */
    private byte[] literalBuffer = new byte[256];
    private static final int FLAG_ZERO = 0;
    private static final int FLAG_ONE = 1;
    /**
     * Pair of 256-entry tables drawPaletteRect uses to map each 4-bit byte to its two pixels.
     */
    private byte[][] activeTables;
    private byte[] stripBuffer = new byte[2048];
    /**
     * Expanded one-byte-per-pixel output of drawMonoRect and drawPaletteRect; 16384 is eight times
     * 2048, so a full 2048-byte 1-bit strip fits after expansion.
     */
    private byte[] imageBuffer = new byte[16384];

    /**
     * Palette bookkeeping from readPaletteHeader: [0] is 1 when a palette was read, [1] the byte
     * count still to store in the cache (0 for none), [2] the 12-bit cache key.
     */
    private final int[] pendingDef = new int[3];
    private final int[] wordPair = new int[2];
    /**
     * Output slot filled by cache reads; decodeSolid reads [0] to tell a middle strip (0) from the
     * final one.
     */
    private final int[] cacheLevelOut = new int[1];
    /**
     * Raw strip bytes as read from the stream, before run-length or palette decoding; sized to the
     * 2048-byte strip limit.
     */
    private byte[] compressedBuffer = new byte[2048];
    private final Rectangle stripRect = new Rectangle();
    private final Rectangle dstRect = new Rectangle();
    private final Rectangle srcRect = new Rectangle();
    private final Rectangle clipRect = new Rectangle();
    private final Rectangle deltaRect = new Rectangle();
    private final Rectangle moveSrcRect = new Rectangle();
    private final Rectangle moveDstRect = new Rectangle();
    private final Point origin = new Point();
    /**
     * Set when the order addresses the persistent page store by row and column rather than the
     * keyed cache; reset to false at each pass of readControlByte.
     */
    private boolean cachedMode;
    /**
     * Set when a persistent page is missing; drawing stops and a delete notice is sent for that
     * row and column.
     */
    private boolean cacheMiss;
    private int cacheColumn;
    private int cacheRow;
    private int cacheKey;
    /**
     * Cache key read from the stream before each writeNode when storing into the keyed cache.
     */
    private int streamIndex;
    /**
     * Array holding the page or node currently being read or written; for the keyed cache it is
     * always cacheBuffer.
     */
    private byte[] currentBuffer;
    /**
     * Array drawStrip reads from: imageBuffer for expanded data, stripBuffer or a cache page for
     * 8-bit data.
     */
    private byte[] targetBuffer;
    private byte[][] defaultTables;
    /**
     * Two 256-entry tables filled by expandBlockRows when the order carries its own 4-bit
     * expansion tables.
     */
    private byte[][] altTables = new byte[2][256];
    private int targetOffset;
    private int commandType;
    /**
     * Three-bit origin mode from decodeMode1: bit 11 of the first word gives 4, the bits above bit
     * 9 of the second word give 0-3; for example bit 11 set and a second word of 0x800 give 4 | 2
     * = 6.
     */
    private int sourceMode;
    private int sourceWidth;
    private int sourceHeight;
    private int sourceX;
    private int sourceY;
    private static final int BIT_MODE_ZERO = 0;
    private static final int BIT_MODE_ONE = 1;
    private static final int BIT_MODE_TWO = 2;
    private static final int SUB_KIND_0 = 0;
    private static final int SUB_KIND_1 = 1;
    private static final int SUB_KIND_2 = 2;
    private static final int SUB_KIND_3 = 3;
    private static final int SUB_KIND_4 = 4;
    private static final int SUB_KIND_5 = 5;
    private static final int SUB_KIND_6 = 6;
    private static final int BUFFER_SIZE = 2048;
    private static final int MAX_STRIP_SIZE = 1024;
    private static final int FLAG_SET = 1;
    private static final int FLAG_PAIR = 2;
    private static final int MASK_TYPE = 192;
    private static final int MASK_VALUE = 63;
    private static final int MASK_SUB = 48;
    private static final int DIR_NONE = 0;
    private static final int DIR_LEFT = 1;
    private static final int DIR_UP = 2;
    private static final int DIR_DIAG = 3;
    private static final int ALPHA_NONE = 0;
    private static final int ALPHA_SET = 1;
    private static final int ALPHA_PAIR = 2;
    private static final int ALPHA_MASK = 48;
    private static final int ALPHA_TYPE = 3;
    private static final int PLANE_ONE = 1;
    private static final int PLANE_TWO = 1;
    private static final int PACK_NONE = 0;
    private static final int PACK_ONE = 1;
    private static final int PACK_TWO = 2;
    private static final int PACK_THREE = 3;
    private static final int RUN_NONE = 0;
    private static final int RUN_PAIR = 2;
    private static final int RUN_LIMIT = 8;
    private static final int RUN_SHORT = 7;
    private byte[] nibbleTable = new byte[16];

    /**
     * Captures cache's data buffer once; offsets returned later by readNode and writeNode are only
     * meaningful against that array.
     */
    BitmapCacheOps(BitReader input, PersistentCache bitmapCache, BitmapCache cache,
            CacheOrderReader cacheOrder,
            byte[][] defaultTables, BitmapContext renderTarget) {
        this.input = input;
        this.bitmapCache = bitmapCache;
        this.cache = cache;
        this.cacheBuffer = cache.getDataBuffer();
        this.cacheOrder = cacheOrder;
        this.frameBuffer = cacheOrder.screenBuffer;
        this.defaultTables = defaultTables;
        this.renderTarget = renderTarget;
    }

    /**
     * Restores per-order defaults before each decodeMode call; the -1 values mark sizes and
     * offsets not yet read, and the 4-bit layout with an 8-byte prefix spanning several strips is
     * the starting assumption that headers then override.
     */
    private void resetState() {
        stripHeight = -1;
        xOffset = 0;
        prefixLength = -1;
        dataOffset = -1;
        subMode = 0;
        lastLength = -1;
        refreshFlag = false;
        sizeFlag = false;
        paddedFlag = true;
        rawMode = false;
        planarMode = true;
        fullStripFlag = true;
        altTableFlag = false;
        invertedFlag = false;
        needsCopy = false;
        cacheMiss = false;
        cacheKey = -1;
        currentBuffer = null;
        targetBuffer = stripBuffer;
        activeTables = defaultTables;
        targetOffset = -1;
        pendingDef[0] = 0;
        pendingDef[1] = 0;
    }

    /**
     * Draws a bitmap at its full size at the destination decodeBlock reads.
     */
    void decodeMode0() throws IOException {
        resetState();
        commandType = MODE_RAW;
        decodeBlock();
    }

    /**
     * Draws a sub-rectangle of a bitmap; width is the low 11 bits plus one (1 to 2048) and height
     * the low 10 bits plus one (1 to 1024), so a first word of 0x01f gives width 32.
     */
    void decodeMode1() throws IOException {
        resetState();
        commandType = MODE_RLE;
        input.readPackedPair(wordPair);
        sourceWidth = (wordPair[0] & 0x7ff) + 1;
        sourceHeight = (wordPair[1] & 0x3ff) + 1;
        sourceMode = (wordPair[0] & 0x800) >> 9
                | wordPair[1] >> 10;
        // Modes 0 to 3 read the source origin here; modes 4, 5 and 6 read nothing and prepareSpan
        // anchors the origin to the bitmap's edges once its size is known.
        switch (sourceMode) {
        case 0: {
            input.readPackedPair(wordPair);
            sourceX = wordPair[0];
            sourceY = wordPair[1];
            break;
        }
        case 1: {
            sourceX = input.readInt();
            sourceY = 0;
            break;
        }
        case 2: {
            sourceY = input.readInt();
            sourceX = 0;
            break;
        }
        case 3: {
            sourceY = 0;
            sourceX = 0;
            break;
        }
        default:
            break;
        }
        decodeBlock();
    }

    /**
     * Reads the bitmap-relative origin that decodeRows subtracts each screen rectangle of the run
     * against.
     */
    void decodeMode2() throws IOException {
        resetState();
        commandType = MODE_PALETTE;
        input.readPackedPair(wordPair);
        sourceX = wordPair[0];
        sourceY = wordPair[1];
        decodeBlock();
    }

    /**
     * True when the two nibbles of a raster op byte differ, e.g. 0xcc gives false and 0xf0 gives
     * true; callers run flushPending first in that case so a brush is in place.
     */
    private boolean nibblesDiffer(int value) {
        if ((value & 0xf) == (value >> 4 & 0xf)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads one brush order; a direct value sets both pattern and highlight colors, otherwise the
     * 64 bytes at cacheIndex * 64 of screenBuffer (offset 192 for index 3) become an 8x8 brush.
     */
    void flushPending() throws IOException {
        if (cacheOrder.readOrder()) {
            if (cacheOrder.isDirect) {
                renderTarget.setPatternColor((byte) cacheOrder.directValue);
                renderTarget.setHighlightColor((byte) cacheOrder.directValue);
                return;
            }
            IndexedRaster bitmap = IndexedRaster.ofBytesAt(8, 8, this.cacheOrder.screenBuffer, 64 * cacheOrder.cacheIndex);
            renderTarget.setBrush(bitmap);
        }
    }

    /**
     * Screen-to-screen order: fromX and fromY are the low 11 bits of each word, bit 11 of the
     * first word selects the multi-rectangle form, and bit 11 of the second means a plain copy
     * with no op byte.
     */
    void decodeCommand() throws IOException {
        int fromX;
        boolean reversed;
        input.readPackedPair(wordPair);
        fromX = wordPair[0] & 0x7ff;
        int fromY = wordPair[1] & 0x7ff;
        reversed = (wordPair[0] & 0x800) != 0;
        if ((wordPair[1] & 0x800) == 0) {
            int op = input.readByte() & 0xff;
            // Op 0xcc is handled as a plain copy, so no brush is read and copyRegion is used
            // instead of blitRegion.
            if (op == 0xcc) {
                moveRectangles(fromX, fromY, reversed);
                return;
            }
            if (nibblesDiffer(op)) {
                flushPending();
            }
            moveRegion(op, fromX, fromY, reversed);
        } else {
            moveRectangles(fromX, fromY, reversed);
        }
    }

    /**
     * Plain copy. In the multi-rectangle form a 12-bit second point is read and dx, dy are its
     * offset from (fromX, fromY); each rectangle of the run is passed to copyRegion shifted back
     * by that offset, so renderTarget.copyRegion sees the rectangle's own position first and the
     * shifted position second.
     */
    private void moveRectangles(int fromX, int fromY, boolean reversed) throws IOException {
        if (reversed) {
            input.readPackedPair(wordPair);
            int srcX = wordPair[0] & 0xfff;
            int srcY = wordPair[1] & 0xfff;
            int dx = srcX - fromX;
            int dy = srcY - fromY;
            boolean more = input.beginRectangleRun(deltaRect);
            while (more) {
                copyRegion(deltaRect.x - dx, deltaRect.y - dy,
                        deltaRect.width, deltaRect.height, dx, dy);
                more = input.readNextRectangle(deltaRect);
            }
        }
        else {
            // Packed 24-bit form: bits 10-20 give srcX, bits 0-9 srcY, and the bits from 21 up
            // choose how readDimension reads the size; srcX 5 and srcY 7 pack to 5 << 10 | 7 =
            // 5127.
            int packed = input.readPackedInt24();
            int srcX = packed >> 10 & 0x7ff;
            int srcY = packed & 0x3ff;
            Dimension dimension = input.readDimension(packed >> 21, false);
            copyRegion(fromX, fromY, dimension.width, dimension.height, srcX
                    - fromX, srcY - fromY);
            // deltaRect keeps the position and size of this copy after the call.
            deltaRect.x = srcX;
            deltaRect.y = srcY;
            deltaRect.width = dimension.width;
            deltaRect.height = dimension.height;
        }
    }

    /**
     * Same two forms as moveRectangles but each copy goes through blitRect with the raster op;
     * moveSrcRect is the source and deltaRect or moveDstRect the target.
     */
    private void moveRegion(int op, int fromX, int fromY, boolean reversed) throws IOException {
        if (reversed){
            input.readPackedPair(wordPair);
            int srcX = wordPair[0] & 0xfff;
            int srcY = wordPair[1] & 0xfff;
            int dx = srcX - fromX;
            int dy = srcY - fromY;

            boolean more = input.beginRectangleRun(deltaRect);
            while (more) {
                moveSrcRect.x = deltaRect.x - dx;
                moveSrcRect.y = deltaRect.y - dy;
                moveSrcRect.width = deltaRect.width;
                moveSrcRect.height = deltaRect.height;
                blitRect(moveSrcRect, deltaRect, op);
                more = input.readNextRectangle(deltaRect);
            }
        } else {
            // Single-copy form: the rectangle at (fromX, fromY) is the source and the packed point
            // is the target.
            int packed = input.readPackedInt24();
            int srcX = packed >> 10 & 0x7ff;
            int srcY = packed & 0x3ff;
            Dimension dimension = input.readDimension(packed >> 21, false);
            int dx = srcX - fromX;
            int dy = srcY - fromY;

            moveSrcRect.x = fromX;
            moveSrcRect.y = fromY;
            moveSrcRect.width = dimension.width;
            moveSrcRect.height = dimension.height;
            moveDstRect.x = srcX;
            moveDstRect.y = srcY;
            moveDstRect.width = dimension.width;
            moveDstRect.height = dimension.height;
            blitRect(moveSrcRect, moveDstRect, op);
        }
    }

    /**
     * Reads the destination (x from the low 11 bits, y from the low 10 bits); bit 11 of the second
     * word means off and on colors follow and bit 10 means an op byte follows.
     */
    private void decodeBlock() throws IOException {
        int hasColors;
        int hasAlpha;
        int control;
        input.readPackedPair(wordPair);
        destX = wordPair[0] & 0x7ff;
        destY = wordPair[1] & 0x3ff;
        hasColors = (wordPair[1] & 0x800) == 0 ? 0 : 1;
        hasAlpha = (wordPair[1] & 0x400) == 0 ? 0 : 1;
        if (hasColors != 0) {
            offColor = input.readByte();
            onColor = input.readByte();
        }
        if (hasAlpha != 0) {
            alphaMode = input.readByte() & 0xff;
            if (nibblesDiffer(alphaMode)) {
                flushPending();
            }
        }
        else
            alphaMode = 0xcc;
        // readControlByte sets exactly one of the cached-draw, store or plain paths through
        // sizeFlag, refreshFlag and cachedMode, and consumes any delete orders ahead of it.
        control = readControlByte();
        // Cached draw: every pixel comes from a cache, so nothing but the header fields and any
        // rectangle run is read from the stream.
        if (sizeFlag) {
            readHeader(control);
            // On a miss readHeader has already read the remaining fields and sent the delete
            // notice, so nothing is drawn.
            if (!cacheMiss) {
                prepareSpan();
            }
            if (cachedMode && !cacheMiss) {
                bitmapCache.close();
            }
            // A palette defined inline by this order is written to the cache only after drawing,
            // so literalBuffer is not overwritten while in use.
            if (pendingDef[1] > 0) {
                flushHeaderCache(pendingDef);
                return;
            }
            return;
        }
        // A format value of 3 ends the order here with nothing drawn.
        if (!decodeCompressedHeader(control)) {
            return;
        }
        // Must run before the strip loop: it can switch to a single-strip layout and to subMode 1,
        // which changes the page layout and cache namespace used while storing.
        this.checkSmallBlock();
        rowsRemaining = regionHeight;
        stripIndex = 0;
        if (!refreshFlag) {
            setupRegion();
        }
        decodeRawRows();
        // After all strips are stored the last page is committed, then prepareSpan draws the
        // bitmap back from the cache through the same path as a cached draw.
        if (refreshFlag) {
            if (cachedMode) {
                bitmapCache.savePageState(cacheRow, cacheColumn, lastLength);
            } else {
                cache.commitNode(lastLength);
            }
            prepareSpan();
            if (cachedMode && !cacheMiss) {
                bitmapCache.close();
            }
        }
        else if (pendingDef[1] > 0) {
            flushHeaderCache(pendingDef);
        }
    }

    /**
     * Works out the strip layout, then draws. With a prefix and rowPitch 100: firstStripRows =
     * (2048 - 8) / 100 = 20, stripRows = 2048 / 100 = 20, and for a height of 50 lastStripRows =
     * (50 - 20) % 20 = 10; a height of 60 gives 0, which means a full final strip of 20.
     */
    private void prepareSpan() throws IOException {
        rowsRemaining = regionHeight;
        if (!fullStripFlag) {
            firstStripRows = rowsRemaining;
            stripRows = 0;
            lastStripRows = 0;
        } else {
            prefixLength = paddedFlag ? 8 : 0;
            firstStripRows = (BUFFER_SIZE - prefixLength) / rowPitch;
            stripRows = 2048 / rowPitch;
            lastStripRows = (rowsRemaining - firstStripRows) % stripRows;
            if (lastStripRows == 0) {
                lastStripRows = stripRows;
            }
        }
        if ((!rawMode) && (planarMode)) {
            activeTables = altTableFlag ? altTables : defaultTables;
        }
        // Taken before a full-height sub-rectangle narrows regionWidth below, so the draw stride
        // stays the full stored row width.
        lineWidth = regionWidth;
        switch (commandType) {
        case MODE_RAW: {
            sourceX = 0;
            break;
        }
        case MODE_RLE: {
            // Anchors the origin to bitmap edges: 4 bottom-right, 5 bottom-left, 6 top-right. With
            // a 100x80 bitmap and a 30x20 source, mode 4 gives sourceX 70 and sourceY 60.
            switch (sourceMode) {
            case 4: {
                sourceX = regionWidth - sourceWidth;
                sourceY = regionHeight - sourceHeight;
                break;
            }
            case 5: {
                sourceX = 0;
                sourceY = regionHeight - sourceHeight;
                break;
            }
            case 6: {
                sourceX = regionWidth - sourceWidth;
                sourceY = 0;
                break;
            }
            default:
                break;
            }
            // A sub-rectangle covering every row is drawn like a full bitmap but only sourceWidth
            // columns wide, starting at column sourceX.
            if (sourceHeight == regionHeight) {
                commandType = MODE_RAW;
                regionWidth = sourceWidth;
            }
            break;
        }
        default:
            break;
        }
        // Full-height draws walk every strip in order; other draws seek only to the strips holding
        // the requested rows.
        if (commandType == MODE_RAW) {
            decodeSolid();
            return;
        }
        decodeRows();
    }

    /**
     * For MODE_PALETTE each screen rectangle from the stream is mapped to bitmap coordinates;
     * otherwise one rectangle of the source size at the destination is drawn.
     */
    private void decodeRows() throws IOException {
        int hasRect = commandType != MODE_PALETTE ? 0 : 1;
        boolean more = true;
        if (hasRect != 0) {
            more = input.beginRectangleRun(stripRect);
        }
        rectangles:
        while (true) {
            if (!more) {
                return;
            }
            if (hasRect != 0) {
                // Screen to bitmap mapping: with destX 100, sourceX 10 and xOffset 2, a rectangle
                // at x 130 reads from column 130 - 100 + 10 + 2 = 42.
                srcRect.x = stripRect.x - destX + sourceX + xOffset;
                srcRect.y = stripRect.y - destY + sourceY;
                srcRect.width = stripRect.width;
                srcRect.height = stripRect.height;
            } else {
                stripRect.x = destX;
                stripRect.y = destY;
                stripRect.width = sourceWidth;
                stripRect.height = sourceHeight;
                srcRect.x = sourceX + xOffset;
                srcRect.y = sourceY;
                srcRect.width = stripRect.width;
                srcRect.height = stripRect.height;
            }
            this.computeStrip();
            // Draws strips until the rectangle's rows are done, then fetches the next rectangle; a
            // missing page ends the whole order.
            do {
                if (rowsRemaining <= 0) {
                    more = hasRect != 0 && input.readNextRectangle(stripRect);
                    continue rectangles;
                }
                decodeStrip();
            } while (!cacheMiss);
            return;
        }

    }

    /**
     * Fetches the page or node for stripIndex, skipping the 8-byte prefix on the first one,
     * expands it if needed and draws the rows between stripTop and stripTop + stripHeight.
     */
    private void decodeStrip() {
        if (cachedMode) {
            currentBuffer = bitmapCache.readPage(cacheRow, cacheColumn, cacheLevelOut, stripIndex);
            dataOffset = 0;
            if (stripIndex == 0 && paddedFlag) {
                dataOffset += 8;
            }
            // A null persistent page sets cacheMiss, which ends the caller's loop after the delete
            // notice.
            cacheMiss = currentBuffer == null;
            if (cacheMiss) {
                bitmapCache.sendDeleteNotice(cacheRow, cacheColumn);
                return;
            }
        }
        else {
            currentBuffer = cacheBuffer;
            dataOffset = cache.readNode(cacheKey, subMode, cacheLevelOut, stripIndex);
            if (stripIndex == 0 && paddedFlag) {
                dataOffset += 8;
            }
        }

        srcRect.y = stripTop;
        srcRect.height = stripHeight;
        clipRect.height = stripHeight;
        dstRect.y = currentY;
        dstRect.height = stripHeight;

        // 8-bit rows are drawn in place from the page, so clipRect.y picks the first wanted row
        // inside it.
        if (needsCopy) {
            targetOffset = dataOffset;
            targetBuffer = currentBuffer;
            clipRect.y = stripTop;
        }

        // The expanders write only the requested rows and columns, packed from row 0 of
        // imageBuffer, which is why computeStrip sets clip x and y to 0 for them.
        if (rawMode) {
            drawMonoRect(currentBuffer, dataOffset, rowBytes, srcRect, imageBuffer);
        } else if (planarMode) {
            drawPaletteRect(currentBuffer, dataOffset, rowBytes, srcRect, imageBuffer, activeTables);
        }

        drawStrip(targetBuffer, targetOffset, lineWidth, clipRect.x, clipRect.y, dstRect,
                invertedFlag, (byte) alphaMode);
        // Strips after the first always start at row 0 and hold at most stripRows rows.
        rowsRemaining -= stripHeight;
        if (rowsRemaining > 0) {
            currentY += stripHeight;
            ++stripIndex;
            stripTop = 0;
            stripHeight = stripRows < rowsRemaining ? stripRows : rowsRemaining;
        }
    }

    /**
     * Maps the rectangle's first bitmap row to a strip and a row within it. With firstStripRows
     * 20, stripRows 20 and srcRect.y 47: index (47 - 20) / 20 + 1 = 2, stripTop (47 - 20) % 20 =
     * 7, stripHeight 20 - 7 = 13 unless the rectangle is shorter.
     */
    private void computeStrip() {
        dstRect.x = stripRect.x;
        dstRect.width = stripRect.width;
        if (srcRect.y < firstStripRows) {
            stripIndex = 0;
            stripTop = srcRect.y;
            stripHeight = firstStripRows - stripTop;
            if (stripRect.height < stripHeight) {
                stripHeight = stripRect.height;
            }
        }
        else {
            stripIndex = (srcRect.y - firstStripRows) / stripRows + 1;
            stripTop = (srcRect.y - firstStripRows) % stripRows;
            stripHeight = stripRows - stripTop;
            if (stripRect.height < stripHeight) {
                stripHeight = stripRect.height;
            }
        }
        rowsRemaining = stripRect.height;
        currentY = stripRect.y;
        clipRect.width = srcRect.width;
        // Expanded data is rebuilt in imageBuffer at the rectangle's own width, while 8-bit data
        // is clipped by column straight out of the stored rows.
        if (rawMode | planarMode) {
            clipRect.x = 0;
            clipRect.y = 0;
            lineWidth = srcRect.width;
            targetBuffer = imageBuffer;
            targetOffset = 0;
        }
        else {
            clipRect.x = xOffset + srcRect.x;
            targetBuffer = cacheBuffer;
            needsCopy = true;
        }
    }

    /**
     * Draws the whole bitmap top to bottom, one cache page per strip. When firstStripRows is 0 the
     * first page holds only the prefix, so drawing starts at page 1.
     */
    private void decodeSolid() {
        stripIndex = 0;
        if (firstStripRows == 0) {
            stripIndex = 1;
        }
        stripRect.x = destX;
        stripRect.y = destY;
        stripRect.width = regionWidth;
        stripRect.height = regionHeight;
        dstRect.x = destX;
        dstRect.width = regionWidth;
        srcRect.x = xOffset + sourceX;
        srcRect.y = 0;
        srcRect.width = regionWidth;
        clipRect.y = 0;
        clipRect.width = regionWidth;
        if (rawMode | planarMode) {
            clipRect.x = 0;
            lineWidth = regionWidth;
            targetBuffer = imageBuffer;
            targetOffset = 0;
        }
        else {
            clipRect.x = xOffset + sourceX;
            targetBuffer = cacheBuffer;
            needsCopy = true;
        }
        while (rowsRemaining > 0) {
            // A missing persistent page stops drawing at that strip after the delete notice,
            // leaving earlier strips drawn.
            if (cachedMode) {
                currentBuffer = bitmapCache.readPage(cacheRow, cacheColumn, cacheLevelOut, stripIndex);
                dataOffset = 0;
                if (currentBuffer == null) {
                    bitmapCache.sendDeleteNotice(cacheRow, cacheColumn);
                    return;
                }
            }
            else {
                currentBuffer = cacheBuffer;
                dataOffset = cache.readNode(cacheKey, subMode, cacheLevelOut, stripIndex);
            }
            prefixLength = cacheLevelOut[0];
            // Strip heights follow the layout from prepareSpan: the first page gives
            // firstStripRows, a zero level value marks a middle page of stripRows, anything else
            // the final page of lastStripRows.
            if (stripIndex == 0) {
                stripHeight = firstStripRows;
                if (paddedFlag) {
                    dataOffset += 8;
                    prefixLength -= 8;
                }
            }
            else if (prefixLength == 0) {
                stripHeight = stripRows;
            }
            else {
                stripHeight = lastStripRows;
            }
            if (needsCopy) {
                targetBuffer = currentBuffer;
                targetOffset = dataOffset;
            }
            emitStrip();
            ++stripIndex;
        }
        if (pendingDef[1] > 0) {
            flushHeaderCache(pendingDef);
        }
    }

    /**
     * Draws one strip at destY and moves destY and rowsRemaining on by its height; srcRect.y stays
     * 0 because each page starts with its own first row.
     */
    private void emitStrip() {
      Rectangle srcRect = this.srcRect;
      Rectangle clipRect = this.clipRect;
      Rectangle dstRect = this.dstRect;
      int stripHeight = this.stripHeight;

      dstRect.height = stripHeight;
      clipRect.height = stripHeight;
      srcRect.height = stripHeight;
      this.dstRect.y = destY;
      if (rawMode) {
          drawMonoRect(currentBuffer, dataOffset, rowBytes, this.srcRect, imageBuffer);
      } else if (planarMode) {
          drawPaletteRect(currentBuffer, dataOffset, rowBytes, this.srcRect, imageBuffer, activeTables);
      }
      drawStrip(targetBuffer, targetOffset, lineWidth, this.clipRect.x, 0, this.dstRect,
              invertedFlag, (byte) alphaMode);
      destY += this.stripHeight;
      rowsRemaining -= this.stripHeight;
    }

    /**
     * Reads the header of a bitmap already in a cache; sizes start at -1 and are filled from the
     * fixed tile sizes or from the stored 8-byte prefix.
     */
    private void readHeader(int control)
            throws IOException {
        int low;
        sizeFlag = true;
        rowBytes = -1;
        regionWidth = -1;
        rowPitch = -1;
        regionHeight = -1;
        cacheMiss = false;
        if (cachedMode) {
            currentBuffer = bitmapCache.readPage(cacheRow, cacheColumn, cacheLevelOut, 0);
            dataOffset = 0;
            paddedFlag = true;
            // On a miss the format is taken from the low 3 bits of cacheColumn (1 is 4-bit, 2 is
            // 8-bit, anything else 1-bit) so the format-specific fields that follow can still be
            // read.
            if (currentBuffer == null) {
                cacheMiss = true;
                low = cacheColumn & 7;
                if (low == 1) {
                    planarMode = true;
                }
                else if (low == 2) {
                    planarMode = false;
                }
                else {
                    rawMode = true;
                    planarMode = false;
                }
            }
        }
        else {
            // Keyed lookup: bit 5 selects subMode 1 and the key is the low 4 bits of control above
            // the next byte, so control 0x23 and byte 0x10 give subMode 1 and key 0x310.
            if ((control & 32) == 32) {
                subMode = 1;
            }
            cacheKey = ((control & 15) << 8) + (input.readByte() & 255);
            // Bit 4 marks an unpadded square 4-bit tile with no prefix: 64x64 at 32 bytes per row,
            // or 32x32 at 16 bytes per row in subMode 1.
            if ((control & 16) == 16) {
                fullStripFlag = false;
                paddedFlag = false;
                if (subMode == 0) {
                    regionHeight = regionWidth = 64;
                    rowBytes = rowPitch = 32;
                }
                else {
                    regionHeight = regionWidth = 32;
                    rowBytes = rowPitch = 16;
                }
                xOffset = 0;
            }
            else {
                paddedFlag = true;
                currentBuffer = cacheBuffer;
                dataOffset = cache.readNode(cacheKey, subMode, cacheLevelOut, 0);
            }
        }
        // The 8-byte prefix stored in front of a cached bitmap describes its layout
        if (paddedFlag && !cacheMiss) {
            // Prefix byte 0 bits 0-1 give the format (0 is 1-bit, 2 is 8-bit, 1 keeps 4-bit), bit
            // 2 subMode 1 and bit 3 a multi-strip layout; byte 1 is xOffset and bytes 2-7 are
            // little-endian height, row pitch and width, as writeHeaderBytes lays them out.
            low = currentBuffer[dataOffset];
            if ((low & 3) == 0) {
                rawMode = true;
            }
            else if ((low & 3) == 2) {
                planarMode = false;
            }
            if ((low & 4) == 4) {
                subMode = 1;
            }
            if ((low & 8) == 0) {
                fullStripFlag = false;
            }
            xOffset = currentBuffer[dataOffset + 1] & 0xff;
            regionHeight = currentBuffer[dataOffset + 2] & 0xff | (
                    currentBuffer[dataOffset + 3] & 0xff) << 8;
            rowPitch = currentBuffer[dataOffset + 4] & 0xff | (
                    currentBuffer[dataOffset + 5] & 0xff) << 8;
            regionWidth = currentBuffer[dataOffset + 6] & 0xff | (
                    currentBuffer[dataOffset + 7] & 0xff) << 8;
            // 1-bit rows round up to whole bytes: width 13 with xOffset 3 is 16 bits, 2 bytes.
            // 4-bit rows hold two pixels per byte: 13 pixels need (13 + 1) >> 1 = 7 bytes.
            if (rawMode) {
                rowBytes = regionWidth + xOffset;
                rowBytes = (rowBytes + (-rowBytes & 7)) >> 3;
            }
            else if (planarMode) {
                rowBytes = regionWidth + xOffset;
                rowBytes = rowBytes + (rowBytes & 1) >> 1;
            }
            else {
                rowBytes = regionWidth;
            }
        }
        if (!rawMode) {
            // Nonzero top two bits of the mode byte select altTables; exactly 01 means new table
            // contents follow in the stream, other nonzero values reuse altTables as they stand.
            if (planarMode) {
                byte modeByte = input.readByte();
                if ((modeByte & 192) != 0) {
                    altTableFlag = true;
                    if ((modeByte & 192) == 64) {
                        input.expandBlockRows(altTables);
                    }
                }
            }
            else  {
                readPaletteHeader(pendingDef);
                if (pendingDef[0] == 1) {
                    invertedFlag = true;
                }
            }
        }
        // Even with nothing to draw, the rectangle run is read out and any inline palette stored,
        // so the stream stays aligned for the next order.
        if (cacheMiss) {
            boolean moreRectangles;
            if (commandType == MODE_PALETTE) {
                moreRectangles = input.beginRectangleRun(stripRect);
                while (moreRectangles) {
                    moreRectangles = input.readNextRectangle(stripRect);
                }
            }
            if (pendingDef[0] == 1) {
                flushHeaderCache(pendingDef);
            }
            bitmapCache.sendDeleteNotice(cacheRow, cacheColumn);
            return;
        }
    }

    /**
     * Reads strips of pixel data from the stream until every row has arrived, either drawing each
     * one or copying it into the current cache page.
     */
    private void decodeRawRows()
            throws IOException {
        while (rowsRemaining > 0) {
            prefixLength = 0;
            if (refreshFlag) {
                if (stripIndex == 0) {
                    writeHeaderBytes();
                    // An 8-bit row wider than 2040 bytes cannot share the first page with the
                    // prefix, so the prefix stays alone there and the first rows go to page 1.
                    if (!rawMode && !planarMode && rowPitch > BUFFER_SIZE - 8) {
                        prefixLength = 0;
                        ++stripIndex;
                        if (cachedMode) {
                            currentBuffer = bitmapCache.writePage(cacheRow, cacheColumn, stripIndex);
                            dataOffset = 0;
                        }
                        else {
                            streamIndex = input.readInt();
                            currentBuffer = cacheBuffer;
                            dataOffset = cache.writeNode(cacheKey, subMode, 0, streamIndex);
                        }
                    }
                }
                else if (cachedMode) {
                    currentBuffer = bitmapCache.writePage(cacheRow, cacheColumn, stripIndex);
                    dataOffset = 0;
                }
                else {
                    streamIndex = input.readInt();
                    currentBuffer = cacheBuffer;
                    dataOffset = cache.writeNode(cacheKey, subMode, 0, streamIndex);
                }
            }

            // Strip header: for 0x9400, dataLength is 0x400 = 1024, and the remaining 9 gives
            // filter mode 1 with the compressed flag set.
            opHeader = input.readInt();
            dataLength = opHeader & 4095;
            if (dataLength > BUFFER_SIZE) {
                throw new IOException("Strip data length " + dataLength + " exceeds " + BUFFER_SIZE);
            }
            opHeader >>= 12;
            int filterMode = opHeader & 7;
            boolean compressed = (opHeader & 8) == 0 ? false : true;
            boolean filtered = filterMode == 0 ? false : true;

            if (compressed) {
                // Rows that fit in this strip: (2048 - prefixLength) / rowPitch, capped at the
                // rows still owed; chunkSize is that many rows of rowBytes.
                int maxRows = (BUFFER_SIZE - prefixLength) / rowPitch;
                if (maxRows > rowsRemaining) {
                    maxRows = rowsRemaining;
                }
                input.readBytes(compressedBuffer, 0, dataLength);
                // Run-length output goes to imageBuffer first when palette filtering follows,
                // since unpackPalette writes stripBuffer and cannot read and write the same array.
                if (filtered) {
                   chunkSize = maxRows * rowBytes;
                   decodedLength = expandRle(dataLength, compressedBuffer, imageBuffer);
                   if (decodedLength < 0) {
                       throw new IOException("Run-length data exceeds buffer");
                   }
                   // Filter modes 1 to 4 select unpackPalette modes 0 to 3.
                   unpackPalette(imageBuffer, 0, decodedLength, stripBuffer, 0, (opHeader & 7) - 1,
                           planarMode, chunkSize);
                   decodedLength = chunkSize;
                }
                else {
                   decodedLength = expandRle(dataLength, compressedBuffer, stripBuffer);
                   if (decodedLength < 0) {
                       throw new IOException("Run-length data exceeds buffer");
                   }
                }
            }
            else {
                if (filtered) {
                    int maxRows = (BUFFER_SIZE - prefixLength) / rowPitch;
                    if (maxRows > rowsRemaining) {
                        maxRows = rowsRemaining;
                    }
                    chunkSize = maxRows * rowBytes;
                    input.readBytes(compressedBuffer, 0, dataLength);
                    unpackPalette(compressedBuffer, 0, dataLength, stripBuffer, 0,
                            (opHeader & 7) - 1, planarMode, chunkSize);
                    decodedLength = chunkSize;
                }
                else {
                    decodedLength = dataLength;
                    input.readBytes(stripBuffer, 0, decodedLength);
                }
            }
            // Row count comes from the decoded size: 1024 bytes with rowBytes 32 gives 32 rows.
            stripHeight = decodedLength / rowBytes;

            // Stored strips go after any prefix, and lastLength records how much of this page is
            // used.
            if (refreshFlag) {
                System.arraycopy(stripBuffer, 0, currentBuffer, dataOffset + prefixLength,
                        decodedLength);
                lastLength = prefixLength + decodedLength;
            }
            else {
               emitRawStrip();
            }
            rowsRemaining -= stripHeight;
            ++stripIndex;
        }
    }

    /**
     * Draws a strip just decoded into stripBuffer at stripRect.y, then moves stripRect.y down by
     * its height for the next strip.
     */
    private void emitRawStrip() {
      stripRect.height = stripHeight;
      srcRect.height = stripHeight;
      if (rawMode) {
          drawMonoRect(stripBuffer, 0, rowBytes, srcRect, imageBuffer);
      } else if (planarMode) {
          drawPaletteRect(stripBuffer, 0, rowBytes, srcRect, imageBuffer, activeTables);
      }
      // targetBuffer from setupRegion is imageBuffer for expanded data or stripBuffer for 8-bit
      // data; either way rows sit at stride regionWidth from offset 0.
      drawStrip(targetBuffer, 0, regionWidth, 0, 0, stripRect,
              invertedFlag, (byte) alphaMode);
      stripRect.y += stripHeight;
    }

    /**
     * Opens the first page for a bitmap being stored (column and row for the persistent store, a
     * key for the keyed cache) and writes the 8-byte prefix readHeader later parses.
     */
    private void writeHeaderBytes()
            throws IOException {
        if (cachedMode) {
            cacheColumn = input.readVarInt();
            cacheRow = input.readVarInt();
            currentBuffer = bitmapCache.writePage(cacheRow, cacheColumn, stripIndex);
            dataOffset = 0;
        }
        else {
            streamIndex = input.readInt();
            cacheKey = streamIndex;
            currentBuffer = cacheBuffer;
            dataOffset = cache.writeNode(cacheKey, subMode, 0, streamIndex);
        }
        // Flags mirror readHeader: format 0 for 1-bit, 1 for 4-bit, 2 for 8-bit, plus 4 for
        // subMode 1 or else 8 for a multi-strip layout; a multi-strip 4-bit bitmap gives 9.
        if (paddedFlag) {
            int flags = 0;
            prefixLength = 8;
            if (!rawMode) {
                flags = planarMode ? 1 : 2;
            }
            if (subMode == 1) {
                flags |= 4;
            }
            else if (fullStripFlag) {
                flags |= 8;
            }
            currentBuffer[dataOffset] = (byte) flags;
            currentBuffer[dataOffset + 1] = (byte) xOffset;
            currentBuffer[dataOffset + 2] = (byte) regionHeight;
            currentBuffer[dataOffset + 3] = (byte) (regionHeight >> 8);
            currentBuffer[dataOffset + 4] = (byte) rowPitch;
            currentBuffer[dataOffset + 5] = (byte) (rowPitch >> 8);
            currentBuffer[dataOffset + 6] = (byte) regionWidth;
            currentBuffer[dataOffset + 7] = (byte) (regionWidth >> 8);
            prefixLength = 8;
        }
    }

    /**
     * Sets up direct drawing: rectangles start at the destination with the bitmap's width, and the
     * source starts at column xOffset of row 0.
     */
    private void setupRegion() {
        stripRect.x = destX;
        stripRect.y = destY;
        stripRect.width = regionWidth;
        srcRect.x = xOffset;
        srcRect.y = 0;
        srcRect.width = regionWidth;
        if (rawMode | planarMode) {
            targetBuffer = imageBuffer;
            if (altTableFlag) {
                activeTables = altTables;
            }
            else {
                activeTables = defaultTables;
            }
        }
        else {
            targetBuffer = stripBuffer;
        }
    }

    /**
     * Picks a single-strip layout when the bitmap fits one 2048-byte strip, counting the prefix
     * when it is stored; at 512 bytes or less it also moves to subMode 1, e.g. rowPitch 16 by 30
     * rows is 480 + 8 = 488.
     */
    private void checkSmallBlock() {
        if (paddedFlag) {
            areaSize = rowPitch * regionHeight;
            if (refreshFlag) {
                areaSize += 8;
            }
            if (areaSize <= BUFFER_SIZE) {
                fullStripFlag = false;
                if (areaSize <= 512) {
                    subMode = 1;
                }
            }
        }
        else {
            // Unpadded bitmaps are always square tiles of 32 or 64, and the 32 tile uses subMode
            // 1.
            fullStripFlag = false;
            if (regionHeight == 32) {
                subMode = 1;
            }
        }
    }

    /**
     * Reads the 3-byte inline size header; control bits 4-5 select 1-bit, 4-bit or 8-bit data, and
     * sizes are stored minus one so width reaches 2048 and height 1024 or 2048.
     */
    private boolean decodeCompressedHeader(int control)
            throws IOException {
        byte[] header = input.readRow(0, 3);
        int planeCount;
        switch ((control & 48) >> 4) {
        case BIT_MODE_ZERO: {
            rawMode = true;
            // 1-bit: header 0x25, 0x0F, 0x07 gives xOffset 1, width (4 << 6 | 15) + 1 = 272,
            // height (1 << 8 | 7) + 1 = 264, and rowBytes (273 rounded up to 280) / 8 = 35.
            xOffset = (header[0] & 224) >> 5;
            regionWidth = (header[0] & 28) << 6;
            regionHeight = (header[0] & 3) << 8;
            regionWidth |= header[1] & 255;
            regionHeight |= header[2] & 255;
            ++regionWidth;
            ++regionHeight;
            rowBytes = regionWidth + xOffset;
            rowBytes = rowBytes + (-rowBytes & 7) >> 3;
            rowPitch = rowBytes;
            break;
        }
        case BIT_MODE_ONE: {
            // Nonzero low two bits select altTables; a value of 1 means new table contents follow.
            planeCount = control & 3;
            if (planeCount != 0) {
                altTableFlag = true;
                if (planeCount == 1) {
                    input.expandBlockRows(altTables);
                }
            }
            // 4-bit: a width of 63 with xOffset 1 is 64 pixels, 32 bytes, pitch 32; a width of 61
            // gives 31 bytes padded to pitch 32.
            xOffset = (header[0] & 128) >> 7;
            regionWidth = (header[0] & 56) << 5;
            regionHeight = (header[0] & 7) << 8;
            regionWidth |= header[1] & 255;
            regionHeight |= header[2] & 255;
            ++regionWidth;
            ++regionHeight;
            rowBytes = regionWidth + xOffset;
            rowBytes = rowBytes + (rowBytes & 1) >> 1;
            rowPitch = rowBytes + (-rowBytes & 3);
            // Only keyed-cache square tiles of 32 or 64 with no offset skip the prefix, matching
            // the fixed tile sizes readHeader assumes for them.
            paddedFlag = (!cachedMode && xOffset == 0 && regionWidth == regionHeight && (
                    regionWidth == 32 || regionWidth == 64)) ? false : true;
            break;
        }
        case BIT_MODE_TWO: {
            planarMode = false;
            xOffset = 0;
            // 8-bit: control bit 0 means a palette header follows the size bytes.
            if ((control & 1) == 1) {
                invertedFlag = true;
                readPaletteHeader(pendingDef);
            }
            regionWidth = (header[0] & 56) << 5;
            regionHeight = (header[0] & 7) << 8;
            regionWidth |= header[1] & 255;
            regionHeight |= header[2] & 255;
            ++regionWidth;
            ++regionHeight;
            rowBytes = regionWidth;
            rowPitch = rowBytes + (-rowBytes & 3);
            break;
        }
        case 3: {
            return false;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * Top two bits: 0 draws directly, 1 stores into the keyed cache, 2 draws from it, 3 uses the
     * persistent store, where bits 4-5 choose store (format in the next byte), draw (column and
     * row follow), or delete a page and read another control byte.
     */
    private int readControlByte()
            throws IOException {
        while (true) {
            cachedMode = false;
            cacheColumn = 0;
            cacheRow = 0;
            byte control = input.readByte();
            // Sign extension of the byte is harmless here because the mask keeps only bits 6-7;
            // 0x47 gives 1 and returns control 0x07.
            switch ((control & 192) >> 6) {
            case FLAG_ZERO: {
                return control & 63;
            }
            case FLAG_ONE: {
                refreshFlag = true;
                return control & 63;
            }
            case FLAG_PAIR: {
                sizeFlag = true;
                return control & 63;
            }
            case 3: {
                cachedMode = true;
                switch ((control & 48) >> 4) {
                case SUB_KIND_0: {
                    refreshFlag = true;
                    return input.readByte() & 255;
                }
                case SUB_KIND_1: {
                    sizeFlag = true;
                    cacheColumn = input.readVarInt();
                    cacheRow = input.readVarInt();
                    return 0;
                }
                case SUB_KIND_2: {
                    cacheColumn = input.readVarInt();
                    cacheRow = input.readVarInt();
                    // A delete leaves this switch with no return, so the loop reads the next
                    // control byte; a sub kind of 3 loops the same way.
                    bitmapCache.deletePage(cacheRow, cacheColumn);
                    break;
                }
                default:
                    break;
                }
            }
            default:
                break;
            }
        }
    }

    /**
     * Expands run-length data two bytes at a time: plain bytes are copied, and a 0x82 escape in
     * either byte introduces a run code. Returns the output length, or -1 when the output would
     * overflow or the input ends inside a code.
     */
    private int expandRle(int remaining, byte[] src, byte[] dst) {
        int srcPos = 0;
        int dstPos = 0;
        while (remaining >= 2) {
            byte first = src[srcPos];
            byte second = src[srcPos + 1];
            srcPos += 2;
            remaining -= 2;
            // -126 (0x82) is the escape byte that introduces a run
            if (first != -126) {
                if (second != -126) {
                    if (dstPos + 2 > dst.length) {
                        return -1;
                    }
                    dst[dstPos] = first;
                    dst[dstPos + 1] = second;
                    dstPos += 2;
                    continue;
                }
                if (dstPos >= dst.length || srcPos >= src.length) {
                    return -1;
                }
                dst[dstPos++] = first;
                second = src[srcPos++];
                remaining--;
            }

            // Code 0xFF stands for a literal 0x82 byte, and is checked before the run kinds that
            // would otherwise claim it.
            if (second == -1) {
                if (dstPos >= dst.length) {
                    return -1;
                }
                dst[dstPos++] = -126;
            }

            else {
                // Run kinds from the top two bits: 01 fills zero, 10 and 11 fill 0xFF, 00 takes
                // its fill byte from the stream. Bit 5 set gives a 13-bit count, else a short
                // count of low 5 bits plus 2; 0x82 0x45 is seven zeros, 0x82 0x05 0x33 is seven
                // 0x33 bytes.
                int kind = second & 192;
                int count;
                byte fill;
                if (kind != 0) {
                    if (kind == 64) {
                        fill = 0;
                    }
                    else {
                        fill = -1;
                    }
                    if ((second & 32) != 0) {
                        if (srcPos >= src.length) {
                            return -1;
                        }
                        byte low = src[srcPos++];
                        remaining--;
                        count = (second & 31) << 8 | low & 255;
                    }
                    else {
                        count = (second & 31) + 2;
                    }
                }
                else if ((second & 32) != 0) {
                    if (srcPos + 2 > src.length) {
                        return -1;
                    }
                    byte low = src[srcPos];
                    fill = src[srcPos + 1];
                    srcPos += 2;
                    remaining -= 2;
                    count = (second & 31) << 8 | low & 255;
                }
                else {
                    if (srcPos >= src.length) {
                        return -1;
                    }
                    count = (second & 31) + 2;
                    fill = src[srcPos++];
                    remaining--;
                }
                if (count > dst.length - dstPos) {
                    return -1;
                }
                while (count-- > 0) {
                    dst[dstPos++] = fill;
                }
            }
        }
        // An odd final byte cannot start a pair and is copied as is.
        if (remaining == 1) {
            if (dstPos >= dst.length || srcPos >= src.length) {
                return -1;
            }
            dst[dstPos++] = src[srcPos];
        }
        return dstPos;
    }

    /**
     * Writes eight output bytes for one input byte, most significant bit first, choosing onValue
     * for each set bit and offValue for each clear bit.
     */
    private static final void unpackBits8(int bits, byte[] dst, int pos, byte offValue,
            byte onValue) {
        dst[pos++] = ((bits & 128) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 64) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 32) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 16) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 8) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 4) == 0) ? offValue : onValue;
        dst[pos++] = ((bits & 2) == 0) ? offValue : onValue;
        dst[pos] = ((bits & 1) == 0) ? offValue : onValue;
    }

    /**
     * Expands palette-indexed strip data into count output bytes. Mode 0 has 2 entries at 1 bit
     * per pixel, mode 1 has 4 at 2 bits, mode 2 has 16 at 4 bits, mode 3 has 14 entries plus
     * literal escapes; packed means entries are nibbles and output holds two pixels per byte.
     */
    private void unpackPalette(byte[] src, int srcPos, int srcLength, byte[] dst, int dstPos,
            int mode, boolean packed, int count) {
        int pendingNibble = -1;
        int highNibble = 1;
        int paletteBytes = 0;
        switch (mode) {
        case PACK_NONE: {
            paletteBytes = 2;
            break;
        }
        case PACK_ONE: {
            paletteBytes = 4;
            break;
        }
        case PACK_TWO: {
            paletteBytes = 16;
            break;
        }
        case PACK_THREE: {
            paletteBytes = 14;
            break;
        }
        default:
            break;
        }
        int remaining;
        if (packed) {
            int nibbles = 0;

            // Palette entries are stored as nibbles; larger palettes fall through to the smaller cases
            switch (paletteBytes) {
            // The falls-through add up: 16 entries take 2 + 10 + 2 + 2 nibbles, 14 take 10 + 2 +
            // 2, 4 take 2 + 2, 2 take 2, always half as many bytes as entries.
            case 16: {
                byte packedPair = src[srcPos++];
                this.nibbleTable[0] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[1] = (byte) (packedPair & 15);
                nibbles = 2;
            }

            case 14: {
                byte packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
                packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
                packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
                packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
                packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
            }

            case 4: {
                byte packedPair = src[srcPos++];
                this.nibbleTable[nibbles++] = (byte) (packedPair >> 4 & 15);
                this.nibbleTable[nibbles++] = (byte) (packedPair & 15);
            }

            case 2: {
                pendingNibble = src[srcPos++];
                this.nibbleTable[nibbles] = (byte) (pendingNibble >> 4 & 15);
                this.nibbleTable[nibbles + 1] = (byte) (pendingNibble & 15);
            }

            default:
                break;
            }
            remaining = srcLength - (paletteBytes >> 1);
        }
        else {
            System.arraycopy(src, srcPos, this.nibbleTable, 0, paletteBytes);
            remaining = srcLength - paletteBytes;
            srcPos += paletteBytes;
        }
        switch (mode) {
            case 0: {
                // Two 1-bit pixels make one output byte, so the four possible pairs are prebuilt
                // with the first pixel in the high nibble; each source byte then yields four
                // output bytes.
                if (packed) {
                    byte first = this.nibbleTable[0];
                    byte second = this.nibbleTable[1];
                    int low0 = first & 15;
                    int low1 = second & 15;
                    this.nibbleTable[0] = (byte) (low0 | low0 << 4);
                    this.nibbleTable[1] = (byte) (low1 | low0 << 4);
                    this.nibbleTable[2] = (byte) (low0 | low1 << 4);
                    this.nibbleTable[3] = (byte) (low1 | low1 << 4);

                    while (count >= 4) {
                        byte packedPair = src[srcPos++];
                        dst[dstPos++] = this.nibbleTable[packedPair >> 6 & 3];
                        dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 3];
                        dst[dstPos++] = this.nibbleTable[packedPair >> 2 & 3];
                        dst[dstPos++] = this.nibbleTable[packedPair & 3];
                        count -= 4;
                    }
                    if (count > 0) {
                        int packedPair = src[srcPos++];
                        do {
                            dst[dstPos++] = this.nibbleTable[packedPair >> 6 & 3];
                            packedPair <<= 2;
                        } while (--count > 0);
                    }
                }
                else {
                    // Unpacked 1-bit output is one byte per pixel, eight per source byte, taken 32
                    // at a time where possible.
                    byte first = this.nibbleTable[0];
                    byte second = this.nibbleTable[1];
                    while (count >= 32) {
                        unpackBits8(src[srcPos++], dst, dstPos, first, second);
                        unpackBits8(src[srcPos++], dst, dstPos + 8, first, second);
                        unpackBits8(src[srcPos++], dst, dstPos + 16, first, second);
                        unpackBits8(src[srcPos++], dst, dstPos + 24, first, second);
                        dstPos += 32;
                        count -= 32;
                    }
                    while (count >= 8) {
                        unpackBits8(src[srcPos++], dst, dstPos, first, second);
                        dstPos += 8;
                        count -= 8;
                    }
                    if (count > 0) {
                        int packedPair = src[srcPos++];
                        do {
                            dst[dstPos++] = (packedPair & 128) != 0 ? second : first;
                            packedPair <<= 1;
                        } while (--count > 0);
                    }
                }
                return;
            }
            case 1: {
                byte first = this.nibbleTable[0];
                byte second = this.nibbleTable[1];
                byte third = this.nibbleTable[2];
                byte fourth = this.nibbleTable[3];
                // Packed 2-bit output: each source byte holds four pixels and yields two bytes,
                // each built from a shifted high nibble ORed with a low nibble.
                if (packed) {
                    byte m0 = (byte) (first << 4);
                    byte m1 = (byte) (second << 4);
                    byte m2 = (byte) (third << 4);
                    byte m3 = (byte) (fourth << 4);
                    while (count >= 2) {
                        byte packedPair = src[srcPos++];
                        switch (packedPair >> 6 & 3) {
                        case 0: {
                            dst[dstPos] = m0;
                            break;
                        }
                        case 1: {
                            dst[dstPos] = m1;
                            break;
                        }
                        case 2: {
                            dst[dstPos] = m2;
                            break;
                        }
                        case 3: {
                            dst[dstPos] = m3;
                            break;
                        }
                        default:
                            break;
                        }
                        switch (packedPair >> 4 & 3) {
                        case 0: {
                            dst[dstPos] |= first;
                            break;
                        }
                        case 1: {
                            dst[dstPos] |= second;
                            break;
                        }
                        case 2: {
                            dst[dstPos] |= third;
                            break;
                        }
                        case 3: {
                            dst[dstPos] |= fourth;
                            break;
                        }
                        default:
                            break;
                        }
                        ++dstPos;
                        switch (packedPair >> 2 & 3) {
                        case 0: {
                            dst[dstPos] = m0;
                            break;
                        }
                        case 1: {
                            dst[dstPos] = m1;
                            break;
                        }
                        case 2: {
                            dst[dstPos] = m2;
                            break;
                        }
                        case 3: {
                            dst[dstPos] = m3;
                            break;
                        }
                        default:
                            break;
                        }
                        switch (packedPair & 3) {
                        case 0: {
                            dst[dstPos] |= first;
                            break;
                        }
                        case 1: {
                            dst[dstPos] |= second;
                            break;
                        }
                        case 2: {
                            dst[dstPos] |= third;
                            break;
                        }
                        case 3: {
                            dst[dstPos] |= fourth;
                            break;
                        }
                        default:
                            break;
                        }
                        ++dstPos;
                        count -= 2;
                    }
                    if (count > 0) {
                        byte packedPair = src[srcPos];
                        switch (packedPair >> 6 & 3) {
                        case 0: {
                            dst[dstPos] = m0;
                            break;
                        }
                        case 1: {
                            dst[dstPos] = m1;
                            break;
                        }
                        case 2: {
                            dst[dstPos] = m2;
                            break;
                        }
                        case 3: {
                            dst[dstPos] = m3;
                            break;
                        }
                        default:
                            break;
                        }
                        switch (packedPair >> 4 & 3) {
                        case 0: {
                            dst[dstPos] |= first;
                            return;
                        }
                        case 1: {
                            dst[dstPos] |= second;
                            return;
                        }
                        case 2: {
                            dst[dstPos] |= third;
                            return;
                        }
                        case 3: {
                            dst[dstPos] |= fourth;
                            return;
                        }
                        default:
                            break;
                        }
                        return;
                    }
                    return;
                }
                // Unpacked 2-bit output: each source byte yields four table entries, 16 per pass
                // where count allows.
                while (count >= 16) {
                    byte p0 = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[p0 >> 6 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 >> 4 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 >> 2 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 & 3];
                    byte p1 = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[p1 >> 6 & 3];
                    dst[dstPos++] = this.nibbleTable[p1 >> 4 & 3];
                    dst[dstPos++] = this.nibbleTable[p1 >> 2 & 3];
                    dst[dstPos++] = this.nibbleTable[p1 & 3];
                    byte p2 = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[p2 >> 6 & 3];
                    dst[dstPos++] = this.nibbleTable[p2 >> 4 & 3];
                    dst[dstPos++] = this.nibbleTable[p2 >> 2 & 3];
                    dst[dstPos++] = this.nibbleTable[p2 & 3];
                    byte p3 = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[p3 >> 6 & 3];
                    dst[dstPos++] = this.nibbleTable[p3 >> 4 & 3];
                    dst[dstPos++] = this.nibbleTable[p3 >> 2 & 3];
                    dst[dstPos++] = this.nibbleTable[p3 & 3];
                    count -= 16;
                }
                while (count >= 4) {
                    byte p0 = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[p0 >> 6 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 >> 4 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 >> 2 & 3];
                    dst[dstPos++] = this.nibbleTable[p0 & 3];
                    count -= 4;
                }
                if (count > 0) {
                    int packedPair = src[srcPos];
                    while (count-- > 0) {
                        dst[dstPos++] = this.nibbleTable[(packedPair & 192) >> 6];
                        packedPair <<= 2;
                    }
                    return;
                }
                return;
            }
            case 2: {
                // Each source byte gives two output bytes, one table entry per nibble, high nibble
                // first.
                while (count >= 8) {
                    byte packedPair = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 15];
                    dst[dstPos++] = this.nibbleTable[packedPair & 15];
                    packedPair = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 15];
                    dst[dstPos++] = this.nibbleTable[packedPair & 15];
                    packedPair = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 15];
                    dst[dstPos++] = this.nibbleTable[packedPair & 15];
                    packedPair = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 15];
                    dst[dstPos++] = this.nibbleTable[packedPair & 15];
                    count -= 8;
                }
                while (count >= 2) {
                    byte packedPair = src[srcPos++];
                    dst[dstPos++] = this.nibbleTable[packedPair >> 4 & 15];
                    dst[dstPos++] = this.nibbleTable[packedPair & 15];
                    count -= 2;
                }
                if (count == 1) {
                    dst[dstPos] = this.nibbleTable[src[srcPos] >> 4 & 15];
                }
                return;
            }
            case 3: {
                // Nibble codes: below 14 index the palette, 14 is one literal byte, 15 starts a literal run
                code: while (remaining > 0 || highNibble == 0) {
                    final int code;
                    if (highNibble != 0) {
                        int next = src[srcPos++] & 255;
                        remaining--;
                        code = next >> 4;
                        pendingNibble = next & 15;
                        highNibble = 0;
                    }
                    else {
                        highNibble = 1;
                        code = pendingNibble;
                    }

                    if (code < 14) {
                        int value = this.nibbleTable[code & 15];
                        dst[dstPos++] = (byte) value;
                        if (--count > 0) {
                            continue;
                        }
                        break code;

                    }
                    else if (code == 14) {
                        // When misaligned, the literal byte is rebuilt from the pending low nibble
                        // and the high nibble of the next byte.
                        if (highNibble != 0) {
                            dst[dstPos++] = src[srcPos++];
                        }
                        else {
                            dst[dstPos++] = (byte) (pendingNibble << 4 | (src[srcPos] & 255) >> 4);
                            pendingNibble = src[srcPos++] & 15;
                        }
                        remaining--;
                        if (--count > 0) {
                            continue;
                        }
                        break code;
                    }
                    else {
                        // Run length comes from the next nibble: below 8 it gives 1 to 8 literal
                        // bytes, otherwise the next 8 bits plus 9 give 9 to 264; code 15 then 3
                        // means four literals, code 15 then 8 and 0x10 means 25.
                        int runCode;
                        if (highNibble != 0) {
                            int next = src[srcPos++] & 255;
                            remaining--;
                            runCode = next >> 4;
                            pendingNibble = next & 15;
                            highNibble = 0;
                        }
                        else {
                            runCode = pendingNibble;
                            highNibble = 1;
                        }
                        int runLength;
                        if (runCode < 8) {
                            runLength = runCode + 1;
                        }
                        else {
                            if (highNibble != 0) {
                                runLength = src[srcPos++] & 255;
                            }
                            else {
                                runLength = pendingNibble << 4 | (src[srcPos] & 255) >> 4;
                                pendingNibble = src[srcPos++] & 15;
                            }
                            remaining--;
                            runLength += 9;
                        }
                        remaining -= runLength;
                        count -= runLength;

                        // Misaligned literal runs are rebuilt byte by byte across nibble
                        // boundaries; aligned runs are copied in one arraycopy.
                        if (highNibble == 0) {
                            while (runLength > 0) {
                                dst[dstPos++] = (byte) (pendingNibble << 4
                                        | (src[srcPos] & 255) >> 4);
                                pendingNibble = src[srcPos++] & 15;
                                runLength--;
                            }
                        }
                        else {
                            System.arraycopy(src, srcPos, dst, dstPos, runLength);
                            srcPos += runLength;
                            dstPos += runLength;
                        }

                        if (count > 0) {
                            continue;
                        }
                        break code;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Expands the rectangle's part of 1-bit rows into one byte per pixel, packed at
     * rectangle.width per row from dst index 0.
     */
    private void drawMonoRect(byte[] src, int srcOffset, int rowBytes, Rectangle rectangle,
            byte[] dst) {
        byte onColor = this.onColor;
        byte offColor = this.offColor;
        // Whole rows starting at column 0 are one contiguous run of bytes, e.g. rowBytes 4 with
        // width 32.
        if (rowBytes << 3 == rectangle.width && rectangle.x == 0) {
            int bytesLeft = rectangle.height * rowBytes;
            int srcPos = srcOffset + rectangle.y * rowBytes;
            int dstPos = 0;

            while (bytesLeft >= 4) {
                unpackBits8(src[srcPos++], dst, dstPos, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 8, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 16, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 24, offColor, onColor);
                dstPos += 32;
                bytesLeft -= 4;
            }

            while (bytesLeft-- > 0) {
                unpackBits8(src[srcPos++], dst, dstPos, offColor, onColor);
                dstPos += 8;
            }

            return;
        }

        // Pixels before the next byte boundary: x 13 gives 13 & 7 = 5, so lead 8 - 5 = 3, and an
        // aligned x gives 0.
        int lead = 8 - (rectangle.x & 7) & 7;
        // A rectangle this narrow is done pixel by pixel, reloading the source byte whenever the
        // bit position wraps to 0.
        if (lead >= rectangle.width) {
            int dstPos = 0;
            int rowStart = srcOffset + rectangle.y * rowBytes;
            for (int row = 0; row < rectangle.height; ++row) {
                byte packed = src[rowStart + (rectangle.x >>> 3)];
                for (int col = 0; col < rectangle.width; ++col) {
                    int bit = col + rectangle.x & 7;
                    if (bit == 0) {
                        packed = src[rowStart + (col + rectangle.x >>> 3)];
                    }
                    dst[dstPos++] = (packed & (128 >> bit)) != 0 ? onColor : offColor;
                }
                rowStart += rowBytes;
            }
            return;
        }

        int tail;
        if (rectangle.width - lead > 0) {
            tail = rectangle.width - lead & 7;
        }
        else {
            tail = 0;
        }

        // With x 13 and width 20: lead 3, tail (20 - 3) & 7 = 1, middle (20 - 4) >>> 3 = 2 whole
        // bytes, 3 + 16 + 1 = 20 pixels.
        int middle = rectangle.width - (lead + tail) >>> 3;
        int dstPos = 0;
        int rows = rectangle.height;
        int srcRow = srcOffset + rectangle.y * rowBytes + (rectangle.x >> 3);

        while (rows-- > 0) {
            int srcPos = srcRow;
            if (lead > 0) {
                // Lead pixels are the low bits of the first byte, so they are written right to
                // left.
                int bits = src[srcPos++];
                for (int k = lead; k > 0; --k) {
                    dst[dstPos + k - 1] = (bits & 1) != 0 ? onColor : offColor;
                    bits >>= 1;
                }
                dstPos += lead;
            }

            int groups = middle;
            while (groups >= 4) {
                unpackBits8(src[srcPos++], dst, dstPos, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 8, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 16, offColor, onColor);
                unpackBits8(src[srcPos++], dst, dstPos + 24, offColor, onColor);
                groups -= 4;
                dstPos += 32;
            }

            while (groups > 0) {
                unpackBits8(src[srcPos++], dst, dstPos, offColor, onColor);
                --groups;
                dstPos += 8;
            }

            if (tail > 0) {
                int k = tail;
                int bits = src[srcPos];
                while (k-- > 0) {
                    dst[dstPos++] = (bits & 0x80) != 0 ? onColor : offColor;
                    bits <<= 1;
                }
            }

            srcRow += rowBytes;
        }
    }

    /**
     * Expands 4-bit rows to one byte per pixel through two tables: palettes[1] gives a byte's left
     * pixel and palettes[0] its right one.
     */
    private void drawPaletteRect(byte[] src, int srcPos, int rowBytes, Rectangle rectangle,
            byte[] dst, byte[][] palettes) {
        int dstPos = 0;
        int rowStart = srcPos + rectangle.y * rowBytes + (rectangle.x >>> 1);
        int rows = rectangle.height;
        int rowEnd = rectangle.x + rectangle.width;
        byte[] palette0 = palettes[0];
        byte[] palette1 = palettes[1];
        boolean oddX = (rectangle.x & 1) != 0;
        // Negative pixel budget per row; the unrolled loops below run while it stays below zero
        int startPos = rectangle.x + 7 - rowEnd + (oddX ? 1 : 0);

        while (--rows >= 0) {
            int pos = startPos;
            int rowPos = rowStart;

            // An odd start column begins at the right half of its byte.
            if (oddX) {
                dst[dstPos++] = palette0[src[rowPos++] & 255];
            }

            int p;
            while (pos < 0) {
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                pos += 8;
            }

            for (pos -= 4; pos < 0; pos += 4) {
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
            }

            pos -= 2;
            if (pos < 0) {
                p = src[rowPos++] & 255;
                dst[dstPos++] = palette1[p];
                dst[dstPos++] = palette0[p];
                pos += 2;
            }

            // An odd pixel left at the end is the left half of its byte.
            if (--pos < 0) {
                dst[dstPos++] = palette1[src[rowPos] & 255];
            }

            rowStart += rowBytes;
        }
    }

    /**
     * Reads a palette header: byte 1 means none. Top bits 01 define a palette with a 12-bit key to
     * store after drawing, 10 load a stored one by key, and other values give an inline palette
     * that is not stored; inline counts are the next byte plus one, 1 to 256.
     */
    private void readPaletteHeader(int[] out) throws IOException {
        boolean isDefined = false;
        boolean hasCached = false;
        int header = input.readByte() & 255;
        if (header == FLAG_SET) {
            out[0] = 0;
            out[1] = 0;
        }
        else {
            if ((header & 192) == 64) {
                isDefined = true;
            }
            else if ((header & 192) == 128) {
                hasCached = true;
            }

            if (isDefined | hasCached) {
                out[2] = (header & 15) << 8;
                out[2] |= input.readByte() & 255;
                if (hasCached) {
                    out[1] = 0;
                    // out is passed as the cache's output array, so out[0] is set to 1 only after
                    // the read. Stored palettes use the node layout count minus one, a zero byte,
                    // then the entries.
                    int node = cache.readNode(out[2], 1, out, 0);
                    out[0] = 1;
                    int count = cacheBuffer[node] & 255;
                    ++count;
                    System.arraycopy(cacheBuffer, node + 2, literalBuffer, 0, count);
                    return;
                }
            }
            out[0] = 1;
            int count = (input.readByte() & 255) + 1;
            input.readBytes(literalBuffer, 0, count);
            if (isDefined) {
                out[1] = count;
            }
            else {
                out[1] = 0;
            }

        }
    }

    /**
     * Writes a palette defined by readPaletteHeader into subMode 1 of the keyed cache using the
     * layout readPaletteHeader reads back; does nothing unless a palette was read and a count is
     * pending.
     */
    private void flushHeaderCache(int[] info) {
        if (info[0] == 0 || info[1] == 0) {
            return;
        }
        else {
            int node = cache.writeNode(info[2], 1, info[1], 0);
            cacheBuffer[node] = (byte) (info[1] - 1);
            cacheBuffer[node + 1] = 0;
            System.arraycopy(literalBuffer, 0, cacheBuffer, node + 2, info[1]);
            cache.commitNode(0);
            return;
        }
    }

    /**
     * Blits with the raster op from source to target position and marks the target area for
     * repaint.
     */
    private void blitRect(Rectangle source, Rectangle target, int op) {
        renderTarget.blitRegion((byte) op, target.x, target.y,
                target.width, target.height, source.x, source.y);
        renderTarget.markDirty(target.x, target.y, target.width, target.height);
    }

    /**
     * Wraps data as a raster of stride pixels by srcY + height rows, so the rows above srcY are
     * inside it, blits the dstRect-sized part starting at (srcX, srcY), marks it dirty, then
     * recycles the raster.
     */
    void drawStrip(byte[] data, int dataOffset, int stride, int srcX, int srcY, Rectangle dstRect,
            boolean inverted, byte alpha) {
        byte[] mask = inverted ? literalBuffer : null;

        IndexedRaster bitmap = IndexedRaster.ofBytesWithPalette(stride, srcY + dstRect.height, data,
                dataOffset, mask);

        renderTarget.blitBrushRegion(alpha, dstRect.x, dstRect.y, dstRect.width,
                dstRect.height, bitmap, srcX, srcY);

        renderTarget.markDirty(dstRect.x, dstRect.y, dstRect.width, dstRect.height);

        bitmap.recycle();
    }

    /**
     * Passes the offset position first and the given position second, as renderTarget.copyRegion
     * takes them.
     */
    private void copyRegion(int x, int y, int width, int height, int dx, int dy) {
        renderTarget.copyRegion(x + dx, y + dy, width, height, x, y);
    }
}
