package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.module.vd.zlfont.TextRunVisitor;
import com.pelvaro.client.util.PacketWriter;

import java.awt.Point;

/**
 * One channel per protocol stream; active2 starts true and deactivate only clears it.
 */
abstract class SurfaceHandler
  implements TextRunVisitor
{
  protected static final int PROTOCOL_VERSION = 1;

  protected ZLVirtualDriver driver;
  protected int windowId;
  protected DisplayCanvas uiWindow;

  protected volatile boolean active2 = true;

  int left, top, right, bottom;
  int flags;

  SurfaceHandler(ZLVirtualDriver driver, int windowId)
  {
    this.driver = driver;
    this.windowId = windowId;
  }

  void attach(DisplayCanvas display)
  {
    this.uiWindow = display;
  }

  /**
   * Header is five 4-byte ints, 20 bytes in all, read in the order left, top, right, flags,
   * bottom; the returned offset is just past them.
   */
  int readBounds(byte[] data, int offset)
  {
    left = PacketWriter.readInt(data, offset);
    offset += 4;
    top = PacketWriter.readInt(data, offset);
    offset += 4;
    right = PacketWriter.readInt(data, offset);
    offset += 4;
    flags = PacketWriter.readInt(data, offset);
    offset += 4;
    bottom = PacketWriter.readInt(data, offset);
    offset += 4;
    return offset;
  }

  void deactivate()
  {
    active2 = false;
  }

  abstract boolean dispatchCommand(byte[] data, int offset);

  abstract void sendChar(int modifiers, int vkey, char keyChar, int flags);

  abstract void onKeyEvent(int vKey, char keyChar, int modifiers);

  public void onPointerClick(Point p)
  {
  }

  abstract void onPing(int sessionId);

  void setCursorPosition(int windowId, int left, int top, int width, int height)
  {
  }

  void setClipRegion(int windowId, int targetId, int left,
    int top, int width, int height)
  {
  }

  void onRegionHidden(int windowId)
  {
  }

  abstract void bindFont(TextRun font);

  public abstract void setFont(TextRun font);
}
