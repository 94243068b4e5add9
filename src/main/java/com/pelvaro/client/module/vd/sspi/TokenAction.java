package com.pelvaro.client.module.vd.sspi;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;

/** Hands the server's token to the open security context; returns the client's next token, or null. */
final class TokenAction implements PrivilegedExceptionAction
{
   private final SSPIVirtualDriver driver;
   private final byte[] token;

   TokenAction(SSPIVirtualDriver driver, byte[] token)
   {
      this.driver = driver;
      this.token = token;
   }

   public Object run() throws Exception
   {
      GSSContext context = SSPIVirtualDriver.getGssContext(driver);
      if(context == null || context.isEstablished())
         return null;
      return context.initSecContext(token, 0, token.length);
   }
}
