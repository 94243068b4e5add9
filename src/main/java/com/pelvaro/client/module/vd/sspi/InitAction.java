package com.pelvaro.client.module.vd.sspi;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** Opens the Kerberos security context for the server's host service; returns its first token. */
final class InitAction implements PrivilegedExceptionAction
{
   private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

   private final SSPIVirtualDriver driver;

   InitAction(SSPIVirtualDriver driver)
   {
      this.driver = driver;
   }

   public Object run() throws Exception
   {
      GSSManager manager = GSSManager.getInstance();
      GSSName server = manager.createName("host@" + SSPIVirtualDriver.getHost(driver), GSSName.NT_HOSTBASED_SERVICE);
      GSSContext context = manager.createContext(server, new Oid(KERBEROS_V5), null, GSSContext.DEFAULT_LIFETIME);
      context.requestMutualAuth(true);
      SSPIVirtualDriver.setGssContext(driver, context);
      return context.initSecContext(new byte[0], 0, 0);
   }
}
