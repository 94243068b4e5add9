package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.module.winstation.PacketStream;

import java.io.EOFException;
import java.security.PrivilegedActionException;

/** The server asks the client to log on: the client answers with its first security token. */
final class ChallengeMessage extends SSPIMessage
{
   ChallengeMessage(SSPIVirtualDriver driver, PacketStream reader, int length) throws EOFException
   {
      super(driver, reader, length);
   }

   void handle() throws PrivilegedActionException
   {
      answer(new TokenSource() {
         public byte[] token() throws PrivilegedActionException
         {
            return SSPIVirtualDriver.createInitTokenFor(driver);
         }
      });
   }
}
