/*
 * A printer port backed by a javax.print service. It hands stream, availability and page queries
 * to JavaxPrint using the service name. The port string it gives the base class matches the Port
 * that registration writes into the profile.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;

class JavaxPrinterPort extends PrinterPort{

	private final String printerName;
    private final DocFormat docFormat;

    JavaxPrinterPort(String printerID, String printerName, String driver, String comment, DocFormat format)
    {
        super(printerID, driver, new StringBuffer().append("javaprinter#").append(printerName).toString(), comment);
        this.printerName = printerName;
        docFormat = format;
    }

    /**
     * PrinterException is turned into IOException, so callers handle a single exception type.
     */
    OutputStream openStream()
        throws IOException
    {
        try
        {
            return JavaxPrint.openPrintStream(printerName, docFormat);
        }
        catch(PrinterException e)
        {
            e.printStackTrace();
            throw new IOException("*** Cannot open printer ***");
        }
        
        
    }

    /**
     * A PostScript-format port counts as available only if the service takes PostScript. Any other
     * format needs only the printer to exist.
     */
    boolean isAvailable()
    {
        if (docFormat != null && docFormat.getFormatName() == "PS")
            return JavaxPrint.doesPrinterSupportPostScript(printerName);
        else
            return JavaxPrint.doesPrinterExist(printerName);
    }

    /**
     * May return null when the printer cannot be found.
     */
    PageFormat getPageFormat()
    {
        return JavaxPrint.getDefaultPage(printerName);
    }
	
	
}
