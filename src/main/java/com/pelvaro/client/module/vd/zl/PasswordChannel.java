/*
 * Handles a channel whose typed characters are appended to a ZLDebugFrame rather than drawn.
 * readBounds reads the surface size and the echo flag after the base bounds. dispatchCommand
 * routes messages by their type byte. sendChar masks input with '*' when the lowest bit of left is
 * set.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.util.PacketWriter;

class PasswordChannel
  extends SurfaceHandler
{
  /** Message types */
  private static final int MSG_DATA = 1;
  private static final int MSG_RESET = 2;

  int width, height;

  boolean echoEnabled = true;

  ZLDebugFrame inputBuffer;

  boolean sending = false;

  PasswordChannel(ZLVirtualDriver driver, int channelId)
  {
    super(driver, channelId);
    inputBuffer = new ZLDebugFrame(this, 4, 50);
  }

  int readBounds(byte[] data, int offset)
  {
    offset = super.readBounds(data, offset);
    width = PacketWriter.readInt(data, offset);
    offset += 4;
    height = PacketWriter.readInt(data, offset);
    offset += 4;
    // four further values are read but not used
    PacketWriter.readInt(data, offset);
    offset += 4;
    PacketWriter.readInt(data, offset);
    offset += 4;
    PacketWriter.readInt(data, offset);
    offset += 4;
    PacketWriter.readInt(data, offset);
    offset += 4;
    // The echo byte is read at the returned offset without moving past it.
    echoEnabled = (data[offset] != 0);
    return offset;
  }

  void deactivate()
  {
    super.deactivate();
    inputBuffer.dispose();
  }

  boolean dispatchCommand(byte[] data, int offset)
  {
    // The type byte is consumed here, so each handler gets the offset of the payload. Unknown
    // types return false.
    switch (data[offset++])
    {
      case MSG_DATA:
        onDataMessage(data, offset);
        break;

      case MSG_RESET:
        onResetMessage(data, offset);
        break;

      default:
        return false;
    }
    return true;
  }

  void onDataMessage(byte[] data, int offset)
  {
  }

  void onResetMessage(byte[] data, int offset)
  {
  }

  void onKeyEvent(int vKey, char keyChar, int modifiers)
  {
  }

  void onPing(int ack)
  {
  }

  synchronized void sendChar(int modifiers, int vkey, char keyChar, int flags)
  {
    char ch = keyChar;
    if ((this.left & 1) != 0)
    {
      ch = '*';
    }
    // Control characters and anything PlatformInfo.isNullOrMaxChar matches are dropped. The test
    // uses the unmasked keyChar.
    if (!PlatformInfo.isNullOrMaxChar(keyChar) && !Character.isISOControl(keyChar))
    {
      inputBuffer.appendChar(ch);
    }
  }

  void bindFont(TextRun font)
  {
  }

  public void setFont(TextRun font)
  {
  }

  public void recompute(TextRun font)
  {
  }
}
