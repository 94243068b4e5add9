/*
 * Runs as a background thread that fills a PrinterDriverStore's name list from a driver-list
 * resource bundled on the classpath. Each line of the resource becomes one entry, in the order
 * read. A missing resource, a refused lookup or a read error ends the work silently, keeping
 * whatever was read so far.
 */
package com.pelvaro.client.Ui.settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import netscape.security.PrivilegeManager;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.Platform;

class PrinterDriverLoader extends Thread
{
  private final PrinterDriverStore drivers;
  
  
  
  PrinterDriverLoader(PrinterDriverStore drivers)
  {
    this.drivers = drivers;
  }

  
  
  // Reads the bundled printer driver names, one per line, into the store.
  public void run()
  {
    InputStream driverList = null;

    if (ClientFlags.usesNetscapeSecurity() && !Platform.isPropertyReadAllowed())
    {

      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
    }

    try
    {
      driverList = this.drivers.getClass().getResourceAsStream(
          "/ICAPrinterDrivers.dat");
    }
    catch (SecurityException e)
    {
    }

    // A missing resource or a refused lookup ends the thread with no names added.
    if (driverList == null)
    {
      return;
    }

    InputStreamReader reader;

    try
    {
      // The ASCII name is mapped through ClientFlags for the running VM; if that encoding is
      // unsupported, the platform default is used.
      reader = new InputStreamReader(driverList, ClientFlags.mapEncodingName("ASCII"));
    }


    catch (UnsupportedEncodingException e)
    {
      reader = new InputStreamReader(driverList);
    }

    BufferedReader file = new BufferedReader(reader);
    String line;

    try
    {
      while ((line = file.readLine()) != null)
      {
        // Each line, empty lines included, is appended as read; a read error stops the loop but
        // keeps earlier entries.
        PrinterDriverStore.getDriverNames(this.drivers).addElement(line);
      }
    }
    catch (IOException e)
    {
    }
    finally
    {
      // The three stream layers are closed separately, so one failing close does not skip the
      // others.
      try
      {
        file.close();
      }
      catch (IOException e)
      {
      }

      try
      {
        reader.close();
      }
      catch (IOException e)
      {
      }

      try
      {
        driverList.close();
      }
      catch (IOException e)
      {
      }
    }
  }
}
