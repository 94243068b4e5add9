package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.module.winstation.PacketStream;

import java.io.EOFException;
import java.security.PrivilegedActionException;

/** The server's next security token: the client's context takes it and answers with its own, if any. */
final class ResponseMessage extends SSPIMessage
{
   ResponseMessage(SSPIVirtualDriver driver, PacketStream reader, int length) throws EOFException
   {
      super(driver, reader, length);
   }

   void handle() throws PrivilegedActionException
   {
      answer(new TokenSource() {
         public byte[] token() throws PrivilegedActionException
         {
            return SSPIVirtualDriver.processTokenFor(driver, body);
         }
      });
   }
}
