package com.pelvaro.client.module.vd.zlfont;

import java.awt.Color;
import java.awt.Graphics;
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

import com.pelvaro.client.ByteUtil;
import com.pelvaro.client.FileRestrictions;
import com.pelvaro.client.Platform;
import com.pelvaro.client.icaprofile.ProfilePaths;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.StringUtil;

import netscape.security.PrivilegeManager;

public class ZLGlyphFont extends CharMap implements ZLFont, Serializable {
private static final int FORMAT_VERSION = 1;
private static final String FILE_EXTENSION = ".jfn";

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

private boolean complete = false;
private transient boolean pinned = false;
private transient boolean pendingLoad = false;

transient ZLGlyphFont substitute;
int ascent;
int descent;
transient int sizeInBytes;

transient Color lastForeground;
transient Color lastBackground;
transient byte[] redLut = new byte[2];
transient byte[] greenLut = new byte[2];
transient byte[] blueLut = new byte[2];
transient IndexColorModel colorModel;

transient Vector listeners;
static private IntHashtable cache = new IntHashtable();
static private int totalBytes;
static private int maxBytes = -1;
private static final int DEFAULT_CACHE_LIMIT = 2000 * 1024;

static private int cacheLimit = 0;
static private boolean initialized = false;
static private boolean enabled = false;

static {
  loadCache();
}



  private ZLGlyphFont(byte[] data, int offset, int crc) {
    baseline = ByteUtil.readInt(data, offset); offset += 4;
    size = ByteUtil.readInt(data, offset);  offset += 4;
    weight = ByteUtil.readInt(data, offset); offset += 4;
    pitch = ByteUtil.readInt(data, offset); offset += 4;
    pointSize = ByteUtil.readInt(data, offset); offset += 4;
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

  public void writeTo(byte[] data, int offset) {
    offset = ByteUtil.writeInt(data, offset, baseline);
    offset = ByteUtil.writeInt(data, offset, size);
    offset = ByteUtil.writeInt(data, offset, weight);
    offset = ByteUtil.writeInt(data, offset, pitch);
    offset = ByteUtil.writeInt(data, offset, pointSize);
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
    return "ZLGlyphFont '" + StringUtil.bytesToString(name, 0) + "' " + (-baseline) + ", " + pointSize + ", crc = " + Integer.toHexString(crc);
  }

  GlyphBitmap getGlyph(char c) {
    GlyphBlock block;

    if (entries == null)
      return null;

    if (pendingLoad)
      reload();

    block = (GlyphBlock)findEntry(c);

    if (block != null && block.glyphs != null)
      return block.glyphs[c - block.start];
    else
      return null;
  }

  public int getAscent() {
    return ascent;
  }

  public int getDescent() {
    return descent;
  }

  public int advanceWidth(char c) {
    if (substitute != null)
      return substitute.advanceWidth(c);

    GlyphBitmap glyph = getGlyph(c);
    if (glyph == null)
      return 0;

    return glyph.width + glyph.leftBearing + glyph.rightBearing;
  }

  public void setAscent(int ascent) {
    this.ascent = ascent;
  }

  public void setDescent(int descent) {
    this.descent = descent;
  }

  protected GlyphEntry createGlyph(char start, short count) {
    if (pendingLoad)
      reload();
    return new GlyphBlock(start, count);
  }

  void addGlyph(char c, int width, int height, byte[] bits, int left, int right) {
    GlyphBitmap newGlyph = new GlyphBitmap();

    newGlyph.width = width;
    newGlyph.height = height;
    newGlyph.pixels = bits;
    newGlyph.leftBearing = left;
    newGlyph.rightBearing = right;

    for (int i = 0; i < entries.length; i++) {
      char start = entries[i].start;
      if (c >= start && c < start + entries[i].count) {
        GlyphBlock block = (GlyphBlock)entries[i];
        if (block.glyphs == null)
          block.glyphs = new GlyphBitmap[block.count];
        block.glyphs[c - start] = newGlyph;
        if (++block.loaded == block.count)
          finishLoading();
        return;
      }
    }
  }

  private void finishLoading() {
    for (int i = 0; i < entries.length; i++) {
      GlyphBlock block = (GlyphBlock)entries[i];
      if (block.loaded < block.count)
        return;
    }

    synchronized(this) {
      complete = true;
      substitute = null;

      if (listeners != null) {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements())
          ((Cancellable)e.nextElement()).fontReady(this);
      }

      listeners = null;

      writeToDisk();
    }
  }

  public int drawChar(Graphics g, Color fg, Color bg, int x, int y, char c, char next, int flags) {
    if (substitute != null)
      return substitute.drawChar(g, fg, bg, x, y, c, next, flags);

    GlyphBitmap glyph = getGlyph(c);
    if (glyph == null)
      return Integer.MIN_VALUE; // -2147483648

    int adjust = 0;

    if (next != 0) {
      GlyphBitmap nextGlyph = getGlyph(next);
      if (nextGlyph != null && nextGlyph.rightBearing < 0)
        adjust = nextGlyph.rightBearing;
    }

    x += adjust;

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

    glyph.source = new MemoryImageSource(glyph.width, glyph.height, colorModel, glyph.pixels, 0, glyph.width);
    Image image = Toolkit.getDefaultToolkit().createImage(glyph.source);
    int advance = glyph.width + glyph.leftBearing + glyph.rightBearing;

    g.setColor(bg);
    g.fillRect(x, y - ascent, advance, glyph.height);
    g.drawImage(image, x + glyph.leftBearing, y - ascent, null);

    return advance;
  }

  public synchronized void addListener(Cancellable listener) {
    if (complete)
      listener.fontReady(this);
    else {
      if (listeners == null)
        listeners = new Vector();
      if (!listeners.contains(listener))
        listeners.addElement(listener);
    }
  }

  public synchronized boolean isReady(Cancellable listener) {
    if (!complete && listener != null)
      addListener(listener);
    return complete || substitute != null;
  }

  synchronized void markUnloaded() {
    complete = false;
  }

  boolean isPinned() {
    return pinned;
  }

  synchronized void pin() {
    complete = true;
    pinned = true;
  }

  public boolean isSameFont(ZLFont other) {
    if (other instanceof ZLGlyphFont)
      return crc == ((ZLGlyphFont)other).crc;
    else
      return false;
  }

  // Levels: 1 requires everything to match; 2 ignores attr3; 3 also ignores
  // the name; 4 replaces the exact size test with a difference test.
  private boolean matches(ZLGlyphFont other, int level) {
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
      int diff = Math.abs(size - other.size);
      int max = Math.max(size, other.size);
      if (diff < (max * 14 / 10))
        return false;
    }
    else if (size != other.size)
      return false;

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

  boolean findSubstitute(Enumeration existingFonts, int maxLevel) {
    ZLGlyphFont elements[] = new ZLGlyphFont[maxLevel];
    int count = 0;
    ZLGlyphFont font;

    while (existingFonts.hasMoreElements()) {
      font = (ZLGlyphFont)existingFonts.nextElement();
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

  public static ZLGlyphFont fromCache(int crc, byte[] data, int offset) {
    ZLGlyphFont font = (ZLGlyphFont)cache.get(crc);

    if (font == null && data != null) {
      font = new ZLGlyphFont(data, offset, crc);
      cache.put(crc, font);
      font.findSubstitute(cache.elements(), cache.size());
    }
    return font;
  }

  private synchronized void releaseGlyphs() {
    entries = null;
    if (complete)
      pendingLoad = true;
  }

  public static int getCacheLimit() {
    loadCache();
    return cacheLimit;
  }

  public static int getTotalBytes() {
    loadCache();
    return totalBytes;
  }

  public static boolean isEnabled() {
    loadCache();
    return enabled;
  }

  public static void setMaxBytes(int bytes) {
    maxBytes = Math.max(bytes, getTotalBytes());
  }

  public static synchronized void loadCache() {
    if (initialized)
      return;

    initialized = true;

    try {
      enabled = true;
      cacheLimit = 0;

      if (FileRestrictions.isReadDisabled())
        return;


      if (Platform.needsNetscapePrivileges())
        PrivilegeManager.enablePrivilege("UniversalFileRead");

      File dir = ProfilePaths.getCacheDirectory(null);

      if (dir == null || !dir.canRead())
        return;

      cacheLimit = DEFAULT_CACHE_LIMIT;

      String[] children = dir.list(new FontFileFilter());
      for (int i = 0; i < children.length; i++) {
        ZLGlyphFont font = readFontFile(dir, children[i], null);
        if (font != null)
          cache.put(font.crc, font);
      }
    }
    catch (SecurityException e) {
      // treat as if cache is disabled
      cacheLimit = 0;
    }
  }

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
      ZLGlyphFont font = (ZLGlyphFont)e.nextElement();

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
      cache.remove(((ZLGlyphFont)toDelete.elementAt(i)).crc);

    if (totalBytes < maxBytes)
      return true;

    // not enough room yet - remove further fonts whatever their state

    toDelete.removeAllElements();

    for (e = cache.elements(); e.hasMoreElements(); ) {
      ZLGlyphFont font = (ZLGlyphFont)e.nextElement();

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
      cache.remove(((ZLGlyphFont)toDelete.elementAt(i)).crc);

    if (totalBytes < maxBytes)
      return true;

    return false;
  }

  private void reload() {
    readFontFile(ProfilePaths.getCacheDirectory(null), Integer.toHexString(crc) + FILE_EXTENSION, this);
  }

  private void finishRead() {
  }

  private static ZLGlyphFont readFontFile(File dir, String filename, ZLGlyphFont extra) {
    File file = new File(dir, filename);
    ZLGlyphFont font = null;
    FileInputStream fis = null;
    boolean finish = true;
    boolean delete = false;

    try {
      if (FileRestrictions.isReadDisabled())
        return null;

      finish = false;

      if (Platform.needsNetscapePrivileges())
        PrivilegeManager.enablePrivilege("UniversalFileRead");

      totalBytes += (int)file.length();

      fis = new FileInputStream(file);

      int version = fis.read();

      if (version != FORMAT_VERSION)
        throw new InvalidClassException("Invalid font file version");

      byte[] buffer = new byte[4];
      fis.read(buffer, 0, 4);
      int length = ByteUtil.readInt(buffer, 0);

      if (extra != null) {
        font = extra;
        fis.skip(length);

        // Only the glyphs are in the second chunk
        // (we already have everything else from the first chunk)
        fis.read(buffer, 0, 4);
        length = ByteUtil.readInt(buffer, 0);
        buffer = new byte[length];
        fis.read(buffer, 0, length);
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));

        for (int i = 0; i < extra.entries.length; i++)
          ((GlyphBlock)extra.entries[i]).glyphs = (GlyphBitmap[])ois.readObject();

        extra.pendingLoad = false;
      }
      else {
        buffer = new byte[length];
        fis.read(buffer, 0, length);
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));

        font = (ZLGlyphFont)ois.readObject();
        font.pendingLoad = true;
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
    File dir = ProfilePaths.getCacheDirectory(null);
    return dir == null ? null : new File(dir, Integer.toHexString(crc) + FILE_EXTENSION);
  }

  // File layout: version byte, then two length-prefixed gzip chunks
  // (the font object, then the glyphs of each block).
  private void writeToDisk() {
    File file = getCacheFile();

    if (FileRestrictions.isWriteDisabled() || file == null)
      return;

    FileOutputStream fos = null;

    try {
      if (Platform.needsNetscapePrivileges())
        PrivilegeManager.enablePrivilege("UniversalFileAccess");

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
      oos.writeObject(this);
      oos.flush();
      oos.close();

      ByteArrayOutputStream glyphBaos = new ByteArrayOutputStream();
      ObjectOutputStream glyphOos = new ObjectOutputStream(new GZIPOutputStream(glyphBaos));

      for (int i = 0; i < entries.length; i++)
        glyphOos.writeObject(((GlyphBlock)entries[i]).glyphs);

      glyphOos.flush();
      glyphOos.close();

      int size1 = baos.size();
      int size2 = glyphBaos.size();
      int totalSize = size1 + size2;

      if (makeRoom(totalSize)) {
        fos = new FileOutputStream(file);

        fos.write(FORMAT_VERSION);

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
    if (FileRestrictions.isDeleteDisabled() || file == null)
      return;
    try {
      if (Platform.needsNetscapePrivileges())
        PrivilegeManager.enablePrivilege("UniversalFileDelete");

      totalBytes -= file.length();
      file.delete();
    }
    catch (SecurityException se) {
    }
  }

  public static void runTest() {
    System.out.println("ZLGlyphFont.runTest()");
  }
}
