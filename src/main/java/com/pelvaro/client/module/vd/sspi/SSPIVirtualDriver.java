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
      bufferSize = 1024;
   }

   public void process(IcaProfileReader icaprofile)
   {
      profile = icaprofile;
   }

   public void configureKerberos()
   {
      synchronized(lock)
      {
         osName = System.getProperty("os.name");
      }
      host = resolveHost(profile);
      Configuration configuration = null;
      try
      {
         Class class1;
         if(configurationClass == null)
         {
            class1 = loadClass("javax.security.auth.login.Configuration");
            configurationClass = class1;
         }
         else
         {
            class1 = configurationClass;
         }
         synchronized(class1)
         {
            try
            {
               configuration = Configuration.getConfiguration();
            }
            catch(SecurityException _ex)
            {
            }
            Configuration.setConfiguration(new JgssConfiguration(configuration, "com.sun.security.jgss.initiate"));
         }
      }
      catch(SecurityException _ex)
      {
         System.setProperty("java.security.auth.login.config", new StringBuffer().append("http://").append(host).append("/login.conf").toString());
      }
      System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
      if(!PlatformInfo.isOtherPlatform())
      {
         System.setProperty("java.security.krb5.realm", "dummy");
         System.setProperty("java.security.krb5.kdc", "dummy");
      }
      String realm = resolveRealm(host, profile);
      String kdc = resolveKdc(host, realm, profile);
      if(realm != null)
         System.setProperty("java.security.krb5.realm", realm);
      if(kdc != null)
         System.setProperty("java.security.krb5.kdc", kdc);
      if(realm == null && kdc == null)
         return;
      synchronized(lock)
      {
         if(PlatformInfo.isWindowsJava142To15())
         {
            System.setProperty("os.name", "Windows 2000");
         }
         try
         {
            LoginContext logincontext = new LoginContext("com.sun.security.jgss.initiate");
            logincontext.login();
            subject = logincontext.getSubject();
            Set set = subject.getPrivateCredentials();
            for(Iterator iterator = set.iterator(); iterator.hasNext();)
            {
               Object obj = iterator.next();
               if(obj instanceof KerberosTicket)
               {
                  KerberosTicket kerberosticket = (KerberosTicket)obj;
                  String serverName = kerberosticket.getServer().getName();
                  if(serverName.toLowerCase().startsWith("krbtgt/"))
                  {
                     String tgtRealm = serverName.substring(7);
                     int atIndex = tgtRealm.indexOf('@');
                     if(atIndex >= 0)
                        tgtRealm = tgtRealm.substring(0, atIndex);
                     tgtRealm = tgtRealm.toUpperCase();
                     // Replace the TGT with a copy whose server principal has an upper-case realm
                     KerberosPrincipal kerberosprincipal = new KerberosPrincipal(new StringBuffer().append("krbtgt/").append(tgtRealm).append(atIndex >= 0 ? tgtRealm.substring(atIndex) : "").toString());
                     KerberosTicket kerberosticket1 = new KerberosTicket(kerberosticket.getEncoded(), kerberosticket.getClient(), kerberosprincipal, kerberosticket.getSessionKey().getEncoded(), kerberosticket.getSessionKeyType(), kerberosticket.getFlags(), kerberosticket.getAuthTime(), kerberosticket.getStartTime(), kerberosticket.getEndTime(), kerberosticket.getRenewTill(), kerberosticket.getClientAddresses());
                     set.remove(kerberosticket);
                     set.add(kerberosticket1);
                     break;
                  }
               }
            }

         }
         catch(LoginException ex1)
         {}
         catch(SecurityException ex2)
         {}
         finally
         {
            System.setProperty("os.name", osName);
         }
      }
   }

   private String resolveHost(IcaProfileReader icaprofile)
   {
      String address = icaprofile.getString("address", "");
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
      catch(UnknownHostException unknownhostexception)
      {
         return address;
      }
      String name = byName.getCanonicalHostName();
      if(name.equalsIgnoreCase(byName.getHostAddress()))
         return address;
      if(name.indexOf('.') < 0)
         return address;
      else
         return name;
   }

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
      PacketWriter.writeShort(out, bufferSize);
   }

   public void setHost(Session session)
   {
      super.setHost(session);
      this.session = session;
   }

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
      catch(GSSException gssexception)
      {
         throw new RuntimeException(gssexception);
      }
   }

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
         byte[] abyte0;
         try
         {
            abyte0 = (byte[])Subject.doAs(subject, new InitAction(this));
         }
         finally
         {
            System.setProperty("os.name", osName);
         }
         return abyte0;
      }
   }

   private byte[] processToken(final byte token[])
      throws PrivilegedActionException
   {
      synchronized(lock)
      {
         if(PlatformInfo.isWindowsJava142To15())
         {
            System.setProperty("os.name", "Windows 2000");
         }
         byte[] abyte0;
         try
         {
            abyte0 = (byte[])Subject.doAs(subject, new TokenAction(this, token));
         }
         finally
         {
            System.setProperty("os.name", osName);
         }
         return abyte0;
      }
   }

   protected final void process()
      throws Exception
   {
      try
      {
         readMessage(channel).handle();
      }
      catch(PrivilegedActionException privilegedactionexception)
      {
         throw privilegedactionexception;
      }
   }

   private SSPIMessage readMessage(PacketStream reader)
      throws EOFException
   {
      int length = reader.readInt();
      byte byte0 = reader.readByte();
      // second header byte is not used
      reader.readByte();
      switch(byte0)
      {
      case 0:
         return new ChallengeMessage(this, reader, length);

      case 2:
         return new ResponseMessage(this, reader, length);

      case 3:
         return new ErrorMessage(this, reader, length);

      case 1:
      default:
         throw new UnsupportedOperationException((new Integer(byte0)).toString());
      }
   }

   private static Class configurationClass;
   private static Class kerberosTicketClass;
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

   static String getHost(SSPIVirtualDriver sspivirtualdriver)
   {
      return sspivirtualdriver.host;
   }

   static GSSContext getGssContext(SSPIVirtualDriver sspivirtualdriver)
   {
      return sspivirtualdriver.gssContext;
   }

   static GSSContext setGssContext(SSPIVirtualDriver sspivirtualdriver, GSSContext gsscontext)
   {
      return sspivirtualdriver.gssContext = gsscontext;
   }

   static byte[] processTokenFor(SSPIVirtualDriver sspivirtualdriver, byte abyte0[])
      throws PrivilegedActionException
   {
      return sspivirtualdriver.processToken(abyte0);
   }

   static PacketStream getStream(SSPIVirtualDriver sspivirtualdriver)
   {
      return sspivirtualdriver.channel;
   }

   static int getBufferSize(SSPIVirtualDriver sspivirtualdriver)
   {
      return sspivirtualdriver.bufferSize;
   }

   static byte[] createInitTokenFor(SSPIVirtualDriver sspivirtualdriver)
      throws PrivilegedActionException
   {
      return sspivirtualdriver.createInitToken();
   }
}
