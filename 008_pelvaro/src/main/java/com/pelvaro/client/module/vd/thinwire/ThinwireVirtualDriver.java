/*
 * Runs a thinwire display channel as a thread: run reads opcodes from the stack channel and hands
 * each one to either a thinwire 1 or a thinwire 2 decoder. Opcodes 131 and 144 choose the decoder,
 * and both decoders share one BitmapCache. writeBitmap and flushBitmap move the thinwire 2 decoder
 * onto a ReplayBuffer, so buffered bitmap data is decoded before live input resumes; the state
 * field coordinates that switch between the caller and the thread. encodeFrame builds the setup
 * data from the canvas size, the color depth and the persistent cache settings. attachStack must
 * precede run, and setSession must precede encodeFrame, because they set the channel, replay
 * buffer and surface that those methods dereference.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.ThinwireCapability;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriverFailure;
import com.pelvaro.client.module.virtualdriver.VirtualDriverInfo;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapCache;
import com.pelvaro.client.module.vd.thinwire.two.Thinwire2Decoder;
import com.pelvaro.client.module.wd.ReplayBuffer;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.SessionHandler;
import com.pelvaro.client.util.PatchableByteStream;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Virtual driver that switches between the thinwire 1 and thinwire 2 decoders
 * and replays buffered bitmap data.
 */
public final class ThinwireVirtualDriver
    extends VirtualDriver
    implements ClientConstants, ClientSettingKeys, ThinwireCodes {

  /**
   * The channel name and the 65536 maximum buffer size reach stack.openChannel through
   * VirtualDriver.attachStack; 1 and 5 become the descriptor's priority and flags.
   */
  private static final VirtualDriverInfo INFO = new VirtualDriverInfo("Thinwire",
                                                                      1,
                                                                      5,
                                                                      "CTXTW  ",
                                                                      65536);

  private static final int OPTION_1 = 0x0001;
  private static final int OPTION_2 = 0x0002;
  private static final int OPTION_4 = 0x0004;
  private static final int OPTION_8 = 0x0008;

  /**
   * writeHeader combines FLAG_1, FLAG_8, FLAG_64, FLAG_256, FLAG_512 and FLAG_2048 into the header
   * option word.
   */
  private static final int FLAG_1 = 0x00000001;
  private static final int FLAG_2 = 0x00000002;
  private static final int FLAG_4 = 0x00000004;
  private static final int FLAG_8 = 0x00000008;
  private static final int FLAG_16 = 0x00000010;
  private static final int FLAG_32 = 0x00000020;
  private static final int FLAG_64 = 0x00000040;
  private static final int FLAG_128 = 0x00000080;
  private static final int FLAG_256 = 0x00000100;
  private static final int FLAG_512 = 0x00000200;
  private static final int FLAG_2048 = 0x00000800;

  /**
   * Written as the target depth in encodeFrame's first header and used to scale the cache
   * parameter; stays 8 until configure maps DesiredColor to 4, 8 or 2.
   */
  private int colorDepth = 8;

  /**
   * Sent in place of a color depth in the second header that encodeFrame writes, the one
   * describing the preferred canvas.
   */
  private static final int ENCODER_ID = 14;

  /**
   * Written as a short by writeHeader and as an int by writeCacheParams; MAX_BITMAP_DIMENSION caps
   * each side in the header's size element, so a width of 40000 is sent as 32768.
   */
  private static final int MAX_SCREEN_DIMENSION = 32768;

  private static final int MAX_BITMAP_DIMENSION = 32768;

  /**
   * Shared by both decoders: it is passed to Thinwire2Decoder here and to the reflectively built
   * thinwire 1 decoder in the constructor.
   */
  private final BitmapCache bitmapCache = new BitmapCache();

  // Thinwire 1 decoder; stays null when it cannot be loaded.
  private ThinwireDecoder oneDriver = null;
  private final Thinwire2Decoder twoDriver = new Thinwire2Decoder(bitmapCache);

  /**
   * Starts on the thinwire 2 decoder, so opcodes decoded before any 131 or 144 go there; run
   * clears it when the thread ends.
   */
  private ThinwireDecoder activeDriver = twoDriver;

  private static final int STATE_IDLE = 0;
  private static final int STATE_READING = 1;
  private static final int STATE_PENDING = 2;
  private static final int STATE_DRAINING = 3;
  /**
   * Created anew by each attachStack call; it holds the bitmap data that writeBitmap loads and
   * that run replays through the thinwire 2 decoder.
   */
  private ReplayBuffer replayBuffer;
  /**
   * writeBitmap moves IDLE to READING, run moves READING to PENDING once fillBuffer returns false,
   * flushBitmap moves PENDING to DRAINING, and run returns DRAINING to IDLE when the replay runs
   * out.
   */
  private int state;

  private Thread worker;
  private DisplaySurface surface;
  /**
   * usePersistentCache sets FLAG_64 in the headers and becomes the thinwire 1 decoder's
   * openPersistentCache result; persistentCacheReady starts from the same user setting but
   * setCapability settles it through the thinwire 2 decoder.
   */
  private boolean usePersistentCache;
  private boolean persistentCacheReady;
  private String cachePath;
  private int cacheSize;
  private int cacheMinBitmap;

  private static final String VERSION_TAG = "VDTW30";

  private static final short SHORT_1 = 1;
  private static final short SHORT_2 = 2;
  private static final short SHORT_3 = 3;
  private static final short SHORT_4 = 4;
  private static final short SHORT_128 = 128;
  private static final byte BYTE_62 = (byte) 62;
  private static final byte BYTE_16_A = (byte) 16;
  private static final byte BYTE_16_B = (byte) 16;
  private static final byte BYTE_18 = (byte) 18;
  private static final short SHORT_2047_A = 2047;
  private static final short SHORT_2047_B = 2047;

  private static final int INT_32 = 32;
  private static final int INT_16 = 16;

  /**
   * Static initializers run in text order, so this array must stay above INIT_PACKET, which
   * encodes it; buildInitPacket can run this early because every constant it writes is a
   * compile-time constant.
   */
  private static final ThinwireElement[] INIT_ELEMENTS =
  {
      new ThinwireElement(SHORT_4),
      new ThinwireElement(SHORT_3),
      new ThinwireElement(SHORT_1, new byte[] {(byte) INT_32, (byte) INT_16}),
      new ThinwireElement(SHORT_2, buildInitPacket())
  };

  /**
   * Encoded once from INIT_ELEMENTS and reused by every writeInitPacket call.
   */
  private static final byte[] INIT_PACKET = encodeElements(INIT_ELEMENTS);

  /**
   * Marks the driver running and tries to build the thinwire 1 decoder. If any of the caught
   * exceptions occurs, oneDriver stays null and opcode 131 later throws
   * ThinwireUnsupportedVersionException.
   */
  public ThinwireVirtualDriver() {
    super("Thinwire", INFO);
    setStatus(VirtualDriver.STATE_RUNNING);

    try {
      // The thinwire 1 decoder is optional and loaded reflectively.
      Class factoryType = Class.forName("com.pelvaro.client.module.vd.thinwire.one.l");
      // getConstructor looks for a public constructor that takes exactly BitmapCache's runtime
      // class, so the same cache instance is handed to it.
      Constructor ctor = factoryType.getConstructor(new Class[] {bitmapCache.getClass()});
      oneDriver = (ThinwireDecoder) ctor.newInstance(new Object[] {bitmapCache});
    }
    catch (NoSuchMethodException ex) {}
    catch (ClassNotFoundException ex) {}
    catch (IllegalAccessException ex) {}
    catch (IllegalArgumentException ex) {}
    catch (InstantiationException ex) {}
    catch (InvocationTargetException ex) {}
  }

  /**
   * Reads the persistent cache settings and the color depth, then configures both decoders; the
   * user-level PersistentCacheEnabled value is the fallback for the profile's own lookup, and a
   * restricted Environment forces the cache off.
   */
  public void configure(IcaProfile setting) {
    boolean userEnabled = setting.getBoolean("PersistentCacheEnabled",
                           setting.getBoolean("user",
                                              "WFClient",
                                              "PersistentCacheEnabled",
                                              false));
    usePersistentCache = !Environment.isRestricted() && userEnabled;
    persistentCacheReady = usePersistentCache;
    cacheSize = setting.getInt("user",
                               "WFClient",
                               "PersistentCacheSize",
                               10,
                               10485760);
    // Raises any smaller configured size, so a setting of 5000000 becomes 10485760.
    if (cacheSize < 10485760) {
      cacheSize = 10485760;
    }
    cacheMinBitmap = setting.getInt("user",
                                    "WFClient",
                                    "PersistentCacheMinBitmap",
                                    10,
                                    2057);
    // Same lower bound for the minimum bitmap setting: 1000 becomes 2057, while 4096 is kept.
    cacheMinBitmap = Math.max(cacheMinBitmap, 2057);
    cachePath = setting.getString("user", "WFClient", "PersistentCachePath", null);

    // DesiredColor values 4 and 8 are kept as they are; every other value yields 2.
    switch (setting.getInt("DesiredColor", 10, 2)) {
      case 4:
        colorDepth = 4;
        break;
      case 8:
        colorDepth = 8;
        break;
      default:
        colorDepth = 2;
    }

    // Pass the configuration to both decoders
    twoDriver.configure(this, setting);
    if (oneDriver != null) {
      oneDriver.configure(this, setting);
      // Only the thinwire 1 decoder opens the cache here, and its boolean result replaces
      // usePersistentCache; without that decoder the flag keeps the user setting.
      if (usePersistentCache) {
        try {
          usePersistentCache = oneDriver.openPersistentCache(cachePath,
                                                             cacheSize,
                                                             cacheMinBitmap);
        }
        catch (java.lang.SecurityException ex) {
          // Without the needed permissions the persistent cache stays off.
          usePersistentCache = false;
        }
      }
    }
  }

  public String getHelpText() {
    return VERSION_TAG;
  }

  /**
   * super.attachStack must run first because it opens stackDriver, which both decoders receive
   * here; an IllegalStateException results if either decoder rejects the WinstationDriver.
   */
  public void attachStack(SessionHandler stack) {
    super.attachStack(stack);
    // A fresh ReplayBuffer and the IDLE state on each call, so attaching again drops any pending
    // replay data.
    replayBuffer = new ReplayBuffer();
    state = STATE_IDLE;

    final WinstationDriver wdriver = stack.getWinstationDriver();
    if (oneDriver != null) {
      oneDriver.setChannel(stackDriver);
      if (!oneDriver.setWinstationDriver(wdriver)) {
        throw new IllegalStateException("Problem setting WD on " + oneDriver.getClass().getName());
      }
    }
    twoDriver.setChannel(stackDriver);
    if (!twoDriver.setWinstationDriver(wdriver)) {
      throw new IllegalStateException("Problem setting WD on " + twoDriver.getClass().getName());
    }
  }

  public void setSession(com.pelvaro.client.session.Session ctx) {
    super.setSession(ctx);
    // The frame becomes the surface for both decoders and for encodeFrame and writeHeader, which
    // dereference it.
    surface = ctx.getFrame();
    if (oneDriver != null) {
      oneDriver.setSurface(surface);
    }
    twoDriver.setSurface(surface);
  }

  /**
   * Loads bitmap data read by the thinwire 2 decoder into the replay buffer.
   * A replay in progress switches the decoder back to the live channel first.
   */
  public void writeBitmap(File zipFile, int size, int width, int height)
      throws java.io.IOException {
    final byte[] bitmapData = twoDriver.readBitmap(size, width, height);
    try {
      replayBuffer.load(stackDriver, bitmapData, zipFile);
    }
    catch (ClassCastException ex) {
    }

    if (state == STATE_DRAINING) {
      twoDriver.setSource(stackDriver);
    }
    // READING makes run call fillBuffer until it returns false, after which the buffer waits in
    // PENDING for flushBitmap.
    state = STATE_READING;
  }

  public void flushBitmap() {
    // Acts only in PENDING; a call made while run is still READING, or in any other state, is
    // ignored and not queued.
    if (state == STATE_PENDING) {
      twoDriver.setSource(replayBuffer);
      state = STATE_DRAINING;
    }
  }

  /**
   * Scales the buffer with canvas area, with a floor for each band: 320x240 is 76800 pixels, in
   * the first band, so 2.5*76800 = 192000 beats the 102400 floor and rounds down to 190464.
   */
  private static int computeBufferSize(Dimension size) {
    int area = size.width * size.height;
    int result;
    if (area <= 0x1e000) { // up to 120k pixels
      result = Math.max((int)(2.5 * area + 0.5), 0x19000); // 2.5 * screen or 100k
    }
    else if (area <= 0x3e800) { // up to 250k pixels
      result = Math.max(2 * area, 0x4b000); // 2 * screen or 300k
    }
    else if (area <= 0x7d000) { // up to 500k pixels
      result = Math.max((int)(1.5 * area + 0.5), 0x7d000); // 1.5 * screen or 500k
    }
    else { // more than 500k pixels
      result = Math.max(area, 0xbb800); // screen or 750k
    }

    // Round down to a multiple of 2048.
    result &= ~2047;

    return result;
  }

  /**
   * Writes two headers, then the cache parameters, then the init packet, in that order. The first
   * header describes the current canvas clipped to the preferred size, with the configured color
   * depth; the second describes the preferred canvas, with ENCODER_ID.
   */
  public void encodeFrame(PatchableByteStream buffer) {
    Dimension maxCanvas = surface.getPreferredCanvasSize();

    PatchableByteStream bitmap = new PatchableByteStream();
    Dimension size = surface.getCanvasSize();
    size.width = Math.min(size.width, maxCanvas.width);
    size.height = Math.min(size.height, maxCanvas.height);
    int bufSize = computeBufferSize(size);
    writeHeader(bitmap, size, bufSize, colorDepth);
    byte[] packet = bitmap.toByteArray();
    buffer.write(packet, 0, packet.length);

    // cache parameters
    int what = bufSize / 4;
    switch (colorDepth) {
      case 4:
        what *= 2;
        break;
      case 8:
        what *= 3;
        break;
    }

    // Send maximum canvas configuration state
    bitmap = new PatchableByteStream();
    // bufSize is overwritten here, so writeCacheParams gets the preferred canvas size while what
    // keeps the value computed from the clipped canvas.
    bufSize = computeBufferSize(maxCanvas);
    writeHeader(bitmap, maxCanvas, bufSize, ENCODER_ID);
    packet = bitmap.toByteArray();
    buffer.write(packet, 0, packet.length);

    writeCacheParams(buffer, bufSize, what);

    writeInitPacket(buffer);
  }

  /**
   * Fixed layout: bytes 2 and 0, the 32768 screen limit, the buffer size, the option word, the
   * target depth, two zero bytes, a writeShortRef element with the capped width and height, and a
   * trailing short 1.
   */
  private void writeHeader(PatchableByteStream buffer, Dimension size, int bufSize, int targetDepth) {
    buffer.write((byte) 2);
    buffer.write(0);

    StringUtil.writeShort(buffer, MAX_SCREEN_DIMENSION);
    StringUtil.writeInt(buffer, bufSize);

    // Option flags.
    int options = FLAG_1 | FLAG_512; // These are constant values.
    if (com.pelvaro.client.Platform.hasCursorSupportFlag()) {
      options |= FLAG_8;
    }
    if (usePersistentCache) {
      options |= FLAG_64;
    }
    options |= FLAG_2048; // These are constant values.
    // Reads surface, so setSession must already have run; equal preferred and maximum sizes leave
    // FLAG_256 clear.
    if (!surface.getPreferredCanvasSize().equals(surface.getMaximumCanvasSize())) {
      options |= FLAG_256;
    }

    StringUtil.writeInt(buffer, options);
    StringUtil.writeShort(buffer, targetDepth);

    // Two constant zero bytes
    buffer.write(0);
    buffer.write(0);

    // Generate the short element for maximum coordinates.
    final ByteArrayOutputStream element = new ByteArrayOutputStream();
    StringUtil.writeShort(element, java.lang.Math.min(size.width, MAX_BITMAP_DIMENSION));
    StringUtil.writeShort(element, java.lang.Math.min(size.height, MAX_BITMAP_DIMENSION));
    buffer.writeShortRef(element.toByteArray());

    StringUtil.writeShort(buffer, 1);
  }

  /**
   * Emits 36 zero bytes, eight ints (screen limit, buffer size, two zeros, cache size, minimum
   * bitmap, zero, 8), four bytes derived from what, and two more ints.
   */
  private void writeCacheParams(PatchableByteStream buffer, int bufSize, int what) {
    // 36 zero bytes
    for (int i = 0; i < 36; ++i) {
      buffer.write(0);
    }
    StringUtil.writeInt(buffer, MAX_SCREEN_DIMENSION);
    StringUtil.writeInt(buffer, bufSize);
    StringUtil.writeInt(buffer, 0);
    StringUtil.writeInt(buffer, 0);
    StringUtil.writeInt(buffer, cacheSize);
    StringUtil.writeInt(buffer, cacheMinBitmap);
    StringUtil.writeInt(buffer, 0);
    StringUtil.writeInt(buffer, 8);

    // Bit width of the cache parameter, or 31 when it is at most 1.
    int bliff = 1;
    if (what > 1) {
      int quot = what;
      while (quot > 0) {
        ++bliff;
        quot = quot >>> 1;
      }
    }
    else {
      bliff = 31;
    }

    // With bliff 21, it = 2097152 / 12 = 174762.
    int it = (1 << bliff) / 12;

    // next byte: the bit width reduced by 7
    int lcl = bliff - 7;
    buffer.write(bliff);
    buffer.write(0);
    buffer.write(lcl);
    buffer.write(0);

    StringUtil.writeInt(buffer, it);
    // Sends cacheMinBitmap only while persistentCacheReady holds, which setCapability may have
    // cleared; otherwise it sends 0.
    StringUtil.writeInt(buffer, persistentCacheReady ? cacheMinBitmap : 0);
  }

  /**
   * Concatenates each element's writeTo output in array order, so reordering INIT_ELEMENTS changes
   * the bytes sent.
   */
  private static byte[] encodeElements(ThinwireElement[] elements) {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (int i = 0; i < elements.length; i++) {
      elements[i].writeTo(buffer);
    }
    return buffer.toByteArray();
  }

  /**
   * Writes a short 128, the bytes 62, 16, 16 and 18, and two shorts of 2047; the result is the
   * payload of the last INIT_ELEMENTS entry.
   */
  private static byte[] buildInitPacket() {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    StringUtil.writeShort(buffer, SHORT_128);

    buffer.write(BYTE_62);
    buffer.write(BYTE_16_A);
    buffer.write(BYTE_16_B);
    buffer.write(BYTE_18);

    StringUtil.writeShort(buffer, SHORT_2047_A);
    StringUtil.writeShort(buffer, SHORT_2047_B);

    return buffer.toByteArray();
  }

  /**
   * Wraps INIT_PACKET in a packet that starts with 0 and the element count (4), then writes that
   * packet's length as a short before passing the packet to writeShortRef.
   */
  private void writeInitPacket(PatchableByteStream buffer) {
    PatchableByteStream packet = new PatchableByteStream();

    packet.write(0);
    packet.write(INIT_ELEMENTS.length);

    packet.writeShortRef(INIT_PACKET);

    byte[] data = packet.toByteArray();

    StringUtil.writeShort(buffer, data.length);

    buffer.writeShortRef(data);
  }

  /**
   * Thread body: starts the decoders and loops on state until something throws. An EOFException
   * escaping the loop asks the channel to close; any other Exception is reported as a
   * VirtualDriverFailure, and an Error is reported and rethrown. The finally block stops both
   * decoders and trims the replay buffer whatever the cause.
   */
  public final void run() {
    if (oneDriver != null) {
      oneDriver.start();
    }
    twoDriver.start();
    try {
      while (true) {
        switch (state) {
          case STATE_READING:
            // fillBuffer is retried on every pass until it returns false, and no opcodes are
            // dispatched in the meantime.
            if (!replayBuffer.fillBuffer()) {
              state = STATE_PENDING;
            }
            continue;
          case STATE_DRAINING:
            // Replayed bytes are dispatched one per pass; an EOFException during that read or its
            // decoding switches back to live input.
            if (replayBuffer.hasBuffered()) {
              try {
                dispatchOpcode(replayBuffer.readByte());
              }
              catch (java.io.EOFException ex) {
                // Replay exhausted: return to the live channel.
                state = STATE_IDLE;
                twoDriver.setSource(stackDriver);
                replayBuffer.trimBlocks();
              }
            }
            else {
              // With nothing buffered, the decoder returns to the live channel before the next
              // live byte is read in the same pass.
              state = STATE_IDLE;
              twoDriver.setSource(stackDriver);
              replayBuffer.trimBlocks();
              dispatchOpcode(stackDriver.readByte());
            }
            break;
          default:
            // IDLE and PENDING both end up here and read the live channel.
            dispatchOpcode(stackDriver.readByte());
            continue;
        }
      }
    }
    catch (java.io.EOFException ex) {
      // Signal normal termination.
      stackDriver.onCloseRequested();
    }
    catch (Exception ex) {
      stackDriver.reportError(new VirtualDriverFailure(ex, this));
    }
    catch (Error ex) {
      stackDriver.reportError(new VirtualDriverFailure(ex, this));
      throw ex;
    }
    finally {
      activeDriver = null;
      if (oneDriver != null) {
        oneDriver.stop();
      }
      twoDriver.stop();
      // replayBuffer is dereferenced here as well, so run needs attachStack to have run first.
      replayBuffer.trimBlocks();
    }
  }

  /**
   * Masks the byte to 0-255, so (byte) 0x83 reads as 131. 131 selects the thinwire 1 decoder, or
   * throws when none was loaded; 144 selects thinwire 2; any other value keeps the current
   * decoder. The opcode itself, switching ones included, then goes to the selected decoder.
   */
  private void dispatchOpcode(byte opcode)
      throws java.io.IOException, ThinwireUnsupportedVersionException {
    switch (opcode & 0xFF) {
      case 131:
        if (oneDriver == null) {
          throw new ThinwireUnsupportedVersionException();
        }
        activeDriver = oneDriver;
        break;
      case 144:
        activeDriver = twoDriver;
        break;
    }
    activeDriver.decode(opcode);
  }

  /**
   * Advertises a single ThinwireCapability, where the base class returns null.
   */
  public CapabilitySet getCapability() {
    CapabilitySet capset = new CapabilitySet();
    capset.add(new ThinwireCapability());
    return capset;
  }

  /**
   * If capset.get(12) is present and the cache is still marked ready, the thinwire 2 decoder's
   * openPersistentCache result decides readiness; a null set, or one without that entry, turns
   * readiness off.
   */
  public void setCapability(CapabilitySet capset) {
    if (capset != null && capset.get(12) != null) {
      if (persistentCacheReady) {
        try {
          persistentCacheReady = twoDriver.openPersistentCache(cachePath,
                                                               cacheSize,
                                                               cacheMinBitmap);
        }
        catch (java.lang.SecurityException ex) {
          // Without the needed permissions the persistent cache stays off.
          persistentCacheReady = false;
        }
      }
    }
    else {
      persistentCacheReady = false;
    }
  }


}
