/*
 * Exposes a BufferReader to ImageIO, with stream position 0 at the reader's position when this
 * stream was built. syncedPos holds the last position given to the reader. When a superclass seek
 * changes streamPos, the next read first moves the reader to baseOffset plus streamPos.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

class BufferImageStream extends ImageInputStreamImpl {
  private final BufferReader buffer;

  private long syncedPos = 0;

  private final int baseOffset;

  BufferImageStream(BufferReader buffer) {
    this.buffer = buffer;

    streamPos = 0;
    bitOffset = 0;
    baseOffset = buffer.position();
  }

  public int read() throws IOException {
    int b = -1;

    bitOffset = 0;

    if (available() < 1)
      return b;

    streamPos += 1;
    syncedPos = streamPos;

    b = buffer.readUnsignedByte();

    return b;
  }

  public int read(final byte b[], final int off, final int len)
      throws IOException {
    bitOffset = 0;
    int l = Math.min(len, available());

    // Reached both when len is 0 and when the buffer is used up, and both report -1.
    if (l == 0) {
      return -1;
    } else {
      streamPos += l;
      syncedPos = streamPos;
      buffer.readBytes(b, off, l);
      return l;
    }
  }

  private int available() {
    syncPosition();
    return buffer.available();
  }

  /** Moves the underlying buffer to the stream position after a seek. */
  private void syncPosition() {
    if (streamPos != syncedPos) {
      syncedPos = streamPos;
      buffer.seek((int) streamPos + baseOffset);
    }
  }

  public boolean isCached() {
    return true;
  }

  public boolean isCachedMemory() {
    return true;
  }
}
