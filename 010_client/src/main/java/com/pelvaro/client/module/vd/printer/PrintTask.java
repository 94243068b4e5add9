/*
 * Reads document bytes from a piped stream on its own thread and sends them to a print job. With
 * no renderer, the stream is printed with its format auto-detected; otherwise the renderer builds
 * the document for the service's default page. The pipe is closed once printing ends or fails, and
 * any failure except a PclPrintException is then shown in an error dialog.
 */
package com.pelvaro.client.module.vd.printer;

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

import com.pelvaro.client.upd.PclPrintException;
import com.pelvaro.client.widgets.ErrorDialog;

/**
 *
 * Prints a document read from a pipe on a separate thread.
 * 
 */
class PrintTask extends Thread {

	private final DocumentRenderer renderer;
	private final PipedInputStream pipe;
	private final PrintService printService;
	private final DocPrintJob docPrintJob;

    PrintTask(DocumentRenderer renderer, PipedInputStream pipe, PrintService printService, DocPrintJob docPrintJob) {
        this.renderer = renderer;
		this.pipe = pipe;
		this.printService = printService;
		this.docPrintJob = docPrintJob;
	}

	public void run() {
        // The failure is kept here so the dialog is shown only after the pipe has been closed.
        Exception e = null;
		try {
			// Stays null on the auto-detect path, so that job is printed with no request
			// attributes.
			PrintRequestAttributeSet attributes = null;
            Doc doc;
			if (renderer == null) {
				doc = new SimpleDoc(
						pipe,
						DocFlavor.INPUT_STREAM.AUTOSENSE, null);
			} else {
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				printerJob.setPrintService(printService);
				// The renderer lays out the document against this service's default page format.
				PageFormat pf = printerJob.defaultPage();

                synchronized (renderer) {
                    // The document and its attributes are taken from the renderer together.
                    doc = renderer.createDoc(pipe, pf, printService);
                    attributes = renderer.getPrintAttributes();
                }
			}
			docPrintJob.print(doc, attributes);
        } catch (Exception ex) {
            e = ex;
		} finally {
			try {
				pipe.close();
			} catch (java.io.IOException ignored) {
			}
        }
        
        // PCL stream errors are not shown in an error dialog.
        if (e != null && !(e instanceof PclPrintException)) {
            ErrorDialog.show(null, e, true);
        }
	}
}
