/*
 * Sends print data that arrives through a pipe to a javax.print job on its own thread. Without a
 * document factory, the piped bytes go out as a stream whose format the service detects. With a
 * factory, the factory builds the document and the request attributes for the service's default
 * page. The pipe is closed whether printing succeeds or fails. After that, any failure other than
 * a PclPrintException is shown in an error dialog.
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

class PrintJobThread
  extends Thread
{
  private final PipedInputStream pipe;
  private final PrintService service;
  private final PrintDocType docFactory;
  private final DocPrintJob printJob;
  
  PrintJobThread(PrintDocType docFactory, PipedInputStream pipe, PrintService service, DocPrintJob printJob)
  {
    this.docFactory = docFactory;
    this.pipe = pipe;
    this.service = service;
    this.printJob = printJob;
  }
  
  public void run()
  {
    Doc doc = null;Exception e = null;
    try {
      PrintRequestAttributeSet attributes = null;
      if (this.docFactory == null)
      {
        doc = new SimpleDoc(this.pipe, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
      }
      else
      {
        PrinterJob pjb = PrinterJob.getPrinterJob();
        pjb.setPrintService(this.service);
        PageFormat format = pjb.defaultPage();
        // The lock keeps another thread that holds the same factory from running createDoc or
        // getAttributes between these two calls, so the attributes read here go with the document
        // just built.
        synchronized (this.docFactory)
        {
          doc = this.docFactory.createDoc(this.pipe, format, this.service);
          attributes = this.docFactory.getAttributes();
        }
      }
      this.printJob.print(doc, attributes);
    }
    catch (Exception ex)
    {
      e = ex;
    }
    finally
    {
      try
      {
        this.pipe.close();
      }
      catch (IOException ignored) {}
    }
    
    if (e != null)
    {
      if (!((Object) e instanceof PclPrintException)) {
        ErrorDialog.showErrorDialog(null, e, true);
      }
    }
  }
}
