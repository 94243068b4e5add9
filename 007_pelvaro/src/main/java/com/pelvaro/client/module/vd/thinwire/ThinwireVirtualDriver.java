/*
 * Reads command bytes from the virtual channel and passes each one to one of two codecs that share
 * a single BitmapPainter; the bytes 131 and 144 switch the codec. initialize applies profile
 * settings and may open a persistent cache. createChannel binds the codecs to the channel and the
 * winstation, and setSession hands them the display that processPacket later reads when it writes
 * the display, cache and color-map parameters. A state field shared by run, divert and
 * completeObjectRead lets recorded commands be searched for and replayed from a ReplayBuffer
 * before live channel reading resumes.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.ThinwireCapability;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;
import com.pelvaro.client.module.framing.ModuleBase;
import com.pelvaro.client.module.framing.ReplayBuffer;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.VdFactory;
import com.pelvaro.client.util.PlatformInfo;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public final class ThinwireVirtualDriver extends VirtualDriver
  implements ClientConstants, ConfigurableItem, OrderHandler
{
  private static final VirtualDriver.ModuleConfig CHANNEL_DESCRIPTOR = new VirtualDriver.ModuleConfig("Thinwire", 1, 5, "CTXTW  ", 4096);
  private static final int FLAG_1 = 1;
  private static final int FLAG_2 = 2;
  private static final int FLAG_4 = 4;
  private static final int FLAG_8 = 8;
  private static final int CAP_1 = 1;
  private static final int CAP_2 = 2;
  private static final int CAP_4 = 4;
  private static final int CAP_8 = 8;
  private static final int CAP_16 = 16;
  private static final int CAP_32 = 32;
  private static final int CAP_64 = 64;
  private static final int CAP_128 = 128;
  private static final int CAP_256 = 256;
  private static final int CAP_512 = 512;
  private static final int CAP_2048 = 2048;
  private int colorDepth = 8;
  private static final int SECOND_HEADER_DEPTH = 14;
  private static final int MAX_DIMENSION = 32768;
  private static final int MAX_DIMENSION_ALT = 32768;
  /**
   * Shared by both codecs, so bitmaps drawn by either codec land in the same painter.
   */
  private final BitmapPainter bitmapCache = new BitmapPainter();
  /**
   * Index 0 also opens the persistent cache in initialize; index 1 reopens it in setCapabilityList
   * and is cast to ThinwireCommandHandler for replay.
   */
  private ThinwireChannel[] codecs = { new ThinwireDecoder2(this.bitmapCache), new ThinwireCommandHandler(this.bitmapCache) };
  /**
   * Holds the codec that receives the current command byte; dispatchCommand changes it and run
   * clears it to null on exit.
   */
  private ThinwireChannel activeCodec = this.codecs[0];
  private static final int STATE_IDLE = 0;
  private static final int STATE_SENDING = 1;
  private static final int STATE_WAITING = 2;
  private static final int STATE_DRAINING = 3;
  private ReplayBuffer commandReader;
  /**
   * 0 reads the live channel, 1 continues a replay search, 2 waits for completeObjectRead, and 3
   * replays matched bytes; run branches on this value.
   */
  private int state;
  private Thread worker;
  private DrawContext displayInfo;
  private boolean persistentCacheEnabled;
  /**
   * Starts with the same value as persistentCacheEnabled but is tracked separately, because
   * setCapabilityList may turn it off while the first codec's cache stays open.
   */
  private boolean cacheCapabilityActive;
  private String persistentCachePath;
  private int persistentCacheSize;
  private int persistentCacheMinBitmap;
  private static final String HOST_MODULE_NAME = "VDTW30";

  public ThinwireVirtualDriver()
  {
    super("Thinwire", CHANNEL_DESCRIPTOR);
    setEncodingType(1);
  }

  public void initialize(IcaProfile profile)
  {
    // The cache is considered only when file access is not limited and the profile enables it.
    this.persistentCacheEnabled = (this.cacheCapabilityActive = (!PrivilegeState.isFileAccessLimited()) && (profile.getBoolean("PersistentCacheEnabled", false)));
    this.persistentCacheSize = profile.getInt("user", "WFClient", "PersistentCacheSize", 10, 10485760);
    // Sizes below 10485760 are raised to that floor, so a profile value of 5000000 becomes
    // 10485760.
    if (this.persistentCacheSize < 10485760)
      this.persistentCacheSize = 10485760;
    this.persistentCacheMinBitmap = profile.getInt("user", "WFClient", "PersistentCacheMinBitmap", 10, 2057);
    this.persistentCacheMinBitmap = Math.max(this.persistentCacheMinBitmap, 2057);
    this.persistentCachePath = profile.getString("user", "WFClient", "PersistentCachePath", null);
    // Only 4 and 8 are kept; any other DesiredColor value, including the default 2, gives depth 2.
    switch (profile.getInt("DesiredColor", 10, 2))
    {
    case 4:
      this.colorDepth = 4;
      break;
    case 8:
      this.colorDepth = 8;
      break;
    default:
      this.colorDepth = 2;
      break;
    }
    for (int i = 0; i < this.codecs.length; i++)
    {
      ThinwireChannel codec = this.codecs[i];
      if (codec != null)
        codec.setDriver(this, profile);
    }
    if (this.persistentCacheEnabled)
      try
      {
        // The cache stays enabled only if the first codec manages to open it; a SecurityException
        // also disables it.
        this.persistentCacheEnabled = this.codecs[0].openTarget(this.persistentCachePath, this.persistentCacheSize, this.persistentCacheMinBitmap);
      }
      catch (SecurityException e)
      {
        this.persistentCacheEnabled = false;
      }
  }

  public String getHostModuleName()
  {
    return "VDTW30";
  }

  public void createChannel(VdFactory factory)
  {
    super.createChannel(factory);
    // Each new channel gets a fresh replay buffer and starts in the live-reading state.
    this.commandReader = new ReplayBuffer();
    this.state = 0;
    ModuleBase winstation = factory.getWinstation();
    for (int i = 0; i < this.codecs.length; i++)
    {
      ThinwireChannel codec = this.codecs[i];
      codec.bindStream(this.channel);
      // A codec that refuses the winstation aborts channel creation with that codec's class name.
      if (!codec.attachSink(winstation))
        throw new IllegalStateException(new StringBuffer("Problem setting WD on ").append(codec.getClass().getName()).toString());
    }
  }

  public void setSession(Session session)
  {
    super.setSession(session);
    this.displayInfo = session.getDisplay();
    for (int i = 0; i < this.codecs.length; i++)
      this.codecs[i].setDisplay(this.displayInfo);
  }

  public void divert(File file, int seed1, int seed2, int seed3)
    throws IOException
  {
    // The replay search key is derived from the three seeds by the command handler, then located
    // in the channel data and recorded to the given file.
    byte[] searchKey = ((ThinwireCommandHandler)this.activeCodec).mixSeed(seed1, seed2, seed3);
    try
    {
      this.commandReader.startSearch(this.channel, searchKey, file);
    }
    catch (ClassCastException e)
    {
    }
    // If a replay was in progress, the handler is pointed back at the live channel before the new
    // search starts.
    if (this.state == 3)
      ((ThinwireCommandHandler)this.activeCodec).feedChannelData(this.channel);
    this.state = 1;
  }

  public void completeObjectRead()
  {
    // Only a finished search moves to replay; in any other state this call does nothing.
    if (this.state == 2)
    {
      ((ThinwireCommandHandler)this.activeCodec).feedChannelData(this.commandReader);
      this.state = 3;
    }
  }

  // Buffer size grows with the pixel count and is rounded down to a multiple of 2048
  private static int bufferSizeFor(Dimension size)
  {
    int bufferSize;
    int pixels = size.width * size.height;
    // For 800x600 (480000 pixels) the third tier gives 720000, which masks down to 718848; for
    // 640x480 it gives 512000, which is already a multiple of 2048.
    if (pixels <= 122880)
      bufferSize = Math.max((int)(2.5D * pixels + 0.5D), 102400);
    else if (pixels <= 256000)
      bufferSize = Math.max(2 * pixels, 307200);
    else if (pixels <= 512000)
      bufferSize = Math.max((int)(1.5D * pixels + 0.5D), 512000);
    else
      bufferSize = Math.max(pixels, 768000);
    return bufferSize & 0xFFFFF800;
  }

  public void processPacket(OffsetOutputStream out)
  {
    Dimension maxSize = this.displayInfo.getMaximumDisplaySize();
    OffsetOutputStream currentHeader = new OffsetOutputStream();
    Dimension displaySize = this.displayInfo.getDisplaySize();
    // The reported size is capped by the maximum display size before it is used for the header and
    // the buffer size.
    displaySize.width = Math.min(displaySize.width, maxSize.width);
    displaySize.height = Math.min(displaySize.height, maxSize.height);
    int bufferSize = bufferSizeFor(displaySize);
    // A quarter of the buffer is multiplied by 3 at depth 8 and by 2 at depth 4, and left as is at
    // depth 2; for 718848 at depth 8 this gives 539136.
    int colorBufferSize = bufferSize / 4;
    switch (this.colorDepth)
    {
    case 8:
      colorBufferSize *= 3;
      break;
    case 4:
      colorBufferSize *= 2;
      break;
    }
    writeDisplayHeader(currentHeader, displaySize, bufferSize, this.colorDepth);
    byte[] currentBytes = currentHeader.toByteArray();
    out.write(currentBytes, 0, currentBytes.length);
    OffsetOutputStream maxHeader = new OffsetOutputStream();
    int maxBufferSize = bufferSizeFor(maxSize);
    // The second header describes the maximum display size with a fixed depth of 14, after the
    // header for the current size.
    writeDisplayHeader(maxHeader, maxSize, maxBufferSize, 14);
    byte[] maxBytes = maxHeader.toByteArray();
    out.write(maxBytes, 0, maxBytes.length);
    writeCacheParams(out, maxBufferSize, colorBufferSize);
    writeColorMapHeader(out);
  }

  private void writeDisplayHeader(OffsetOutputStream out, Dimension size, int bufferSize, int depth)
  {
    out.write((byte)2);
    out.write(0);
    AppUtil.writeShort(out, 32768);
    AppUtil.writeInt(out, bufferSize);
    // The flags start at 513 and bits are added by condition; with cursor support, no persistent
    // cache and equal minimum and maximum sizes, the value is 521.
    int flags = 513;
    if (PlatformInfo.isCursorSupport())
      flags |= 8;
    if (this.persistentCacheEnabled)
      flags |= 64;
    if (!this.displayInfo.getMaximumDisplaySize().equals(this.displayInfo.getMinimumDisplaySize()))
      flags |= 256;
    AppUtil.writeInt(out, flags);
    AppUtil.writeShort(out, depth);
    out.write(0);
    out.write(0);
    ByteArrayOutputStream sizeBytes = new ByteArrayOutputStream();
    // Each dimension is capped at 32768 so it fits the header fields.
    AppUtil.writeShort(sizeBytes, Math.min(size.width, 32768));
    AppUtil.writeShort(sizeBytes, Math.min(size.height, 32768));
    out.writeReference(sizeBytes.toByteArray());
    AppUtil.writeShort(out, 1);
  }

  private void writeCacheParams(OffsetOutputStream out, int maxBufferSize, int colorBufferSize)
  {
    for (int i = 0; i < 36; i++)
      out.write(0);
    AppUtil.writeInt(out, 32768);
    AppUtil.writeInt(out, maxBufferSize);
    AppUtil.writeInt(out, 0);
    AppUtil.writeInt(out, 0);
    AppUtil.writeInt(out, this.persistentCacheSize);
    AppUtil.writeInt(out, this.persistentCacheMinBitmap);
    AppUtil.writeInt(out, 0);
    AppUtil.writeInt(out, 8);
    int bits;
    int threshold;
    // Number of bits needed for the color buffer size, plus one
    if (colorBufferSize > 1)
    {
      bits = 1;
      // For 539136, which needs 20 bits, bits becomes 21, the next byte is 14 and the threshold is
      // 2097152/12 = 174762.
      for (int m = colorBufferSize; m > 0; m >>>= 1)
        bits++;
    }
    else
    {
      bits = 31;
    }
    threshold = (1 << bits) / 12;
    out.write(bits);
    out.write(0);
    out.write(bits - 7);
    out.write(0);
    AppUtil.writeInt(out, threshold);
    // The minimum bitmap size is sent only while the capability-driven cache is still active.
    AppUtil.writeInt(out, this.cacheCapabilityActive ? this.persistentCacheMinBitmap : 0);
  }

  private void writeColorMapHeader(OffsetOutputStream out)
  {
    OffsetOutputStream section = new OffsetOutputStream();
    byte[] colorMap = new byte[4];
    colorMap[0] = 4;
    colorMap[2] = 3;
    section.write(0);
    section.write(1);
    section.writeReference(colorMap);
    byte[] sectionBytes = section.toByteArray();
    // The length prefix is taken from the finished section bytes, so it always matches what
    // follows.
    AppUtil.writeShort(out, sectionBytes.length);
    out.writeReference(sectionBytes);
  }

  public final void run()
  {
    // Every codec gets its idle call once before the read loop starts.
    for (int i = 0; i < this.codecs.length; i++)
      this.codecs[i].onIdle();
    try
    {
      while (true)
      {
        switch (this.state)
        {
        case 1:
          // The search runs step by step until continueSearch returns false, then waits in state 2
          // for completeObjectRead.
          if (!this.commandReader.continueSearch())
            this.state = 2;
          continue;
        case 3:
          if (this.commandReader.isMatched())
          {
            try
            {
              // Replayed bytes are dispatched one at a time until the replay buffer signals its
              // end with EOFException.
              dispatchCommand(this.commandReader.readByte());
              continue;
            }
            catch (EOFException endOfReplay)
            {
              // When the replay is exhausted, processing returns to the live channel and the
              // replay blocks are trimmed.
              this.state = 0;
              ((ThinwireCommandHandler)this.activeCodec).feedChannelData(this.channel);
              this.commandReader.trimBlocks();
              continue;
            }
          }
          // If nothing matched, the replay is dropped and one live byte is dispatched directly.
          this.state = 0;
          ((ThinwireCommandHandler)this.activeCodec).feedChannelData(this.channel);
          this.commandReader.trimBlocks();
          dispatchCommand(this.channel.readByte());
          continue;
        default:
          dispatchCommand(this.channel.readByte());
          continue;
        }
      }
    }
    catch (EOFException e)
    {
      // End of the channel ends reading normally; any other failure is reported as a
      // VirtualDriverException, and Errors are rethrown after being reported.
      this.channel.endReading();
    }
    catch (Exception e)
    {
      this.channel.endWriting(new VirtualDriverException(e, this, true));
    }
    catch (Error e)
    {
      this.channel.endWriting(new VirtualDriverException(e, this, true));
      throw e;
    }
    finally
    {
      // Whatever the outcome, the active codec is cleared, each codec is closed and the replay
      // blocks are trimmed.
      this.activeCodec = null;
      for (int j = 0; j < this.codecs.length; j++)
        if (this.codecs[j] != null)
          this.codecs[j].close();
      this.commandReader.trimBlocks();
    }
  }

  private void dispatchCommand(byte command)
    throws IOException
  {
    // Masking with 0xFF turns the signed byte into 0–255, so that 131 and 144 can match; the byte
    // that selects a codec is also passed to that codec.
    switch (command & 0xFF)
    {
    case 131:
      this.activeCodec = this.codecs[0];
      break;
    case 144:
      this.activeCodec = this.codecs[1];
    }
    this.activeCodec.writeCommand(command);
  }

  public CapabilityList getCapabilityList()
  {
    CapabilityList capabilities = new CapabilityList();
    capabilities.addCapability(new ThinwireCapability());
    return capabilities;
  }

  public void setCapabilityList(CapabilityList capabilities)
  {
    // Without capability 12 from the other side the cache is turned off; with it, the second codec
    // must also manage to open the cache for it to stay active.
    if ((capabilities != null) && (capabilities.getCapability(12) != null))
    {
      if (this.cacheCapabilityActive)
        try
        {
          this.cacheCapabilityActive = this.codecs[1].openTarget(this.persistentCachePath, this.persistentCacheSize, this.persistentCacheMinBitmap);
        }
        catch (SecurityException e)
        {
          this.cacheCapabilityActive = false;
        }
    }
    else
      this.cacheCapabilityActive = false;
  }
}
