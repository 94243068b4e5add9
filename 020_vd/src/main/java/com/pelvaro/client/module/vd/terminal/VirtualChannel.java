package com.pelvaro.client.module.vd.terminal;

import com.pelvaro.client.ByteUtil;
import com.pelvaro.client.module.vd.zlfont.Cancellable;
import com.pelvaro.client.module.vd.zlfont.ZLFont;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * One channel per protocol stream; active starts true and close only clears it.
 */
abstract class VirtualChannel
  implements Cancellable
{
  protected static final int PROTOCOL_VERSION = 1;

  protected ZLVirtualDriver driver;
  protected int channelId;
  protected com.pelvaro.client.Ui.DisplayCanvas display;

  protected volatile boolean active = true;

  int left, top, right, bottom;
  int flags;

  VirtualChannel(ZLVirtualDriver driver, int channelId)
  {
    this.driver = driver;
    this.channelId = channelId;
  }

  void setDisplay(com.pelvaro.client.Ui.DisplayCanvas display)
  {
    this.display = display;
  }

  /**
   * Header is five 4-byte ints, 20 bytes in all, read in the order left, top, right, flags,
   * bottom; the returned offset is just past them.
   */
  int readHeader(byte[] b, int offset)
  {
    left = ByteUtil.readInt(b, offset);
    offset += 4;
    top = ByteUtil.readInt(b, offset);
    offset += 4;
    right = ByteUtil.readInt(b, offset);
    offset += 4;
    flags = ByteUtil.readInt(b, offset);
    offset += 4;
    bottom = ByteUtil.readInt(b, offset);
    offset += 4;
    return offset;
  }

  void close()
  {
    active = false;
  }

  abstract boolean handleData(byte[] b, int offset);

  abstract void keyPressed(KeyEvent e);

  abstract void keyReleased(KeyEvent e);

  void onMouse(MouseEvent e)
  {
  }

  abstract void acknowledge(int ack);

  void moveRegion(int regionId, int left, int top, int width, int height)
  {
  }

  void onRegionChanged(int rid, int regionId, int left,
    int top, int width, int height)
  {
  }

  void onRegionClosed(int rid)
  {
  }

  abstract void attachFont(ZLFont font);

  public abstract void setFont(ZLFont font);
}
