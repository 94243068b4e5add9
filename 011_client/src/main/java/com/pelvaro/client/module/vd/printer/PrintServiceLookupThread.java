package com.pelvaro.client.module.vd.printer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
Class that looks up the set of printers defined on the client in advance.
*/
class PrintServiceLookupThread extends Thread
{
	public void run()
	{
		// A null flavor and null attributes match every print service.
		PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);

		JavaxPrint.setPrintServices(printers);
	}
}
