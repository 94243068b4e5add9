/*
 * Wraps javax.print for client printers: the list of print services is found on a background
 * thread and cached, printers are looked up by exact name, and print data reaches a job through a
 * pipe read by another thread. Every lookup goes through getServices(), which waits at most one
 * second and returns null while the search still runs, so callers treat a missing list like an
 * unknown printer. detectPrinters() adds each service not yet mapped to a profile printer entry
 * and saves the profile.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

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

public class JavaxPrint {

	private static final int TIMEOUT_MS = 1000;

	/**
	 * Filled only through setCachedServices(); volatile so a list stored by another thread is seen
	 * by getServices().
	 */
	private static volatile PrintService cachedServices[] = null;

	/**
	 * The running lookup thread, kept across calls so a search that outlasts one wait is joined
	 * again by the next call instead of started anew.
	 */
	private static Thread lookupThread = null;

	private static synchronized PrintService[] getServices() {
		if (cachedServices == null) {
			if (lookupThread == null) {
				lookupThread = new PrinterLookupThread();
				lookupThread.start();
			}

			try {
				lookupThread.join(TIMEOUT_MS);

				// Still searching: return null but keep the thread. If it ended without storing a
				// list, the cache stays null and the next call starts a new thread.
				if (lookupThread.isAlive()) {
					return null;
				} else {
					lookupThread = null;
				}
			} catch (InterruptedException e) {
				// On interrupt the search is abandoned and the next call starts over.
				lookupThread.interrupt();
				lookupThread = null;
				return null;
			}
		}

		return cachedServices;
	}

	static PrintService[] setCachedServices(
		PrintService services[]) {
		cachedServices = services;
		return services;
	}

	/**
	 * Returns the writing end of a pipe; PrintJobThread gets the reading end with the service and
	 * job. An unknown printer throws IOException before any thread starts.
	 */
	static OutputStream openPrinterStream(String printerName,
			PrintDocType metafileName) throws IOException, PrinterException {
		PrintService service = findService(printerName);
		DocPrintJob job = service.createPrintJob();
		PipedInputStream is = new PipedInputStream();
		PipedOutputStream os = new PipedOutputStream(is);
		Thread printThread = new PrintJobThread(metafileName, is, service, job);
		printThread.start();
		return os;
	}

	public static boolean doesPrinterExist(String printerName) {
		try {
			// findService() throws instead of returning null, so false comes from the catch, also
			// while the service list is still loading.
			return findService(printerName) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean supportsPostscript(String printerName) {
		try {
			PrintService service = findService(printerName);
			if (service == null)
				return false;
			return service.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT);
		} catch (IOException e) {
			return false;
		}
	}

	static PageFormat getDefaultPage(String printerName) {
		try {
			PrintService service = findService(printerName);
			if (service == null)
				return null;

			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(service);
			return printerJob.defaultPage();
		} catch (IOException e) {
			return null;
		} catch (PrinterException e) {
			return null;
		}
	}

	private static PrintService findService(String name)
		throws IOException {
		// A null list, from a search still running, falls through to the same IOException as an
		// unknown name; names match exactly and case-sensitively.
		PrintService services[] = getServices();
		if (services != null)
			for (int i = 0; i < services.length; i++) {
				if (services[i].getName().equals(name))
					return services[i];
			}

		throw new IOException("Printer '" + name + " not found");
	}

	public static void detectPrinters(IcaProfileWriter profile) {
		PrintService services[] = getServices();
		// Nothing is written or saved while the list is unavailable.
		if (services == null)
			return;

		String printerList[] = profile.getValues("user", "LocalClientPrinters");
		if (printerList != null) {
			String existingPrinters[] = new String[printerList.length];
			for (int i = 0; i < printerList.length; i++) {
				existingPrinters[i] = profile.getStringWithDefault("user", printerList[i], "Port", null);
			}

			// A service counts as known when some listed printer's Port equals javaprinter# plus
			// its name; only unknown services are registered.
			for (int i = 0; i < services.length; i++) {
				String port = "javaprinter#" + services[i].getName();
				int k = 0;

				while (k < existingPrinters.length) {
					if (existingPrinters[k] != null && existingPrinters[k].equals(port))
						break;
					k++;
				}
				if (k == existingPrinters.length)
					registerPrinter(profile, services[i]);
			}

		} else {
			for (int i = 0; i < services.length; i++) {
				registerPrinter(profile, services[i]);
			}

		}
		profile.save();
	}

	private static void registerPrinter(IcaProfileWriter profile, PrintService service) {
		String printDriver = "";
		String shortName = service.getName();
		// A name like \\host\Laser is shortened to Laser; an empty result becomes Autodetected
		// printer.
		int backslash = shortName.lastIndexOf('\\');
		if (backslash != -1)
			shortName = shortName.substring(backslash + 1);
		if (shortName.length() == 0)
			shortName = "Autodetected printer";
		String finalName = shortName;
		int uniqueIndex = 1;
		// Existing entries force a numbered name: Laser, then Laser#1, Laser#2 and so on.
		while (profile.getStringWithDefault("user", "LocalClientPrinters", finalName, null) != null)
			finalName = shortName + "#" + uniqueIndex++;
		// The driver is PS when the service accepts PostScript streams, otherwise PCL4; the Port
		// keeps the full service name for findService().
		if (service.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT))
			printDriver = "PS";
		else
			printDriver = "PCL4";
		profile.setStringInSection("user", "LocalClientPrinters", finalName, "", true);
		profile.setStringInSection("user", finalName, "Port", "javaprinter#"
				+ service.getName(), true);
		profile.setStringInSection("user", finalName, "Comment", "", true);
		profile.setStringInSection("user", finalName, "UpdDriver", printDriver, true);
		profile.setStringInSection("user", finalName, "Enabled", "true", true);
	}

}
