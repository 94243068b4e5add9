/*
 * Prints PCL files through PclPrintable. By default main prints the first argument's file on the
 * calling thread. When windowMode is set, it paints that file into a window instead, and when
 * multiThreaded is set, each argument gets its own thread. run wraps a PclPrintable in a
 * service-formatted document and sends it to the default print service, with a printable area
 * equal to the default page size. Any failure to open or print the file is reported and ends the
 * process.
 */
package com.pelvaro.client.upd;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileInputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

/**
 * Class to test PclPrintable by printing content from a .pcl file to the default printer. 
 */
class PclFilePrinter extends Frame implements Runnable {
	String path;
	/**
	 * Both flags are false here, so main takes only the single-file, non-window path.
	 */
	static boolean multiThreaded=false;
	static boolean windowMode=false;
	
	public PclFilePrinter(String path) {
		this.path=path;
	}
		
    public static void main(String[] args) throws Throwable {
		System.out.println("Trying to print " + java.util.Arrays.asList(args));
		if (multiThreaded) {
			for (int i=0; i<args.length; i++) {
				new Thread(new PclFilePrinter(args[i])).start();;
			}
		} else {
			if(windowMode)
			{
				PclFilePrinter printer = new PclFilePrinter(args[0]);
				printer.setSize(1000, 760);
				printer.setVisible(true);
			}
			else{
				new PclFilePrinter(args[0]).run();
			}
		}
	}
	
	public void paint(Graphics g) {
		System.out.println("Redrawing...");
		g.setColor(Color.WHITE);
		((Graphics2D)g).fill(new Rectangle(0,0,80000,80000));
		
		try{
			FileInputStream in=null;
			in= new FileInputStream(path);
			System.out.println("opened");
			// Only page index 0 is drawn, using a default PageFormat rather than one from a
			// printer.
			new PclPrintable(in).print(g, new PageFormat(), 0);
		} catch (Exception e){
			System.err.println(e);
			System.exit(1);
		}
	}

    public void run() {
		// Open the file
		FileInputStream in=null;
		try{
			in= new FileInputStream(path);
		} 
		catch (Exception e){
			System.err.println(e);
			System.exit(1);
		}
		System.out.println("opened");
		PrintService serv = PrintServiceLookup.lookupDefaultPrintService();
		System.out.print("Printing on " + serv.getName()+ "...");
		long time = System.currentTimeMillis();
		PrinterJob job = PrinterJob.getPrinterJob();
		try{
			job.setPrintService(serv);
		} catch (PrinterException e) {}
		// This page is used only to size the printable area requested below.
		PageFormat page = job.defaultPage();
		try{
			DocPrintJob Djob = serv.createPrintJob();
			Djob.getAttributes();
			DocFlavor printableType = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
			SimpleDoc doc = new SimpleDoc(new PclPrintable(in), printableType, null);
			// Page sizes are in points, 72 to the inch, so a 612 by 792 point page gives an area
			// of 8.5 by 11 inches.
			HashPrintRequestAttributeSet options = new HashPrintRequestAttributeSet(
					new MediaPrintableArea(0,0,(float)(page.getWidth()/72),(float)(page.getHeight()/72),MediaPrintableArea.INCH));
			Djob.print(doc,options);
		} catch (PrintException e) {
			System.err.println(e);
			System.exit(1);
		} catch (PrinterException e) {
			System.err.println(e);
			System.exit(1);
		}
		
		int foo=0;
		System.out.println("done in "+(System.currentTimeMillis()-time)+"ms");
	}
}
