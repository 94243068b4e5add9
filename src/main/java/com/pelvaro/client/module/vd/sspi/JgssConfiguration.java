package com.pelvaro.client.module.vd.sspi;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The login configuration with the Kerberos entry the driver logs in with: the JDK's Kerberos
 * login module, from the ticket cache and never prompting. Other entries come from the
 * configuration it replaces.
 */
final class JgssConfiguration extends Configuration
{
   private final Configuration previous;
   private final String name;

   JgssConfiguration(Configuration previous, String name)
   {
      this.previous = previous;
      this.name = name;
   }

   public AppConfigurationEntry[] getAppConfigurationEntry(String entry)
   {
      if(!name.equals(entry))
         return previous != null ? previous.getAppConfigurationEntry(entry) : null;
      Map options = new HashMap();
      options.put("useTicketCache", "true");
      options.put("doNotPrompt", "true");
      return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
   }

   public void refresh()
   {
      if(previous != null)
         previous.refresh();
   }
}
