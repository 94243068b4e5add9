package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.util.PacketWriter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.security.PrivilegedActionException;

import org.ietf.jgss.GSSException;

/**
 * One message of the logon channel. Both ways a message is a 2-byte length of its body, a type
 * byte, an unused byte, then the body: the server's challenge (0) and response (2) carry its
 * security tokens, the client's token (1) its own; an error (3) ends the exchange.
 */
abstract class SSPIMessage
{
   static final int CHALLENGE = 0;
   static final int TOKEN = 1;
   static final int RESPONSE = 2;
   static final int ERROR = 3;

   final SSPIVirtualDriver driver;
   final byte[] body;

   SSPIMessage(SSPIVirtualDriver driver, PacketStream reader, int length) throws EOFException
   {
      this.driver = driver;
      body = new byte[length];
      reader.readBytes(body, 0, length);
   }

   abstract void handle() throws PrivilegedActionException;

   /** Sends the token, or the failure that kept it from being made and then fails the driver. */
   final void answer(TokenSource source) throws PrivilegedActionException
   {
      byte[] token;
      try
      {
         token = source.token();
      }
      catch(PrivilegedActionException e)
      {
         // the failure's GSS-API codes: major, minor
         Exception cause = e.getException();
         ByteArrayOutputStream codes = new ByteArrayOutputStream();
         PacketWriter.writeInt(codes, cause instanceof GSSException ? ((GSSException)cause).getMajor() : GSSException.FAILURE);
         PacketWriter.writeInt(codes, cause instanceof GSSException ? ((GSSException)cause).getMinor() : 0);
         send(ERROR, codes.toByteArray());
         throw e;
      }
      if(token != null)
         send(TOKEN, token);
   }

   private void send(int type, byte[] data)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PacketWriter.writeShort(out, data.length);
      out.write(type);
      out.write(0);
      out.write(data, 0, data.length);
      byte[] message = out.toByteArray();
      SSPIVirtualDriver.getStream(driver).writeChunk(message, 0, message.length);
   }

   interface TokenSource
   {
      byte[] token() throws PrivilegedActionException;
   }
}
