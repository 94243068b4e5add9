/*
 * Sends the data read from a pipe to a print service as one job on its own thread. With no driver,
 * the raw stream is printed with an autosensed flavor and no attributes. With a driver, the
 * service's default page format is handed to the driver, which builds the document and the job
 * attributes. The pipe is closed once printing ends or fails, and any failure except
 * PclDataException is reported.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.gui.ErrorReporter;
import com.pelvaro.client.upd.PclDataException;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PipedInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Used to print print jobs asynchronosly
 */
class PrintJobThread extends Thread
{
	/**
	 * May be null, which selects raw printing of the pipe contents.
	 */
	private final UniversalDriver printerHandler;
	private final PipedInputStream pipe;
	private final PrintService service;
	private final DocPrintJob job;

	PrintJobThread(UniversalDriver ph, PipedInputStream pipe,
		PrintService service, DocPrintJob job)
	{
		super();

		this.printerHandler = ph;
		this.pipe = pipe;
		this.service = service;
		this.job = job;
	}

	public void run()
	{
		Exception problem = null;

		try
		{
			Doc doc;
			PrintRequestAttributeSet jobAttributes = null;

			if (printerHandler == null)
			{
				doc = new SimpleDoc(pipe, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
			}
			else
			{
				PrinterJob pj = PrinterJob.getPrinterJob();
				pj.setPrintService(service);
				PageFormat pf = pj.defaultPage();

				// one job at a time uses the driver
				synchronized (printerHandler)
				{
					doc = printerHandler.createDoc(pipe, pf, service);
					jobAttributes = printerHandler.getAttributes();
				}
			}

			// Blocks while the document is read from the pipe and printed.
			job.print(doc, jobAttributes);
		}
		catch (Exception ex)
		{
			problem = ex;
		}
		finally
		{
			try
			{
				// Closing in finally releases the pipe whether printing succeeded or threw.
				pipe.close();
			}
			catch (IOException ex)
			{
			}
		}

		// PclDataException is left unreported; every other failure is shown through ErrorReporter.
		if (problem != null && !(problem instanceof PclDataException))
		{
			ErrorReporter.report(null, problem, true);
		}
	}
}
