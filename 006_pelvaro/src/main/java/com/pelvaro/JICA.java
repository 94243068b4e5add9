package com.pelvaro;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.Ui.applet.ICAApplet;
import com.pelvaro.client.Ui.application.CommandLineConfig;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.session.HidDispatcherFactory;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionConnection;
import com.pelvaro.client.util.ConnectionException;
import com.pelvaro.client.widgets.HostWindowSupplier;

import java.util.Locale;

import netscape.security.PrivilegeManager;

/**
 * The main entry point for the Citrix Client as a Web browser plug-in. It
 * has a main() routine and an overridden initialization routine that is used
 * when running as a browser side applet.
 *
 */
public final class JICA extends ICAApplet {

   /**
    * Main entry point when this applet is invoked from a command line.
    * @param args List of parameters for this invocation
    */
   public static final void main(String args[]) {
	      
      // Flags must be set up before the configuration and locale are read.
      ClientFlags.initialize();
      
      CommandLineConfig configuration = CommandLineConfig.create(args);
      
      //Determine the Locale
      Locale locale = LocaleResources.resolveLocale(configuration, null);
            
      //Load in strings after doing configuration
      LocaleResources.loadEngineStrings(locale);
            
      try {
         Session session = new Session();
         session.setProfile(configuration);
         // The HID dispatcher is set before the display and start, and it comes from the same
         // configuration.
         session.setHidDispatcher(HidDispatcherFactory.createHidDispatcher(configuration));
   
         BrowserUrlHandler browserUrlHandler = new BrowserUrlHandler();
   
         SessionWindow window = SessionWindow.create(session, configuration);
   
         String profileName = ProfileUtil.getProfileName(configuration);
         
         session.setDisplay(new SessionConnection(profileName,
                                                  window.getDisplay(),
                                                  new HostWindowSupplier(window),
                                                  window.getDisplayPanel(),
                                                  window.getDisplay(),
                                                  browserUrlHandler));
         session.start();
      } catch (ConnectionException ex) {
         // Any connection failure ends the process with status 1.
         System.exit(1);
      }
   }

   /**
    * Constructs a new ICA Applet object.
    */
   public JICA() {
   }

   /**
    * Initializes this Applet.
    */
   public final void initApplet() {
// The order matters: flags are set up, then connection settings by mode, then the flag setup is
// completed. Only after that does the base class run.
ClientFlags.initialize();
if (isLocalMode()) {
	ConnectionSettings.initializeLocal();
} else if (ClientFlags.isNetscapeVm()) {
	ConnectionSettings.initializeForNetscape();
}
ClientFlags.completeInitialization();

// On the Netscape VM, property reads need an explicit privilege when settings have no direct
// access.
if (ConnectionSettings.hasPropertyAccess() == false && ClientFlags.isNetscapeVm()) {
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
}
            
      super.initApplet();
   }
   
   
}
