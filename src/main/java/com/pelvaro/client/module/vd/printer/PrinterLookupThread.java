/*
 * Looks up every print service on a separate thread and stores the result in JavaxPrint's cache.
 */
package com.pelvaro.client.module.vd.printer;

import javax.print.PrintServiceLookup;

class PrinterLookupThread
  extends Thread
{
  public void run()
  {
    JavaxPrint.setCachedServices(PrintServiceLookup.lookupPrintServices(null, null));
  }
}
