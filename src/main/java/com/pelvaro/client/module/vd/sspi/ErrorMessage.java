package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.module.winstation.PacketStream;

import java.io.EOFException;

/** The server gave up the exchange: the client's security context is released. */
final class ErrorMessage extends SSPIMessage
{
   ErrorMessage(SSPIVirtualDriver driver, PacketStream reader, int length) throws EOFException
   {
      super(driver, reader, length);
   }

   void handle()
   {
      driver.disposeContext();
   }
}
