/*
 * Finds local printers through the javax.print service lookup and exposes them by exact service
 * name. Service discovery runs once on a background thread and waits with a timeout; later callers
 * re-wait on the same thread until it finishes. After discovery, the other methods search the
 * stored services by name. They report existence or PostScript support, fetch a default page, or
 * open a piped stream that a print-job thread drains. registerLocalPrinters writes each found
 * service into the user profile as a client printer whose Port is "javaprinter#" plus the service
 * name.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;

import com.pelvaro.client.icaprofile.IcaProfile;

public class JavaxPrint
{
    /**
     * Volatile because it is written through setPrintServices from another thread and read by
     * lookupServices callers.
     */
    private static volatile PrintService[] printServices;

    /**
     * Kept across calls while the lookup is still running, so a caller that timed out can wait on
     * the same lookup next time instead of starting another.
     */
    private static Thread lookupThread;
    

    /**
     * Returns null when the lookup has not finished within timeout milliseconds; after a finished
     * lookup it returns whatever printServices then holds, with no further waiting.
     */
    private static synchronized PrintService[] lookupServices(int timeout)
    {
        if (printServices == null)
        {
            if (lookupThread == null)
            {
                lookupThread = new PrintServiceLookupThread();
                lookupThread.start();
            }
            
            try
            {
                lookupThread.join(timeout);
                // Timed out: the thread is left running and referenced so a later call can join it
                // again.
                if (lookupThread.isAlive())
                    return null;
                lookupThread = null;
            }
            catch (InterruptedException interruptedexception)
            {
                // The interrupted lookup is abandoned, so the next call starts a fresh thread.
                lookupThread.interrupt();
                lookupThread = null;
                return null;
            }
        }
        return printServices;
    }

    
    /**
     * The caller writes print data into the returned stream while PrintJobThread reads the
     * connected piped input on its own thread. A piped stream pair must not be read and written on
     * one thread.
     */
    static OutputStream openPrintStream(String printerName, DocFormat format)
        throws IOException, PrinterException
    {
        // Throws IOException when no service has this name, so service is non-null below.
        PrintService service = findPrintService(printerName);
        DocPrintJob docPrintJob = service.createPrintJob();
        PipedInputStream pipedInputStream = new PipedInputStream();
        PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
        (new PrintJobThread(format, pipedInputStream, service, docPrintJob)).start();
        return pipedOutputStream;
    }

    
    public static boolean doesPrinterExist(String printerName)
    {
        try
        {
            return findPrintService(printerName) != null;
        }
        catch (IOException ioexception)
        {
            return false;
        }
    }

    
    public static boolean doesPrinterSupportPostScript(String printerName)
    {
        try
        {
            PrintService printService = findPrintService(printerName);
            if (printService == null)
                return false;
            return printService.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT);
        }
        catch (IOException ioexception)
        {
            return false;
        }
    }

    
    /**
     * Returns null if the printer is missing or cannot be bound to a PrinterJob.
     */
    static PageFormat getDefaultPage(String printerName)
    {
        try
        {
            PrintService printSerice = findPrintService(printerName);
            if (printSerice == null)
                return null;
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintService(printSerice);
            return printerJob.defaultPage();
        }
        catch (IOException ioexception)
        {
            return null;
        }
        catch (PrinterException printerexception)
        {
            return null;
        }
    }

   
    private static PrintService findPrintService(String printerName)
        throws IOException
    {
        // Waits at most one second for discovery; a null result falls through to the not-found
        // exception.
        PrintService services[] = lookupServices(1000);
        if (services != null)
        {
            for (int i = 0; i < services.length; i++)
                if (services[i].getName().equals(printerName))
                    return services[i];

        }
        throw new IOException(new StringBuffer().append("Printer '").append(printerName).append(" not found").toString());
    }
    

    /**
     * The lookup timeout comes from the profile, falling back to the user WFClient value and then
     * to 1000 milliseconds. If discovery has not finished in that time, nothing is registered and
     * the profile is not saved.
     */
    public static void registerLocalPrinters(IcaProfile icaprofile)
    {
        PrintService services[] = lookupServices(icaprofile.getInt("PrintServiceLookupTimeout", 10, icaprofile.getInt("user", "WFClient", "PrintServiceLookupTimeout", 10, 1000)));
        if (services == null)
            return;  
        
        String autoSection[] = icaprofile.getSectionKeys("user", "LocalClientPrinters");
        if (autoSection != null)
        {
            // Collects the Port of every printer already listed, so services already registered
            // are not added twice.
            String autoPrinters[] = new String[autoSection.length];
            for (int j = 0; j < autoSection.length; j++)
                autoPrinters[j] = icaprofile.getString("user", autoSection[j], "Port", null);

            for (int k = 0; k < services.length; k++)
            {
                // Builds the same Port string registerPrinter writes. For example, service "Laser"
                // is skipped when some listed printer has Port "javaprinter#Laser".
                String newPrinter = new StringBuffer().append("javaprinter#").append(services[k].getName()).toString();
                int l;
                for (l = 0; l < autoPrinters.length; l++)
                {
                    if (autoPrinters[l] == null || !autoPrinters[l].equals(newPrinter))
                        continue;
                    break;
                }

                // l reaches the array length only when no listed Port matched.
                if (l == autoPrinters.length)
                    registerPrinter(icaprofile, services[k]);
            }

        }
        else
        {
            // With no LocalClientPrinters section yet, every discovered service is registered.
            for (int i = 0; i < services.length; i++)
                registerPrinter(icaprofile, services[i]);

        } 
        icaprofile.save();
    }

    private static void registerPrinter(IcaProfile icaprofile, PrintService printservice)
    {
        String printerName = printservice.getName();
        // 92 is the backslash code, so "\\server\Laser" becomes the profile name "Laser".
        int i = printerName.lastIndexOf(92);
        if (i != -1)
            printerName = printerName.substring(i + 1);
        if (printerName.length() == 0)
            printerName = "Autodetected printer";
        String nameProfile = printerName;
        // Picks a free profile name. If "Laser" is taken it tries "Laser#1", then "Laser#2",
        // always appending to the base name rather than stacking suffixes.
        for (int j = 1; icaprofile.getString("user", "LocalClientPrinters", printerName, null) != null; j++)
            printerName = new StringBuffer().append(nameProfile).append("#").append(j).toString();

        // The driver is PS when the service accepts PostScript input streams, otherwise PCL4.
        String updDriver = "PCL4";
        if (printservice.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT))
            updDriver = "PS";
        icaprofile.setString("user", "LocalClientPrinters", printerName, "", true);
        // Port keeps the full service name, which findPrintService later matches exactly.
        icaprofile.setString("user", printerName, "Port", new StringBuffer().append("javaprinter#").append(printservice.getName()).toString(), true);
        icaprofile.setString("user", printerName, "Comment", "", true);
        icaprofile.setString("user", printerName, "UpdDriver", updDriver, true);
        icaprofile.setString("user", printerName, "Enabled", "true", true);
    }

    
    /**
     * Package-level hook that publishes the discovered services for lookupServices to return.
     */
    static PrintService[] setPrintServices(PrintService ps[])
    {
        printServices = ps;
        return ps;
    }
    

}
