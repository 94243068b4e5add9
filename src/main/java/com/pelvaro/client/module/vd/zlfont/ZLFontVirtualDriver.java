/*
 * Client side of a font-mapping channel: process reads each packet's length, command and a skipped
 * byte, then dispatches the body. Fonts are keyed by a CRC of their 92-byte header. Opening a font
 * needs its character map: fontLoadQueue sends CMD_FONT_REQUEST while a FontGlyphTask waits on
 * fontQueue for CMD_MAP_CHARS. Characters outside every known range go through glyphQueue as
 * CMD_CHAR_BINDING, answered by CMD_CHAR_MAP. Missing ranges are requested with CMD_GLYPHS, and
 * CMD_SELECT_FONT, CMD_SELECT_CHAR and CMD_BITMAP then fill currentFont.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;
import java.net.ProtocolException;

public final class ZLFontVirtualDriver extends VirtualDriver {

    /**
     * Virtual Driver Descriptor.
     */
    private static final VirtualDriverInfo DESCRIPTOR = new VirtualDriverInfo(
        "Font Mapping", 1, 1,
        "CTXZLFK", 8192, 1, 0);

    /**
     * The "protocol" version.
     */
    private static final byte PROTOCOL_VERSION = 1;

    /**
     * Sent from server to client; answered with CMD_QUERY_REPLY.
     */
    private static final byte CMD_QUERY_FONTS = -128;

    /**
     * Sent from client to server in response to CMD_QUERY_FONTS.
     */
    private static final byte CMD_QUERY_REPLY = -127;

    /**
     * Sent from server to client to check the version and set the
     * driver parameters.
     */
    private static final byte CMD_CHECK_FONTS = -126;

    /**
     * Sent from client to server to request the character ranges of a
     * font.
     */
    private static final byte CMD_FONT_REQUEST = -125;

    /**
     * Sent from server to client after receiving CMD_FONT_REQUEST.
     * Includes the character ranges that are included in the font.
     */
    private static final byte CMD_MAP_CHARS = -124;

    /**
     * Sent from client to server with a font header and the character
     * ranges it needs glyphs for.
     */
    private static final byte CMD_GLYPHS = -123;

    /**
     * Sent from server to client with a font header and its size
     * parameters; the font becomes the current font.
     */
    private static final byte CMD_SELECT_FONT = -122;

    /**
     * Sent from server to client, tells it to select the given
     * character range from the font that should have been previously
     * sent.
     */
    private static final byte CMD_SELECT_CHAR = -121;

    /**
     * Sent from server to client, contains a character bitmap.  The bitmap
     * has most significant bit setting of each byte as leftmost pixel.
     */
    private static final byte CMD_BITMAP = -120;

    /**
     * Sent from the client to the server, tells the server that the given
     * character is needed to be sent in a CHAR_MAP packet.
     */
    private static final byte CMD_CHAR_BINDING = -112;

    /**
     * Sent from server to client in reply to CMD_CHAR_BINDING, with the
     * range that holds the character.
     */
    private static final byte CMD_CHAR_MAP = -111;

    /**
     * Constants for CMD_QUERY_FONTS packets.
     */
    private static final int TAG_VERSION = 1;
    private static final int TAG_FONT = 2;
    private static final int TAG_METRICS = 3;
    private static final int VERSION = 1;
    private static final int MAX_BLOCK_SIZE = 1020;
    /**
     * 92 bytes: the header hashed by computeCrc, written by writeHeader and skipped after the CRC
     * in CMD_SELECT_FONT.
     */
    static final int HEADER_SIZE = 22 + 50 + 20;
    static final int ENTRY_SIZE = 16 + 32 + 16;
    /**
     * Floor for the TAG_FONT cache size in a CMD_QUERY_FONTS reply.
     */
    private static final int MIN_CACHE_SIZE = 100000;
    /**
     * Timeout for queued font and glyph requests.
     */
    static final int QUEUE_TIMEOUT = 15000;
    /**
     * Body buffer reused across packets; it grows to the longest body seen and never shrinks.
     */
    private int bufferLength = 0;
    private byte[] buffer = null;

    /**
     * Static, so shared by every driver instance: font id to the CharMap from its CMD_MAP_CHARS.
     */
    private static final IntHashtable fontCache = new IntHashtable();
    /**
     * Union of every range received; lookupRange uses it to decide whether a character still needs
     * CMD_CHAR_BINDING.
     */
    CharMap defaultMap = new CharMap();
    /**
     * Target of CMD_SELECT_CHAR and CMD_BITMAP; null before CMD_SELECT_FONT or after a failed
     * CMD_SELECT_CHAR lookup.
     */
    private CachedFont currentFont;
    /**
     * Map from the latest CMD_MAP_CHARS; onDone applies it to whichever font task runs next.
     */
    private CharMap currentMap;
    private TaskQueue fontLoadQueue = new TaskQueue(QUEUE_TIMEOUT);
    /**
     * Font request awaiting CMD_MAP_CHARS, kept so loadRanges can finish it.
     */
    private FontLoadTask currentTask;

    /**
     * A non-positive timeout means no timers: parked tasks wait for a reply or a cancel.
     */
    TaskQueue fontQueue = new TaskQueue(-1);
    TaskQueue glyphQueue = new TaskQueue(QUEUE_TIMEOUT);
    GlyphLoadTask pendingChar;

    private static int[] CRC_TABLE = new int[256];
    private static final int CRC_POLY = 0x04c11db7;
    static {
        int b, c, j;

        for (b = 0; b < 0x100; b++) {
            c = b << 24;
            for (j = 0; j < 8; j++) {
                if ((c & 0x80000000) != 0)
                    c = (c << 1) ^ CRC_POLY;
                else
                    c <<= 1;
            }
            CRC_TABLE[b] = c;
        }
    }

    /**
     * Creates a ZLFontVirtualDriver.
     */
    public ZLFontVirtualDriver() {
        super(DESCRIPTOR);
    }

    public final void process(IcaProfileReader section) {
        // Not required
    }

    /**
     * The length counts body bytes only; the byte after the command is discarded.
     */
    protected final void process() throws IOException {
        int length = channel.readInt();
        byte command = channel.readByte();
        channel.readByte();

        // A 300-byte body after a 500-byte one reuses the 500-byte array.
        if (length > bufferLength) {
            bufferLength = length;
            buffer = new byte[bufferLength];
        }

        channel.readBytes(buffer, 0, length);

        switch (command) {
            case CMD_QUERY_FONTS: {
                handleFontList(buffer, length, true);
                break;
            }
            case CMD_CHECK_FONTS: {
                handleFontList(buffer, length, false);
                break;
            }
            case CMD_MAP_CHARS: {
                loadRanges(buffer, length);
                break;
            }
            case CMD_SELECT_FONT: {
                applyFontHeader(buffer, length);
                break;
            }
            case CMD_SELECT_CHAR: {
                selectFont(buffer, length);
                break;
            }
            case CMD_BITMAP: {
                readBitmap(buffer, length);
                break;
            }
            case CMD_CHAR_MAP: {
                addGlyphRange(buffer, length);
                break;
            }
            default: {
                throw new ProtocolException("ZLFont unknown command: " +
                    StringUtils.toHexByte(command));
            }
        }
    }

    /**
     * One block parser serves both commands. For CMD_QUERY_FONTS it rewrites the blocks in place
     * and echoes them as CMD_QUERY_REPLY; for CMD_CHECK_FONTS it only validates and applies them.
     * The body has a 16-bit header length and a block count at byte 2. Each block holds a 16-bit
     * tag, a length byte that counts these four header bytes, and a skipped byte, followed by its
     * data.
     */
    private void handleFontList(byte[] buffer, int length, boolean query)
        throws ProtocolException {
        int headerLength = PacketWriter.readUInt16(buffer, 0);
        byte count = buffer[2];
        boolean[] remove = null;
        int pos = headerLength;

        for (int i = 0; i < count; i++) {
            int tag = PacketWriter.readUInt16(buffer, pos);
            pos += 2;
            byte len = buffer[pos++];
            pos++;

            switch (tag) {
                // Four data bytes. The first carries the version: a reply writes ours there, and a
                // check rejects a newer one.
                case TAG_VERSION: {
                    if (query)
                        buffer[pos++] = PROTOCOL_VERSION;
                    else {
                        byte version = buffer[pos++];
                        if (version > PROTOCOL_VERSION) {
                            throw new ProtocolException("ZLC invalid font driver version: " + version);
                        }
                    }
                    pos++;
                    pos++;
                    pos++;
                    break;
                }
                // Four data bytes holding the cache size; a reply raises anything below
                // MIN_CACHE_SIZE to it.
                case TAG_FONT: {
                    int cacheSize = PacketWriter.readInt32(buffer, pos);
                    if (query && cacheSize < MIN_CACHE_SIZE)
                        PacketWriter.writeInt32(buffer, pos, MIN_CACHE_SIZE);
                    pos++;
                    pos++;
                    pos++;
                    pos++;
                    break;
                }
                // Twelve data bytes: free space, used space and a flush flag. A reply writes the
                // limit minus usage, then the usage, and sets the flag to 1 only when a flush is
                // needed. A check sets the limit to free plus used, e.g. 60000 free and 40000 used
                // give 100000.
                case TAG_METRICS: {
                    int freeSpace = PacketWriter.readInt32(buffer, pos);
                    int usedSpace = PacketWriter.readInt32(buffer, pos + 4);
                    PacketWriter.readInt32(buffer, pos + 8);
                    if (query) {
                        CachedFont.updateCacheUsage();
                        int maxCache = CachedFont.getCacheLimit();
                        int currHeap = CachedFont.getCacheUsed();
                        boolean flushAll = CachedFont.isFlushNeeded();
                        PacketWriter.writeInt32(buffer, pos, maxCache - currHeap);
                        PacketWriter.writeInt32(buffer, pos + 4, currHeap);
                        if (flushAll)
                            PacketWriter.writeInt32(buffer, pos + 8, 1);
                    } else
                        CachedFont.setCacheLimit(freeSpace + usedSpace);
                    pos += 12;
                    break;
                }
                // Unknown blocks are skipped by their length and, in a reply, marked to be left
                // out.
                default: {
                    pos += (len - 4);
                    if (query) {
                        if (remove == null)
                            remove = new boolean[count];
                        remove[i] = true;
                    }
                }
            }
        }

        if (query) {
            // Reply header: body length low byte then high byte, the command, then a zero byte.
            byte[] reply = new byte[length + 4];
            reply[0] = (byte) (length & 0xff);
            reply[1] = (byte) ((length >> 8) & 0xff);
            reply[2] = CMD_QUERY_REPLY;
            reply[3] = (byte) 0x00;

            int totalLength = 0;
            int pointer = 0;
            int newcount = count;
            // Keeps the first four body bytes and appends each kept block by its own length byte,
            // then fixes the length and the count at body byte 2. Blocks of 8, 8 and 12 bytes with
            // the middle one dropped end at pointer 28, giving length 24 and count 2.
            if (remove != null) {
                // copy only the blocks that this driver understands
                System.arraycopy(buffer, 0, reply, 4, 4);
                pointer = 8;
                int ptr = headerLength;
                newcount = 0;
                for (int i = 0; i < count; i++) {
                    int blockSize = buffer[ptr + 2];
                    if (!remove[i]) {
                        System.arraycopy(buffer, ptr, reply, pointer, blockSize);
                        pointer += blockSize;
                        newcount++;
                    }
                    ptr += blockSize;
                }
                totalLength = pointer;
                reply[0] = (byte) ((pointer - 4) & 0xff);
                reply[1] = (byte) (((pointer - 4) >> 8) & 0xff);
                reply[6] = (byte) newcount;
            } else {
                System.arraycopy(buffer, 0, reply, 4, length);
                totalLength = length + 4;
            }

            channel.writeChunk(reply, 0, totalLength);
            channel.finish();
        }
    }

    CharRange lookupRange(char c) {
        return defaultMap.findRange(c);
    }

    /**
     * The font is looked up by its header CRC. With no cached map for id, a font request is
     * started or queued (one per id) and a FontGlyphTask is parked to request glyphs once the map
     * arrives. The font is returned at once either way. Locking fontLoadQueue makes the check and
     * the submit atomic with the queue's own methods.
     */
    public TextRun openFont(int id, byte[] buffer, int offset) {
        int p = offset;
        int crc = computeCrc(buffer, offset, HEADER_SIZE);
        CachedFont font = CachedFont.lookup(crc, buffer, offset);

        CharMap map;
        synchronized (fontLoadQueue) {
            map = (CharMap) fontCache.get(id);
            if (map == null) {
                FontLoadTask task = new FontLoadTask(this, id);
                fontLoadQueue.submit(task);
                FontGlyphTask gtask = new FontGlyphTask(this, font, '\0', true);
                fontQueue.enqueue(gtask);
                return font;
            }
        }

        setSession(font, map);
        return font;
    }

    /**
     * Packet: body length 4, CMD_FONT_REQUEST, a zero byte, then the low 16 bits of the id (low
     * byte first), then two zero bytes.
     */
    void onInput(FontLoadTask task) {
        currentTask = task;
        byte[] buf = new byte[8];
        buf[0] = (byte) 4;
        buf[1] = (byte) 0;
        buf[2] = CMD_FONT_REQUEST;
        buf[3] = (byte) 0;
        buf[4] = (byte) task.fontId;
        buf[5] = (byte) (task.fontId >> 8);
        buf[6] = (byte) 0;
        buf[7] = (byte) 0;
        channel.writeChunk(buf, 0, buf.length);
        channel.finish();
    }

    /**
     * Body: font id, range count and range-list offset, each 16-bit, then count pairs of first
     * character and length. Each range goes into both the new map and defaultMap. Finishing the
     * request starts the next queued font request; only when none is left does this reply start
     * the first parked task on fontQueue.
     */
    private boolean loadRanges(byte[] buffer, int len) throws IOException {
        int offset = 0;
        int fontId = PacketWriter.readUInt16(buffer, offset);
        offset += 2;
        int count = PacketWriter.readUInt16(buffer, offset);
        offset += 2;
        int p = PacketWriter.readUInt16(buffer, offset);
        CharMap map = new CharMap(fontId);
        for (int i = 0; i < count; i++) {
            char fc = (char) PacketWriter.readUInt16(buffer, p);
            p += 2;
            short fl = (short) PacketWriter.readUInt16(buffer, p);
            p += 2;
            map.addRange(fc, fl);
            defaultMap.addRange(fc, fl);
        }

        synchronized (fontCache) {
            fontCache.put(fontId, map);
            currentMap = map;
        }

        FontLoadTask next = (FontLoadTask) fontLoadQueue.finish(currentTask);
        if (next == null)
            fontQueue.startNext();
        return true;
    }

    /**
     * Uses the latest received map, not one looked up by this font's id.
     */
    void onDone(FontGlyphTask task) {
        setSession(task.font, currentMap);
    }

    /**
     * Requests, in one CMD_GLYPHS, every range of map the font lacks. The font's lock covers both
     * the diff and sendGlyphs, which adds the sent ranges to the font, so two callers cannot
     * request the same ranges.
     */
    private void setSession(CachedFont font, CharMap map) {
        synchronized (font) {
            boolean[] add = map.missingFrom(font);
            if (add == null) return;

            int need = 0;
            for (int i = 0; i < add.length; i++) {
                if (add[i])
                    need++;
            }

            if (need > 0)
                sendGlyphs(font, need, map, add);
        }
    }

    /**
     * Runs when a font request times out or is cancelled, ending every parked font task through
     * its onDone.
     */
    void flushQueue() {
        fontQueue.cancelAll();
    }

    /**
     * The body has 104 fixed bytes (range count, list offset 104, the 92-byte header, maxGlyph,
     * maxBitmap) plus 4 per range. So 3 ranges give 116, in a 120-byte packet. Sent ranges are
     * added to the font, so later diffs count them as present.
     */
    private void sendGlyphs(CachedFont font, int ranges, CharMap map, boolean[] add) {
        int reqspace = 104 + (4 * ranges);
        byte[] buffer = new byte[reqspace + 4];
        int p = 0;
        p = PacketWriter.writeInt16(buffer, p, reqspace);
        buffer[p] = CMD_GLYPHS;
        p++;
        buffer[p] = (byte) 0;
        p++;
        p = PacketWriter.writeInt16(buffer, p, ranges);
        p = PacketWriter.writeInt16(buffer, p, 104);
        font.writeHeader(buffer, p);
        p += 92;
        p = PacketWriter.writeInt32(buffer, p, font.maxGlyph);
        p = PacketWriter.writeInt32(buffer, p, font.maxBitmap);
        // Walks every range of map but writes only flagged ones, so add needs one entry per range.
        for (int i = 0; i < map.ranges.length; i++) {
            if (!add[i]) continue;
            char fc = map.ranges[i].first;
            short fl = map.ranges[i].length;
            p = PacketWriter.writeInt16(buffer, p, fc);
            p = PacketWriter.writeInt16(buffer, p, fl);
            font.addRange(fc, fl);
        }

        channel.writeChunk(buffer, 0, buffer.length);
        channel.finish();
    }

    /**
     * Body: CRC, the 92-byte header, maxGlyph and maxBitmap; the font found with this header
     * becomes currentFont.
     */
    private final boolean applyFontHeader(byte[] buffer, int len)
        throws IOException {
        int pos = 0;
        int crc = PacketWriter.readInt32(buffer, pos);
        pos += 4;
        currentFont = CachedFont.lookup(crc, buffer, pos);
        pos += 22 + 50 + 20;

        int maxGlyph = PacketWriter.readInt32(buffer, pos);
        pos += 4;
        int maxBitmap = PacketWriter.readInt32(buffer, pos);
        pos += 4;
        currentFont.setMaxGlyph(maxGlyph);
        currentFont.setMaxBitmap(maxBitmap);
        return true;
    }

    /**
     * Body: CRC, then the first character and length of the selected range. The lookup passes no
     * header, so only a font already known by its CRC is found. On failure currentFont becomes
     * null, and later bitmaps are dropped.
     */
    private final boolean selectFont(byte[] buffer, int len)
        throws IOException {
        int pos = 0;
        int crc = PacketWriter.readInt32(buffer, pos);
        pos += 4;
        currentFont = CachedFont.lookup(crc, null, 0);
        if (currentFont == null) {
            System.err.println("ZLFontVirtualDriver.readFontId - cannot find font for crc " + Integer.toHexString(crc));
            return false;
        }

        char fc = (char) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        short length = (short) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        currentFont.addRange(fc, length);
        return true;
    }

    /**
     * Sixteen-byte header: first and last character, packed byte count, height, x, width, y offset
     * and one skipped field. Pixels come most significant bit first and are expanded to one byte
     * per pixel, row by row.
     */
    private final boolean readBitmap(byte[] buffer, int len)
        throws IOException {
        int pos = 0;
        if (len < 16) {
            throw new ProtocolException("ZLFont bitmap packet too short: " + len);
        }
        char first = (char) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        char last = (char) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        int size = PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        int height = PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        short x = PacketWriter.readInt16(buffer, pos);
        pos += 2;
        short deltax = PacketWriter.readInt16(buffer, pos);
        pos += 2;
        short deltay = PacketWriter.readInt16(buffer, pos);
        pos += 2;
        pos += 2;

        if (deltax < 0) {
            throw new ProtocolException("ZLFont invalid bitmap width: " + deltax);
        }
        if (size > len - pos) {
            throw new ProtocolException("ZLFont invalid bitmap size: " + size);
        }

        byte[] bitmap = new byte[deltax * height];

        int gx = 0;
        int gy = 0;

        int pad = ((deltax - 1) / 8) + 1;
        for (int i = 0; i < size; i++) {
            byte b = buffer[pos++];
            for (int j = 0; j < 8; j++) {
                // Stops once every row is filled; surplus bytes are ignored.
                if ((gy * deltax) + gx >= bitmap.length)
                    break;
                if ((b & (0x80 >> j)) != 0)
                    bitmap[(gy * deltax) + gx] = 1;
                else
                    bitmap[(gy * deltax) + gx] = 0;
                gx++;
                // Breaking at each row end drops the byte's leftover bits, so each row starts on a
                // fresh byte: at width 10 a row takes two bytes, the second giving 2 pixels.
                if (gx == deltax) {
                    gx = 0;
                    gy++;
                    break;
                }
            }
        }

        // The bitmap is decoded even with no current font, then discarded.
        if (currentFont == null)
            return false;

        // The same array goes to every character from first to last; if last is below first,
        // nothing is stored.
        for (int c = first; c <= last; c++) {
            currentFont.putGlyph((char) c, deltax, height, bitmap, x, deltay);
        }

        return true;
    }

    /**
     * A font already loading is ignored. If no known range holds the character, a range query is
     * started or queued on glyphQueue, and a FontGlyphTask is parked to send glyphs after the
     * reply. Otherwise the containing range is requested at once.
     */
    public void requestGlyph(TextRun font, char character) {
        if (!(font instanceof CachedFont))
            return;
        CachedFont f = (CachedFont) font;
        if (f.isLoading()) return;
        f.beginLoading();

        CharRange range;

        synchronized (glyphQueue) {
            range = lookupRange(character);
            if (range == null) {
                GlyphLoadTask task = new GlyphLoadTask(this, character);
                glyphQueue.submit(task);

                FontGlyphTask gtask = new FontGlyphTask(this, f, character, false);
                fontQueue.enqueue(gtask);
                return;
            }
        }

        sendSingleGlyph(f, range.first, range.length);
    }

    /**
     * Packet: body length 2, CMD_CHAR_BINDING, a zero byte, then the character low byte first.
     */
    void sendCharRequest(GlyphLoadTask task) {
        pendingChar = task;
        byte[] data = new byte[6];
        data[0] = (byte) 2;
        data[1] = (byte) 0;
        data[2] = CMD_CHAR_BINDING;
        data[3] = (byte) 0;
        data[4] = (byte) task.ch;
        data[5] = (byte) (task.ch >> 8);
        channel.writeChunk(data, 0, data.length);
        channel.finish();
    }

    /**
     * Body: three 16-bit fields; the range added to defaultMap starts at the second field, with
     * the third as its length. Finishing pendingChar skips queued characters the new range covers.
     * If none remain, the first parked font task starts.
     */
    private final boolean addGlyphRange(byte[] buffer, int len) {
        int pos = 0;

        char first = (char) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        char last = (char) PacketWriter.readUInt16(buffer, pos);
        pos += 2;
        short length = (short) PacketWriter.readUInt16(buffer, pos);

        defaultMap.addRange(last, length);

        GlyphLoadTask next = (GlyphLoadTask) glyphQueue.finish(pendingChar);
        if (next == null)
            fontQueue.startNext();

        return true;
    }

    /**
     * Runs when a character request times out or is cancelled; it cancels fontQueue, ending each
     * parked font task.
     */
    void flushGlyphQueue() {
        fontQueue.cancelAll();
    }

    /**
     * Sends nothing if the character is still not covered.
     */
    void loadCachedGlyph(FontGlyphTask task) {
        CharRange range = lookupRange(task.ch);
        if (range != null)
            sendSingleGlyph(task.font, range.first, range.length);
    }

    /**
     * Wraps one range in a temporary map with a single true flag so sendGlyphs can be reused.
     */
    private void sendSingleGlyph(CachedFont font, char first, short length) {
        boolean[] add = new boolean[1];
        add[0] = true;
        CharMap maps = new CharMap();
        maps.addRange(first, length);
        sendGlyphs(font, 1, maps, add);
    }

    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    public void onSettings(PatchableByteArrayOutputStream os) {
    }

    /**
     * Returns 0 when length is under 4. Otherwise the register starts as the first four bytes,
     * big-endian and inverted. Each later byte is shifted in from the right, while the outgoing
     * top byte picks a CRC_TABLE entry to XOR in. The result is inverted again.
     */
    private static int computeCrc(byte[] buffer, int offset, int length) {
        int b;
        int i = offset;
        int end = i + length;
        int crc = 0;
        if (length < 4) return crc;
        crc = ((buffer[i++] & 0xff) << 24)|
              ((buffer[i++] & 0xff) << 16)|
              ((buffer[i++] & 0xff) << 8)|
              (buffer[i++] & 0xff);
        crc = ~crc;
        for (;i < end;) {
            b = buffer[i++] & 0xff;
            crc = CRC_TABLE[(crc >> 24) & 0xff] ^ ((crc << 8) | b);
        }
        return ~crc;
    }
}
