/*
 * Authenticates an ICA session with Kerberos through JAAS and GSS-API, carried over a virtual
 * channel. The profile from process(IcaProfileReader) and the session from setHost must both be
 * set before configureKerberos runs, because resolving the host reads them. configureKerberos
 * works out host, realm and KDC, sets the JVM-wide Kerberos properties, logs in and keeps the
 * resulting Subject. Each incoming packet goes through process() to readMessage and then to a
 * message's handle(). The message classes reach this driver's host, GSS context and stream through
 * the static accessors, and they create or answer tokens inside Subject.doAs. The static lock
 * serializes every temporary change to the os.name property and its restore.
 */
package com.pelvaro.client.module.vd.sspi;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

public final class SSPIVirtualDriver extends VirtualDriver
{
   /**
    * Static so that all driver instances share it; otherwise one driver could save os.name while
    * another has it overridden.
    */
   private static final Object lock = new Object();
   private int bufferSize;
   private String host;
   private GSSContext gssContext;
   private Subject subject;
   private IcaProfileReader profile;
   private Session session;
   private String osName;
   private static final VirtualDriverInfo DESCRIPTOR = new VirtualDriverInfo("Kerberos", 1, 1, "CTXSSPI", 8192, 1, 0);

   public SSPIVirtualDriver()
   {
      super(DESCRIPTOR);
      // This is the value that onSettings reports to the server.
      bufferSize = 1024;
   }

   public void process(IcaProfileReader profileReader)
   {
      profile = profileReader;
   }

   public void configureKerberos()
   {
      // Taken under the lock so that the saved name is never another thread's temporary override;
      // the finally blocks below restore this value.
      synchronized(lock)
      {
         osName = System.getProperty("os.name");
      }
      host = resolveHost(profile);
      Configuration configuration = null;
      try
      {
         Class configClass;
         // Caches the Configuration Class object, which is then used as the monitor while the
         // process-wide login configuration is replaced.
         if(configurationClass == null)
         {
            configClass = loadClass("javax.security.auth.login.Configuration");
            configurationClass = configClass;
         }
         else
         {
            configClass = configurationClass;
         }
         synchronized(configClass)
         {
            try
            {
               // If reading the current configuration is denied, it stays null and the wrapper is
               // built around null.
               configuration = Configuration.getConfiguration();
            }
            catch(SecurityException _ex)
            {
            }
            // Installs a JgssConfiguration wrapping the previous one, under the entry name the
            // LoginContexts in this class use.
            Configuration.setConfiguration(new JgssConfiguration(configuration, "com.sun.security.jgss.initiate"));
         }
      }
      catch(SecurityException _ex)
      {
         // Fallback when the configuration cannot be replaced: points the login-config property at
         // a file served by the resolved host.
         System.setProperty("java.security.auth.login.config", new StringBuffer().append("http://").append(host).append("/login.conf").toString());
      }
      // With this set to false, JGSS may obtain credentials other than those held in the current
      // Subject.
      System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
      if(!PlatformInfo.isOtherPlatform())
      {
         // Gives both properties a value before resolveRealm performs its own login; any real
         // realm or KDC found below overwrites them.
         System.setProperty("java.security.krb5.realm", "dummy");
         System.setProperty("java.security.krb5.kdc", "dummy");
      }
      String realm = resolveRealm(host, profile);
      String kdc = resolveKdc(host, realm, profile);
      if(realm != null)
         System.setProperty("java.security.krb5.realm", realm);
      if(kdc != null)
         System.setProperty("java.security.krb5.kdc", kdc);
      // When neither value is found, no login happens here and subject keeps whatever it held
      // before.
      if(realm == null && kdc == null)
         return;
      synchronized(lock)
      {
         if(PlatformInfo.isWindowsJava142To15())
         {
            // On the JVMs detected here, os.name is overridden only for the duration of the login;
            // the finally block restores the saved name.
            System.setProperty("os.name", "Windows 2000");
         }
         try
         {
            LoginContext loginContext = new LoginContext("com.sun.security.jgss.initiate");
            loginContext.login();
            subject = loginContext.getSubject();
            Set set = subject.getPrivateCredentials();
            for(Iterator iterator = set.iterator(); iterator.hasNext();)
            {
               Object credential = iterator.next();
               if(credential instanceof KerberosTicket)
               {
                  KerberosTicket ticket = (KerberosTicket)credential;
                  String serverName = ticket.getServer().getName();
                  if(serverName.toLowerCase().startsWith("krbtgt/"))
                  {
                     String tgtRealm = serverName.substring(7);
                     int atIndex = tgtRealm.indexOf('@');
                     if(atIndex >= 0)
                        tgtRealm = tgtRealm.substring(0, atIndex);
                     tgtRealm = tgtRealm.toUpperCase();
                     // Replace the TGT with a copy whose server principal has an upper-case realm
                     KerberosPrincipal tgtPrincipal = new KerberosPrincipal(new StringBuffer().append("krbtgt/").append(tgtRealm).append(atIndex >= 0 ? tgtRealm.substring(atIndex) : "").toString());
                     KerberosTicket upperCaseTicket = new KerberosTicket(ticket.getEncoded(), ticket.getClient(), tgtPrincipal, ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(), ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket.getRenewTill(), ticket.getClientAddresses());
                     set.remove(ticket);
                     set.add(upperCaseTicket);
                     // Stops at the first TGT, because the set has just been modified and
                     // iteration does not go on.
                     break;
                  }
               }
            }

         }
         catch(LoginException _ex)
         {}
         catch(SecurityException _ex)
         {}
         finally
         {
            System.setProperty("os.name", osName);
         }
      }
   }

   private String resolveHost(IcaProfileReader profile)
   {
      String address = profile.getString("address", "");
      if(address == "")
         throw new IllegalStateException("Address unset");
      int colon = address.indexOf(":");
      if(colon > 0)
         address = address.substring(0, colon);
      boolean numeric = address.indexOf('.') >= 0;
      if(numeric)
      {
         int length = address.length();
         int index = 0;
         do
         {
            if(index >= length)
               break;
            char ch = address.charAt(index);
            if(ch != '.' && !Character.isDigit(ch))
            {
               numeric = false;
               break;
            }
            index++;
         } while(true);
         // Not a numeric address: use the name as given
         if(!numeric)
            return address;
      }
      else
      {
         String serverName = session.getServerName();
         if(serverName != null)
            address = serverName;
      }
      InetAddress byName;
      try
      {
         byName = InetAddress.getByName(address);
      }
      catch(UnknownHostException _ex)
      {
         return address;
      }
      String name = byName.getCanonicalHostName();
      // The canonical name is used only when it differs from the numeric address and contains a
      // dot; otherwise the address is returned as it is.
      if(name.equalsIgnoreCase(byName.getHostAddress()))
         return address;
      if(name.indexOf('.') < 0)
         return address;
      else
         return name;
   }

   /**
    * A non-empty SSPIRealm profile entry wins. On the "other" platform the result is null.
    * Otherwise a login is tried and the realm of the first TGT is returned upper-cased.
    */
   private String resolveRealm(String host, IcaProfileReader profile)
   {
      String realm = profile.getString("SSPIRealm", "");
      if(realm != "")
         return realm;
      if(PlatformInfo.isOtherPlatform())
         return null;
      synchronized(lock)
      {
         if (PlatformInfo.isWindowsJava142To15()) {
            System.setProperty("os.name", "Windows 2000");
         }
         try {
            LoginContext loginContext = new LoginContext("com.sun.security.jgss.initiate");
            loginContext.login();
            // Filters the private credentials to KerberosTicket instances only, so the cast below
            // holds.
            Iterator kerberosTicketIterator = loginContext.getSubject().getPrivateCredentials((kerberosTicketClass == null ? (kerberosTicketClass = loadClass("javax.security.auth.kerberos.KerberosTicket")) : kerberosTicketClass)).iterator();
            while(kerberosTicketIterator.hasNext())
            {
               KerberosTicket ticket = (KerberosTicket)kerberosTicketIterator.next();
               String ticketServerName = ticket.getServer().getName();
               if(ticketServerName.toLowerCase().startsWith("krbtgt/"))
               {
                  String realmName = ticketServerName.substring(7);
                  int idx = realmName.indexOf('@');
                  if(idx >= 0)
                     realmName = realmName.substring(0, idx);
                  return realmName.toUpperCase();
               }
            }
         }
         catch(LoginException e) { }
         catch(SecurityException e) { }
         finally {
            System.setProperty("os.name", osName);
         }
      }
      // No ticket-granting ticket found: derive the realm from the host's domain
      int idx = host.indexOf('.');
      return host.substring(idx + 1).toUpperCase();
   }

   /**
    * A non-empty SSPIKeyDistributionCenter profile entry wins. Otherwise the realm name is
    * resolved as a host name and its IP address is returned, or the realm itself if it does not
    * resolve. The null return matches the platform case in which resolveRealm also returns null.
    */
   private String resolveKdc(String host, String realm, IcaProfileReader profile)
   {
      String kdc = profile.getString("SSPIKeyDistributionCenter", "");
      if(kdc != "")
         return kdc;
      if(PlatformInfo.isOtherPlatform())
         return null;
      InetAddress kdcAddr;
      try {
         kdcAddr = InetAddress.getByName(realm);
      } catch (UnknownHostException uhe) {
         return realm;
      }
      return kdcAddr.getHostAddress();
   }

   public void onSettings(PatchableByteArrayOutputStream out)
   {
      // Writes the buffer size as a 16-bit value into the outgoing settings.
      PacketWriter.writeShort(out, bufferSize);
   }

   public void setHost(Session session)
   {
      super.setHost(session);
      this.session = session;
   }

   /**
    * Sets the field to null after disposal, so repeated calls do nothing; a GSSException is
    * rethrown unchecked.
    */
   public void disposeContext()
   {
      try
      {
         if(gssContext != null)
         {
            gssContext.dispose();
            gssContext = null;
         }
      }
      catch(GSSException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Reconfigures Kerberos and logs in again on every call, then runs InitAction as the logged-in
    * Subject with the same os.name override and restore.
    */
   private byte[] createInitToken()
      throws PrivilegedActionException
   {
      configureKerberos();
      synchronized(lock)
      {
         if(PlatformInfo.isWindowsJava142To15())
         {
            System.setProperty("os.name", "Windows 2000");
         }
         byte[] initToken;
         try
         {
            initToken = (byte[])Subject.doAs(subject, new InitAction(this));
         }
         finally
         {
            System.setProperty("os.name", osName);
         }
         return initToken;
      }
   }

   /**
    * Unlike createInitToken, this does no reconfiguration; it relies on the subject left by the
    * earlier configureKerberos call.
    */
   private byte[] processToken(final byte token[])
      throws PrivilegedActionException
   {
      synchronized(lock)
      {
         if(PlatformInfo.isWindowsJava142To15())
         {
            System.setProperty("os.name", "Windows 2000");
         }
         byte[] responseToken;
         try
         {
            responseToken = (byte[])Subject.doAs(subject, new TokenAction(this, token));
         }
         finally
         {
            System.setProperty("os.name", osName);
         }
         return responseToken;
      }
   }

   /**
    * Handles exactly one message per call.
    */
   protected final void process()
      throws Exception
   {
      try
      {
         readMessage(channel).handle();
      }
      catch(PrivilegedActionException e)
      {
         throw e;
      }
   }

   /**
    * The header is a 4-byte length, a type byte and a spare byte. Types 0, 2 and 3 map to
    * challenge, response and error messages, which receive the length. Type 1 and any other value
    * throw, with the type number as the message.
    */
   private SSPIMessage readMessage(PacketStream reader)
      throws EOFException
   {
      int length = reader.readInt();
      byte messageType = reader.readByte();
      // second header byte is not used
      reader.readByte();
      switch(messageType)
      {
      case 0:
         return new ChallengeMessage(this, reader, length);

      case 2:
         return new ResponseMessage(this, reader, length);

      case 3:
         return new ErrorMessage(this, reader, length);

      case 1:
      default:
         throw new UnsupportedOperationException((new Integer(messageType)).toString());
      }
   }

   private static Class configurationClass;
   private static Class kerberosTicketClass;
   /**
    * Turns a missing class into NoClassDefFoundError.
    */
   static Class loadClass(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch(ClassNotFoundException _ex)
      {
         throw new NoClassDefFoundError(_ex.getMessage());
      }
   }

   /**
    * Static accessors used by other classes in this package to reach the driver's private state
    * and token methods.
    */
   static String getHost(SSPIVirtualDriver driver)
   {
      return driver.host;
   }

   static GSSContext getGssContext(SSPIVirtualDriver driver)
   {
      return driver.gssContext;
   }

   static GSSContext setGssContext(SSPIVirtualDriver driver, GSSContext context)
   {
      return driver.gssContext = context;
   }

   static byte[] processTokenFor(SSPIVirtualDriver driver, byte token[])
      throws PrivilegedActionException
   {
      return driver.processToken(token);
   }

   static PacketStream getStream(SSPIVirtualDriver driver)
   {
      return driver.channel;
   }

   static int getBufferSize(SSPIVirtualDriver driver)
   {
      return driver.bufferSize;
   }

   static byte[] createInitTokenFor(SSPIVirtualDriver driver)
      throws PrivilegedActionException
   {
      return driver.createInitToken();
   }
}
