/*
 * Buffers a whole print job in memory. On close it opens an LPR socket connection to the given
 * host and queue, sends the buffered bytes as one data file, and empties the buffer.
 */
package com.pelvaro.client.module.vd.printer.LprStream;

import com.pelvaro.client.module.vd.printer.lpr.LprConnection;
import com.pelvaro.client.module.vd.printer.lpr.LprSocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class LprJobStream extends ByteArrayOutputStream
{
   private String host;
   private String queue;

   public LprJobStream(String printServer, String queueName)
   {
      host = printServer;
      queue = queueName;
   }

   /**
    * Each close opens a new connection. A second close after the reset sends another job with zero
    * data bytes. If any step throws, reset is skipped and the bytes stay buffered.
    */
   public void close() throws IOException
   {
      LprConnection connection = new LprSocketConnection(host, queue);
      connection.startJob();
      connection.sendData(buf, count);
      connection.endJob();
      reset();
   }
}
