/*
 * Drives a virtual channel that exchanges font data with the server. run loops on
 * processNextCommand, which reads one length-prefixed command into a reusable buffer and hands the
 * payload to a handler chosen by the command byte. Font info blocks are checked or rewritten and
 * echoed back; received character maps, character replies, font selections and glyph bitmaps fill
 * the shared character maps and the current font. Outgoing font and character requests pass
 * through two timed RequestQueues. An untimed third queue holds glyph sends, and dispatchNext
 * releases them when a font or character reply starts no further request.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.ByteUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.vd.DriverFailure;
import com.pelvaro.client.module.vd.DriverInfo;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.util.Event;
import com.pelvaro.client.util.IntMap;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;

/**
 * ZLFont virtual driver implementation.
 */
public final class ZLFontVirtualDriver extends VirtualDriver
{
    /** Driver information */
    private static final DriverInfo DRIVER_INFO = new DriverInfo("Font Mapping",1,1, "CTXZLFK", 8192);


    private static final byte CMD_VERSION = 0x01;
    
    /** Command codes */
    private static final byte CMD_FONT_INFO = (byte)0x80;
    /**
     * Of these codes, FONT_ADD, FONT_SELECT, GLYPH_BITMAP and CHAR_REQUEST are only written to the
     * server; the other command codes are only matched in processNextCommand.
     */
    private static final byte CMD_FONT_ADD = (byte)0x81;
    private static final byte CMD_FONT_LOAD = (byte)0x82;
    private static final byte CMD_FONT_SELECT = (byte)0x83;
    private static final byte CMD_FONT_ID = (byte)0x84;
    private static final byte CMD_GLYPH_BITMAP = (byte)0x85;
    private static final byte CMD_GLYPH_SET = (byte)0x86;
    private static final byte CMD_GLYPH_INDEX = (byte)0x87;
    private static final byte CMD_CHAR_MAP = (byte)0x88;
    private static final byte CMD_CHAR_REQUEST = (byte)0x90;
    private static final byte CMD_FONT_REQUEST = (byte)0x91;

    /** Record types used in the font info command */
    private static final int VERSION_ONE = 0x01;
    /**
     * Face record ids matched in handleFontInfo; a record with any other id is skipped, and is
     * left out of the rewritten reply.
     */
    private static final int VERSION_TWO = 0x02;
    private static final int VERSION_THREE = 0x03;

    private static final int FLAG_DEFAULT  = 0x01;

    private static final int FONT_TIMEOUT = 1020;

    /** Size of the font info block */
    static final int GLYPH_INFO_SIZE = 92;
    static final int GLYPH_HEADER_SIZE = 64;

    /** Minimum cache size reported back in the font info command */
    private static final int DEFAULT_FONT_SIZE = 100000;

    /** Timeout for font and character requests */
    static final int DEFAULT_TIMEOUT = 15000;

    /** Buffer for received data */
    private int fontDataLength = 0;
    /**
     * Grown to the longest command seen and reused, so it is reallocated only when a longer
     * command arrives. Bytes past the current length are left over from earlier commands.
     */
    private byte fontBuffer[] = null;

    /** Cache of font id to character map relationships */
    static IntMap fontCache = new IntMap();

    /** Mapping of char code to image index for all loaded fonts */
    CharMap charMap = new CharMap();

    /** Currently active font */
    private ZLGlyphFont currentFont;
    /**
     * Map from the most recently received font character map; loadGlyphs uses it when no map is
     * given.
     */
    private CharMap currentCharMap;

    /** Queue for font requests */
    private RequestQueue fontRequests = new RequestQueue(DEFAULT_TIMEOUT);
    /**
     * Last request started by sendFontRequest. handleFontLoad completes this request whatever font
     * id the reply carries.
     */
    private FontLoadRequest pendingFontRequest;

    /** Queue of glyph requests */
    RequestQueue fontQueue = new RequestQueue(-1);

    /** Queue for character requests */
    RequestQueue charQueue = new RequestQueue(DEFAULT_TIMEOUT);
    /**
     * Last request started by sendCharRequest. handleCharLoaded completes this request whatever
     * character the reply names.
     */
    CharLoadRequest pendingCharRequest;

    /** CRC-32 lookup table for font info checksums */
    private static int[] CRC_TABLE = new int[256];
    private static final int CRC_POLYNOMIAL = 0x04C11DB7;

    static {
        // Builds an MSB-first table. Each entry is its index moved into the top byte, then put
        // through eight steps of shift left and XOR with the polynomial whenever the top bit was
        // set.
        int bit, value;

        // build the CRC lookup table
        for (int i = 0; i < 256; i++) {
            value = i << 24;
            for (bit = 0; bit < 8; bit++) {
                if ((value & 0x80000000) != 0) {
                    value = (value << 1) ^ CRC_POLYNOMIAL;
                }
                else {
                    value = (value << 1);
                }
            }
            CRC_TABLE[i] = value;
        }
    }

    public ZLFontVirtualDriver()
    {
        super("Fonts", DRIVER_INFO);
        setMode(1);
    }
    
    /**
     * Driver thread body.  Reads commands from the server and dispatches them.
     */
    public final void run()
    {
        // Loops until the stream throws. End of stream is handed to the stream as a normal end,
        // and any other exception or error is reported as a driver failure.
        try
        {
            while(true)
                processNextCommand();
        }
        catch(EOFException eof)
        {
            stream.handleEndOfStream();
        }
        catch(Exception ex)
        {
            stream.reportFailure(new DriverFailure(ex, this));
        }
        catch(Error err)
        {
            stream.reportFailure(new DriverFailure(err, this));
            // Errors are rethrown after reporting, so the thread still ends with them.
            throw err;
        }
    }

    /**
     * Read and process the next command from the server.
     */
    private final void processNextCommand()
        throws IOException
    {
        // Each command is a two-byte payload length, a command byte and one byte that is read and
        // skipped, then the payload itself.
        int length = stream.readUnsignedShort();
        byte command = stream.readByte();
        stream.readByte();

        if(length > fontDataLength)
        {
            fontDataLength = length;
            fontBuffer = new byte[fontDataLength];
        }

        // Handlers get length, not the buffer size, and bound every read with checkRange against
        // it.
        stream.readFully(fontBuffer, 0, length);

        // Handlers are chosen by code as written below; for example, CMD_FONT_ID leads to a
        // character map parse and CMD_CHAR_MAP to a glyph bitmap. An unknown code throws
        // ProtocolException, which ends run with a driver failure.
        switch(command)
        {
            /* Font information, rewritten and sent back */
            case CMD_FONT_INFO:
                handleFontInfo(fontBuffer, length, true);
                break;

            /* Font information */
            case CMD_FONT_LOAD:
                handleFontInfo(fontBuffer, length, false);
                break;

            /* Character map of a font */
            case CMD_FONT_ID:
                handleFontLoad(fontBuffer, length);
                break;

            /* Select font */
            case CMD_GLYPH_SET:
                handleFontSelect(fontBuffer, length);
                break;

            case CMD_GLYPH_INDEX:
                handleGlyphIndex(fontBuffer, length);
                break;

            /* Glyph data */
            case CMD_CHAR_MAP:
                handleGlyphBitmap(fontBuffer, length);
                break;

            /* Reply to a character request */
            case CMD_FONT_REQUEST:
                handleCharLoaded(fontBuffer, length);
                break;
                
            default:
                throw new ProtocolException("ZLFont unknown command: " + ByteUtil.toHexString(command));
        }
    }

    /**
     * The payload starts with a two-byte offset to the face records and a face count byte. Each
     * face record has a two-byte id, a length byte, a skipped byte and a body. In check mode, a
     * version-one byte above 1 is rejected and a version-three record sets the font byte limit. In
     * rewrite mode, bodies are edited in place and the block is sent back as FONT_ADD.
     */
    private void handleFontInfo(byte data[], int length, boolean rewrite) throws ProtocolException
    {
        int offset = 0;

        checkRange(offset, 3, length);

        int count = ByteUtil.readUInt16(data, offset);
        offset += 2;

        byte faceCount = data[offset];
        offset++;

        /* Face records start at the offset given in the header */
        offset = count;
        // An offset equal to length passes here; the record loop then needs four bytes for each
        // face.
        checkRange(offset, 0, length);

        int faceLength;
        int faceIdx;
        boolean removeFaces[] = null;

        for(faceIdx = 0; faceIdx < faceCount; faceIdx++)
        {
            checkRange(offset, 4, length);

            int faceId = ByteUtil.readUInt16(data, offset);
            offset += 2;
            
            // The length byte counts the whole record, including its four header bytes. Known ids
            // ignore it and step a fixed body size; unknown ids skip faceLength - 4 bytes, and a
            // value under 4 makes checkRange throw.
            faceLength = data[offset];
            offset++;

            offset++;

            switch(faceId)
            {
                case VERSION_ONE:
                    checkRange(offset, 4, length);
                    // Rewrite forces the first body byte to 1; in check mode a value above 1 is a
                    // protocol error. The other three body bytes are not examined.
                    if(rewrite)
                        data[offset] = 1;
                    else if(data[offset] > 1)
                        throw new ProtocolException("ZLC invalid font driver version: " + data[offset]);
                    offset += 4;
                    break;

                case VERSION_TWO:
                {
                    checkRange(offset, 4, length);
                    int size = ByteUtil.readInt32(data, offset);
                    // Raised to at least DEFAULT_FONT_SIZE when echoing: 50000 becomes 100000,
                    // while 200000 is left alone. Check mode ignores this record.
                    if(rewrite && size < DEFAULT_FONT_SIZE)
                    {
                        ByteUtil.writeInt32(data, offset, DEFAULT_FONT_SIZE);
                    }
                    offset += 4;
                    break;
                }

                case VERSION_THREE:
                {
                    checkRange(offset, 12, length);
                    int faceLimit = ByteUtil.readInt32(data, offset);
                    int fontBytes = ByteUtil.readInt32(data, offset+4);
                    int maxGlyphs = ByteUtil.readInt32(data, offset+8);
                    // Rewrite reports the cache limit minus used bytes, then the used bytes. For
                    // example, a limit of 500000 with 120000 used writes 380000 and 120000. The
                    // third field becomes 1 only when glyph fonts are enabled; otherwise it keeps
                    // the server's value. Check mode sets the byte limit to the first two fields
                    // summed, e.g. 40000 + 60000 = 100000.
                    if(rewrite)
                    {
                        /* Report the remaining client cache space */
                        
                        ZLGlyphFont.loadCache();
                        
                        int freeBytes = ZLGlyphFont.getCacheLimit();
                        int usedBytes = ZLGlyphFont.getTotalBytes();
                        
                        boolean isEnabled = ZLGlyphFont.isEnabled();
                        
                        ByteUtil.writeInt32(data, offset, freeBytes - usedBytes);
                        ByteUtil.writeInt32(data, offset+4, usedBytes);
                        if (isEnabled)
                            ByteUtil.writeInt32(data, offset+8, 1);
                    }
                    else
                    {
                        ZLGlyphFont.setMaxBytes(faceLimit + fontBytes);
                    }

                    offset += 12;
                    break;
                }

                default:
                    checkRange(offset, faceLength - 4, length);
                    offset += faceLength - 4;
                    if(rewrite)
                    {
                        if(removeFaces == null)
                            removeFaces = new boolean[faceCount];
                        removeFaces[faceIdx] = true;
                    }
                    break;
            }
        }

        /* Send the rewritten font information back as a FONT_ADD message */
        if(rewrite)
        {
            byte buffer[] = new byte[length + 4];
            int out = 0;

            // The outgoing header stores the payload length low byte first, then the command and a
            // zero flag byte, the same layout as sendFontRequest and sendCharRequest use.
            buffer[out++] = (byte)(length & 0xFF);
            buffer[out++] = (byte)((length >> 8) & 0xFF);
            buffer[out++] = CMD_FONT_ADD;

            /* extended protocol header flags */
            buffer[out++] = 0x00;

            byte faceCount2 = faceCount;
            int outLength;

            // Rebuilds the payload as the four header bytes plus each kept record, then patches
            // the length and the face count (buffer index 6). For example: record offset 4, two
            // faces of 8 and 12 bytes, the second dropped. The output then has payload length 12,
            // face count 1 and 16 bytes in all.
            if(removeFaces != null)
            {
                checkRange(0, 4, length);
                System.arraycopy(data, 0, buffer, out, 4);
                out += 4;
                
                int inp = count;
                faceCount2 = 0;
                for(faceIdx = 0; faceIdx < faceCount; faceIdx++)
                {
                    checkRange(inp, 3, length);
                    faceLength = data[inp+2];
                    // Each copied record is bounds-checked against both the input length and the
                    // output buffer.
                    checkRange(inp, faceLength, length);
                    if(!removeFaces[faceIdx])
                    {
                        checkRange(out, faceLength, buffer.length);
                        System.arraycopy(data, inp, buffer, out, faceLength);
                        out += faceLength;
                        faceCount2++;
                    }
                    inp += faceLength;
                }
                outLength = out;
                buffer[0] = (byte)((out - 4) & 0xFF);
                buffer[1] = (byte)(((out - 4) >> 8) & 0xFF);
                buffer[6] = faceCount2;
            }
            else
            {
                // With nothing dropped, the whole payload goes back, including the in-place edits
                // made above.
                System.arraycopy(data, 0, buffer, out, length);
                outLength = 4 + length;
            }

            stream.write(buffer, 0, outLength);
            stream.flush();
        }
    }

    /**
     * Searches only the shared map. That map is filled by every received character map and every
     * character reply, not per font.
     */
    GlyphEntry findGlyph(char ch)
    {
        return charMap.findEntry(ch);
    }
    
    /**
     * The font for an info block is returned at once; the CRC of its GLYPH_INFO_SIZE bytes is the
     * glyph font cache key. If no character map is cached for fontId, a font request is scheduled
     * and an urgent glyph request is appended to the glyph queue, to be released later by
     * dispatchNext. Otherwise the missing glyphs are sent now.
     */
    public ZLFont getFont(int fontId, byte data[], int offset)
    {
        int crc = computeCrc(data, offset, GLYPH_INFO_SIZE);

        ZLGlyphFont font = ZLGlyphFont.fromCache(crc, data, offset);

        CharMap fontCharMap;
        // Holding the font queue's lock across the cache check and schedule stops another getFont
        // from interleaving between a miss and its request. Equal font requests are merged by the
        // queue.
        synchronized(fontRequests)
        {
            synchronized(fontCache)
            {
                fontCharMap = (CharMap)fontCache.get(fontId);
            }
            if(fontCharMap == null)
            {
                // avoid sending multiple requests for the same font
                FontLoadRequest request = new FontLoadRequest(this, fontId);
                fontRequests.schedule(request);

                //make sure the glyphs for this font actually get loaded
                GlyphLoadRequest glyphRequest = new GlyphLoadRequest(this, font, (char)0, true);
                fontQueue.append(glyphRequest);
                return font;
            }
        }

        // at this point we have the character map.
        loadGlyphs(font, fontCharMap);
        return font;
    }

    /**
     * Sends eight bytes: length 4, FONT_SELECT, a zero flag byte, the low 16 bits of the font id
     * low byte first, and two zero bytes. For example, id 0x1234 goes out as 0x34, 0x12.
     */
    void sendFontRequest(FontLoadRequest request)
    {
        pendingFontRequest = request;

        byte buffer[] = { 4, 0, CMD_FONT_SELECT, (byte)0x00, (byte)request.fontId, (byte)(request.fontId >> 8), 0, 0 };
        stream.write(buffer, 0, buffer.length);
        stream.flush();
    }

    /**
     * The payload holds the font id, the entry count and the offset of the entries, each field two
     * bytes. Each entry is a two-byte character and a two-byte glyph index. Entries go into a new
     * per-font map and into the shared map. The per-font map is cached under the id, becomes
     * currentCharMap, and the pending font request is completed.
     */
    private boolean handleFontLoad(byte data[], int position) throws IOException
    {
        int index = 0;

        checkRange(index, 6, position);

        int fontId = ByteUtil.readUInt16(data, index);
        index += 2;

        int charCount = ByteUtil.readUInt16(data, index);
        index += 2;

        //offset of the array of char entries
        int charOffset = ByteUtil.readUInt16(data, index);

        // One check covers every entry: 10 entries at offset 6 need bytes 6 to 45 to lie within
        // the payload length.
        checkRange(charOffset, 4 * charCount, position);

        CharMap charMap = new CharMap(fontId);

        // load each character map entry
        for(int charIdx = 0; charIdx < charCount; charIdx++)
        {
            char character = (char)ByteUtil.readUInt16(data, charOffset);
            charOffset += 2;

            short glyphIdx = (short)ByteUtil.readUInt16(data,charOffset);
            charOffset += 2;

            charMap.addEntry(character,glyphIdx);
            this.charMap.addEntry(character,glyphIdx);
        }
        
        // record the character map against the font id
        synchronized(this.fontCache)
        {
            // fontCache is static, so stored maps are shared by every driver instance. The same
            // lock also covers the currentCharMap update.
            this.fontCache.put(fontId, charMap);
            this.currentCharMap = charMap;
        }

        // remove the request and dispatch next pending request
        if(fontRequests.complete(pendingFontRequest) == null)
        {
            //nothing is pending, enable glyph retrieval
            fontQueue.dispatchNext();
        }

        return(true);
    }

    /**
     * Sends six bytes: length 2, CHAR_REQUEST, a zero flag byte, then the character low byte
     * first. For example, 'A' (0x0041) goes out as 0x41, 0x00.
     */
    void sendCharRequest(CharLoadRequest request)
    {
        pendingCharRequest = request;

        byte buffer[] = { 2, 0, CMD_CHAR_REQUEST, (byte)0x00, (byte)request.ch, (byte)(request.ch >> 8) };
        stream.write(buffer, 0, buffer.length);
        stream.flush();
    }

    /**
     * Uses currentCharMap, the most recently received map, not a map looked up for this font.
     */
    void processGlyphRequest(GlyphLoadRequest request)
    {
        //send the glyphs this font still needs
        loadGlyphs(request.font);
    }
    
    private void loadGlyphs(ZLGlyphFont font)
    {
        loadGlyphs(font, this.currentCharMap);
    }

    /**
     * The font's lock is held across findMissing and the mapGlyph calls made while sending.
     * sendGlyphs walks include in step with fontCharMap.entries, so the flags must line up with
     * that array. A null result or no true flag sends nothing.
     */
    private void loadGlyphs(ZLGlyphFont font, CharMap fontCharMap)
    {
        synchronized(font)
        {
            boolean include[] = fontCharMap.findMissing(font);

            if(include == null)
            {
                return;
            }

            int count = 0;

            for(int idx = 0; idx < include.length; idx++)
                if(include[idx])
                    count++;

            if(count > 0)
            {
                sendGlyphs(font, count, fontCharMap, include);
            }
        }
    }

    /**
     * Clears the glyph queue, not the font queue: each pending glyph request finishes with no
     * successor, which pins its font.
     */
    void flushFontRequests()
    {
        fontQueue.clear();
    }

    /**
     * The payload holds the glyph count, the offset of the first pair, the font info, four-byte
     * ascent and descent, then a character and glyph index pair for each flagged entry. For
     * example, with count 3 the offset field is 4*2+2+2+92 = 104, the payload is 116 bytes and the
     * buffer 120. count must equal the number of true flags for the pairs to fill the buffer
     * exactly.
     */
    private void sendGlyphs(ZLGlyphFont font, int count, CharMap charMap, boolean include[])
    {
        /* Message length: header fields, font info and 4 bytes per glyph */
        int validLength = 4 * 2 + 2 + 2 + GLYPH_INFO_SIZE + 4 * count;
        byte buffer[] = new byte[validLength + 4];

        int pos = 0;

        pos = ByteUtil.writeInt16(buffer, pos, validLength);

        buffer[pos++] = CMD_GLYPH_BITMAP;
        buffer[pos++] = 0;

        pos = ByteUtil.writeInt16(buffer, pos, count);
        pos = ByteUtil.writeInt16(buffer, pos, 4 * 2 + 2 + 2 + GLYPH_INFO_SIZE);

        font.writeTo(buffer, pos);
        pos += GLYPH_INFO_SIZE;

        pos = ByteUtil.writeInt32(buffer, pos, font.ascent);
        pos = ByteUtil.writeInt32(buffer, pos, font.descent);

        for(int idx = 0; idx < charMap.entries.length; idx++)
            if(include[idx])
            {
                char ch = charMap.entries[idx].character;
                short value = charMap.entries[idx].glyphIndex;

                // Each pair sent is also recorded in the font through mapGlyph.
                pos = ByteUtil.writeInt16(buffer, pos, ch);
                pos = ByteUtil.writeInt16(buffer, pos, value);

                // record the glyph in the font
                font.mapGlyph(ch, value);
            }

        stream.write(buffer, 0, buffer.length);
        stream.flush();
    }
    
    /**
     * Reads a four-byte font key, the GLYPH_INFO_SIZE info block, then signed four-byte ascent and
     * descent, 104 bytes in all. The font fetched from the cache by key and info becomes
     * currentFont for later glyph commands.
     */
    private final boolean handleFontSelect(byte data[], int position) throws IOException
    {
        int offset = 0;

        checkRange(offset, 4 + GLYPH_INFO_SIZE + 8, position);

        int fontId = ByteUtil.readInt32(data, offset);
        offset += 4;

        currentFont = ZLGlyphFont.fromCache(fontId, data, offset);
        offset += GLYPH_INFO_SIZE;

        int ascent = ByteUtil.readInt32(data, offset);
        offset += 4;

        int descent = ByteUtil.readInt32(data, offset);
        offset += 4;

        currentFont.setAscent(ascent);
        currentFont.setDescent(descent);

        return(true);
    }

    /**
     * Looks up a cached font by its four-byte key with no info block, makes it current, and maps
     * one character to a glyph index in it. If the key is not found, the failure is logged and
     * currentFont becomes null, so bitmaps are dropped until handleFontSelect sets a font again.
     */
    private final boolean handleGlyphIndex(byte[] data, int position) throws IOException
    {
        int offset = 0;

        checkRange(offset, 8, position);

        int fontId = ByteUtil.readInt32(data, offset);
        offset += 4;

        currentFont = ZLGlyphFont.fromCache(fontId, null, 0);
        if(currentFont == null)
        {
            System.err.println("ZLFontVirtualDriver.readFontId" +
                    " - cannot find font for crc " + Integer.toHexString(fontId));
            return false;
        }

        char ch = (char)ByteUtil.readUInt16(data, offset);
        offset += 2;

        short value = (short)ByteUtil.readUInt16(data, offset);
        offset += 2;

        currentFont.mapGlyph(ch, value);

        return(true);
    }
    
    /**
     * A 16-byte header gives the first and last character, the bitmap byte count, height, left,
     * width, top and two skipped bytes. The bits are unpacked MSB first into one byte per pixel,
     * and the result is added to currentFont for every character in the range.
     */
    private final boolean handleGlyphBitmap(byte[] data, int position) throws IOException
    {
        int offset = 0;

        checkRange(offset, 16, position);

        char start = (char)ByteUtil.readUInt16(data, offset);
        offset += 2;

        char end = (char)ByteUtil.readUInt16(data, offset);
        offset += 2;

        int size = ByteUtil.readUInt16(data, offset);
        offset += 2;

        int height = ByteUtil.readUInt16(data, offset);
        offset += 2;

        short left = ByteUtil.readInt16(data, offset);
        offset += 2;

        short width = ByteUtil.readInt16(data, offset);
        offset += 2;

        short top = ByteUtil.readInt16(data, offset);
        offset += 2;

        offset += 2;

        if(width < 0)
            throw new ProtocolException("ZLFont invalid glyph width: " + width);
        checkRange(offset, size, position);

        byte pixels[] = new byte[width * height];

        int widthBytes = (width - 1) / 8 + 1;
        int x = 0;
        int y = 0;
        int bitMask;

        for(int pidx = 0; pidx < size; pidx++, offset++)
        {
            int b = data[offset];

            for(int bAdd = 0, bMask = 0x80; bAdd < 8; bAdd++, bMask >>= 1)
            {
                if((b & bMask) != 0)
                    bitMask = 1;
                else
                    bitMask = 0;

                int pixelIdx = (y) * width + (x);
                // Once all width * height pixels are filled, later bits and bytes are ignored.
                if(pixelIdx >= pixels.length)
                    break;

                pixels[pixelIdx] = (byte)bitMask;
                x++;
                
                if(x == width)
                {
                    x = 0;
                    y++;
                    // Leaving the inner loop at the end of a row drops the byte's remaining bits,
                    // so each row starts on a new byte. A width of 10 uses two bytes per row, six
                    // bits of the second unused.
                    break;
                }
            }
        }

        // Parsing and range checks run before this test, so a bad bitmap still throws when no font
        // is current.
        if(currentFont == null)
            return false;

        // The same pixels array is passed for each character from start to end inclusive. For
        // example, 'a' to 'c' adds three glyphs; start above end adds none.
        for(int r = start; r <= end; r++)
        {
            // add this glyph definition to the font
            currentFont.addGlyph((char)r, width, height, pixels, left, top);
        }

        return(true);
    }

    /**
     * Fonts that are not glyph fonts, or are already loaded, are ignored. Otherwise the font is
     * marked pending. If the shared map knows the character, its glyph is sent at once. If not, a
     * character request is scheduled and a non-urgent glyph request is queued to send that one
     * glyph once released.
     */
    public void requestGlyph(ZLFont font, char ch)
    {
        if(!(font instanceof ZLGlyphFont))
            return;

        ZLGlyphFont glyphFont = (ZLGlyphFont)font;
        if(glyphFont.isLoaded())
            return;

        glyphFont.markPending();

        GlyphEntry entry;
        // The lock keeps the lookup and the scheduling together against other requestGlyph
        // callers.
        synchronized(charQueue)
        {
            entry = findGlyph(ch);
            if(entry == null)
            {
                // ask the server for the character, then load its glyph
                CharLoadRequest request = new CharLoadRequest(this, ch);
                charQueue.schedule(request);

                GlyphLoadRequest glyphRequest = new GlyphLoadRequest(this, glyphFont, ch, false);
                fontQueue.append(glyphRequest);
                return;
            }
        }

        sendSingleGlyph(glyphFont, entry.character, entry.glyphIndex);
    }

    
    public void handleEvent(Event event)
    {
        
    }

    public final void handleProfile(IcaProfile profile)
    {
        
    }

    /**
     * The same block length that getFont hashes and sendGlyphs copies with writeTo.
     */
    public int getFontDataSize()
    {
        return GLYPH_INFO_SIZE;
    }

    private static void checkRange(int offset, int size, int length) throws ProtocolException
    {
        // Passes when offset..offset+size fits within length: offset 10 and size 6 in length 16
        // pass, size 7 throws. The size > length - offset form cannot overflow once offset is in
        // 0..length.
        if(offset < 0 || size < 0 || offset > length || size > length - offset)
            throw new ProtocolException("ZLFont data out of range: " + offset + "+" + size + " > " + length);
    }

    /**
     * MSB-first CRC over length bytes. The first four bytes, inverted, form the starting
     * remainder. Each later byte is shifted in, and the byte shifted out indexes the table. The
     * result is inverted, and blocks under four bytes give 0.
     */
    private static int computeCrc(byte data[], int offset, int length)
    {
        int index = offset;
        int stop = offset + length;
        int remainder;

        if(length < 4)
            return 0;

        // start with the new CRC value being XORed with the initial 32 bits
        remainder = ~(((data[index++] & 0xFF) << 24) | ((data[index++] & 0xFF) << 16) |
                         ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF));

        while(index < stop)
        {
            // Masking after the signed shift keeps the table index in 0..255.
            remainder = ((remainder << 8) | (data[index++] & 0xFF)) ^ CRC_TABLE[(remainder >> 24) & 0xFF];
        }

        return ~remainder;
    }

    /**
     * Reads three 16-bit fields: the first is unused, then the character and its glyph index,
     * which is added to the shared map. The outstanding character request is then completed.
     * Queued requests whose character is now mapped are skipped; if an earlier reply mapped 'B', a
     * queued 'B' is dropped and 'C' is sent instead.
     */
    private final boolean handleCharLoaded(byte[] data, int position)
    {
        int offset = 0;

        char start = (char)ByteUtil.readUInt16(data, offset);
        offset += 2;

        char ch = (char)ByteUtil.readUInt16(data, offset);
        offset += 2;

        short value = (short)ByteUtil.readUInt16(data, offset);
        this.charMap.addEntry(ch,value);

        // remove the request and dispatch next pending request
        if(this.charQueue.complete(this.pendingCharRequest) == null)
        {
            //nothing is pending, enable glyph retrieval
            fontQueue.dispatchNext();
        }

        return true;
    }

    /**
     * Reached through CharLoadRequest.onFinished, for example on a character request timeout. Like
     * flushFontRequests, it clears the glyph queue.
     */
    void flushCharRequests()
    {
        fontQueue.clear();
    }

    /**
     * Sends only the requested character's glyph, and only if the shared map has it by now;
     * otherwise nothing is sent.
     */
    void handleGlyphRequest(GlyphLoadRequest request)
    {
        // find glyph value.  If found, send bitmap
        GlyphEntry entry = findGlyph(request.ch);
        if(entry != null)
            sendSingleGlyph(request.font, entry.character, entry.glyphIndex);
    }

    /**
     * A one-entry map keeps the single true flag aligned with the entries that sendGlyphs walks.
     * For example, one glyph gives a 104 + 4 = 108-byte payload.
     */
    private void sendSingleGlyph(ZLGlyphFont font, char ch, short value)
    {
        boolean include[] = new boolean[1];

        include[0] = true;

        CharMap tempCharMap = new CharMap();
        tempCharMap.addEntry(ch, value);

        sendGlyphs(font, 1, tempCharMap, include);
    }

}
