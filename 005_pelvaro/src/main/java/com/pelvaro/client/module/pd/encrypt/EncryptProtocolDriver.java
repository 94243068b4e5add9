/*
 * Wraps a session's byte stream in an optional XOR chain keyed by one byte, sitting between a
 * lower OutputChannel and an upper DataConsumer. While enabled but not yet active, each incoming
 * block starts with a command byte that handleCommand acts on: plain or scrambled data, a
 * handshake request answered with the key, or an init message whose keyword decides whether
 * outgoing traffic stays scrambled. In this phase writeBytes puts a command byte in front of each
 * outgoing block. Once active, blocks pass without command bytes and are scrambled in both
 * directions only if encryptOutgoing is set. inChainByte and outChainByte carry state between
 * calls, so blocks must be handled in stream order.
 */
package com.pelvaro.client.module.pd.encrypt;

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
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class EncryptProtocolDriver implements ProtocolDriver
{
  private static final String logPrefix = "EncryptProtDriver>  ";
  private static final int initialVersion = 1;
  private static final boolean debugEnabled = false;
  private static final int minorVersion = 1;
  private static final int reservedFlags = 0;
  private ModuleHost session;
  /**
   * Set by either init command; from then on no command bytes are read or written.
   */
  private boolean encryptionActive = false;
  /**
   * Whether outgoing blocks are scrambled; once encryption is active, it also decides whether
   * incoming blocks are unscrambled.
   */
  private boolean encryptOutgoing = false;
  /**
   * When false, consumeData and writeBytes pass bytes straight through.
   */
  private boolean enabled = false;
  private int encodingType = 1;
  /**
   * Last scrambled byte received; it is XORed into the first byte of the next block that is
   * unscrambled.
   */
  private byte inChainByte;
  /**
   * Last scrambled byte sent; it is XORed into the first byte of the next block that is scrambled.
   */
  private byte outChainByte;
  /**
   * Chosen at random for each instance; sendHandshake sends it to the peer, and scramble and
   * unscramble XOR it into every byte.
   */
  private byte key = (byte)new SecureRandom().nextInt();
  private OutputChannel writeStream;
  private DataConsumer dataConsumer;
  private static final int majorVersion = 1;
  private static final int moduleClassVersion = 1;
  private static final String moduleName = "EncryptProtocolDriver.class";
  private static final String hostModuleName = "PDCRYPT1";
  private static final Date moduleDate = new Date();
  private static final int unusedFlags = 0;

  public EncryptProtocolDriver()
  {
    // Both chains start from 0x43 OR key, so with key 0x01 the first byte in each direction is
    // XORed with 0x43; setEnabled(true) restores this value.
    this.inChainByte = (byte)(0x43 | this.key);
    this.outChainByte = (byte)(0x43 | this.key);
  }

  // Reverses the XOR chain applied by the sender, working from the last byte back.
  private final void unscramble(byte[] buffer, int start, int size)
  {
    // Runs backward because each byte was XORed with the scrambled byte before it, which must
    // still be intact when it is read. Example with key 0x01 and chain 0x43: scrambled 0x52 0x73
    // gives 0x73^0x52^0x01 = 0x20, then 0x52^0x43^0x01 = 0x10.
    int end = start + size - 1;
    // Saved before the loop overwrites it; it becomes the chain byte for the next block.
    byte firstUpByte = buffer[end];
    byte key = this.key;
    for (int j = end; j > start; j--)
      buffer[j] = (byte)(buffer[j] ^ buffer[(j - 1)] ^ key);
    buffer[start] = (byte)(buffer[start] ^ this.inChainByte ^ key);
    this.inChainByte = firstUpByte;
  }

  // XORs each byte with the previous (already scrambled) byte and the key.
  private final void scramble(byte[] buffer, int start, int size)
  {
    int end = start + size - 1;
    byte key = this.key;
    // Mirrors unscramble: plaintext 0x10 0x20 with key 0x01 and chain 0x43 becomes 0x52, then
    // 0x20^0x52^0x01 = 0x73.
    buffer[start] = (byte)(buffer[start] ^ this.outChainByte ^ key);
    for (int j = start + 1; j <= end; j++)
      buffer[j] = (byte)(buffer[j] ^ buffer[(j - 1)] ^ key);
    // The last scrambled byte seeds the next block, so blocks must be scrambled in the order they
    // are written.
    this.outChainByte = buffer[end];
  }

  /**
   * Removes the leading command byte and acts on it. Any IOException, whether from an unknown
   * command, a failed init or a write, is caught here and the call returns quietly.
   */
  private void handleCommand(byte[] buffer, int start, int size)
  {
    int cmd = buffer[start] & 0xFF;
    start++;
    size--;
    try {
      switch (cmd) {
      // Command 0 carries plain data and command 1 carries scrambled data; both are passed on
      // without the command byte.
      case 0:
        this.dataConsumer.consumeData(buffer, start, size);
        return;
      case 2:
        sendHandshake();
        // Set after the key is sent, so later writes are tagged with command 1 and scrambled.
        this.encryptOutgoing = true;
        return;
      case 6:
        handleCryptInit(false, buffer, start, size);
        return;
      case 7:
        handleCryptInit(true, buffer, start, size);
        return;
      case 1:
        unscramble(buffer, start, size);
        this.dataConsumer.consumeData(buffer, start, size);
        return;
      }
      throw new IOException(new StringBuffer("unknown cmd byte(").append(cmd).append(")").toString());
    } catch (IOException exception) {  } 
    return;
  }

  private void sendHandshake()
    throws IOException
  {
    // Three bytes: command 4, a middle byte left unset, then this instance's key.
    byte[] beginInit = new byte[3];
    beginInit[0] = 4;
    beginInit[2] = this.key;
    byte[] out = beginInit;
    this.writeStream.writeBytes(out, 0, out.length);
    this.writeStream.flush();
  }

  private void handleCryptInit(boolean useEncrypt, byte[] buffer, int start, int size) throws IOException
  {
    unscramble(buffer, start, size);
    // The keyword is the last nine bytes of the unscrambled payload.
    String keyword = new String(buffer, start + size - 9, 9);
    byte[] reply = new byte[size + 1];
    System.arraycopy(buffer, start, reply, 1, size);
    // The echo is scrambled again before the keyword check, so outChainByte advances even when the
    // check throws.
    scramble(reply, 1, reply.length - 1);
    if (useEncrypt) {
      // PermCrypt is answered with command 7 and turns on scrambling in both directions from then
      // on.
      if (!"PermCrypt".equals(keyword))
        throw new IOException("encrypt init failed");
      reply[0] = 7;
      this.encryptionActive = true;
      this.encryptOutgoing = true;
    } else {
      // The trailing space fills the nine bytes; this mode activates without scrambling, so later
      // blocks pass unchanged.
      if (!"OffCrypt ".equals(keyword))
        throw new IOException("encrypt init failed");
      reply[0] = 6;
      this.encryptionActive = true;
      this.encryptOutgoing = false;
    }
    this.writeStream.writeBytes(reply, 0, reply.length);
    this.writeStream.flush();
  }

  public void initialize(ModuleHost session, ProfileReader profile) throws ProtocolException
  {
    this.session = session;
  }

  public void open()
  {
  }

  /**
   * Drops the consumer, so setDataConsumer must be called again before more data arrives.
   */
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
    return "EncryptProtocolDriver.class";
  }

  public String getHostModuleName()
  {
    return "PDCRYPT1";
  }

  /**
   * Parses the build date as MM/dd/yyyy:HH:mm:ss; an empty or unparsable value falls back to
   * moduleDate, the time this class was initialised.
   */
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
   * Enabling restarts both chains at 0x43 OR key; disabling leaves the chains and mode flags as
   * they are.
   */
  public void setEnabled(boolean enable) {
    this.enabled = enable;
    if (enable) {
      this.inChainByte = (byte)(0x43 | this.key);
      this.outChainByte = (byte)(0x43 | this.key);
    }
  }

  /**
   * Returns the driver to the disabled command phase; the chain bytes stay as they are until
   * setEnabled(true) resets them.
   */
  public void reset() {
    this.enabled = false;
    this.encryptionActive = false;
    this.encryptOutgoing = false;
  }

  public int getProtocolClass() {
    return 11;
  }

  /**
   * Appends one byte, value 1, to the init response.
   */
  public void addInitResponseData(OffsetableOutputStream initData) {
    initData.write(1);
  }

  public void setDataConsumer(DataConsumer consumer) {
    this.dataConsumer = consumer;
  }

  public void setWriteStream(OutputChannel outputChannel) {
    this.writeStream = outputChannel;
  }

  /**
   * Disabled: pass through. Enabled but not active: read a command. Active: unscramble only if
   * encryptOutgoing, then pass on. Unscrambling works in place on the caller's buffer.
   */
  public void consumeData(byte[] buffer, int start, int size) {
    if (this.enabled) {
      if (this.encryptionActive) {
        if (this.encryptOutgoing) {
          unscramble(buffer, start, size);
        }
        this.dataConsumer.consumeData(buffer, start, size);
      }
      else {
        handleCommand(buffer, start, size); } 
    }
    else this.dataConsumer.consumeData(buffer, start, size);
  }

  public void writeBytes(byte[] buffer, int start, int size) throws IOException
  {
    if (this.enabled) {
      if (this.encryptionActive) {
        if (this.encryptOutgoing) {
          // Scrambles in place, so the caller's buffer is changed.
          scramble(buffer, start, size);
        }
      }
      else {
        // Room for a leading command byte is needed before the payload.
        if (start < 1)
        {
          // With no spare byte before start, the payload is copied one byte in: start 0 and size 3
          // give a four-byte array with the payload at 1 to 3.
          byte[] result = new byte[size + 1];
          System.arraycopy(buffer, start, result, 1, size);
          buffer = result;
          start = 1;
        }
        if (this.encryptOutgoing) {
          // When start is at least 1, the byte before the payload is overwritten in the caller's
          // buffer. Only the payload is scrambled, not the command byte.
          buffer[(start - 1)] = 1;
          scramble(buffer, start, size);
        } else {
          buffer[(start - 1)] = 0;
        }
        // Widens the write to include the command byte.
        start--;
        size++;
      }
    }
    this.writeStream.writeBytes(buffer, start, size);
  }

  public void flush() throws IOException
  {
    this.writeStream.flush();
  }
}
