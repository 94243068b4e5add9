package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.vd.ChannelDescriptor;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.ClientEvent;
import com.pelvaro.client.util.RectangleCache;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * The Font Mapping virtual driver.
 */
public final class ZLFontVirtualDriver extends VirtualDriver {

    /**
     * The channel descriptor of the Font Mapping VD.
     */
    private final static ChannelDescriptor descriptor = new ChannelDescriptor(
        "Font Mapping", 1, 1, "CTXZLFK",
        8192, 1, 0);

    /**
     * The buffer only grows and is reused for every packet. Bytes past len are left over from
     * earlier packets.
     */
    private int bufferSize = 0;
    private byte[] buffer = null;


    /**
     * The cache used to save and look up font glyph tables.
     */
    private final static RectangleCache rectangleCache = new RectangleCache();
    /**
     * Glyph entries collected from all font tables and glyph entries read.
     */
    FontBase fontBase = new FontBase();
    /**
     * The font most recently read from the network.
     */
    private GlyphFont currentFont;
    /**
     * The font table most recently read from the network.
     */
    private FontBase cachedBase;
    /**
     * Queue of requests to load fonts.
     */

    private LoadQueue loadQueue = new LoadQueue(15000);
    /**
     * The pending font table request.
     */
    private FontTableRequest request;
    /**
     * Queue of commands that require a response.
     */
    LoadQueue commandQueue = new LoadQueue(-1);
    /**
     * Queue of glyph requests.
     */
    LoadQueue glyphQueue = new LoadQueue(15000);
    /**
     * Currently pending glyph.
     */
    GlyphRequest pendingGlyph;
    /**
     * Table-driven CRC using the CRC-32 polynomial 0x04C11DB7, most significant bit first. Entry i
     * is the register after shifting byte i through 8 steps.
     */
    private static int[] crcTable = new int[0x100];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80000000) != 0) {
                    crc = (crc << 1) ^ 0x4c11db7;
                } else {
                    crc <<= 1;
                }
            }

            crcTable[i] = crc;
        }
    }


    /**
     * Constructor.
     */
    public ZLFontVirtualDriver() {
        super(descriptor);
    }


    protected final void processPacket() throws IOException {
        // Header: 2-byte body length, command byte, sub-command byte. Then len body bytes follow.
        final int len = stream.readUnsignedShort();
        final byte mainCmd = stream.readByte();
        stream.readByte(); // sub-command, not used

        if (len > bufferSize) {
            bufferSize = len;
            buffer = new byte[bufferSize];
        }

        stream.readFully(buffer, 0, len);

        // Commands are signed bytes, so -128 is 0x80, -126 is 0x82, and so on.
        switch (mainCmd) {
        case -128:
            processFontCommand(buffer, len, true);
            break;

        case -126:
            processFontCommand(buffer, len, false);
            break;

        case -124:
            readFontTable(buffer, len);
            break;

        case -122:
            readFontInfo(buffer, len);
            break;

        case -121:
            readFontId(buffer, len);
            break;

        case -120:
            readGlyphBitmap(buffer, len);
            break;

        case -111:
            readGlyphEntry(buffer, len);
            break;

        default:
            throw new ProtocolException("ZLFont unknown command: " + ClientStrings.toHex (mainCmd));
        }
    }


    /**
     * Process a font command (i.e. a FontCap request). If the command is a
     * Request, then this will modify the caps in the packet buffer and send
     * them back.
     *
     * @param data The buffer containing the font command
     * @param packetLength The length of the packet in the packet buffer
     *
     * @param request Is it an Request or Set?
     */
    private void processFontCommand (final byte[] data, final int packetLength, final boolean request)
            throws ProtocolException {
        // Body: bytes 0-1 give the offset of the first record and byte 2 the record count. Each
        // record has a 2-byte code, a length byte that includes its 4-byte header, a pad byte,
        // then the payload. In request mode the payloads are edited in place in data and echoed
        // back.
        final int recordsOffset = ByteUtil.getUnsignedShort (data, 0);
        int offset = recordsOffset;

        // The count byte is signed, so a value above 127 becomes negative and no records are read.
        final int count = data[2];
        boolean[] skip = null;

        for (int i = 0; i < count; ++i) {
            final int code = ByteUtil.getUnsignedShort (data, offset);
            offset += 2;

            final int length = data[offset++];

            ++offset;

            switch (code) {
            case 1:
                if (request) {
                    // Request: this client writes version 1. Set: a version above 1 is rejected.
                    data[offset++] = 1;
                } else {
                    final int clientVersion = data[offset++];
                    if (clientVersion > 1) {
                        throw new ProtocolException("ZLC invalid font driver version: " + clientVersion);
                    }
                }

                offset += 3;
                break;

            case 2:
                final int currentGlyphCount = ByteUtil.getInt (data, offset);

                // A glyph count below 100000 is raised to 100000 in the reply.
                if (request && (currentGlyphCount < 100000)) {
                    ByteUtil.putInt (data, offset, 100000);
                }
                offset += 4;
                break;

            case 3:
                final int maxMemSize	= ByteUtil.getInt (data, offset);
                final int minThreshold	= ByteUtil.getInt (data, offset + 4);
                final int maxThreshold	= ByteUtil.getInt (data, offset + 8);

                if (request) {
                    // Initialize the cache before reporting its sizes.
                    GlyphFont.initCache();

                    final int diskCacheSize	= GlyphFont.getDiskCacheSize();
                    final int cacheUsed	= GlyphFont.getCacheUsed();
                    final boolean diskAvailable	= GlyphFont.isDiskCacheAvailable();

                    // The reply reports free space (disk cache size minus used), then used space.
                    // The third field is set to 1 only if the disk cache is available; otherwise
                    // the server's value is echoed.
                    ByteUtil.putInt (data, offset,	diskCacheSize - cacheUsed);
                    ByteUtil.putInt (data, offset + 4, cacheUsed);

                    if (diskAvailable) {
                        ByteUtil.putInt (data, offset + 8, 1);
                    }
                } else {
                    // On Set, the cache limit is maxMemSize plus minThreshold.
                    GlyphFont.setCacheLimit (maxMemSize + minThreshold);
                }
                offset += 12;
                break;

            default:
                // Unknown codes are stepped over by their length and, in a request, left out of
                // the reply.
                offset += length - 4;
                if (request) {
                    if (skip == null) {
                        skip = new boolean[count];
                    }
                    skip[i] = true;
                }
                break;
            }
        }

        if (request) {
            // Reply header: body length as 2 little-endian bytes, command -127 (0x81), then 0. For
            // example, a 20-byte body gives 24 bytes starting 20, 0.
            final byte[] returnData = new byte[packetLength + 4];

            returnData[0] = (byte) (packetLength & 0xff);
            returnData[1] = (byte) ((packetLength >> 8) & 0xff);
            returnData[2] = -127;
            returnData[3] = 0;

            int outMsgLength = packetLength + 4;

            if (skip != null) {
                // The 4 leading body bytes are copied to returnData[4..7], and the kept records
                // follow from offset 8.
                int outOffs = 8;
                int inOffs = recordsOffset;
                int outCount = 0;

                System.arraycopy (data, 0, returnData, 4, 4);

                // copy only the records that are not skipped
                for (int i = 0; i < count; ++i) {
                    final int len = data[inOffs + 2];

                    if (!skip[i]) {
                        System.arraycopy (data, inOffs, returnData, outOffs, len);
                        outOffs += len;
                        ++outCount;
                    }
                    inOffs += len;
                }
                outMsgLength = outOffs;
                // The length excludes the 4-byte header, and byte 6 is the copied count byte. For
                // example, three 8-byte records with one skipped give outOffs 24, length 20 and
                // count 2.
                returnData[0] = (byte) ((outOffs - 4) & 0xff);
                returnData[1] = (byte) (((outOffs - 4) >> 8) & 0xff);
                returnData[6] = (byte) outCount;
            } else {
                System.arraycopy (data, 0, returnData, 4, packetLength);
            }

            stream.write (returnData, 0, outMsgLength);
            stream.flush();
        }
    }


    /**
     * Given a character, in Unicode, returns a glyph entry for it. If no such
     * glyph exists, returns null.
     */
    GlyphEntry getGlyph (final char unicode) {
        return fontBase.getEntry (unicode);
    }


    /**
     * Return a FontRenderer object for a font metric starting at
     * data[startOfs]. If the font table is not cached yet, it is requested.
     */
    public FontRenderer createFont (final int fontId, final byte[] data,
    final int startOfs) {
        // The cache key is a CRC over the 92 metric bytes, so fonts with identical metrics share
        // one GlyphFont.
        final GlyphFont ret = GlyphFont.fromCache (crc (data, startOfs, 92), data,
            startOfs);

        final FontBase fontTable;
        // rectangleCache is locked inside loadQueue here. Taking the two locks in the opposite
        // order elsewhere could deadlock.
        synchronized (loadQueue) {
            // Load the font table
            synchronized (rectangleCache) {
                fontTable = (FontBase) rectangleCache.get (fontId);
            }

            // With no cached table, the font is returned at once. Its glyphs are sent later
            // through onFontLoad when the queued font-load command is dispatched.
            if (fontTable == null) {
                final FontTableRequest cmd = new FontTableRequest (this, fontId);
                loadQueue.submit (cmd);

                final FontCommandQueueItem next = new FontCommandQueueItem (
                    this,
                    ret,
                    '\0',
                    true);
                commandQueue.enqueue (next);
                return ret;
            }
        }

        sendMissingGlyphs (ret, fontTable);
        return ret;
    }


    /**
     * Send a font request.
     */
    void sendFontRequest (final FontTableRequest aRequest) {
        // Kept so that readFontTable can release this request.
        request = aRequest;

        // Length 4, command -125 and 0, then fontId as 2 little-endian bytes and 2 zero bytes.
        // Only the low 16 bits of fontId are sent.
        final byte request[] = new byte[] { 4, 0, -125, 0,
            (byte) aRequest.fontId, (byte) (aRequest.fontId >> 8), 0, 0 };

        stream.write (request, 0, request.length);
        stream.flush();
    }


    /**
     * Read a font table from the network.
     */
    private boolean readFontTable (final byte[] data, final int length)
    throws IOException {
        // 6 bytes are the minimum: table id, entry count and entry offset.
        if (length < 6) {
            throw new ProtocolException("ZLFont font table too short: " + length);
        }

        int startOfs = 0;
        final int tableId = ByteUtil.getUnsignedShort (data, startOfs);
        startOfs += 2;

        final int glyphEntryCount = ByteUtil.getUnsignedShort (data, startOfs);
        startOfs += 2;

        int entry = ByteUtil.getUnsignedShort (data, startOfs);
        // Each entry is 4 bytes (unicode, width). For example, offset 6 and 10 entries need length
        // of at least 46.
        if (entry + glyphEntryCount * 4 > length) {
            throw new ProtocolException("ZLFont font table entries exceed packet length");
        }

        final FontBase table = new FontBase (tableId);
        for (int i = 0; i < glyphEntryCount; i++) {
            final char unicode = (char) ByteUtil.getUnsignedShort (data, entry);
            entry += 2;
            final short width = (short) ByteUtil.getUnsignedShort (data, entry);
            entry += 2;
            table.addEntry (unicode, width);
            // Entries are also merged into the shared fontBase used by getGlyph.
            fontBase.addEntry (unicode, width);
        }

        synchronized (rectangleCache) {
            rectangleCache.put (tableId, table);
            // cachedBase is what onFontLoad sends against, so it always holds the latest table
            // read.
            cachedBase = table;
        }

        // The next command is activated only when releasing the pending request yields null.
        if ((FontTableRequest) loadQueue.release (request) == null) {
            commandQueue.activateNext();
        }

        return true;
    }


    /**
     * Send the missing glyphs of the listener's font once its font table is loaded.
     */
    void onFontLoad (final FontCommandQueueItem listener) {
        sendMissingGlyphs (listener.font);
    }


    /**
     * Given a FontRenderer, send down any missing glyphs of the cached font table.
     */
    private void sendMissingGlyphs (final GlyphFont forFont) {
        sendMissingGlyphs (forFont, cachedBase);
    }

    private void sendMissingGlyphs (final GlyphFont forFont, final FontBase fontTable) {
        // Locking the font keeps the computation and the sending of its needed glyphs together. A
        // null array means nothing to send.
        synchronized (forFont) {
            final boolean[] glyphs = fontTable.getNeededGlyphs (forFont);
            if (glyphs == null) {
                return;
            }

            int count = 0;
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i]) {
                    count += 1;
                }
            }

            if (count > 0) {
                sendGlyphs (forFont, count, fontTable, glyphs);
            }
        }
    }


    /**
     * Clear the current pending requests.
     */
    void clearPending() {
        commandQueue.clear();
    }


    /**
     * Send down to the server all glyphs indicated as true in needed[].
     */
    private void sendGlyphs (final GlyphFont currentFont, final int glyphCount,
    final FontBase fontBase, final boolean[] needed) {

        // The body after the 4-byte header is count (2), glyph offset 104 (2), metrics (92),
        // ascent (4) and descent (4), which totals 104 bytes, then 4 bytes per glyph. For example,
        // 3 glyphs give msgLength 116 and a 120-byte packet.
        final int msgLength = 104 + glyphCount * 4;
        final byte[] cmd = new byte[msgLength + 4];
        int ofs = 0;

        ofs = ByteUtil.putShort (cmd, ofs, msgLength);
        cmd[ofs++] = -123;
        cmd[ofs++] = 0;

        ofs = ByteUtil.putShort (cmd, ofs, glyphCount);
        ofs = ByteUtil.putShort (cmd, ofs, 104);

        currentFont.writeMetrics (cmd, ofs);
        ofs += 92;

        ofs = ByteUtil.putInt (cmd, ByteUtil.putInt (cmd, ofs, currentFont.ascent), currentFont.descent);

        // needed[] is indexed like fontBase.entries and must be at least as long.
        for (int i = 0; i < fontBase.entries.length; i++) {
            if (needed[i]) {
                final char unicode = fontBase.entries[i].unicode;
                final short glyphWidth = fontBase.entries[i].width;

                ofs = ByteUtil.putShort (cmd, ByteUtil.putShort (cmd, ofs, unicode), glyphWidth);

                currentFont.setGlyphWidth (unicode, glyphWidth);
            }
        }

        stream.write (cmd, 0, cmd.length);
        stream.flush();
    }


    /**
     * Read font information: the font id, its metrics, its ascent and its descent.
     * The font becomes the current font. Always returns true.
     */
    private final boolean readFontInfo (final byte[] data, final int len)
    throws IOException {
        int ofs = 0;

        final int tableId = ByteUtil.getInt (data, ofs);
        ofs += 4;

        // The id is used as the cache key, the same key space that createFont fills with the
        // metrics CRC. The body is id (4), metrics (92), ascent (4) and descent (4).
        currentFont = GlyphFont.fromCache (tableId, data, ofs);
        ofs += 92;

        final int ascent = ByteUtil.getInt (data, ofs);
        ofs += 4;

        final int descent = ByteUtil.getInt (data, ofs);
        ofs += 4;

        currentFont.setAscent (ascent);
        currentFont.setDescent (descent);

        return true;
    }


    /**
     * Read a font id and a glyph width from the network and set the width
     * in that font.
     */
    private final boolean readFontId (final byte[] data, final int len)
    throws IOException {
        int ofs = 0;

        final int fontId = ByteUtil.getInt (data, ofs);
        ofs += 4;

        // Lookup only, with no metrics. An uncached id returns null and the width is dropped.
        currentFont = GlyphFont.fromCache (fontId, null, 0);
        if (currentFont == null) {
            System.err.println ("ZLFontVirtualDriver.readFontId - cannot find font for crc " +
                Integer.toHexString (fontId));
            return false;
        }

        final char unicode = (char) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final short glyphWidth = (short) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        currentFont.setGlyphWidth (unicode, glyphWidth);
        return true;
    }


    /**
     * Read a one bit per pixel glyph bitmap from the network and set it in the
     * current font for every character of the given range.
     */
    private final boolean readGlyphBitmap (final byte[] data, final int len)
    throws IOException {
        // 16-byte header: first char, last char, byte count, rows, originX, width, originY, then 2
        // unused bytes.
        if (len < 16) {
            throw new ProtocolException("ZLFont glyph bitmap too short: " + len);
        }

        int ofs = 0;

        final char firstChar = (char) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final char lastChar = (char) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final int byteCount = ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final int rows = ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final short originX = ByteUtil.getShort (data, ofs);
        ofs += 2;

        final short width = ByteUtil.getShort (data, ofs);
        ofs += 2;

        final short originY = ByteUtil.getShort (data, ofs);
        ofs += 2;

        ofs += 2;

        if (width < 0 || ofs + byteCount > len) {
            throw new ProtocolException("ZLFont invalid glyph bitmap");
        }

        final byte[] bitmap = new byte[width * rows];
        final int bytesPerRow = (width - 1) / 8 + 1;
        int row = 0;
        int col = 0;

        // unpack the bits; a new row always starts on a new byte
        for (int i = 0; i < byteCount; i++) {
            final byte bits = data[ofs++];

            for (int bit = 0; bit < 8; bit++) {
                if (row * width + col >= bitmap.length) {
                    throw new ProtocolException("ZLFont glyph bitmap exceeds its size");
                }

                // Bits are read most significant first; >> binds tighter than &. A row stops at
                // width bits, so with width 10 each row takes 2 bytes and the last 6 bits are
                // ignored.
                if ((bits & 128 >> bit) != 0) {
                    bitmap[row * width + col] = 1;
                } else {
                    bitmap[row * width + col] = 0;
                }

                if (++col == width) {
                    row++;
                    col = 0;
                    break;
                }
            }
        }

        // The bitmap is parsed and checked even without a current font, so a malformed packet
        // still throws.
        if (currentFont == null) {
            return false;
        }

        // ch is an int, so lastChar 0xFFFF cannot wrap around. If firstChar is greater than
        // lastChar, nothing is set.
        for (int ch = firstChar; ch <= lastChar; ch++) {
            currentFont.setGlyphBitmap ((char) ch, width, rows, bitmap, originX, originY);
        }

        return true;
    }


    public void handleEvent (final ClientEvent e) {
    }

    public final void applyProfile(final ProfileSettings ps) {
    }


    public void requestGlyph (final FontRenderer fontRender, final char unicode) {
        if (!(fontRender instanceof GlyphFont)) {
            return;
        }

        final GlyphFont forFont = (GlyphFont) fontRender;
        // A font has at most one glyph load at a time; it is marked loading before the lookup.
        if (forFont.isLoading()) {
            return;
        }

        forFont.markLoading();

        final GlyphEntry entry;
        synchronized (glyphQueue) {
            entry = getGlyph (unicode);

            // An unknown glyph is queued both as a network request and as a command that sends it
            // once known.
            if (entry == null) {
                // Send glyph request
                final GlyphRequest cmd = new GlyphRequest (this, unicode);
                glyphQueue.submit (cmd);

                final FontCommandQueueItem next = new FontCommandQueueItem (
                    this,
                    forFont,
                    unicode,
                    false);
                commandQueue.enqueue (next);
                return;
            }
        }

        sendGlyph (forFont, entry.unicode, entry.width);
    }


    // Send glyph request
    void sendGlyphRequest (final GlyphRequest aRequest) {
        pendingGlyph = aRequest;

        // Length 2, command -112 and 0, then the character as 2 little-endian bytes.
        final byte request[] = new byte[] {
            2, 0, -112, 0,
            (byte) aRequest.unicode, (byte) (aRequest.unicode >> 8)
        };

        stream.write (request, 0, request.length);
        stream.flush();
    }


    /**
     * Read a glyph entry from the network.
     */
    private final boolean readGlyphEntry (final byte[] data, final int len) {
        int ofs = 0;

        final char unicode = (char) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final char xpos = (char) ByteUtil.getUnsignedShort (data, ofs);
        ofs += 2;

        final short glyphWidth = (short) ByteUtil.getUnsignedShort (data, ofs);

        // The entry is added under the second field (xpos), not the first.
        fontBase.addEntry (xpos, glyphWidth);

        if ((GlyphRequest) glyphQueue.release (pendingGlyph) == null) {
            commandQueue.activateNext();
        }

        return true;
    }


    void clearQueue() {
        commandQueue.clear();
    }


    /**
     * A glyph is available (known).
     */
    void onGlyphReady (final FontCommandQueueItem command) {
        final GlyphEntry entry = getGlyph (command.unicode);

        if (entry != null) {
            sendGlyph (command.font, entry.unicode, entry.width);
        }
    }


    /**
     * Send a single glyph to the server.
     */
    private void sendGlyph (final GlyphFont forFont, final char unicode,
    final short glyphWidth) {
        // A one-entry table, so that sendGlyphs sends exactly this glyph.
        final boolean[] a_wanted = new boolean[1];
        a_wanted[0] = true;

        final FontBase fontBase = new FontBase();
        fontBase.addEntry (unicode, glyphWidth);
        sendGlyphs (forFont, 1, fontBase, a_wanted);
    }


    /**
     * The length of a font metrics record.
     */
    public int getMetricsLength() {
        // Matches the 92-byte metric blocks read and written above.
        return 92;
    }


    /**
     * Generate a CRC (Cyclic Redundancy Check) checksum over length bytes
     * starting at offset. Returns 0 for fewer than 4 bytes.
     */
    private static int crc (final byte buf[], final int offset, final int length) {
        int i = 0;
        int k = 0;

        int pos = offset;
        final int end = offset + length;

        if (length < 4) {
            return k;
        }

        // The first 4 bytes, inverted, seed the register. Each further byte is shifted in with a
        // lookup on the top byte, and the result is inverted. With exactly 4 bytes the loop does
        // not run, and the result is those bytes as a big-endian int.
        k = ~((buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 |
            (buf[pos++] & 0xff) << 8 | buf[pos++] & 0xff);

        while (pos < end) {
            i = k << 8 | buf[pos++] & 0xff;
            k = i ^ crcTable[k >> 24 & 0xff];
        }

        return ~k;
    }
}
