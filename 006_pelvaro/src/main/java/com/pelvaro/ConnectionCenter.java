package com.pelvaro;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.Ui.ConnectionCenterEngine;
import com.pelvaro.client.Ui.ViewListener;
import com.pelvaro.client.Ui.applet.AppletBase;
import com.pelvaro.client.Ui.application.CommandLineConfig;
import com.pelvaro.client.widgets.Dialogs;

import java.applet.AppletContext;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * ConnectionCenter is the main class for the Citrix Connection Center applet
 * It is basically just a wrapper around the Connection Center code located in
 * com.pelvaro.client.Ui.conncenter code. 
 */
public class ConnectionCenter extends AppletBase
     implements IcaClientSettingKeys, ViewListener {

   /**
    * A reference to the ConnectionCenter engine
    */
   private volatile ConnectionCenterEngine engine;

   /**
    * Used to determine if the ConnectionCenter engine has been started
    */
   private volatile boolean started = false;

   /**
    * Path to Help HTML documentation
    */
   private static final String HELP_PATH = "help/";

   /**
    * Main entry point for Citrix Connection center as a stand alone
    * application.
    * @param args Array of parameters
    */
   public static void main(String args[]) {
	   // Flags are set up before any applet object exists, since the applet code run below reads
	   // them.
	   ClientFlags.initialize();
	   
      Frame frame = new Frame();
      ConnectionCenter cc = new ConnectionCenter();
      // The stub supplies command line values as applet parameters, and it gives a null context
      // and code base.
      ConfigAppletStub ccStub = new ConfigAppletStub(CommandLineConfig.create(args));
      // The stub must be attached before init(), because init reads parameters through it.
      cc.setStub(ccStub);
      frame.add("Center", cc);

      int width = 640;
      int height = 480;
      // The parsed values are not applied; the frame is sized by pack()
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if ("width".equalsIgnoreCase(arg)) {
            try {
               Integer.decode(arg).intValue();
            } catch (NumberFormatException ex) {
            }
         } else if ("height".equalsIgnoreCase(arg)) {
            try {
               Integer.decode(arg).intValue();
            } catch (NumberFormatException ex) {
            }
         }
      }

      frame.addWindowListener(new CenterWindowListener(ccStub, cc));
      cc.init();
      frame.pack();
      frame.show();
      // The stub reports active only once the frame is visible, just before the engine thread is
      // started.
      ccStub.setActive(true);
      cc.start();
   }

   /**
    * Initializes the applet and loads the Connection Center engine.
    */
   public void initApplet() {
      super.initApplet();

      try {
         // The engine is loaded by name at run time, so a missing class fails here and not at load
         // time. On failure engine stays null, and start, destroy and the query methods do
         // nothing.
         engine = (ConnectionCenterEngine) Class.forName("com.pelvaro.client.Ui.conncenter.e").newInstance();
      } catch (Exception ex) {                 
    	 // Flags and engine strings may not be set up yet on this path, so they are set up here
    	 // before the error text is read.
    	 ClientFlags.initialize();
    	       	 
    	 Locale locale = LocaleResources.resolveLocale(null, this);
    	 LocaleResources.loadEngineStrings(locale);
    	 String title = LocaleResources.engineStrings.getString("ENG_ERROR_TITLE");
         String message = LocaleResources.engineStrings.getString("ENG_CONNECTION_CENTER_NOT_FOUND");
         Frame frame = ProxyUtils.getFrame(this);
         Dialogs.showError(frame, title, message);
      }
      
      if (engine != null) {
         // Only an engine that loaded gets this applet as its view listener.
         engine.setViewListener(this);
      }
   }

   /**
    * Begins execution of the Connection Center code.
    */
   public void start() {
      // A second start() is ignored, so one applet never runs two engine threads.
      if (engine == null) return;
      if (started) return;
         
      started = true;
      Thread engineThread = new ConnectionCenterThread(this);
      
      try {
         engineThread.start();
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * Determines if Connection Center is connected to a host
    * @return true if a host supporting Connection Center is actively connected
    */
   public boolean isConnected() {
      // The volatile field is read once into a local, so the null check and the call see the same
      // engine.
      ConnectionCenterEngine localEngine = engine;
      if(localEngine == null) {
    	  return false;
      }
      
      return localEngine.isConnected();
   }

   /**
    * Determines if Connection Center is connected to a host with an active
    * session
    * @return true if a host connected to has an active session
    */
   public boolean hasLoggedOnSession() {
      ConnectionCenterEngine localEngine = engine;
      if(localEngine == null) {
    	  return false;
      }
      
      return localEngine.hasLoggedOnSession();
   }

   /**
    * Stops execution of the Connection Center.
    */
   public void destroy() {
      if (engine != null) {
         engine.shutdown();
      }
   }

   /**
    * Shows a particular Html document used in context sensitive help
    * @param page location of the HTML file
    * @param locale used to determine on the help path
    */
   public void showHelp(String page, Locale locale) {
      // In stand-alone use the context and code base are null. The URL built from a null base then
      // depends on the page value alone.
      AppletContext context = this.getAppletContext();
      URL base = this.getCodeBase();
      
      // Languages without help pages fall back to the English folder. For example, "it" gives
      // "help/en/page".
      String language = LocaleResources.normalizeLanguage(locale.getLanguage());
      
      try {
         URL help = new URL(base, HELP_PATH + language + "/" + page);
          
         if (ClientFlags.isBrowserSuppressed() == false)
         {
            // Help always opens in the same named browser window, so repeated requests reuse it.
            context.showDocument(help, "ICAClientHelp");
         }
      } catch (MalformedURLException ex) {
    	 String title = LocaleResources.engineStrings.getString("ENG_ERROR_TITLE"); 
         Frame frame = ProxyUtils.getFrame(this);
         Dialogs.showError(frame, title, "***Error in help URL***");         
      }
   }

   /**
    * Hook to allow Connection Center engine to close Web browser window on
    * exit.
    *
    */
   public void closeWindow() {
      AppletContext apcontext = this.getAppletContext();
      
      // There is no context in stand-alone use, so there is no browser window to close.
      if (apcontext == null)
      {
         return;
      }    
      
      if (ClientFlags.isBrowserSuppressed()) {
         return;          
      } 
       
      URL base = this.getCodeBase();
      try {
         URL close = new URL(base, "close.html");
         apcontext.showDocument(close);
      } catch (MalformedURLException ex) {
      }
   }

/**
 * Gives ConnectionCenterThread access to the private engine field.
 */
static ConnectionCenterEngine getEngine(ConnectionCenter x0) {
	   return x0.engine;
	}
}
