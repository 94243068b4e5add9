package com.pelvaro;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
* Handles window events for the stand-alone window
*/
class CenterWindowListener extends WindowAdapter {
   /**
    * Reference to the ConfigAppletStub used by the main ConnectionCenter
    * applet
    */
   private final ConfigAppletStub stub;

   /**
    * Reference to the main ConnectionCenter applet
    */
   private final ConnectionCenter center;

   /**
    * Constructs a CenterWindowListener
    * @param stub The ConfigAppletStub to notify of events
    * @param center The ConnectionCenter applet
    */
   CenterWindowListener(ConfigAppletStub stub, ConnectionCenter center) {
      this.stub = stub;
      this.center = center;
   }

   /**
    * Handles the onClose event. In this case it stops the ConnectionCenter.
    * <p>
    * @param e information about the window event
    */
   public void windowClosing(WindowEvent e) {
      // The stub is marked inactive before the applet is stopped and destroyed, so isActive is
      // false during shutdown.
      stub.setActive(false);
      center.stop();
      center.destroy();
      // The process always exits after the close, whatever the engine thread is doing.
      System.exit(0);
   }
}
