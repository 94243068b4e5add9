/*
 * Abstract endpoint that combines logging callbacks for connection, error, keyboard and traffic
 * events with a byte pipeline. Outgoing chunks go through writeChunk, with setWriteStream naming a
 * DataSink. Typed reads go through the read methods, with setReadStream naming a DataReader.
 * onData receives inbound data, with setDataConsumer naming an InboundSink. SessionUi.createStream
 * obtains an instance from LoggingStream.openLog.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.module.ChannelListener;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.module.KeyboardListener;
import com.pelvaro.client.module.LogListener;
import com.pelvaro.client.module.ReceiveListener;
import com.pelvaro.client.module.TransmitListener;

import java.io.IOException;

public abstract class ChannelStream
  implements DataSink, LogListener, KeyboardListener, TransmitListener, DataReader, InboundSink, ChannelListener
{
  public abstract void logConnected();

  public abstract void logDisconnected();

  public abstract void logFatalError(String message);

  public abstract void logNonFatalError(String message);

  public abstract void logKeyboardDetail(int keyCode, byte[] keyScanCodes, int scanCodeLength);

  public abstract void logKeyboardEvent(int keyCode);

  public abstract void logTransmit(byte[] data, int offset, int length);

  public abstract void logReceive(byte[] data, int offset, int length);

  /**
   * Declares any Exception, so callers must handle whatever the write path throws.
   */
  public abstract void writeChunk(byte[] data, int offset, int length) throws Exception;

  public abstract void finish();

  public abstract void setWriteStream(DataSink stream);

  public abstract byte readByte()
    throws IOException;

  public abstract void readBytes(byte[] data, int offset, int length)
    throws IOException;

  public abstract int readUnsignedByte()
    throws IOException;

  public abstract int readShort()
    throws IOException;

  public abstract int readInt()
    throws IOException;

  public abstract int readUnsignedShort()
    throws IOException;

  public abstract int readUnsignedInt()
    throws IOException;

  public abstract int readVarInt()
    throws IOException;

  public abstract void skip(int length)
    throws IOException;

  public abstract void setReadStream(DataReader stream);

  public abstract DataReader getReadStream();

  public abstract String readString(int length, int mode)
    throws IOException;

  /**
   * Also declares any Exception, so failures while handling inbound data reach the caller.
   */
  public abstract void onData(byte[] data, int offset, int length) throws Exception;

  public abstract void setDataConsumer(InboundSink consumer);
}
