package com.pelvaro;

/**
 * Simple Thread wrapper around the ConnectionCenter code.
 *
 */
class ConnectionCenterThread extends Thread {
   /**
    * Reference to the ConnectionCenter object for the thread to run
    */
   private final ConnectionCenter owner;

   /**
    * Creates the Thread for the main ConnectionCenter applet
    * @param owner the main ConnectionCenter applet
    */
   ConnectionCenterThread(ConnectionCenter owner) {
      this.owner = owner;
   }

   /**
    * Allows the ConnectionCenter to be run inside a Thread.
    */
   public void run() {
      // Runs the engine on this thread, so start() returns at once. This assumes start() saw a
      // non-null engine.
      ConnectionCenter.getEngine(owner).run();
  }
}
