/*
 * Decodes one bitmap of 16- or 24-bit pixels into a caller-supplied int array, advancing the
 * inherited pixelPos as each run is written. startDecoding must come first: it checks the depth
 * and binds the target array, and in palette mode it seeds a 128-slot colour cache and sets the
 * inherited lastFlags counter. readCode reads a control byte that sets firstLine and literalMode.
 * decodeLiteral, fillRun and copyPrevious write literal pixels, repeats of the last colour, or
 * copies of the row above, and all three branch on firstLine. Each keeps prevPixel and lastPixel
 * as the two most recent colours so that later runs can reuse them.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import java.io.IOException;

final class ThinWireCachedDecoder extends DecoderBase {
  /**
   * Target buffer, bound by startDecoding and dropped by release; fillRun and copyPrevious clip
   * their writes to pixelCount.
   */
  private int[] pixels;

  /**
   * Source for copyPrevious when the row above lies before the start of pixels; it is only grown
   * and zero-filled, never written afterwards, so those reads give 0.
   */
  private int[] history = new int[0];

  /**
   * Set from bit 0x40 of each control byte; when false, literal and fill runs reuse prevPixel and
   * lastPixel instead of reading pixels.
   */
  private boolean firstLine;

  /**
   * Second most recent colour; each start sets it to -1.
   */
  private int prevPixel;

  /**
   * Most recent colour, the value fillRun repeats; each start sets it to 0.
   */
  private int lastPixel;

  // Hash-indexed pairs of recently seen colours: slot n holds the newest, slot n + 1 the older one.
  private final int[] colorCache = new int[64 << 1];

  private static final int[] palette16 = buildPalette16();

  private static final int[] palette24 = buildPalette24();

  private static final int ZERO_INDEX = 0;

  private static final int UNSET_INDEX = -1;

  /**
   * Starting lastFlags in palette mode: decodeCached needs eleven more new colours than cache hits
   * before the counter turns positive and delta coding begins.
   */
  private static final int INITIAL_CACHE_COUNT = -10;

  private boolean usePalette;

  /**
   * Turns off the cached-palette decoding mode.
   */
  public void reset() {
    usePalette = false;
  }

  protected final void startDecoding(int width, int height, int bitsPerPixel, OrderReader stream,
      int[] pixels, boolean usePalette) {
    // Any other depth fails here, before any state changes.
    if (bitsPerPixel != 16 && bitsPerPixel != 24) {
      throw new IllegalArgumentException("Invalid depth :" + bitsPerPixel);
    }
    this.usePalette = usePalette;
    firstLine = true;
    lastPixel = 0;
    prevPixel = UNSET_INDEX;

    super.start(width, height, bitsPerPixel, stream);
    this.pixels = pixels;
    // The row buffer only grows, so a narrower bitmap reuses the existing zeros.
    if (history.length < width) {
      history = new int[width];
      for (int i = 0; i < width; i++) {
        history[i] = ZERO_INDEX;
      }
    }
    // The cache is reseeded from the palette for the current depth on every start in palette mode;
    // otherwise it keeps its contents.
    if (usePalette) {
      lastFlags = INITIAL_CACHE_COUNT;
      System.arraycopy(bitsPerPixel == 16 ? palette16 : palette24, 0, colorCache, 0,
          colorCache.length);
    }
  }

  protected void release() {
    super.release();
    pixels = null;
  }

  protected void decodeLiteral(int nCount) throws IOException {
    try {
      // Outside first-line mode no bytes are read and pixels alternate between the two colours,
      // e.g. prev A, last B, nCount 3 gives A B A and leaves prev B, last A, so the next run
      // continues the alternation.
      if (!firstLine) {
        boolean onePixelLeft = (nCount & 1) != 0;
        for (int i = nCount >> 1; i > 0; i--) {
          pixels[pixelPos++] = prevPixel;
          pixels[pixelPos++] = lastPixel;
        }
        if (onePixelLeft) {
          int tmp = prevPixel;
          prevPixel = lastPixel;
          lastPixel = tmp;
          pixels[pixelPos++] = tmp;
        }
      } else {
        if (usePalette) {
          decodeCached(nCount);
        } else {
          decodeRaw(nCount);
        }
      }
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
    }
  }

  private void decodeRaw(int nCount) throws IOException {
    // A single pixel shifts the two-colour history by one; longer runs take the last two pixels of
    // the run just read.
    if (nCount == 1) {
      int pixel = readRawPixel();
      pixels[pixelPos++] = pixel;
      prevPixel = lastPixel;
      lastPixel = pixel;
    } else {
      if (bitsPerPixel == 16) {
        stream.readRgb565Array(pixels, pixelPos, nCount);
      } else if (bitsPerPixel == 24) {
        stream.readPixels(pixels, pixelPos, nCount);
      }
      pixelPos += nCount;
      lastPixel = pixels[pixelPos - 1];
      prevPixel = pixels[pixelPos - 2];
    }
  }

  private void decodeCached(int nCount) throws IOException {
    // A positive counter selects delta-coded pixels, otherwise cache references or new colours.
    if (lastFlags > 0) {
      // Each delta is applied to the pixel written just before it, beginning with the pixel before
      // this run; this local shadows the field, which is set after the loop.
      int lastPixel = pixels[pixelPos - 1];
      while (nCount-- > 0) {
        lastPixel = bitsPerPixel == 16 ? readPixel16(lastPixel) : readPixel24(lastPixel);
        pixels[pixelPos++] = lastPixel;
      }
    } else {
      while (nCount-- > 0) {
        int v = stream.readUnsignedByte();
        // With the high bit clear the byte is a slot index from 0 to 127, and a hit lowers the
        // counter; a new colour raises it, so runs of new colours push decoding toward delta mode.
        if ((v & 0x80) == 0) {
          lastFlags--;
          pixels[pixelPos++] = readCacheEntry(v);
        } else {
          lastFlags++;
          pixels[pixelPos++] = bitsPerPixel == 16 ? readCachedPixel16(v) : readNewPixel24();
        }
      }
    }

    // At the start of the buffer there is no second pixel, so the previous lastPixel becomes
    // prevPixel.
    if (pixelPos > 1) {
      prevPixel = pixels[pixelPos - 2];
    } else {
      prevPixel = lastPixel;
    }

    lastPixel = pixels[pixelPos - 1];
  }

  private int readRawPixel() throws IOException {
    // Depths other than 16 and 24 give 0 without reading input.
    return bitsPerPixel == 16 ? stream.readRgb565() : bitsPerPixel == 24 ? stream.readPixel()
        : ZERO_INDEX;
  }

  protected final void fillRun(int nCount) {
    // An empty run or a full buffer writes nothing; otherwise the run is clipped to pixelCount.
    if (nCount == 0 || pixelPos >= pixelCount) {
      return;
    }
    int end = Math.min(pixelCount, pixelPos + nCount);
    if (nCount < 20) {
      while (pixelPos < end) {
        pixels[pixelPos++] = lastPixel;
      }
    } else {
      // Long runs copy one block of lastPixel, then copy from the run's own start, doubling the
      // filled span each pass; 1000 pixels go in as 256, 256 and 488.
      int[] copy = BitmapContext.createFilledInts(lastPixel, 256);
      int copyLen = copy.length;
      int len = Math.min(copyLen, end - pixelPos);
      System.arraycopy(copy, 0, pixels, pixelPos, len);
      pixelPos += len;
      final int src = pixelPos - copyLen;
      while (pixelPos < end) {
        len = Math.min(copyLen, end - pixelPos);
        System.arraycopy(pixels, src, pixels, pixelPos, len);
        pixelPos += len;
        copyLen += len;
      }
    }
    // Outside first-line mode, one pixel of the other tracked colour follows the run, and the two
    // colours swap.
    if (!firstLine && pixelPos < pixelCount) {
      int tmp = prevPixel;
      prevPixel = lastPixel;
      lastPixel = tmp;
      pixels[pixelPos++] = tmp;
    }
  }

  protected final void copyPrevious(int nCount) {
    int end = Math.min(pixelPos + nCount, pixelCount);
    // src is one row above; on the first row it is negative, and the part above the top comes from
    // history.
    int src = pixelPos - width;
    if (src < 0) {
      final int len = Math.min(Math.abs(src), nCount);
      System.arraycopy(history, ZERO_INDEX, pixels, pixelPos, len);
      pixelPos += len;
      src = ZERO_INDEX;
    }
    // The gap between source and destination starts at one row and grows by each chunk, so each
    // chunk reads only pixels already written; width 4 and 10 pixels copy 4, then 6.
    int len = width;
    while (pixelPos < end) {
      final int l = Math.min(len, end - pixelPos);
      System.arraycopy(pixels, src, pixels, pixelPos, l);
      pixelPos += l;
      len += l;
    }
    // In first-line mode the last copied pixel becomes lastPixel if it is a new colour.
    if (firstLine) {
      int pos = pixelPos - 1;
      int v = pos < ZERO_INDEX ? ZERO_INDEX : pixels[pos];
      if (v != lastPixel) {
        prevPixel = lastPixel;
        lastPixel = v;
      }
    } else {
      // Otherwise the pixel one row above the next position decides whether the two colours swap,
      // and one extra lastPixel is written after the run.
      int pos = pixelPos - width;
      int v = pos < ZERO_INDEX ? ZERO_INDEX : pixels[pos];
      if (v != prevPixel) {
        int tmp = prevPixel;
        prevPixel = lastPixel;
        lastPixel = tmp;
      }
      if (pixelPos < pixelCount) {
        pixels[pixelPos++] = lastPixel;
      }
    }
  }

  protected void readCode() throws IOException {
    // A clear bit 0x80 selects literal runs, and the low six bits go to readRunCode.
    int b = stream.readUnsignedByte();
    firstLine = (b & 0x40) != 0;
    literalMode = (b & 0x80) == 0;
    readRunCode(b & 0x3f);
  }

  // Reads a delta against the previous pixel (16-bit colour depth).
  private int readPixel16(final int prevPixel) throws IOException {
    int y;
    int u;
    int v;
    int b = stream.readUnsignedByte();
    // One byte packs y in bits 0-1, v in bits 2-3 and u in bits 4-6 and raises lastFlags; two
    // bytes carry three 5-bit fields and lower it.
    if ((b & 0x80) == 0) {
      y = b & 3;
      u = b >> 4;
      v = (b >> 2) & 3;
      lastFlags++;
    } else {
      int second = stream.readUnsignedByte();
      y = ((b >>> 2) & 31);
      u = ((b << 3) & 24) | (second & 7);
      v = (second >>> 3);
      lastFlags--;
    }
    // Odd codes fold to negative steps: 1 becomes 62, which shifted left by 2 is 0xF8 and lowers
    // an 8-bit channel by 8, while 2 adds 8.
    v ^= (63 * (v & 1));
    u ^= (63 * (u & 1));
    y ^= (63 * (y & 1));
    // The result keeps each channel's top five bits and repeats their top three in the low bits to
    // rebuild a full byte.
    final int sum = (prevPixel | 0x070707) + ((v << 18) + (u << 10) + (y << 2));
    return (sum & 0xf8f8f8) | ((sum >> 5) & 0x070707);
  }

  // Reads a delta against the previous pixel (24-bit colour depth).
  private int readPixel24(final int prevPixel) throws IOException {
    int y;
    int u;
    int v;
    // A non-negative byte starts the two-byte form; prefixes 10, 110 and 111 select one byte of
    // 2-bit fields, a byte plus readInt, or three raw bytes, and shorter forms raise lastFlags
    // more.
    int b = stream.readByte();
    if ((b & 0x80) == 0) {
      lastFlags++;
      int second = stream.readUnsignedByte();
      y = b & 0x1f;
      u = ((b >>> 2) & 0x18) | (second & 7);
      v = (second >>> 3);
    } else if ((b & 0x40) == 0) {
      lastFlags += 2;
      y = b & 3;
      u = (b >> 2) & 3;
      v = (b >> 4) & 3;
    } else if ((b & 0x20) == 0) {
      lastFlags--;
      int word = stream.readInt();
      y = ((b << 2) & 0x7C) | ((word >> 7) & 2) | (word & 1);
      u = (word >>> 1) & 0x7F;
      v = word >>> 9;
    } else {
      lastFlags -= 2;
      y = stream.readUnsignedByte();
      u = stream.readUnsignedByte();
      v = stream.readUnsignedByte();
    }
    // The same folding on 9 bits: 1 becomes 510, which lands in its byte as 255, minus one, and
    // even codes add half their value.
    v ^= (511 * (v & 1));
    u ^= (511 * (u & 1));
    y ^= (511 * (y & 1));
    return (prevPixel + ((v << 15) | (u << 7) | (y >> 1))) & 0xffffff;
  }

  private int readCachedPixel16(int firstByte) throws IOException {
    // The 15 bits after the flag bit are a 5-5-5 colour, and their hash picks an even slot.
    int temp = ((firstByte & 0x7F) << 8) | stream.readUnsignedByte();
    int index = ((temp ^ (temp >>> 4) ^ (temp >>> 7) ^ (temp >>> 13)) & 0x3F) << 1;
    // Red, green and blue move to separate bytes and their low bits are filled, so 0x7FFF becomes
    // 0xFFFFFF.
    temp = ((temp << 9) | (temp << 3)) & 0xF800F8 | ((temp << 6) & 0xF800);
    temp |= (temp >> 5) & 0x070707;
    // The new colour takes the even slot and pushes the former one to the odd slot, dropping the
    // oldest.
    colorCache[index + 1] = colorCache[index];
    colorCache[index] = temp;
    return temp;
  }

  private int readNewPixel24() throws IOException {
    int pixel = stream.readPixel();
    int index = ((pixel ^ (pixel >>> 5) ^ (pixel >>> 11) ^ (pixel >>> 15) ^ (pixel >>> 20)) & 0x3F) << 1;
    colorCache[index + 1] = colorCache[index];
    colorCache[index] = pixel;
    return pixel;
  }

  private int readCacheEntry(int offset) {
    int val = colorCache[offset];
    // A hit on the older odd slot swaps it with the even slot, so it survives the next insert into
    // this pair.
    if ((offset & 1) != 0) {
      offset &= ~1;
      colorCache[offset + 1] = colorCache[offset];
      colorCache[offset] = val;
    }
    return val;
  }

  private static final int[] buildPalette16() {
    int[] colorCache = new int[128];
    String s = "0000611020007e1f400021106000011063ff000043ff7f0823ff7e1803ff673903f0611823f0411843f0211863f00118011f5ad67f00211f411f7e10611f000041002010610000100100601021007f1f7f18000000000000084200007e087bde23e0201803e0001863e0601843e04018401f7f10601f35ad001f00007e00201f39ce00007d084a527fe07c18000000000200631022007c1f4200231062000310031f00007d00231f431f7c10631f0421631802084318220823184208031862087d18252956b50000000000007ff07c0843002210630002100300621023007d1f421f7d10621f0000021f6b5a7c00221f7fff2218021863086218030842182308";
    int pos = 0;
    final char[] ch = s.toCharArray();
    // Four hex digits per entry, widened to 24-bit as in readCachedPixel16.
    for (int i = 0; i < colorCache.length; i++) {
      int val = Character.digit(ch[pos++], 16) << 12 | Character.digit(ch[pos++], 16) << 8
          | Character.digit(ch[pos++], 16) << 4 | Character.digit(ch[pos++], 16);
      val = ((val << 9) | (val << 3)) & 0xF800F8 | ((val << 6) & 0xF800);
      colorCache[i] = val | (val >> 5) & 0x070707;
    }
    return colorCache;
  }

  private static final int[] buildPalette24() {
    int[] colorCache = new int[128];
    String s = "000000ff8000ecececbfbfbfc7c7c7949494dedede8d8d8d000080ff8080c2c2c29191910000c0ff80c0f0f0f0a3a3a3800000ffc000e3e3e3b0b0b0c000c0c8c8c8d1d1d1828282c00000800080cdcdcd9e9e9e8000c0ffc0c0ffffffacacacebebebb8b8b8ff0000008000c0ffffd9d9d9c0c0c0939393c5c5c5969696008080c0c00080fffff7f7f7ff00c00080c0e4e4e4b7b7b780800000c000d6d6d6858585c080c0cfcfcfcacaca999999808080c0800000fffff8f8f88080c000c0c000ffc0d0d0d08080ff00c0ff00ff80e2e2e2fbfbfba8a8a8fefefeadadadc080ffe7e7e700ff00ccccccd5d5d586868680ffc0dfdfdfff00ff0080ffc0ff0080ff80f4f4f4a7a7a7c0ffc0f1f1f1c0c0ffe8e8e880ff00c0ff80dadada8989898000ffffc0ffffffc0d7d7d7fcfcfcafafafffff80e5e5e5c000ffe0e0e0f9f9f9aaaaaad2d2d2818181ffff00cbcbcb0000ffff80ffd8d8d88b8b8bf3f3f3a0a0a0eaeaeab9b9b9efefefbcbcbcf6f6f6a5a5a5dddddd8e8e8ec4c4c4979797";
    int pos = 0;
    final char[] ch = s.toCharArray();
    // Six hex digits per entry give a 24-bit colour directly.
    for (int i = 0; i < colorCache.length; i++) {
      colorCache[i] = (Character.digit(ch[pos++], 16) << 20) | (Character.digit(ch[pos++], 16) << 16)
          | (Character.digit(ch[pos++], 16) << 12) | (Character.digit(ch[pos++], 16) << 8)
          | (Character.digit(ch[pos++], 16) << 4) | Character.digit(ch[pos++], 16);
    }
    return colorCache;
  }
}
