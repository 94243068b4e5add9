package com.pelvaro.client.Ui;

import com.pelvaro.client.module.ChannelListener;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.KeyboardListener;
import com.pelvaro.client.module.LogListener;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.ReceiveListener;
import com.pelvaro.client.module.TransmitListener;

import java.io.IOException;

/**
 * Combined log, input and output stream for a session channel; byte-array methods take an array,
 * an offset and a length.
 */
public abstract class ChannelStream
  implements OutputChannel, LogListener, KeyboardListener, TransmitListener, InputChannel, DataConsumer, ChannelListener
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

  public abstract void writeBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException;

  public abstract void flush()
    throws IOException;

  public abstract void setWriteStream(OutputChannel paramOutputStream);

  public abstract byte readByte()
    throws IOException;

  public abstract void readBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException;

  public abstract int readUnsignedByte()
    throws IOException;

  public abstract int readShort()
    throws IOException;

  public abstract int readUnsignedShort()
    throws IOException;

  /**
   * Reads a three-byte integer; the unsigned variant below does the same without sign.
   */
  public abstract int read3Bytes()
    throws IOException;

  public abstract int readUnsigned3Bytes()
    throws IOException;

  public abstract int readInt()
    throws IOException;

  public abstract void skipBytes(int paramInt)
    throws IOException;

  public abstract void setReadStream(InputChannel paramInputStream);

  public abstract InputChannel getReadStream();

  /**
   * Reads a string whose length and form are set by the two int arguments.
   */
  public abstract String readString(int paramInt1, int paramInt2)
    throws IOException;

  /**
   * Hands received bytes to the consumer set with setDataConsumer.
   */
  public abstract void consumeData(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

  public abstract void setDataConsumer(DataConsumer paramDataConsumer);
}
