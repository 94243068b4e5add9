package com.pelvaro.client.Ui;

import com.pelvaro.client.module.ChannelListener;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.DataSink2;
import com.pelvaro.client.module.KeyboardListener;
import com.pelvaro.client.module.LogListener;
import com.pelvaro.client.module.ReceiveListener;
import com.pelvaro.client.module.TransmitListener;

import java.io.IOException;

/**
 * Combined log, input and output stream for a session channel; byte-array methods take an array,
 * an offset and a length.
 */
public abstract class ChannelStream
  implements DataSink, LogListener, KeyboardListener, TransmitListener, DataReader, DataSink2, ChannelListener
{
  public abstract void logConnected();

  public abstract void logDisconnected();

  public abstract void logFatalError(String paramString);

  public abstract void logNonFatalError(String paramString);

  /**
   * Logs detail for one key event together with a span of bytes.
   */
  public abstract void logKeyboardDetail(int paramInt1, byte[] paramArrayOfByte, int paramInt2);

  public abstract void logKeyboardEvent(int paramInt);

  public abstract void logTransmit(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

  public abstract void logReceive(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

  public abstract void writeChunk(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws Exception;

  public abstract void finish();

  public abstract void setWriteStream(DataSink paramOutputStream);

  public abstract byte readByte()
    throws IOException;

  public abstract void readBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException;

  public abstract int readUnsignedByte()
    throws IOException;

  public abstract int readShort()
    throws IOException;

  public abstract int readInt()
    throws IOException;

  /**
   * Reads a three-byte integer; the unsigned variant below does the same without sign.
   */
  public abstract int readUnsignedShort()
    throws IOException;

  public abstract int readUnsignedInt()
    throws IOException;

  public abstract int readVarInt()
    throws IOException;

  public abstract void skip(int paramInt)
    throws IOException;

  public abstract void setReadStream(DataReader paramInputStream);

  public abstract DataReader getReadStream();

  /**
   * Reads a string whose length and form are set by the two int arguments.
   */
  public abstract String readString(int paramInt1, int paramInt2)
    throws IOException;

  /**
   * Hands received bytes to the consumer set with setDataConsumer.
   */
  public abstract void onData(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws Exception;

  public abstract void setDataConsumer(DataSink2 paramDataConsumer);
}
