package com.pelvaro.client;

import java.util.Vector;

/**
 * Keeps track of registered objects and exits the VM once the last one
 * is unregistered.
 *
 */
public final class WindowRegistry
{
  private static Vector   registrations   = new Vector();
  private static final String prefix = "SystemExitManager> ";  
  
  private WindowRegistry()
  {
  }
  /**
   * Registers an object.
   */
  public static void register (Object registration)
  {
    synchronized(registrations)
    {
      // A duplicate registration is ignored, so one unregister removes it.
      if(!registrations.contains(registration))
      {
        registrations.addElement(registration);
      }
    }
  }
  
  /**
   * Unregisters an object. Exits when no registration is left.
   */ 
  public static void unregister (Object registration, int exitCode)
  {
    synchronized(registrations)
    {
      // Unregistering an unknown object does nothing and never exits.
      if(registrations.contains(registration))
      {
        registrations.removeElement(registration);
        if( registrations.isEmpty()) 
        {
          // The exit code comes from whichever call removes the last registration.
          System.exit(exitCode);
        }
      }
    }
  }
  
}
