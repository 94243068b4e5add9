/*
 * Implements the SDK stream interface by forwarding each call to a PacketStream. The constructor
 * is package-private, so only sdkimpl code such as ChannelDriver can create it.
 */
package com.pelvaro.client.sdkimpl;

import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.EOFException;

public class ChannelStreamAdapter implements VirtualChannelStream {
  private final PacketStream delegate;
  
  ChannelStreamAdapter(PacketStream packetStream) {
    this.delegate = packetStream;
  }

  @Override
  public byte readByte() throws EOFException {
    return delegate.readByte();
  }

  @Override
  public void readBytes(byte[] dataBuffer, int offset, int length) throws EOFException {
    delegate.readBytes(dataBuffer, offset, length);
  }

  @Override
  public void skipBytes(int count) throws EOFException {
    delegate.skip(count);
  }

  @Override
  public int readUInt1() throws EOFException {
    return delegate.readUnsignedByte();
  }

  @Override
  public int readInt2() throws EOFException {
    return delegate.readShort();
  }

  @Override
  public int readUInt2() throws EOFException {
    // Unsigned 2-byte reads are served by the delegate's readInt, so their encoding is whatever
    // PacketStream defines for that call.
    return delegate.readInt();
  }

  @Override
  public int readInt4() throws EOFException {
    // 4-byte reads are served by the delegate's readVarInt.
    return delegate.readVarInt();
  }

  @Override
  public void writeBytes(byte[] data, int offset, int length) {
    // Each call becomes one chunk, so callers such as the example channels pass a whole reply in a
    // single call.
    delegate.writeChunk(data, offset, length);
  }
}
