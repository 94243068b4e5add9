/*
 * Collects print data in memory and, on close, sends the written bytes as one LPR job to the given
 * host and queue over a new SocketLprConnection. It then resets the buffer.
 */
package com.pelvaro.client.module.vd.printer.LprStream;

import com.pelvaro.client.module.vd.printer.lpr.LprConnection;
import com.pelvaro.client.module.vd.printer.lpr.SocketLprConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LprOutputStream extends ByteArrayOutputStream
{
  public LprOutputStream(String host, String queue)
  {
    this.host = host;
    this.queue = queue;
  }

  public void close()
    throws IOException, SecurityException
  {
    LprConnection connection = new SocketLprConnection(this.host, this.queue);
    connection.startJob();
    connection.sendDataFile(this.buf, this.count);
    connection.finishJob();
    reset();
  }

  private String host;
  private String queue;
}
