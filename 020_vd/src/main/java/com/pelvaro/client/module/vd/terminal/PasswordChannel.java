package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.ByteUtil;
import com.pelvaro.client.module.vd.zlfont.ZLFont;

import java.awt.event.KeyEvent;

/**
 * Channel that collects typed characters into a frame instead of drawing them.
 */
class PasswordChannel
  extends VirtualChannel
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
    // Frame is created with the channel, so close must dispose it.
    inputBuffer = new ZLDebugFrame(this, 4, 50);
  }

  int readHeader(byte[] b, int offset)
  {
    offset = super.readHeader(b, offset);
    width = ByteUtil.readInt(b, offset);
    offset += 4;
    height = ByteUtil.readInt(b, offset);
    offset += 4;
    // four further values are read but not used
    ByteUtil.readInt(b, offset);
    offset += 4;
    ByteUtil.readInt(b, offset);
    offset += 4;
    ByteUtil.readInt(b, offset);
    offset += 4;
    ByteUtil.readInt(b, offset);
    offset += 4;
    // Echo flag is one byte after 40 header bytes; the returned offset still points at that byte,
    // not past it.
    echoEnabled = (b[offset] != 0);
    return offset;
  }

  void close()
  {
    super.close();
    inputBuffer.dispose();
  }

  boolean handleData(byte[] b, int offset)
  {
    // First byte is the message type; the handler gets the offset just after it. Unknown types
    // return false so the caller can tell them apart.
    switch (b[offset++])
    {
      case MSG_DATA:
        onDataMessage(b, offset);
        break;

      case MSG_RESET:
        onResetMessage(b, offset);
        break;

      default:
        return false;
    }
    return true;
  }

  void onDataMessage(byte[] b, int offset)
  {
  }

  void onResetMessage(byte[] b, int offset)
  {
  }

  void keyReleased(KeyEvent e)
  {
  }

  void acknowledge(int ack)
  {
  }

  synchronized void keyPressed(KeyEvent e)
  {
    char ch = e.getKeyChar();
    // Bit 0 of the header's left value masks every key as '*'.
    if ((this.left & 1) != 0)
    {
      ch = '*';
    }
    if (!com.pelvaro.client.CharUtil.isIgnored(ch) && !Character.isISOControl(ch))
    {
      inputBuffer.appendChar(ch);
    }
  }

  void attachFont(ZLFont font)
  {
  }

  public void setFont(ZLFont font)
  {
  }
}
