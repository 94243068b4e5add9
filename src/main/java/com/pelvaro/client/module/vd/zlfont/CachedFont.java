/*
 * Holds a bitmap font received as a header plus character ranges, keeps it in a static table keyed
 * by its CRC, and draws its characters onto a Surface. lookup builds a font from a header packet
 * and may borrow an already cached font with matching metrics as a substitute until its own glyphs
 * arrive. putGlyph fills the ranges; when every range is full, finishLoading marks the font
 * complete, notifies waiting visitors and saves it as a .jfn file in the profile's ini directory.
 * The first use of the class reads those files back with pendingLoad set, and reload fills in the
 * glyphs on demand. makeRoom keeps the counted disk usage within maxBytes by deleting files and
 * cache entries.
 */
package com.pelvaro.client.module.vd.zlfont;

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

import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.UnicodeStrings;

import netscape.security.PrivilegeManager;

/**
 * Serializable so writeToDisk can store the whole object; transient fields come back null or false
 * after deserialization, so readFontFile recreates the colour lookup arrays.
 */
public class CachedFont extends CharMap implements TextRun, Serializable {
private static final int FORMAT_VERSION = 1;
private static final String FILE_EXTENSION = ".jfn";

/**
 * Key in the static cache and, in hex, the cache file name; isSameFont compares only this value.
 */
int crc;
int baseline;
int size;
int weight;
int pitch;
int pointSize;
byte attr0;
byte attr1;
byte attr2;
byte attr3;
byte attr4;
byte attr5;
byte attr6;
byte attr7;
byte[] name;

/**
 * Set when every range is filled, a substitute is found or endLoading runs; it is serialized, so
 * fonts read from disk count as complete.
 */
private boolean complete = false;
private transient boolean pinned = false;
/**
 * True while glyphs exist only in the disk file; getGlyph and createRange call reload first, and
 * makeRoom evicts these fonts before any others.
 */
private transient boolean pendingLoad = false;

/**
 * Matching font used for widths and drawing until finishLoading clears it.
 */
transient CachedFont substitute;
int maxGlyph;
int maxBitmap;
/**
 * Size of the font's cache file, which makeRoom adds to freed bytes when evicting.
 */
transient int sizeInBytes;

/**
 * Last colours drawn; the colour model is rebuilt only when one of them changes.
 */
transient Color lastForeground;
transient Color lastBackground;
transient byte[] redLut = new byte[2];
transient byte[] greenLut = new byte[2];
transient byte[] blueLut = new byte[2];
transient IndexColorModel colorModel;

transient Vector listeners;
static private IntHashtable cache = new IntHashtable();
static private int totalBytes;
/**
 * A negative value means no limit: makeRoom then accepts every write without counting.
 */
static private int maxBytes = -1;
private static final int DEFAULT_CACHE_LIMIT = 2000 * 1024;

/**
 * Stays 0 unless the ini directory can be read.
 */
static private int cacheLimit = 0;
static private boolean initialized = false;
static private boolean enabled = false;

static {
  // Loads any existing font files into the cache when the class is first used.
  updateCacheUsage();
}



  /**
   * Header layout: five 4-byte ints, eight attribute bytes, then a 64-byte name, 92 bytes in all
   * from offset.
   */
  private CachedFont(byte[] data, int offset, int crc) {
    baseline = PacketWriter.readInt(data, offset); offset += 4;
    size = PacketWriter.readInt(data, offset);  offset += 4;
    weight = PacketWriter.readInt(data, offset); offset += 4;
    pitch = PacketWriter.readInt(data, offset); offset += 4;
    pointSize = PacketWriter.readInt(data, offset); offset += 4;
    attr0 = data[offset++];
    attr1 = data[offset++];
    attr2 = data[offset++];
    attr3 = data[offset++];
    attr4 = data[offset++];
    attr5 = data[offset++];
    attr6 = data[offset++];
    attr7 = data[offset++];
    name = new byte[64];
    System.arraycopy(data, offset, name, 0, 64);

    this.crc = crc;
  }

  /**
   * Writes the same 92-byte layout the constructor reads, so data needs 92 bytes free after
   * offset.
   */
  public void writeHeader(byte[] data, int offset) {
    offset = PacketWriter.writeInt(data, offset, baseline);
    offset = PacketWriter.writeInt(data, offset, size);
    offset = PacketWriter.writeInt(data, offset, weight);
    offset = PacketWriter.writeInt(data, offset, pitch);
    offset = PacketWriter.writeInt(data, offset, pointSize);
    data[offset++] = attr0;
    data[offset++] = attr1;
    data[offset++] = attr2;
    data[offset++] = attr3;
    data[offset++] = attr4;
    data[offset++] = attr5;
    data[offset++] = attr6;
    data[offset++] = attr7;
    System.arraycopy(name, 0, data, offset, 64);
  }

  public String toString() {
    return "CachedFont '" + UnicodeStrings.readAscii(name, 0) + "' " + (-baseline) + ", " + pointSize + ", crc = " + Integer.toHexString(crc);
  }

  /**
   * Returns null when there are no ranges, when c lies outside every range, or when its range has
   * no glyph array yet; a slot can still be null until putGlyph fills it.
   */
  GlyphBitmap getGlyph(char c) {
    GlyphRange block;

    if (ranges == null)
      return null;

    if (pendingLoad)
      reload();

    block = (GlyphRange)findRange(c);

    // The slot is c minus the range start, e.g. 'A' (0x41) in a range starting at 0x20 uses index
    // 33.
    if (block != null && block.glyphs != null)
      return block.glyphs[c - block.first];
    else
      return null;
  }

  /**
   * maxGlyph is also the distance drawChar moves up from y to reach a glyph's top.
   */
  public int getAscent() {
    return maxGlyph;
  }

  public int getDescent() {
    return maxBitmap;
  }

  /**
   * Advance is the bitmap width plus both bearings, e.g. 7 + 1 + 2 = 10; a missing glyph gives 0.
   */
  public int getWidth(char c) {
    if (substitute != null)
      return substitute.getWidth(c);

    GlyphBitmap glyph = getGlyph(c);
    if (glyph == null)
      return 0;

    return glyph.width + glyph.leftBearing + glyph.rightBearing;
  }

  public void setMaxGlyph(int maxGlyph) {
    this.maxGlyph = maxGlyph;
  }

  public void setMaxBitmap(int maxBitmap) {
    this.maxBitmap = maxBitmap;
  }

  /**
   * Glyphs are reloaded before a range is added, because reload reads one glyph array per existing
   * range in array order.
   */
  protected CharRange createRange(char start, short count) {
    if (pendingLoad)
      reload();
    return new GlyphRange(start, count);
  }

  /**
   * A character outside every range is dropped; each call raises the range's count, including a
   * repeat for the same character, which replaces the bitmap.
   */
  void putGlyph(char c, int width, int height, byte[] bits, int left, int right) {
    GlyphBitmap newGlyph = new GlyphBitmap();

    newGlyph.width = width;
    newGlyph.height = height;
    newGlyph.pixels = bits;
    newGlyph.leftBearing = left;
    newGlyph.rightBearing = right;

    for (int i = 0; i < ranges.length; i++) {
      char start = ranges[i].first;
      // A range starting at 0x41 with length 26 covers 'A' through 'Z'.
      if (c >= start && c < start + ranges[i].length) {
        GlyphRange block = (GlyphRange)ranges[i];
        if (block.glyphs == null)
          block.glyphs = new GlyphBitmap[block.length];
        block.glyphs[c - start] = newGlyph;
        if (++block.count == block.length)
          finishLoading();
        return;
      }
    }
  }

  /**
   * Returns while any range is short; once all are full it marks the font complete and drops the
   * substitute so its own glyphs are drawn, then notifies visitors and clears the list before
   * saving to disk.
   */
  private void finishLoading() {
    for (int i = 0; i < ranges.length; i++) {
      GlyphRange block = (GlyphRange)ranges[i];
      if (block.count < block.length)
        return;
    }

    synchronized(this) {
      complete = true;
      substitute = null;

      if (listeners != null) {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
          ((TextRunVisitor)e.nextElement()).recompute(this);
      }

      listeners = null;

      writeToDisk();
    }
  }

  /**
   * Returns Integer.MIN_VALUE when the glyph is missing, which callers can tell apart from any
   * real advance; the returned advance leaves out the kerning shift.
   */
  public int drawChar(Surface g, Color fg, Color bg, int x, int y, char c, char next, int flags) {
    if (substitute != null)
      return substitute.drawChar(g, fg, bg, x, y, c, next, flags);

    GlyphBitmap glyph = getGlyph(c);
    if (glyph == null)
      return Integer.MIN_VALUE; // -2147483648

    int adjust = 0;

    // A next glyph with a negative right bearing pulls this glyph left, e.g. a bearing of -2 draws
    // it at x - 2.
    if (next != 0) {
      GlyphBitmap nextGlyph = getGlyph(next);
      if (nextGlyph != null && nextGlyph.rightBearing < 0)
        adjust = nextGlyph.rightBearing;
    }

    x += adjust;

    // Palette index 0 is the foreground and 1 the background, so each pixel byte of 0 or 1 selects
    // one of the two colours.
    if (!fg.equals(lastForeground) || !bg.equals(lastBackground)) {
      lastForeground = fg;
      lastBackground = bg;
      redLut[0] = (byte)fg.getRed();
      greenLut[0] = (byte)fg.getGreen();
      blueLut[0] = (byte)fg.getBlue();
      redLut[1] = (byte)bg.getRed();
      greenLut[1] = (byte)bg.getGreen();
      blueLut[1] = (byte)bg.getBlue();

      colorModel = new IndexColorModel(8, 2, redLut, greenLut, blueLut);
    }

    // The image source is rebuilt on every call because it captures the current colour model.
    glyph.source = new MemoryImageSource(glyph.width, glyph.height, colorModel, glyph.pixels, 0, glyph.width);
    Image image = Toolkit.getDefaultToolkit().createImage(glyph.source);
    int advance = glyph.width + glyph.leftBearing + glyph.rightBearing;

    g.setColor(bg);
    // The background fills the whole advance before the bitmap is placed at its left-bearing
    // offset.
    g.fillRect(x, y - maxGlyph, advance, glyph.height);
    g.drawImage(image, x + glyph.leftBearing, y - maxGlyph);

    return advance;
  }

  /**
   * A complete font calls the visitor at once; otherwise the visitor is queued once until
   * finishLoading.
   */
  public synchronized void addVisitor(TextRunVisitor listener) {
    if (complete)
      listener.recompute(this);
    else {
      if (listeners == null)
        listeners = new Vector();
      if (!listeners.contains(listener))
        listeners.addElement(listener);
    }
  }

  /**
   * Ready when complete or when a substitute can draw in its place; otherwise the listener is
   * registered.
   */
  public synchronized boolean isReady(TextRunVisitor listener) {
    if (!complete && listener != null)
      addVisitor(listener);
    return complete || substitute != null;
  }

  synchronized void beginLoading() {
    complete = false;
  }

  /**
   * Reports pinned, which only endLoading sets.
   */
  boolean isLoading() {
    return pinned;
  }

  synchronized void endLoading() {
    complete = true;
    pinned = true;
  }

  /**
   * Fonts are the same exactly when their CRCs are equal.
   */
  public boolean isSameFont(TextRun other) {
    if (other instanceof CachedFont)
      return crc == ((CachedFont)other).crc;
    else
      return false;
  }

  // Levels: 1 requires everything to match; 2 ignores attr3; 3 also ignores
  // the name; 4 replaces the exact size test with a difference test.
  private boolean matches(CachedFont other, int level) {
    // A font never matches itself.
    if (this == other)
      return false;

    if (baseline != other.baseline)
      return false;

    if (weight != other.weight)
      return false;

    if (pitch != other.pitch)
      return false;

    if (pointSize != other.pointSize)
      return false;

    if (attr0 != other.attr0)
      return false;

    if (attr1 != other.attr1)
      return false;

    if (attr2 != other.attr2)
      return false;

    if (level >= 4) {
      // For sizes 10 and 12: diff is 2, max is 12 and 12 * 14 / 10 is 16, so 2 < 16 returns false.
      int diff = Math.abs(size - other.size);
      int max = Math.max(size, other.size);
      if (diff < (max * 14 / 10))
        return false;
    }
    else if (size != other.size)
      return false;

    // Higher levels return before the checks they skip.
    if (level >= 3)
      return true;

    if (!Arrays.equals(name, other.name))
      return false;

    if (level >= 2)
      return true;

    if (attr3 != other.attr3)
      return false;

    return true;
  }

  /**
   * The first pass tries level 1 while copying the fonts into an array, and later passes rescan it
   * at levels 2, 3 and 4, so the strictest match wins; maxLevel must be at least the number of
   * fonts enumerated.
   */
  boolean findSubstitute(Enumeration existingFonts, int maxLevel) {
    CachedFont elements[] = new CachedFont[maxLevel];
    int count = 0;
    CachedFont font;

    while (existingFonts.hasMoreElements()) {
      font = (CachedFont)existingFonts.nextElement();
      if (this != font && matches(font, 1)) {
        substitute = font;
        complete = true;
        return true;
      }
      elements[count++] = font;
    }

    for (int i = 0; i < count; i++) {
      font = elements[i];
      if (this != font && matches(font, 2)) {
        substitute = font;
        complete = true;
        return true;
      }
    }

    for (int i = 0; i < count; i++) {
      font = elements[i];
      if (this != font && matches(font, 3)) {
        substitute = font;
        complete = true;
        return true;
      }
    }

    for (int i = 0; i < count; i++) {
      font = elements[i];
      if (this != font && matches(font, 4)) {
        substitute = font;
        complete = true;
        return true;
      }
    }

    return false;
  }

  /**
   * A cached CRC returns the existing font; an unknown CRC with null data returns null.
   */
  public static CachedFont lookup(int crc, byte[] data, int offset) {
    CachedFont font = (CachedFont)cache.get(crc);

    if (font == null && data != null) {
      font = new CachedFont(data, offset, crc);
      cache.put(crc, font);
      // The new font is cached first, so the enumeration includes it and findSubstitute skips it
      // by identity.
      font.findSubstitute(cache.elements(), cache.size());
    }
    return font;
  }

  /**
   * Only a complete font is marked for reload, since only complete fonts have been written to
   * disk.
   */
  private synchronized void releaseGlyphs() {
    ranges = null;
    if (complete)
      pendingLoad = true;
  }

  public static int getCacheLimit() {
    updateCacheUsage();
    return cacheLimit;
  }

  public static int getCacheUsed() {
    updateCacheUsage();
    return totalBytes;
  }

  public static boolean isFlushNeeded() {
    updateCacheUsage();
    return enabled;
  }

  /**
   * The limit never drops below current usage, e.g. 100000 requested with 150000 used sets 150000.
   */
  public static void setCacheLimit(int bytes) {
    maxBytes = Math.max(bytes, getCacheUsed());
  }

  /**
   * Runs once: initialized is set before any work, so a failed or disabled first attempt is not
   * retried.
   */
  public static synchronized void updateCacheUsage() {
    if (initialized)
      return;

    initialized = true;

    try {
      enabled = true;
      cacheLimit = 0;

      if (FileProfile.isReadDisabled())
        return;


      PrivilegeManager.enablePrivilege("UniversalFileRead");

      File dir = FileProfile.resolveIniDir(null);

      if (dir == null || !dir.canRead())
        return;

      cacheLimit = DEFAULT_CACHE_LIMIT;

      // Each file that reads back is stored under its own CRC.
      String[] children = dir.list(new FontFileFilter());
      for (int i = 0; i < children.length; i++) {
        CachedFont font = readFontFile(dir, children[i], null);
        if (font != null)
          cache.put(font.crc, font);
      }
    }
    catch (SecurityException e) {
      // treat as if cache is disabled
      cacheLimit = 0;
    }
  }

  /**
   * The new bytes are counted before eviction; e.g. maxBytes 1000, totalBytes 900 and 300 new
   * bytes give over = 200, so fonts are removed until 200 bytes are freed.
   */
  private static synchronized boolean makeRoom(int bytes) {
    if (maxBytes < 0)
      return true;

    if (bytes > maxBytes)
      return false;

    int over = bytes + totalBytes - maxBytes;
    totalBytes += bytes;

    if (over <= 0)
      return true;

    int freeBytes = 0;
    Vector toDelete = new Vector();
    Enumeration e;

    for (e = cache.elements(); e.hasMoreElements(); ) {
      CachedFont font = (CachedFont)e.nextElement();

      if (!font.pendingLoad)
        continue;

      font.deleteCacheFile();
      toDelete.addElement(font);
      freeBytes += font.sizeInBytes;

      if (freeBytes >= over) {
        totalBytes -= freeBytes;
        break;
      }
    }

    int size = toDelete.size();

    for (int i = 0; i < size; i++)
      cache.remove(((CachedFont)toDelete.elementAt(i)).crc);

    if (totalBytes < maxBytes)
      return true;

    // not enough room yet - remove further fonts whatever their state

    toDelete.removeAllElements();

    // The second pass counts on from freeBytes already gathered, now taking any font.
    for (e = cache.elements(); e.hasMoreElements(); ) {
      CachedFont font = (CachedFont)e.nextElement();

      font.deleteCacheFile();
      toDelete.addElement(font);
      freeBytes += font.sizeInBytes;

      if (freeBytes >= over) {
        totalBytes -= freeBytes;
        break;
      }
    }

    size = toDelete.size();

    for (int i = 0; i < size; i++)
      cache.remove(((CachedFont)toDelete.elementAt(i)).crc);

    if (totalBytes < maxBytes)
      return true;

    return false;
  }

  /**
   * Passing this makes readFontFile skip the object chunk and read only glyphs.
   */
  private void reload() {
    readFontFile(FileProfile.resolveIniDir(null), Integer.toHexString(crc) + FILE_EXTENSION, this);
  }

  private void finishRead() {
  }

  /**
   * Format, class and I/O errors delete the file, a SecurityException keeps it, and any other
   * failure returns what was read so far.
   */
  private static CachedFont readFontFile(File dir, String filename, CachedFont extra) {
    File file = new File(dir, filename);
    CachedFont font = null;
    FileInputStream fis = null;
    boolean finish = true;
    boolean delete = false;

    try {
      if (FileProfile.isReadDisabled())
        return null;

      finish = false;

      PrivilegeManager.enablePrivilege("UniversalFileRead");

      // The file's size is counted in totalBytes before its contents are checked.
      totalBytes += (int)file.length();

      fis = new FileInputStream(file);

      int version = fis.read();

      if (version != FORMAT_VERSION)
        throw new InvalidClassException("Invalid font file version");

      byte[] buffer = new byte[4];
      fis.read(buffer, 0, 4);
      int length = PacketWriter.readInt(buffer, 0);

      if (extra != null) {
        font = extra;
        // Skips the serialized font, which the caller already has.
        fis.skip(length);

        // Only the glyphs are in the second chunk
        // (we already have everything else from the first chunk)
        fis.read(buffer, 0, 4);
        length = PacketWriter.readInt(buffer, 0);
        buffer = new byte[length];
        fis.read(buffer, 0, length);
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));

        // Reads one glyph array per range, in the order writeToDisk wrote them.
        for (int i = 0; i < extra.ranges.length; i++)
          ((GlyphRange)extra.ranges[i]).glyphs = (GlyphBitmap[])ois.readObject();

        extra.pendingLoad = false;
      }
      else {
        buffer = new byte[length];
        fis.read(buffer, 0, length);
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));

        font = (CachedFont)ois.readObject();
        // Glyphs load on first use; the colour arrays are recreated because transient fields are
        // not restored.
        font.pendingLoad = true;
        font.sizeInBytes = (int)file.length();
        font.redLut = new byte[2];
        font.greenLut = new byte[2];
        font.blueLut = new byte[2];
      }
    }
    catch (SecurityException se) {
      // keep the file
    }
    catch (InvalidClassException ice) {
      delete = true;
    }
    catch (ClassNotFoundException cnfe) {
      delete = true;
    }
    catch (ClassCastException cce) {
      delete = true;
    }
    catch (EOFException eofe) {
      delete = true;
    }
    catch (IOException ioe) {
      delete = true;
    }
    catch (Throwable t) {
      // any other failure returns what was read so far
    }
    finally {
      try {
        if (finish && font != null)
          font.finishRead();
        if (fis != null)
          fis.close();
        if (delete)
          deleteFile(file);
      }
      catch (Exception e) {
      }
    }

    return font;
  }

  private File getCacheFile() {
    File dir = FileProfile.resolveIniDir(null);
    // A CRC of 0x1a2b gives the file name 1a2b.jfn.
    return dir == null ? null : new File(dir, Integer.toHexString(crc) + FILE_EXTENSION);
  }

  // File layout: version byte, then two length-prefixed gzip chunks
  // (the font object, then the glyphs of each block).
  private void writeToDisk() {
    // Both chunks are built in memory first so their total size is known before makeRoom decides;
    // if it refuses, nothing is written but sizeInBytes is still set.
    File file = getCacheFile();

    if (FileProfile.isWriteDisabled() || file == null)
      return;

    FileOutputStream fos = null;

    try {
      PrivilegeManager.enablePrivilege("UniversalFileAccess");

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
      oos.writeObject(this);
      oos.flush();
      oos.close();

      ByteArrayOutputStream glyphBaos = new ByteArrayOutputStream();
      ObjectOutputStream glyphOos = new ObjectOutputStream(new GZIPOutputStream(glyphBaos));

      for (int i = 0; i < ranges.length; i++)
        glyphOos.writeObject(((GlyphRange)ranges[i]).glyphs);

      glyphOos.flush();
      glyphOos.close();

      int size1 = baos.size();
      int size2 = glyphBaos.size();
      int totalSize = size1 + size2;

      if (makeRoom(totalSize)) {
        fos = new FileOutputStream(file);

        fos.write(FORMAT_VERSION);

        // Lengths are written low byte first, e.g. 300 becomes 0x2C, 0x01, 0, 0.
        fos.write((byte)size1);
        fos.write((byte)(size1 >> 8));
        fos.write((byte)(size1 >> 16));
        fos.write((byte)(size1 >> 24));

        baos.writeTo(fos);

        fos.write((byte)size2);
        fos.write((byte)(size2 >> 8));
        fos.write((byte)(size2 >> 16));
        fos.write((byte)(size2 >> 24));

        glyphBaos.writeTo(fos);

        fos.flush();
      }

      sizeInBytes = totalSize;
    }
    catch (IOException e) {
    }
    catch (SecurityException e) {
    }
    finally {
      try {
        if (fos != null)
          fos.close();
      }
      catch (IOException e) {
      }
    }
  }

  private void deleteCacheFile() {
    deleteFile(getCacheFile());
  }

  private static void deleteFile(File file) {
    if (FileProfile.isWriteDisabled() || file == null)
      return;
    try {
      PrivilegeManager.enablePrivilege("UniversalFileDelete");

      // Usage drops by the file's length before deletion.
      totalBytes -= file.length();
      file.delete();
    }
    catch (SecurityException se) {
    }
  }

  /**
   * Only prints a line.
   */
  public static void runTest() {
    System.out.println("CachedFont.runTest()");
  }
}
