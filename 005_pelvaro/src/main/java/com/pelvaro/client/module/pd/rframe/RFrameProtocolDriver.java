/*
 * Splits the incoming byte stream into frames, each a two-byte little-endian length followed by
 * that many bytes, and hands each complete frame to the DataConsumer; writeBytes adds the same
 * prefix to outgoing blocks. A frame or length split across calls is held in frameBuffer and the
 * state fields, and the next consumeData call completes it before reading further. Frames that lie
 * wholly within one call are delivered straight from the caller's buffer without copying. When
 * disabled, data passes through unchanged in both directions.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class RFrameProtocolDriver implements ProtocolDriver
{
  private static final String logPrefix = "RFrameProtDriver>   ";
  private static final boolean debugEnabled = false;
  private static final int majorVersion = 2;
  private static final int reservedFlags = 0;
  private ModuleHost session;
  private boolean enabled = false;
  private int encodingType = 1;
  private DataConsumer dataConsumer;
  private OutputChannel writeStream;
  private static final int minorVersion = 1;
  private static final int moduleClassVersion = 1;
  private static final String moduleName = "RFrameProtocolDriver.class";
  private static final String hostModuleName = "PDRFRAME";
  private static final Date moduleDate = new Date();
  private static final int unusedFlags = 0;
  /**
   * Holds one partial frame; it starts at 2048 bytes and grows to the largest frame length seen,
   * never shrinking.
   */
  private byte[] frameBuffer = new byte[2048];
  /**
   * Bytes of the pending frame already copied into frameBuffer.
   */
  private int bufferedLength;
  private int frameLength;
  /**
   * Bytes still needed to complete the pending frame.
   */
  private int remainingLength;
  /**
   * Set while a frame or its length is split across calls.
   */
  private boolean inFrame;
  /**
   * Set when only the low length byte has arrived; lengthLowByte holds it.
   */
  private boolean expectingLengthHigh;
  private int lengthLowByte;

  public void initialize(ModuleHost session, ProfileReader profile) throws ProtocolException
  {
    this.session = session;
  }

  public void open()
  {
  }

  public void close()
  {
    this.session = null;
    this.dataConsumer = null;
  }

  public int getModuleClass()
  {
    return 4;
  }

  public int getVersionL()
  {
    return 1;
  }

  public int getVersionH()
  {
    return 1;
  }

  public String getModuleName()
  {
    return "RFrameProtocolDriver.class";
  }

  public String getHostModuleName()
  {
    return "PDRFRAME";
  }

  public Date getModuleDate()
  {
    DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");

    String sdate = BuildInfo.getBuildDate();
    if (sdate.length() != 0) {
      try {
        return sdf.parse(sdate);
      } catch (ParseException exception) {
        return moduleDate;
      }
    }
    return moduleDate;
  }

  public int getModuleSize()
  {
    return 0;
  }

  public int getEncodingType()
  {
    return this.encodingType;
  }

  public void setEncodingType(int encodingType)
  {
    this.encodingType = encodingType;
  }

  public CapabilityList getCapabilityList()
  {
    return null;
  }

  public void setCapabilityList(CapabilityList list)
  {
  }

  /**
   * Switches framing on or off only; any partial frame state is kept.
   */
  public void setEnabled(boolean enable) {
    this.enabled = enable;
  }

  public void reset() {
    this.enabled = false;
  }

  public int getProtocolClass() {
    return 9;
  }

  /**
   * Adds nothing to the init response.
   */
  public void addInitResponseData(OffsetableOutputStream initData) {
  }

  public void setDataConsumer(DataConsumer consumer) {
    this.dataConsumer = consumer;
  }

  public void setWriteStream(OutputChannel outputChannel) {
    this.writeStream = outputChannel;
  }

  // Splits the incoming stream into frames, each preceded by a little-endian 16-bit length.
  public void consumeData(byte[] buffer, int start, int size)
  {
    if (this.enabled) {
      int subSize = size;
      int subStart = start;

      // First finishes whatever the previous call left pending.
      if (this.inFrame)
      {
        if (this.expectingLengthHigh) {
          // Joins the saved low byte with this call's first byte: low 0x2C and high 0x01 give 300.
          this.frameLength = (this.lengthLowByte | (buffer[subStart] & 0xFF) << 8);
          ensureFrameCapacity(this.frameLength);

          this.bufferedLength = 0;
          this.remainingLength = this.frameLength;
          subStart++;
          subSize--;
          this.expectingLengthHigh = false;
        }

        // Still short, so all of this block is copied and the driver waits for more.
        if (this.remainingLength > subSize) {
          System.arraycopy(buffer, subStart, this.frameBuffer, this.bufferedLength, subSize);

          this.bufferedLength += subSize;
          this.remainingLength -= subSize;
          return;
        }

        // Copies only the missing tail; the bytes after it belong to later frames.
        System.arraycopy(buffer, subStart, this.frameBuffer, this.bufferedLength, this.remainingLength);

        // Delivered from index 0 of frameBuffer, which the next partial frame reuses and
        // overwrites.
        this.dataConsumer.consumeData(this.frameBuffer, 0, this.frameLength);

        subStart += this.remainingLength;
        subSize -= this.remainingLength;
        this.inFrame = false;
      }

      // Each pass reads one length and delivers or buffers one frame. Example: 05 00 AA BB CC
      // buffers three bytes with remainingLength 2; a following call of DD EE 01 00 FF finishes
      // that frame, then delivers FF.
      while (true) {
        if (subSize == 0)
          return;
        if (subSize < 2)
          break;
        int rFrameHeaderLength = (buffer[subStart] & 0xFF) | (buffer[(subStart + 1)] & 0xFF) << 8;

        subStart += 2;
        subSize -= 2;
        // A whole frame is present and is passed as a slice of the caller's buffer; a zero length
        // delivers an empty slice.
        if (rFrameHeaderLength <= subSize) {
          this.dataConsumer.consumeData(buffer, subStart, rFrameHeaderLength);

          subStart += rFrameHeaderLength;
          subSize -= rFrameHeaderLength;
        }
        else {
          // Partial frame: copies what is here and records how much is missing.
          this.inFrame = true;
          ensureFrameCapacity(rFrameHeaderLength);
          System.arraycopy(buffer, subStart, this.frameBuffer, 0, subSize);

          this.frameLength = rFrameHeaderLength;
          this.bufferedLength = subSize;
          this.remainingLength = (rFrameHeaderLength - subSize);
          return;
        }
      }
      // Only the low byte of the next length arrived; keep it for the next call.
      this.lengthLowByte = (buffer[subStart] & 0xFF);
      this.expectingLengthHigh = true;
      this.inFrame = true;
    }
    else {
      this.dataConsumer.consumeData(buffer, start, size);
    }
  }

  /**
   * Replaces the array rather than growing it, dropping its contents; both callers fill it from
   * index 0 afterwards.
   */
  private void ensureFrameCapacity(int length)
  {
    if (this.frameBuffer.length < length)
      this.frameBuffer = new byte[length];
  }

  /**
   * Writes the length little-endian into the two bytes before start, overwriting them in the
   * caller's buffer when start is at least 2; otherwise the payload is copied two bytes into a new
   * array. Size 300 gives 0x2C then 0x01.
   */
  public void writeBytes(byte[] buffer, int start, int size) throws IOException
  {
    if (this.enabled) {
      if (start < 2)
      {
        byte[] result = new byte[size + 2];
        System.arraycopy(buffer, start, result, 2, size);
        buffer = result;
        start = 2;
      }
      buffer[(start - 2)] = (byte)size;
      buffer[(start - 1)] = (byte)(size >> 8);
      start -= 2;
      size += 2;
    }
    this.writeStream.writeBytes(buffer, start, size);
  }

  public void flush() throws IOException
  {
    this.writeStream.flush();
  }
}
