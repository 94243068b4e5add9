/*
 * Builds print documents by handing the stream to PclPrinter and passing that object as a
 * java.awt.print.Printable. The page size becomes a full-page printable area. The printer's own
 * request attributes are trimmed to what the print service supports.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import com.pelvaro.client.upd.PclPrinter;

class PrintableDocFormat extends DocFormat
{
	private PrintRequestAttributeSet requestAttributes;
	/**
	 * SimpleDoc checks the print data against this flavor's representation class, so PclPrinter
	 * must be a Printable.
	 */
	private static DocFlavor printableFlavor = new DocFlavor("application/x-java-jvm-local-objectref", "java.awt.print.Printable");

	
	PrintableDocFormat(String format)
	{
		super(format);
	}
	
	
	Doc createDoc(InputStream is, PageFormat page, PrintService ps) throws PrinterException
	{
		PclPrinter pcl = new PclPrinter(is);
        // Printable area runs from the origin across the whole page; 612 by 792 points becomes 8.5
        // by 11 inches.
        HashDocAttributeSet docAttrs = new HashDocAttributeSet(new MediaPrintableArea(0.0F, 0.0F, (float)(page.getWidth() / 72D), (float)(page.getHeight() / 72D), 25400));
        HashPrintRequestAttributeSet reqAttrs = pcl.createAttributes();
        // Stored before filtering, but the same set is filtered in place, so getRequestAttributes
        // sees the trimmed set.
        requestAttributes = reqAttrs;
        filterUnsupported(ps, docAttrs);
        filterUnsupported(ps, reqAttrs);
        return new SimpleDoc(pcl, printableFlavor, docAttrs);
	}
	
	
	private void filterUnsupported(PrintService service, HashAttributeSet attributeSet)
    {
        // Iterates over an array snapshot so removing from the set doesn't disturb the loop. Each
        // check passes the current set as context.
        Attribute attributes[] = attributeSet.toArray();
        if (attributes == null)
            return;
        for (int i = 0; i < attributes.length; i++)
            if (!service.isAttributeValueSupported(attributes[i], printableFlavor, attributeSet))
                attributeSet.remove(attributes[i]);

    }

   
	PrintRequestAttributeSet getRequestAttributes()
	{
		return requestAttributes;
	}
	
}
