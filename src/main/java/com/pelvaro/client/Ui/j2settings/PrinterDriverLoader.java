/*
 * Background thread that reads the bundled ICAPrinterDrivers.txt resource line by line and appends
 * each line to the owner's mappings list. A missing resource or a security refusal ends the run
 * quietly; a read error keeps the lines already added.
 */
package com.pelvaro.client.Ui.j2settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import com.pelvaro.client.PlatformInfo;

class PrinterDriverLoader extends Thread
{
   private final PrinterMappingPanel owner;

   PrinterDriverLoader(PrinterMappingPanel owner)
   {
      this.owner = owner;
   }

   public void run()
   {
      InputStream driversIn = null;
      try
      {
         // The leading slash makes the name absolute, so the resource is looked up at the class
         // path root, not relative to the owner's package.
         driversIn = owner.getClass().getResourceAsStream("/ICAPrinterDrivers.txt");
      }
      catch (SecurityException e)
      {
         driversIn = null;
      }
      if (driversIn == null)
         return;

      InputStreamReader inReader;
      try
      {
         // Falls back to the platform default charset when the ASCII alias is not supported.
         inReader = new InputStreamReader(driversIn, PlatformInfo.getEncodingAlias("ASCII"));
      }
      catch (UnsupportedEncodingException e)
      {
         inReader = new InputStreamReader(driversIn);
      }

      BufferedReader drivers = new BufferedReader(inReader);

      String line;
      try
      {
         while ((line = drivers.readLine()) != null)
            PrinterMappingPanel.getMappings(owner).addElement(line);
      }
      catch (IOException e)
      {
         // Ignore
      }
      finally
      {
         // Each stream is closed in its own try, so one failing close does not skip the others.
         try
         {
            drivers.close();
         }
         catch (IOException e)
         {
            // Do nothing
         }

         try
         {
            inReader.close();
         }
         catch (IOException e)
         {
            // Do nothing
         }

         try
         {
            driversIn.close();
         }
         catch (IOException e)
         {
            // Do nothing
         }
      }
   }
}
