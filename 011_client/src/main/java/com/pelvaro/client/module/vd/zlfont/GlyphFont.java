/*
 * Builds fonts from glyph bitmaps that arrive one character at a time and keeps them in a static
 * cache keyed by CRC. fromCache creates a font from its byte description and looks among the
 * cached fonts for a similar one to stand in as substitute. addGlyph fills the slots of each
 * GlyphRange; once every range is full, checkComplete notifies the waiting listeners and
 * saveToCache writes a gzip-compressed serialized file. Fonts read from disk when the class loads
 * have no glyphs yet and are marked needsReload, so their glyph arrays are read back from the file
 * on first use. reserveCache keeps the total file size under a limit by deleting cache files.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.icaprofile.IcaProfileLoader;
import com.pelvaro.client.session.ui.GraphicsContext;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.RectangleCache;
import com.pelvaro.client.util.StringUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Renders fonts based on bitmaps of individual glyphs. Fonts are kept in a
 * cache and written to a cache folder on disk once all their glyphs have been
 * received.
 */
public final class GlyphFont extends FontBase implements FontRenderer,
        Serializable
{
    /**
     * The fields down to crc are not transient, so Java serialization writes them into the cache
     * file; the description fields also follow the byte layout read by the constructor and written
     * by writeTo.
     */
    byte charset;
    int pixelSize;
    byte family;
    byte pitch;
    byte quality;
    byte bold;
    byte italic;
    byte underline;
    byte strikeout;
    byte[] nameBytes; // Font name
    int ascent;
    int descent;
    int boxTop;
    int boxLeft;
    int boxRight;
    int boxBottom;
    int crc;

    /**
     * Serialized, so a font written by saveToCache is already complete when read back; also set
     * when a substitute is found or by markLoaded.
     */
    private boolean complete = false;
    private transient boolean loaded = false;
    /**
     * Set for fonts read from disk without their glyphs; glyph and createRange call reload while
     * it is set.
     */
    private transient boolean needsReload = false;

    /**
     * Stands in for advance and drawString while this font is incomplete; cleared by
     * checkComplete.
     */
    transient GlyphFont substitute;
    /**
     * Bytes this font counts for in the cache total: the file length when read from disk, or the
     * compressed size after saveToCache; reserveCache adds these up when freeing space.
     */
    transient int pendingBytes;
    /**
     * Colors the current palette was built from; drawString rebuilds the palette only when a call
     * passes different ones.
     */
    transient Color foreground;
    transient Color background;
    /**
     * Two-entry palette components: index 0 holds the foreground, index 1 the background.
     */
    transient byte[] reds = new byte[2];
    transient byte[] greens = new byte[2];
    transient byte[] blues = new byte[2];
    transient IndexColorModel palette;
    /**
     * FontListener objects waiting for completion; null until the first registration and again
     * after checkComplete notifies them.
     */
    transient Vector listeners;
    /**
     * Every known font, keyed by its CRC.
     */
    private static RectangleCache fontCache = new RectangleCache();

    private static boolean cacheEnabled = true;
    /**
     * Running total of cache file bytes: readFont and reserveCache add to it, deleteFile subtracts
     * the length of each deleted file.
     */
    private static int cacheBytesUsed;
    /**
     * A negative value means no limit, and reserveCache then grants every request.
     */
    private static int cacheLimit = -1;
    /**
     * Stays 0 unless initCache finds a readable cache directory.
     */
    private static int diskCacheSize = 0;
    private static boolean initialized = false;
    private static boolean diskCacheAvailable = false;

    static
    {
        // Loads the fonts stored in the disk cache as soon as the class is loaded.
        initCache();
    }

    /**
     * Constructs a font from its serialized description.
     */
    private GlyphFont(byte[] font, int pos, int fontCRC)
    {
        // Layout starting at pos: five 4-byte ints (boxLeft, pixelSize, boxRight, boxTop,
        // boxBottom), eight flag bytes, then a 64-byte name, so 92 bytes are read; ascent and
        // descent are not part of it.
        int i = pos;
        boxLeft = ByteUtil.readInt(font, i);
        i += 4;
        pixelSize = ByteUtil.readInt(font, i);
        i += 4;
        boxRight = ByteUtil.readInt(font, i);
        i += 4;
        boxTop = ByteUtil.readInt(font, i);
        i += 4;
        boxBottom = ByteUtil.readInt(font, i);
        i += 4;
        bold = font[i++];
        italic = font[i++];
        underline = font[i++];
        strikeout = font[i++];
        charset = font[i++];
        family = font[i++];
        pitch = font[i++];
        quality = font[i++];
        nameBytes = new byte[64];
        System.arraycopy(font, i, nameBytes, 0, 64);
        crc = fontCRC;
    }

    /**
     * Writes this font's description into the specified array.
     * 
     * @param data
     *            the array to write the description to.
     * @param pos
     *            the position to start writing to.
     */
    public void writeTo(byte[] data, int pos)
    {
        // Mirrors the constructor's layout, 92 bytes in all, so data must hold at least pos + 92
        // bytes; the index returned by each writeInt becomes the next write position.
        int i = pos;
        i = ByteUtil.writeInt(data, i, boxLeft);
        i = ByteUtil.writeInt(data, i, pixelSize);
        i = ByteUtil.writeInt(data, i, boxRight);
        i = ByteUtil.writeInt(data, i, boxTop);
        i = ByteUtil.writeInt(data, i, boxBottom);
        data[i++] = bold;
        data[i++] = italic;
        data[i++] = underline;
        data[i++] = strikeout;
        data[i++] = charset;
        data[i++] = family;
        data[i++] = pitch;
        data[i++] = quality;
        System.arraycopy(nameBytes, 0, data, i, 64);
    }

    public String toString()
    {
        // Shows the name, the negated boxLeft, boxBottom, and the CRC in hexadecimal.
        return "ZLGlyphFont '" + StringUtil.fromBytes(nameBytes, 0)
                + "' " + (-boxLeft) + ", " + boxBottom
                + ", crc = " + Integer.toHexString(crc);
    }

    /**
     * Returns the glyph for the specified character, or null if it is not
     * available.
     */
    GlyphBitmap glyph(char ch)
    {
        GlyphRange range;

        // No range has been defined yet, so no character has a glyph.
        if (ranges == null)
            return null;
        // Reading the glyph arrays back from the cache file must happen before the lookup, or
        // every range would still look empty.
        if (needsReload)
            reload();
        // The range exists but may have no array yet, or a null slot for a character not yet
        // received; the slot index is ch - range.first.
        if ((range = (GlyphRange) findRange(ch)) != null && range.glyphs != null)
            return range.glyphs[ch - range.first];
        return null;
    }

    /* ---------- FontRenderer implementation ---------- */

    /**
     * Returns the font's ascent, in pixel units.
     */
    public int getAscent()
    {
        return ascent;
    }

    /**
     * Returns the font's descent, in pixel units.
     */
    public int getDescent()
    {
        return descent;
    }

    /**
     * Returns the horizontal advance of the specified character.
     */
    public int advance(char ch)
    {
        GlyphBitmap glyph;

        // For safety, if this font is still being subbed
        if (substitute != null)
            return substitute.advance(ch);
        // A missing glyph measures 0, so unknown characters take no space.
        if ((glyph = glyph(ch)) == null)
            return 0;
        // Bearings are added to the bitmap width: width 7 with leftBearing 1 and rightBearing -1
        // gives an advance of 7.
        return glyph.width + glyph.leftBearing + glyph.rightBearing;
    }

    public void setAscent(int ascent)
    {
        this.ascent = ascent;
    }

    public void setDescent(int descent)
    {
        this.descent = descent;
    }

    protected FontRange createRange(char first, short count)
    {
        // Reloading first keeps the glyph arrays read from the file in step with the ranges that
        // existed when it was saved, since readFont reads one array per existing range.
        if (needsReload)
            reload();
        return new GlyphRange(first, count);
    }

    /**
     * Stores a received glyph in the range containing the character. Once all
     * glyphs of all ranges are present, the font is marked complete.
     */
    void addGlyph(char ch, int width, int height, byte[] pixels, int leftBearing, int rightBearing)
    {
        // The glyph is built before the range is found; a character outside every range is dropped
        // without notice.
        GlyphBitmap glyph = new GlyphBitmap();
        glyph.width = width;
        glyph.height = height;
        glyph.pixels = pixels;
        glyph.leftBearing = leftBearing;
        glyph.rightBearing = rightBearing;
        for (int x = 0; x < ranges.length; x++)
        {
            char first = ranges[x].first;
            // first + count is computed as an int, so a range at 0xFFF0 with 16 characters ends at
            // 65536 without wrapping.
            if (ch >= first && ch < first + ranges[x].count)
            {
                GlyphRange range = (GlyphRange) ranges[x];
                // The array is allocated when the range receives its first glyph.
                if (range.glyphs == null)
                    range.glyphs = new GlyphBitmap[range.count];
                range.glyphs[ch - first] = glyph;
                // Each call counts, so a repeated character is counted again.
                range.received++;
                // Completeness over all ranges is checked only when some range becomes full.
                if (range.received == range.count)
                    checkComplete();
                return;
            }
        }
    }

    /**
     * Marks the font complete once every range has all its glyphs, notifies
     * the listeners and writes the font to the disk cache.
     */
    private void checkComplete()
    {
        // Any range still short of glyphs leaves the font incomplete.
        for (int x = 0; x < ranges.length; x++)
        {
            GlyphRange range = (GlyphRange) ranges[x];
            if (range.received < range.count)
                return;
        }
        // Holds the same lock as addListener and checkReady, so a listener cannot be added after
        // notification and then never called.
        synchronized (this)
        {
            complete = true;
            // From now on, advance and drawString use this font's own glyphs.
            substitute = null;
            if (listeners != null)
            {
                Enumeration en = listeners.elements();
                while (en.hasMoreElements())
                    ((FontListener) en.nextElement()).fontReady(this);
            }
            // Later addListener calls see complete and call fontReady at once instead of storing
            // the listener.
            listeners = null;
            saveToCache();
        }
    }

    /**
     * Paints the specified character at the specified position and returns
     * its advance.
     */
    public int drawString(GraphicsContext graphics, Color fg, Color bg, int x, int y, char first, char second, int size, boolean eraseBG)
    {
        Image image;
        GlyphBitmap glyph;
        GlyphBitmap next;
        int spacing;
        int advance;

        // For safety, if this font is still being subbed
        if (substitute != null)
            return substitute.drawString(graphics, fg, bg, x, y, first, second, size, eraseBG);
        // Integer.MIN_VALUE marks a missing glyph for the caller, unlike advance, which returns 0.
        if ((glyph = glyph(first)) == null)
            return Integer.MIN_VALUE;
        spacing = 0;
        if (second != 0 && (next = glyph(second)) != null && next.rightBearing < 0)
            spacing = next.rightBearing;
        if (!fg.equals(foreground) || !bg.equals(background))
        {
            foreground = fg;
            background = bg;
            reds[0] = (byte) fg.getRed();
            greens[0] = (byte) fg.getGreen();
            blues[0] = (byte) fg.getBlue();
            reds[1] = (byte) bg.getRed();
            greens[1] = (byte) bg.getGreen();
            blues[1] = (byte) bg.getBlue();
            // 8-bit pixels with two entries and transparent index 1: glyph byte 0 paints the
            // foreground, byte 1 is the background and is left transparent, which is why eraseBG
            // fills the background separately.
            palette = new IndexColorModel(8, 2, reds, greens, blues, 1);
        }
        // A new image source is made on every call from the current palette, replacing the one
        // kept in the glyph.
        glyph.source = new MemoryImageSource(glyph.width, glyph.height, palette, glyph.pixels, 0, glyph.width);
        image = Toolkit.getDefaultToolkit().createImage(glyph.source);
        advance = glyph.width + glyph.leftBearing + glyph.rightBearing;
        if (eraseBG)
        {
            graphics.setColor(bg);
            // y is treated as the baseline, so the cell starts ascent pixels above it and is as
            // wide as the advance.
            graphics.fillRect(x, y - ascent, advance, glyph.height);
        }
        // The bitmap starts leftBearing pixels to the right of the pen position.
        graphics.drawImage(image, x + glyph.leftBearing, y - ascent);
        return advance;
    }

    public void drawChar(GraphicsContext graphics, Color color, int x, int y, char c)
    {
        GlyphBitmap glyph;

        if ((glyph = glyph(c)) == null)
            return;
        graphics.setColor(color);
        // Paints a solid block in color over the glyph's area instead of the bitmap, starting at
        // the left bearing and spanning width plus right bearing.
        graphics.fillRect(x + glyph.leftBearing, y - ascent, glyph.width + glyph.rightBearing, glyph.height);
    }

    public synchronized void addListener(FontListener listener)
    {
        // A complete font calls back at once and keeps no reference to the listener.
        if (complete)
            listener.fontReady(this);
        else
        {
            if (listeners == null)
                listeners = new Vector();
            // Vector.contains compares with equals, so an equal listener is registered only once.
            if (!listeners.contains(listener))
                listeners.addElement(listener);
        }
    }

    public synchronized boolean checkReady(FontListener listener)
    {
        // Returns true when the font can be drawn now, either complete or through a substitute;
        // the listener is stored only while the font is incomplete.
        if (!complete && listener != null)
            addListener(listener);
        return complete || substitute != null;
    }

    public boolean isSameFont(FontRenderer r)
    {
        // Fonts count as the same when their CRCs match, whatever their other fields hold.
        return r instanceof GlyphFont && crc == ((GlyphFont) r).crc;
    }

    /* ---------- Internals ---------- */

    synchronized void markIncomplete()
    {
        complete = false;
    }

    boolean isLoaded()
    {
        return loaded;
    }

    synchronized void markLoaded()
    {
        // Sets complete as well as loaded.
        complete = true;
        loaded = true;
    }

    /**
     * Looks for a substitute among the specified fonts, relaxing the
     * strictness of the comparison with each pass.
     * 
     * @param maxFonts
     *            the number of fonts in the enumeration.
     * 
     * @return true if a substitute has been found, false otherwise.
     */
    boolean findSubstitute(Enumeration fonts, int maxFonts)
    {
        GlyphFont font;
        // The first pass walks the enumeration once, checking level 1 and remembering each font;
        // the later passes reuse that array at levels 2, 3 and 4, so the first match at the
        // strictest level wins.
        GlyphFont[] fontList = new GlyphFont[maxFonts];
        int fontCount = 0;

        while (fonts.hasMoreElements())
        {
            font = (GlyphFont) fonts.nextElement();
            if (this != font && isSimilar(font, 1))
            {
                substitute = font;
                // Setting complete lets checkReady report the font drawable through the
                // substitute.
                complete = true;
                return true;
            }
            fontList[fontCount++] = font;
        }

        for (int x = 0; x < fontCount; x++)
        {
            font = fontList[x];
            if (this != font
                    && isSimilar(font, 2))
            {
                substitute = font;
                complete = true;
                return true;
            }
        }

        for (int x = 0; x < fontCount; x++)
        {
            font = fontList[x];
            if (this != font
                    && isSimilar(font, 3))
            {
                substitute = font;
                complete = true;
                return true;
            }
        }

        for (int x = 0; x < fontCount; x++)
        {
            font = fontList[x];
            if (this != font
                    && isSimilar(font, 4))
            {
                substitute = font;
                complete = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Sees if the specified font is acceptable as a substitute of this font
     * (false if the same instance), based on this font's characteristics and
     * the specified strictness level. The box metrics, bold, italic and
     * underline must always match.
     * <ul>
     * <li>Level 1- Pixel size, name and strikeout must match as well.</li>
     * <li>Level 2- Do not check strikeout.</li>
     * <li>Level 3- Do not check name either.</li>
     * <li>Level 4- Compare pixel sizes by their difference instead of
     * equality.</li>
     * </ul>
     */
    private boolean isSimilar(GlyphFont other, int strictness)
    {
        // fromCache puts the new font into the cache before searching it, so the enumeration
        // includes this font; the identity test excludes it.
        if (this == other)
            return false;
        if (boxLeft != other.boxLeft)
            return false;
        if (boxRight != other.boxRight)
            return false;
        if (boxTop != other.boxTop)
            return false;
        if (boxBottom != other.boxBottom)
            return false;
        if (bold != other.bold)
            return false;
        if (italic != other.italic)
            return false;
        if (underline != other.underline)
            return false;
        if (strictness < 4)
        {
            if (pixelSize != other.pixelSize)
            {
                return false;
            }
        }
        else
        {
            if (Math.abs(pixelSize - other.pixelSize) < Math.max(pixelSize, other.pixelSize) * 14 / 10)
                return false;
        }
        // The checks are ordered so that level 3 and above returns before the name test, and level
        // 2 returns before the strikeout test.
        if (strictness >= 3)
            return true;
        if (!Arrays.equals(nameBytes, other.nameBytes))
            return false;
        if (strictness >= 2)
            return true;
        if (strikeout != other.strikeout)
            return false;
        return true;
    }

    /* ---------- Caching ---------- */

    public static int getDiskCacheSize()
    {
        initCache();
        return diskCacheSize;
    }

    public static int getCacheUsed()
    {
        initCache();
        return cacheBytesUsed;
    }

    public static boolean isDiskCacheAvailable()
    {
        initCache();
        return diskCacheAvailable;
    }

    public static void setCacheLimit(int newValue)
    {
        // Never below current usage: a request for 300000 while 500000 bytes are used sets the
        // limit to 500000; getCacheUsed also makes sure the disk fonts have been counted.
        cacheLimit = Math.max(newValue, getCacheUsed());
    }

    public static GlyphFont fromCache(int crc, byte[] fontStream, int pos)
    {
        // Without a description stream an unknown CRC yields null; with one, a new font is cached
        // and given a substitute if a similar font exists.
        GlyphFont font = (GlyphFont) fontCache.get(crc);
        if (font == null && fontStream != null)
        {
            font = new GlyphFont(fontStream, pos, crc);
            fontCache.put(crc, font);
            font.findSubstitute(fontCache.elements(), fontCache.size());
        }
        return font;
    }

    public static synchronized void initCache()
    {
        // Runs once per class load; later calls return at once, even when the first call found no
        // cache directory.
        if (initialized)
            return;
        initialized = true;
        try
        {
            diskCacheAvailable = true;
            diskCacheSize = 0;

            File root = IcaProfileLoader.getCacheDirectory(null);
            // Without a readable directory, diskCacheSize stays 0 and no fonts are loaded.
            if (root == null || !root.canRead())
                return;

            diskCacheSize = 2048000;
            String[] files = root.list(new CacheFileFilter());
            GlyphFont font;
            for (int x = 0; x < files.length; x++)
            {
                // Fonts read here have no glyphs in memory; readFont marks them needsReload.
                if ((font = readFont(root, files[x], null)) != null)
                    fontCache.put(font.crc, font);
            }
        }
        catch (SecurityException e)
        {
            diskCacheSize = 0;
        }
    }

    private static synchronized boolean reserveCache(int bytes)
    {
        // No limit set, so every request is granted.
        if (cacheLimit < 0)
            return true;
        else if (bytes > cacheLimit)
            return false;

        // The overshoot after charging the request: limit 1000, used 800 and 300 requested give
        // 100 bytes that must be freed.
        int leftover = bytes + cacheBytesUsed - cacheLimit;
        // The request is charged before anything is freed.
        cacheBytesUsed += bytes;
        if (leftover <= 0)
            return true;

        int freed = 0;
        GlyphFont font;
        Vector reloaded = new Vector();
        Enumeration fonts = fontCache.elements();

        // Start by expiring fonts that were loaded from disk cache
        while (fonts.hasMoreElements())
        {
            // The first pass frees the files of fonts loaded from disk whose glyphs are not in
            // memory, adding up their pendingBytes.
            if ((font = (GlyphFont) fonts.nextElement()).needsReload)
            {
                font.deleteCacheFile();
                reloaded.addElement(font);
                if ((freed += font.pendingBytes) >= leftover)
                {
                    cacheBytesUsed -= freed;
                    break;
                }
            }
        }

        int count = reloaded.size();
        // Fonts are removed after the enumeration ends, not while it runs.
        for (int x = 0; x < count; x++)
            fontCache.remove(((GlyphFont) reloaded.elementAt(x)).crc);

        // If that didn't work, use downloaded fonts too
        if (cacheBytesUsed >= cacheLimit)
        {
            reloaded.removeAllElements();
            fonts = fontCache.elements();
            while (fonts.hasMoreElements())
            {
                (font = (GlyphFont) fonts.nextElement()).deleteCacheFile();
                reloaded.addElement(font);
                if ((freed += font.pendingBytes) >= leftover)
                {
                    cacheBytesUsed -= freed;
                    break;
                }
            }

            count = reloaded.size();
            for (int x = 0; x < count; x++)
            {
                fontCache.remove(((GlyphFont) reloaded.elementAt(x)).crc);
            }
            // Granted only when usage has dropped below the limit.
            return cacheBytesUsed < cacheLimit;
        }
        return true;
    }

    private void reload()
    {
        // The file name is the CRC in hexadecimal with ".jfn"; passing this font makes readFont
        // fill its ranges instead of creating a new font.
        readFont(IcaProfileLoader.getCacheDirectory(null),
                        Integer.toHexString(crc) + ".jfn", this);
    }

    private void discard()
    {}

    /**
     * Reads a font from the specified cache file. If cf is null, a new font is
     * read from the file; otherwise the glyph ranges of cf are filled from the
     * file. Files that cannot be read as font files are deleted.
     */
    private static GlyphFont readFont(File cacheDir, String fileName, GlyphFont cf)
    {
        FileInputStream refInput = null;
        boolean discardOnExit = true;
        boolean deleteOnError = false;
        GlyphFont font = null;
        GlyphRange range;
        File cacheFile = new File(cacheDir, fileName);

        try
        {
            discardOnExit = false;
            // The file length is counted before reading; if the file is later deleted on error,
            // deleteFile subtracts it again.
            cacheBytesUsed += (int) cacheFile.length();
            refInput = new FileInputStream(cacheFile);
            // The first byte must be the version 1 that saveToCache writes.
            if (refInput.read() != 1)
                throw new InvalidClassException("Invalid font file version");

            // The next 4 bytes give the length of the serialized font block.
            byte[] header = new byte[4];
            refInput.read(header, 0, 4);
            int refFontLen = ByteUtil.readInt(header, 0);

            if (cf != null)
            {
                font = cf;
                // Reload skips the font block and reads the range block, a single gzip object
                // stream with one glyph array per range, in the order saveToCache wrote them.
                refInput.skip(refFontLen);
                refInput.read(header, 0, 4);
                int refRangeLen = ByteUtil.readInt(header, 0);
                byte[] ranges = new byte[refRangeLen];
                refInput.read(ranges, 0, refRangeLen);
                ObjectInputStream rangeInput = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(ranges)));
                for (int x = 0; x < cf.ranges.length; x++)
                {
                    range = (GlyphRange) cf.ranges[x];
                    range.glyphs = (GlyphBitmap[]) rangeInput.readObject();
                }
                // Cleared so glyph and createRange stop reloading.
                cf.needsReload = false;
            }
            else
            {
                byte[] fontStream = new byte[refFontLen];
                refInput.read(fontStream, 0, refFontLen);
                font = (GlyphFont) new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(fontStream))).readObject();
                // The new font has ranges but no glyphs in memory, so it waits for reload;
                // pendingBytes records the file's share of the cache total.
                font.needsReload = true;
                font.pendingBytes = (int) cacheFile.length();
                // Transient arrays are not restored by deserialization and their initializers do
                // not run, so drawString's palette arrays are recreated here.
                font.reds = new byte[2];
                font.greens = new byte[2];
                font.blues = new byte[2];
            }
        }
        catch (ClassNotFoundException e)
        {
            // Any unreadable or malformed file is deleted in the finally block; a
            // SecurityException leaves the file in place.
            deleteOnError = true;
        }
        catch (InvalidClassException e1)
        {
            deleteOnError = true;
        }
        catch (ClassCastException e2)
        {
            deleteOnError = true;
        }
        catch (EOFException e3)
        {
            deleteOnError = true;
        }
        catch (IOException e)
        {
            deleteOnError = true;
        }
        catch (SecurityException e)
        {
        }
        finally
        {
            try
            {
                if (discardOnExit && font != null)
                    font.discard();
                if (refInput != null)
                    refInput.close();
                if (deleteOnError)
                    deleteFile(cacheFile);
            }
            catch (Exception e)
            {
            }
        }
        // Null when a new font could not be read; when cf is given, cf is returned even if reading
        // its glyphs failed.
        return font;
    }

    /**
     * Returns this font's cache file, or null if there is no cache folder.
     */
    private File getCacheFile()
    {
        File cacheDir = IcaProfileLoader.getCacheDirectory(null);
        // Lowercase hexadecimal CRC plus ".jfn": a CRC of 0x1A2B gives "1a2b.jfn", a negative CRC
        // gives eight hex digits.
        return cacheDir == null ? null
                : new File(cacheDir, Integer.toHexString(crc) + ".jfn");
    }

    /**
     * Writes this font and its glyph ranges to its cache file if the cache has
     * room for them.
     */
    private void saveToCache()
    {
        File cacheFile = getCacheFile();
        if (cacheFile == null)
            return;
        FileOutputStream out = null;
        try
        {
            // First block: this font serialized through gzip.
            ByteArrayOutputStream fontStream = new ByteArrayOutputStream();
            ObjectOutputStream rangesOut = new ObjectOutputStream(new GZIPOutputStream(fontStream));
            rangesOut.writeObject(this);
            rangesOut.flush();
            rangesOut.close();

            ByteArrayOutputStream rangeStream = new ByteArrayOutputStream();
            rangesOut = new ObjectOutputStream(new GZIPOutputStream(rangeStream));
            // Second block: each range's glyph array in range order, which readFont relies on when
            // it reloads.
            for (int x = 0; x < ranges.length; x++)
                rangesOut.writeObject(((GlyphRange) ranges[x]).glyphs);
            rangesOut.flush();
            rangesOut.close();

            // Sizes are taken after close, so the gzip trailers are included.
            int fontLen = fontStream.size();
            int rangeLen = rangeStream.size();
            int bytes = fontLen + rangeLen;
            if (reserveCache(bytes))
            {
                out = new FileOutputStream(cacheFile);
                // File layout: version byte 1, font block length in 4 bytes low byte first, font
                // block, range block length the same way, range block.
                out.write(1); // Version number
                out.write((byte) (fontLen)); // 4 bytes
                out.write((byte) (fontLen >> 8));
                out.write((byte) (fontLen >> 16));
                out.write((byte) (fontLen >> 24));
                fontStream.writeTo(out);
                out.write((byte) (rangeLen));
                out.write((byte) (rangeLen >> 8));
                out.write((byte) (rangeLen >> 16));
                out.write((byte) (rangeLen >> 24));
                rangeStream.writeTo(out);
                out.flush();
            }
            // Recorded whether or not the file was written.
            pendingBytes = bytes;
        }
        catch (IOException e)
        {}
        catch (SecurityException e)
        {}
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {}
        }
    }

    private void deleteCacheFile()
    {
        deleteFile(getCacheFile());
    }

    private static void deleteFile(File file)
    {
        if (file == null) return;
        try
        {
            // File.length gives 0 for a file that does not exist, so deleting a missing file
            // leaves the total unchanged.
            cacheBytesUsed -= file.length();
            file.delete();
        }
        catch (SecurityException e)
        {}
    }
}
