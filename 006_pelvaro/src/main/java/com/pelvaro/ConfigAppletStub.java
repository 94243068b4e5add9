package com.pelvaro;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * The configuration interface for stand alone ConnectionCenter
 *
 */
class ConfigAppletStub implements AppletStub {
   /**
    * Whether the applet is currently active
    */
   private volatile boolean active = false;

   /**
    * An object containing the command line parameters for this invocation
    */
   private volatile IcaProfile config;

   /*
    * Constructor that remembers a configuration source
    */
   ConfigAppletStub(IcaProfile config)
   {
      this.config = config;
   }

   /**
    *
    * @param width  new width
    * @param height new height
    */
   public void appletResize(int width, int height) {
   }

   /**
    * Returns the AppletContext for this applet. There is no AppletContext for
    * a stand alone applet.
    * @return The AppletContext for this applet. There is no applet context
    * and always returns null.
    */
   public AppletContext getAppletContext() {
      // Callers must handle a null context. ConnectionCenter.closeWindow returns early on it.
      return null;
   }

   /**
    * Returns the CodeBase for this applet. There is no CodeBase for
    * a stand alone applet.
    * @return The CodeBase for this applet. There is no CodeBase context
    * and always returns null.
    */
   public java.net.URL getCodeBase() {
      return null;
   }

   /** Always returns null.
    * @return The DocumentBase for this applet. There is no DocumentBase
    * and always returns null.
    */
   public java.net.URL getDocumentBase() {
      return null;
   }

   /**
    * Returns the value of a particular command line parameter.
    * @param name Name of the parameter to find the value of
    * @return value for the parameter.
    */
   public String getParameter(String name) {
      // Parameters come only from the command line profile. An absent name gives null, as an
      // applet stub would.
      return config.getValue(name, null);
   }

   /**
    * Query state of applet, for determination if it is active
    *
    * @return    true if running
    */
   public boolean isActive() {
      return active;
   }

   /**
    * Set active state of applet
    *
    * @param active   active state, as boolean 
    */
   void setActive(boolean active) {
      // This is set only by the stand-alone launcher and window listener.
      this.active = active;
   }
   
}
